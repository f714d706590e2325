/*
 * Drives the first-run screens under Robolectric, one activity at a time. Each test builds an
 * activity, then clicks its views, answers its permission requests, or draws and types input. It
 * then checks the next started Intent, the latest toast and the stored preferences. Started
 * activities are not launched on their own, so each step builds the next activity from the Intent
 * the previous one started (nextStarted). The main looper is moved forward with idleFor so that
 * posted delays run. State kept in statics is reset by TestSupport before each test, including the
 * ApplicationClass flags some tests set.
 */
package com.obriro.smartlock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obriro.smartlock.partternlock.MaterialLockView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Setup wizard steps 1-4 and the user guide; rules of a new password or pattern. */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest extends TestSupport {

    /**
     * Takes and removes the next activity Intent recorded for the app, whichever activity started
     * it. It gives null when there is none, which the tests use to assert that a click started
     * nothing.
     */
    private Intent nextStarted() {
        return shadowOf((Application) context).getNextStartedActivity();
    }

    /**
     * Class name of the explicit target. It throws NullPointerException for an implicit Intent
     * such as a settings action, so those are checked with getAction instead.
     */
    private static String component(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * The app's toasts use a custom view, so the text is read from the tasty_message TextView
     * inside the latest toast rather than from the toast's plain text.
     */
    private static String tastyText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tasty_message)).getText().toString();
    }

    /** Robolectric allows every app op; a phone starts with usage access at MODE_DEFAULT (off). */
    private void setUsageAccess(int mode) {
        // The mode is keyed by this app's uid and package name, so only this app's usage access
        // changes.
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                context.getApplicationInfo().uid, context.getPackageName(), mode);
    }

    /** Runs the SettingCheckService the wizard started: no reopen while the setting is off, then a reopen. */
    private SetupWizard1 reopenedOnceOn(SetupWizard1 wizard, Runnable turnSettingOn) throws InterruptedException {
        // The click that opened the settings screen also started SettingCheckService; it is read
        // from the wizard's queue of started services.
        Intent service = shadowOf(wizard).getNextStartedService();
        assertEquals(SettingCheckService.class.getName(), component(service));
        ServiceController<SettingCheckService> controller =
                Robolectric.buildService(SettingCheckService.class, service).create().startCommand(0, 1).startCommand(0, 2);
        // Real time (Thread.sleep) rather than idleFor: the test waits for the service's checks to
        // happen on their own. With the setting still off, 600 ms must start nothing.
        Thread.sleep(600);
        assertNull(nextStarted());
        turnSettingOn.run();
        Intent reopen = null;
        // Polls every 50 ms for up to 60 tries, about 3 s, and stops at the first Intent. If none
        // comes, reopen stays null and component(reopen) below throws.
        for (int i = 0; i < 60 && reopen == null; i++) {
            Thread.sleep(50);
            reopen = nextStarted();
        }
        // After destroy, a further 600 ms with the setting on must start no second reopen, so one
        // start per setting change is all the service may make.
        controller.destroy();
        Thread.sleep(600);
        assertNull(nextStarted());
        assertEquals(SetupWizard1.class.getName(), component(reopen));
        // The reopened wizard is built from the service's own Intent. The 500 ms idle lets its
        // delayed view updates run before the caller checks its buttons.
        SetupWizard1 reopened = Robolectric.buildActivity(SetupWizard1.class, reopen).setup().get();
        idleFor(500);
        return reopened;
    }

    @Test
    public void setup1SettingsButtonsReopenTheWizardOnceEachSettingIsOn() throws Exception {
        // Usage access starts off as on a phone; otherwise Robolectric's allow-all default could
        // enable button 3 from the start.
        setUsageAccess(AppOpsManager.MODE_DEFAULT);
        SetupWizard1 wizard = Robolectric.buildActivity(SetupWizard1.class).setup().get();
        // SDK_INT is faked to 19 only for this idle and click. It is restored in finally, so the
        // rest of the test and later tests see the real level even if an assertion fails.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            idleFor(500); // below API 21 the second button is the accessibility button
            assertTrue(wizard.findViewById(R.id.button_setupwizard1_2).isEnabled());
            click(wizard, R.id.button_setupwizard1_2);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().getAction());
        // Drains the service this first wizard started. reopenedOnceOn then reads the one started
        // by the click on the second wizard, not this leftover.
        shadowOf(wizard).getNextStartedService();

        wizard = Robolectric.buildActivity(SetupWizard1.class).setup().get();
        idleFor(500);
        // At the real SDK level the first button is the one that opens accessibility settings.
        click(wizard, R.id.button_setupwizard1_1);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().getAction());

        // Steps unlock in order: once accessibility is on, button 2 (usage access) is enabled and
        // button 3 (next) still is not, until usage access is allowed too.
        wizard = reopenedOnceOn(wizard, this::enableAccessibility);
        assertTrue(wizard.findViewById(R.id.button_setupwizard1_2).isEnabled());
        assertFalse(wizard.findViewById(R.id.button_setupwizard1_3).isEnabled());
        click(wizard, R.id.button_setupwizard1_2);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, nextStarted().getAction());

        wizard = reopenedOnceOn(wizard, () -> setUsageAccess(AppOpsManager.MODE_ALLOWED));
        assertTrue(wizard.findViewById(R.id.button_setupwizard1_3).isEnabled());
        click(wizard, R.id.button_setupwizard1_3);
        assertEquals(SetupWizard2.class.getName(), component(nextStarted()));
    }

    @Test
    public void setup1NotSupportedLinkSkipsUsageAccessAndOnlyThenNextGoesOn() {
        // Accessibility on but usage access off: the not-supported link shows, and button 3 does
        // nothing yet.
        setUsageAccess(AppOpsManager.MODE_DEFAULT);
        enableAccessibility();
        SetupWizard1 wizard = Robolectric.buildActivity(SetupWizard1.class).setup().get();
        idleFor(500);
        View link = wizard.findViewById(R.id.textview_move_not_setting);
        assertEquals(View.VISIBLE, link.getVisibility());
        click(wizard, R.id.button_setupwizard1_3);
        assertNull(nextStarted());

        // The link explains itself in a toast. After the 1 s idle the link is hidden and button 3
        // moves on to SetupWizard2 without usage access ever being allowed.
        link.performClick();
        assertEquals(context.getString(R.string.move_not_setting_desc), tastyText());
        idleFor(1000);
        assertEquals(View.GONE, link.getVisibility());
        assertTrue(wizard.findViewById(R.id.button_setupwizard1_3).isEnabled());
        click(wizard, R.id.button_setupwizard1_3);
        assertEquals(SetupWizard2.class.getName(), component(nextStarted()));
    }

    /** Answers the activity's last permission request, which must be the given one. */
    private void answer(Activity activity, int code, boolean grant, String... permissions) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(code, request.requestCode);
        assertArrayEquals(permissions, request.requestedPermissions);
        // Clears Robolectric's record of the request, so a later answer cannot match this same
        // request again and must find a new one.
        ReflectionHelpers.setField(shadowOf(activity), "lastRequestedPermission", null);
        int[] results = new int[permissions.length];
        // Every permission in the request gets the same result, all granted or all denied.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Granting also marks the permissions granted for the application, so any check of
            // permission state after the callback agrees with the result passed in.
            shadowOf((Application) context).grantPermissions(permissions);
        }
        // While this Activity flag is set, a new requestPermissions call is refused and answered
        // at once with empty results. The storage request that follows location would then never
        // reach the test.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(code, permissions, results);
    }

    @Test
    public void setup2AsksLocationThenStorageAndRetriesARefusal() {
        // USE_FINGERPRINT is granted beforehand. The requests the test then answers are location
        // with code 100, followed by storage with code 200.
        shadowOf((Application) context).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        // First wizard: refusing both requests leaves a dialog showing.
        SetupWizard2 refused = Robolectric.buildActivity(SetupWizard2.class).setup().get();
        idleFor(200);
        click(refused, R.id.button_setupwizard2_1);
        answer(refused, 100, false, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        answer(refused, 200, false, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        SetupWizard2 wizard = Robolectric.buildActivity(SetupWizard2.class).setup().get();
        idleFor(200);
        click(wizard, R.id.button_setupwizard2_1);
        answer(wizard, 100, true, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        answer(wizard, 200, false, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View next = wizard.findViewById(R.id.button_setupwizard2_2);
        // Storage is still refused, so next stays disabled. The retry dialog's positive button
        // makes the wizard ask for storage again, and granting it enables next.
        assertFalse(next.isEnabled());

        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(retry.isShowing());
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the click run on the main looper before the new request is read.
        idle();
        answer(wizard, 200, true, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(next.isEnabled());
        next.performClick();
        assertEquals(SetupWizard3.class.getName(), component(nextStarted()));
    }

    /** Draws a pattern given as cell numbers 1-9 (row by row) through the cell centres. */
    private static void draw(MaterialLockView view, String cells) {
        // w and h are the size of one of the 3x3 cells inside the padding; a 300-pixel width with
        // no padding gives w = 100.
        float w = (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 3f;
        float h = (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
        // Fails early if the view has not been laid out, since every point would then land on the
        // padding corner.
        assertTrue(w > 0 && h > 0);
        // Loops one past the last cell. Step 0 is ACTION_DOWN on the first cell, the middle steps
        // are ACTION_MOVE, and the extra step is ACTION_UP on the last cell again. "1236" gives
        // DOWN 1, MOVE 2, MOVE 3, MOVE 6, UP 6. An empty string throws on charAt(-1).
        for (int i = 0; i <= cells.length(); i++) {
            // Math.min clamps the extra UP step to the last cell. The 0-based index gives column
            // index % 3 and row index / 3, so '6' is index 5, column 2, row 1, at (250, 150) in a
            // 300x300 view without padding.
            int cell = cells.charAt(Math.min(i, cells.length() - 1)) - '1';
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length() ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                    view.getPaddingLeft() + w * (cell % 3 + 0.5f), view.getPaddingTop() + h * (cell / 3 + 0.5f), 0));
        }
    }

    private static void type(Activity activity, String digits) {
        for (char c : digits.toCharArray()) {
            // Each digit is clicked on its blv_key_<digit> button, found by resource name.
            // getIdentifier returns 0 for an unknown name, so only characters that have a key can
            // be typed.
            activity.findViewById(activity.getResources().getIdentifier("blv_key_" + c, "id", activity.getPackageName())).performClick();
        }
    }

    @Test
    public void setup3StoresAPatternAndAPasswordEachEnteredTwice() {
        ActivityController<SetupWizard3> controller = Robolectric.buildActivity(SetupWizard3.class).setup();
        idleFor(500);
        SetupWizard3 wizard = controller.get();
        View next = wizard.findViewById(R.id.button_setupwizard3_2);
        click(wizard, R.id.button_setupwizard3_1);
        // The wizard is paused while the pattern and password screens run and resumed after each,
        // as on a phone; next is checked only after a resume.
        controller.pause();

        PatternActivity pattern = Robolectric.buildActivity(PatternActivity.class, nextStarted()).setup().get();
        idleFor(100);
        draw(pattern.mMaterialLockView, "1236");
        // The first drawing is not stored; a toast asks for it again, and the 500 ms idle lets the
        // delayed work after it run before the second drawing.
        assertEquals(context.getString(R.string.input_again), tastyText());
        idleFor(500);
        draw(pattern.mMaterialLockView, "1236");
        assertEquals("1236", prefs().getValue("user_pattern", ""));
        assertTrue(pattern.isFinishing());

        // With only the pattern stored, next stays disabled. The next started activity is the
        // password screen, where the same four digits are typed twice.
        controller.resume();
        idleFor(500);
        assertFalse(next.isEnabled());
        PasswordActivity password = Robolectric.buildActivity(PasswordActivity.class, nextStarted()).setup().get();
        type(password, "2580");
        type(password, "2580");
        assertEquals("2580", prefs().getValue("password", ""));
        assertTrue(password.isFinishing());

        // pause().resume() runs the wizard's resume again now that both pattern and password are
        // stored, and next then leads to SetupWizard4.
        controller.pause().resume();
        idleFor(500);
        assertTrue(next.isEnabled());
        next.performClick();
        assertEquals(SetupWizard4.class.getName(), component(nextStarted()));
    }

    @Test
    public void mismatchedSecondEntryOfANewPasswordOrPatternStoresNothingAndStartsOver() {
        // Both screens below are built with no Intent. The flag is left set for this test only,
        // since TestSupport clears it before the next one.
        ApplicationClass.mChangePassword = true;
        PasswordActivity password = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        // 1111 then 2222 do not match: a try-again toast and nothing stored. The entry then starts
        // over, and the next two equal entries store 2222.
        type(password, "1111");
        type(password, "2222");
        assertEquals(context.getString(R.string.try_again), tastyText());
        assertEquals("", prefs().getValue("password", ""));
        type(password, "2222");
        type(password, "2222");
        assertEquals("2222", prefs().getValue("password", ""));

        PatternActivity pattern = Robolectric.buildActivity(PatternActivity.class).setup().get();
        idleFor(100);
        draw(pattern.mMaterialLockView, "1236");
        idleFor(500);
        // 1236 then 1478 do not match, which leaves user_pattern empty and first_pattern back at
        // true. Drawing 1478 once more is then a new first entry, so the screen asks for input
        // again and stays open.
        draw(pattern.mMaterialLockView, "1478");
        assertEquals(context.getString(R.string.try_again), tastyText());
        assertEquals("", prefs().getValue("user_pattern", ""));
        assertTrue(prefs().getValue("first_pattern", true));
        idleFor(500);
        draw(pattern.mMaterialLockView, "1478");
        assertEquals(context.getString(R.string.input_again), tastyText());
        assertFalse(pattern.isFinishing());
    }

    @Test
    public void setup4StoresTheLockTypeAndFinishOpensTheGuide() {
        shadowOf((Application) context).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        SetupWizard4 wizard = Robolectric.buildActivity(SetupWizard4.class).setup().get();
        click(wizard, R.id.textview_setupwizard_locktype2);
        assertEquals(2, prefs().getValue("lock_type", 0));

        // Hardware found but no fingerprint enrolled: choosing type 3 shows the not-supported
        // toast, keeps type 2 and starts nothing. Once a fingerprint is enrolled, the same click
        // stores 3 and opens FingerprintActivity.
        ShadowFingerprintManager fingerprint = Shadow.extract(context.getSystemService(FingerprintManager.class));
        fingerprint.setIsHardwareDetected(true);
        click(wizard, R.id.textview_setupwizard_locktype3);
        assertEquals(context.getString(R.string.fingerprint_not_support), ShadowToast.getTextOfLatestToast());
        assertEquals(2, prefs().getValue("lock_type", 0));
        assertNull(nextStarted());
        fingerprint.setHasEnrolledFingerprints(true);
        click(wizard, R.id.textview_setupwizard_locktype3);
        assertEquals(3, prefs().getValue("lock_type", 0));
        assertEquals(FingerprintActivity.class.getName(), component(nextStarted()));

        // The finish button stores setupwizard_complete, opens the user guide and closes the
        // wizard.
        click(wizard, R.id.button_setupwizard4);
        assertTrue(prefs().getValue("setupwizard_complete", false));
        assertEquals(UserGuideActivity.class.getName(), component(nextStarted()));
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void guidePagesMoveTheIndicatorAndFinishOpensTheAppOnFirstRun() {
        // mAppGuide is set for this first-run case; the finish button is then expected to open
        // MainActivity.
        ApplicationClass.mAppGuide = true;
        ActivityController<UserGuideActivity> controller = Robolectric.buildActivity(UserGuideActivity.class).setup();
        idle();
        UserGuideActivity guide = controller.get();
        ViewPager pager = guide.findViewById(R.id.view_pager);
        View indicator = guide.findViewById(R.id.indicator);
        // The adapter itself serves as the pager's page transformer, read through the pager's
        // private mPageTransformer field.
        assertSame(pager.getAdapter(), ReflectionHelpers.getField(pager, "mPageTransformer"));
        assertEquals(6, pager.getAdapter().getCount());
        // Pages 1 to 5 of the 6. After each move and a 500 ms idle, the indicator's private
        // mCurrent must equal the page index, so page 5 is the last one shown.
        for (int page = 1; page < 6; page++) {
            pager.setCurrentItem(page);
            idleFor(500);
            assertEquals(page, (int) ReflectionHelpers.getField(indicator, "mCurrent"));
        }
        TextView skip = guide.findViewById(R.id.button_skip);
        assertEquals("FINISH", skip.getText().toString());
        skip.performClick();
        assertEquals(MainActivity.class.getName(), component(nextStarted()));
        assertFalse(prefs().getValue("first_user_guide", true));
        assertTrue(guide.isFinishing());
        // Runs the guide on through destroy, so its teardown also runs within this test.
        controller.pause().stop().destroy();
    }
}
