/*
 * Exercises the password, pattern and both fingerprint lock screens, the ongoing notification and
 * the ad views. Activities are built under Robolectric and driven with clicks, touch events and
 * fingerprint callbacks. Lock screens read which app they guard from
 * ApplicationClass.mTopAppPackage and mTopAppPackageName, which lockMaps sets. A successful unlock
 * is checked through mPassOk, the app's _unlock_time preference and its cleared
 * app_lock_by_activity flag. Feedback is read from the latest toast, and hand-offs from the next
 * activity the screen started.
 */
package com.obriro.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.obriro.smartlock.partternlock.MaterialLockView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The lock screens, the notification and the ads. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest extends TestSupport {

    private static final String MAPS = "com.example.maps";

    /**
     * Builds the screen with the single-top and new-task flags and takes it through setup. The
     * intent carries no extras; the guarded app comes from the static fields a test sets with
     * lockMaps.
     */
    private static <T extends Activity> ActivityController<T> lock(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(ApplicationClass.getContext(), screen)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)).setup();
    }

    private void lockMaps() {
        ApplicationClass.mTopAppPackage = MAPS;
        ApplicationClass.mTopAppPackageName = "Maps";
    }

    /**
     * Toasts here use a custom view, and the message is in its tasty_message TextView.
     */
    private static String lastToast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tasty_message)).getText().toString();
    }

    /**
     * Clicks each id in order, like a user tapping keys.
     */
    private static void tap(Activity screen, int... ids) {
        for (int id : ids) {
            screen.findViewById(id).performClick();
        }
    }

    /**
     * Marks fingerprint hardware as present and a finger as enrolled. Tests use the returned
     * shadow to report a success or a failure.
     */
    private ShadowFingerprintManager finger() {
        ShadowFingerprintManager s = Shadow.extract(context.getSystemService(FingerprintManager.class));
        s.setIsHardwareDetected(true);
        s.setHasEnrolledFingerprints(true);
        return s;
    }

    /** Draws through the cells 1-9 (row by row) at their centres. */
    private static void draw(MaterialLockView view, int... cells) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            // Cell size comes from the view's content area, and cell n sits at column (n-1)%3 and
            // row (n-1)/3. Example: cell 6 is column 2, row 1, so its x is left padding + 2.5 × w.
            float w = (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 3f;
            float h = (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
            float x = view.getPaddingLeft() + w * ((cells[i] - 1) % 3 + 0.5f);
            float y = view.getPaddingTop() + h * ((cells[i] - 1) / 3 + 0.5f);
            // DOWN at the first cell, then MOVE through the rest 1 ms apart, then UP at the last
            // cell, all as one continuous stroke.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, x, y, 0));
            if (i == cells.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    /**
     * Reads the view's private mDisplayMode field by reflection.
     */
    private static Object displayMode(MaterialLockView view) {
        return ReflectionHelpers.getField(view, "mDisplayMode");
    }

    @Test
    public void passwordAtAppStartOpensTheAppList() {
        // Setup is complete and accessibility is on, so the splash hands off to the password
        // screen.
        prefs().putValue("setupwizard_complete", true);
        enableAccessibility();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
        // 800 ms of looper time covers the splash's hand-off.
        idleFor(800);
        PasswordActivity pass = Robolectric.buildActivity(PasswordActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        // With no app being guarded, the title shows the app's own name.
        assertEquals("Smart Lock", ((TextView) pass.findViewById(R.id.textview_password_title)).getText().toString());

        // 1234 is accepted although no password preference is set.
        tap(pass, R.id.blv_key_1, R.id.blv_key_2, R.id.blv_key_3, R.id.blv_key_4);

        assertEquals(MainActivity.class.getName(), shadowOf(pass).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pass.isFinishing());
    }

    @Test
    public void passwordUnlocksASmartActivityAppUntilTheNextActivityChange() {
        prefs().putValue("start_protect", true);
        prefs().putValue("privacy_list", MAPS);
        prefs().putValue("privacy_type" + MAPS, 1);
        prefs().putValue("app_lock_by_activity" + MAPS, true);
        prefs().putValue(MAPS + "_name", "Maps");
        prefs().putValue("password", "2580");
        AppCheckService2 engine = Robolectric.setupService(AppCheckService2.class);
        engine.onAccessibilityEvent(windowOf(MAPS));
        idleFor(200);
        // The lock screen is built from the intent the engine started.
        PasswordActivity pass = Robolectric.buildActivity(PasswordActivity.class,
                shadowOf(engine).getNextStartedActivity()).setup().get();
        assertEquals("Maps", ((TextView) pass.findViewById(R.id.textview_password_title)).getText().toString());

        // 1234 does not match the stored 2580, so the screen stays open and shows a toast.
        tap(pass, R.id.blv_key_1, R.id.blv_key_2, R.id.blv_key_3, R.id.blv_key_4);
        assertEquals(context.getString(R.string.try_again), lastToast());
        assertFalse(pass.isFinishing());

        // The keys only give 2580 if blv_right removes the 9, and the unlock that follows confirms
        // it.
        tap(pass, R.id.blv_key_2, R.id.blv_key_5, R.id.blv_key_9, R.id.blv_right, R.id.blv_key_8, R.id.blv_key_0);
        assertTrue(pass.isFinishing());
        assertTrue(ApplicationClass.mPassOk);
        assertTrue(prefs().getValue(MAPS + "_unlock_time", 0L) > 0);
        assertFalse(prefs().getValue("app_lock_by_activity" + MAPS, true));
        // Unlocking also resets the last recognised activity to NONE.
        assertEquals("NONE", prefs().getValue("recognition_pre_activity", ""));

        // Maps must not lock after another app comes forward, because the unlock cleared its
        // activity flag.
        ApplicationClass.mPreviousLockTime -= 2000;
        engine.onAccessibilityEvent(windowOf("com.example.other"));
        engine.onAccessibilityEvent(windowOf(MAPS));
        idleFor(1000);
        assertNull(shadowOf(engine).getNextStartedActivity());
    }

    /**
     * Same event shape as the window path in the engine tests, with class pkg.Main.
     */
    private static AccessibilityEvent windowOf(String pkg) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(pkg + ".Main");
        return event;
    }

    @Test
    public void changeTypeSwitchesToThePattern() {
        lockMaps();
        PasswordActivity pass = lock(PasswordActivity.class).get();

        // blv_left changes the lock type and hands off to the pattern screen.
        tap(pass, R.id.blv_left);

        assertEquals(PatternActivity.class.getName(), shadowOf(pass).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pass.isFinishing());
    }

    @Test
    public void storedPatternUnlocksAndAWrongOneShowsRed() {
        prefs().putValue("first_pattern", false);
        // Cells use draw's numbering, so 1236 is the top row and then down to the middle right.
        prefs().putValue("user_pattern", "1236");
        prefs().putValue("app_lock_by_activity" + MAPS, true);
        lockMaps();
        PatternActivity pattern = lock(PatternActivity.class).get();
        // Runs the looper so pending layout is done before draw reads the view's size.
        idle();
        MaterialLockView view = pattern.mMaterialLockView;

        // 1-4-7, the left column, does not match: the mode turns Wrong, a toast appears and the
        // screen stays.
        draw(view, 1, 4, 7);
        assertEquals(MaterialLockView.DisplayMode.Wrong, displayMode(view));
        assertEquals(context.getString(R.string.try_again), lastToast());
        assertFalse(pattern.isFinishing());
        // After 500 ms of looper time the view is back in Correct mode.
        idleFor(500);
        assertEquals(MaterialLockView.DisplayMode.Correct, displayMode(view));

        draw(view, 1, 2, 3, 6);
        assertTrue(pattern.isFinishing());
        assertTrue(ApplicationClass.mPassOk);
        assertFalse(prefs().getValue("app_lock_by_activity" + MAPS, true));
        assertTrue(prefs().getValue(MAPS + "_unlock_time", 0L) > 0);
    }

    @Test
    public void patternScreenAppliesSizeMarginOneHandAndStealth() {
        prefs().putValue("first_pattern", false);
        prefs().putValue("user_pattern", "1236");
        prefs().putValue("pattern_padding", 50);
        prefs().putValue("pattern_margin", 12);
        // A hidden path is expected to make the view stealthy.
        prefs().putValue("setting_view_pattern_path", false);
        lockMaps();
        ActivityController<PatternActivity> controller = lock(PatternActivity.class);
        View grid = controller.get().findViewById(R.id.layout_pattern);
        assertEquals("50 0 50 180", grid.getPaddingLeft() + " " + grid.getPaddingTop() + " "
                + grid.getPaddingRight() + " " + grid.getPaddingBottom());
        assertTrue((Boolean) ReflectionHelpers.getField(controller.get().mMaterialLockView, "mStealth"));

        prefs().putValue("pattern_one_hand", "left");
        prefs().putValue("setting_view_pattern_path", true);
        // Pause and resume must pick up the new settings without recreating the screen.
        controller.pause().resume();
        assertEquals("50 0 400 50", grid.getPaddingLeft() + " " + grid.getPaddingTop() + " "
                + grid.getPaddingRight() + " " + grid.getPaddingBottom());
        assertFalse((Boolean) ReflectionHelpers.getField(controller.get().mMaterialLockView, "mStealth"));
    }

    @Test
    public void aRecognisedFingerConfirmsTheEngine() {
        ShadowFingerprintManager finger = finger();
        // With no app guarded, the screen checks the fingerprint engine, as its title shows.
        FingerprintActivity check = lock(FingerprintActivity.class).get();
        assertEquals(context.getString(R.string.check_finger_engine_title),
                ((TextView) check.findViewById(R.id.textview_finger_title)).getText().toString());

        finger.authenticationSucceeds();

        // A recognised finger records fingerprint type 1.
        assertEquals(1, prefs().getValue("fingerprint_type", 0));
        assertEquals(context.getString(R.string.check_finger_engine_setting_success), lastToast());
        assertTrue(check.isFinishing());
    }

    @Test
    public void fingerprintUnlocksAndAWrongFingerShowsTheFailImage() {
        ShadowFingerprintManager finger = finger();
        prefs().putValue("fingerprint_type", 1);
        prefs().putValue("app_lock_by_activity" + MAPS, true);
        lockMaps();
        FingerprintSamsungActivity screen = lock(FingerprintSamsungActivity.class).get();
        ImageView image = screen.findViewById(R.id.imageview_finger);

        // A failed read shows the fail image and a toast, and the default image is back within 1 s
        // of looper time.
        finger.authenticationFails();
        assertEquals(R.drawable.fingerprint_fail, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(context.getString(R.string.try_again), lastToast());
        idleFor(1000);
        assertEquals(R.drawable.fingerprint_default, shadowOf(image.getDrawable()).getCreatedFromResId());

        finger.authenticationSucceeds();
        assertTrue(screen.isFinishing());
        assertTrue(ApplicationClass.mPassOk);
        assertFalse(prefs().getValue("app_lock_by_activity" + MAPS, true));
        assertTrue(prefs().getValue(MAPS + "_unlock_time", 0L) > 0);
    }

    @Test
    public void fingerprintLinkChangesTheEngineOrTheLock() {
        finger();
        FingerprintSamsungActivity check = lock(FingerprintSamsungActivity.class).get();
        // On the Samsung screen, the link marks the engine check as failed and closes the screen.
        tap(check, R.id.textview_change_lock_tpye_finger);
        assertTrue(ApplicationClass.mFingerSettingFailForSamsung);
        assertEquals(context.getString(R.string.check_finger_engine_setting_fail), lastToast());
        assertTrue(check.isFinishing());

        FingerprintActivity general = lock(FingerprintActivity.class).get();
        // From the general screen with no fingerprint type set, the link hands off to the Samsung
        // screen.
        tap(general, R.id.textview_change_lock_tpye_finger);
        assertEquals(FingerprintSamsungActivity.class.getName(), shadowOf(general).getNextStartedActivity().getComponent().getClassName());

        // Once the type is 1 and an app is guarded, the same link switches to the password screen
        // instead.
        prefs().putValue("fingerprint_type", 1);
        lockMaps();
        general = lock(FingerprintActivity.class).get();
        tap(general, R.id.textview_change_lock_tpye_finger);
        assertEquals(PasswordActivity.class.getName(), shadowOf(general).getNextStartedActivity().getComponent().getClassName());
        assertTrue(general.isFinishing());
    }

    @Test
    public void notificationStartsProtectionAndStopsItOnlyAfterTheUnlock() throws Exception {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        new NotiManager().showNotification();
        Notification noti = shadowOf(manager).getNotification(Constants.NOTI_CODE);
        // Ongoing, so it stays while the app runs.
        assertTrue((noti.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Open", noti.actions[0].title.toString());
        assertEquals("Start protection", noti.actions[1].title.toString());

        // The first action, Open, starts the splash screen.
        noti.actions[0].actionIntent.send();
        idle();
        assertEquals(SplashActivity.class.getName(), shadowOf((Application) context).getNextStartedActivity().getComponent().getClassName());

        noti.actions[1].actionIntent.send();
        idle();
        assertTrue(prefs().getValue("start_protect", false));
        noti = shadowOf(manager).getNotification(Constants.NOTI_CODE);
        assertEquals("Stop protection", noti.actions[1].title.toString());

        // Stopping protection first asks for the password, and start_protect stays on until it is
        // entered.
        noti.actions[1].actionIntent.send();
        idle();
        Intent lockIntent = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), lockIntent.getComponent().getClassName());
        assertTrue(prefs().getValue("start_protect", false));

        PasswordActivity pass = Robolectric.buildActivity(PasswordActivity.class, lockIntent).setup().get();
        // The unlock stops protection, shows a toast and turns the action back to Start
        // protection.
        tap(pass, R.id.blv_key_1, R.id.blv_key_2, R.id.blv_key_3, R.id.blv_key_4);
        assertFalse(prefs().getValue("start_protect", true));
        assertEquals(context.getString(R.string.protect_stop), lastToast());
        assertEquals("Start protection", shadowOf(manager).getNotification(Constants.NOTI_CODE).actions[1].title.toString());
    }

    @Test
    public void lockScreensShowTheAdOnlyWithoutPremium() {
        finger();
        prefs().putValue("first_pattern", false);
        prefs().putValue("user_pattern", "1236");
        prefs().putValue("fingerprint_type", 1);
        lockMaps();
        // Every lock screen is built twice, once without premium and once with it.
        for (boolean premium : new boolean[] {false, true}) {
            prefs().putValue("preminum_version", premium);
            int shown = premium ? View.GONE : View.VISIBLE;
            assertEquals(shown, lock(PasswordActivity.class).get().findViewById(R.id.ad_password_activity).getVisibility());
            assertEquals(shown, lock(PatternActivity.class).get().findViewById(R.id.ad_pattern_activity).getVisibility());
            assertEquals(shown, lock(FingerprintActivity.class).get().findViewById(R.id.ad_fingerprint_activity).getVisibility());
            assertEquals(shown, lock(FingerprintSamsungActivity.class).get().findViewById(R.id.ad_fingerprint_activity).getVisibility());
        }
    }
}
