/*
 * Exercises the lock app's settings screens under Robolectric: each test builds a screen, acts on
 * it with taps, accessibility seek-bar moves or preference clicks, then checks stored preference
 * values, shown text, toasts and started activities or services. Lockview settings are reached
 * from the password and pattern screens, the background screen puts premium choices behind a
 * dialog, the lock type screen needs fingerprint hardware, the access log screen reads a file on
 * external storage, and the main preference screen covers delay, engine, notification, system apps
 * and pro codes. Helpers read the latest toast, dialog and started intent from Robolectric's
 * shadows.
 */
package com.obriro.smartlock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Lock-view, background, lock type, access log and app settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest extends TestSupport {

    /**
     * Used both as the top app's package and as the suffix of the per-app show_delay key.
     */
    private static final String MAPS = "com.example.maps";

    /**
     * Toasts here carry a custom view, so the message is read from its tasty_message TextView.
     */
    private static String lastToast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tasty_message)).getText().toString();
    }

    /**
     * Clicks each id in the given order on the same screen.
     */
    private static void tap(Activity screen, int... ids) {
        for (int id : ids) {
            screen.findViewById(id).performClick();
        }
    }

    /** Moves a seek bar as a user does (fromUser is true). */
    private static void slide(Activity screen, int id, int progress) {
        Bundle args = new Bundle();
        // The progress argument is read as a float, so the int step is widened here.
        args.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, progress);
        screen.findViewById(id).performAccessibilityAction(android.R.id.accessibilityActionSetProgress, args);
    }

    private Intent nextStarted() {
        // Each call removes one recorded intent, so calls must follow the order in which screens
        // were started.
        return shadowOf((Application) context).getNextStartedActivity();
    }

    @Test
    public void lockviewSettingsFromThePasswordScreenMoveTheKeypadAndRestartIt() {
        // Top package and name are static fields that the lockview screen reads for the per-app
        // timing label and key.
        ApplicationClass.mTopAppPackage = MAPS;
        ApplicationClass.mTopAppPackageName = "Maps";
        ActivityController<PasswordActivity> pass = Robolectric.buildActivity(PasswordActivity.class).setup();
        tap(pass.get(), R.id.button_lockview_setting_password);
        // The settings screen is built from the intent the password screen started, and that
        // intent makes the pass layout visible and the pattern layout gone.
        LockviewSettingActivity setting = Robolectric.buildActivity(LockviewSettingActivity.class, nextStarted()).setup().get();
        assertEquals(View.VISIBLE, setting.findViewById(R.id.layout_pass_setting).getVisibility());
        assertEquals(View.GONE, setting.findViewById(R.id.layout_pattern_setting).getVisibility());
        assertTrue(((TextView) setting.findViewById(R.id.textview_app_timing_name)).getText().toString().contains("Maps"));

        // Step 5 is stored as 5 under show_delay plus the package and shown as "500 msec", so each
        // step is 100 ms.
        slide(setting, R.id.seekbar_app_timing, 5);
        // The left-hand radio stores "left", and app_info_close finishes the screen.
        tap(setting, R.id.radio_pass_one_hand_left, R.id.app_info_close);
        assertEquals(5, prefs().getValue("show_delay" + MAPS, 0));
        assertEquals("500 msec", ((TextView) setting.findViewById(R.id.textview_app_timing)).getText().toString());
        assertEquals("left", prefs().getValue("pass_one_hand", ""));
        assertTrue(setting.isFinishing());

        // Pausing and resuming makes the password screen finish and start itself again; the new
        // one, set to the left hand, gives the right spacer a weight of 3.
        pass.pause().resume();
        assertTrue(pass.get().isFinishing());
        PasswordActivity again = Robolectric.buildActivity(PasswordActivity.class, nextStarted()).setup().get();
        assertEquals(3f, ((LinearLayout.LayoutParams) again.findViewById(R.id.blv_space_right).getLayoutParams()).weight, 0f);
    }

    @Test
    public void lockviewSettingsFromThePatternScreenStoreSizeMarginAndHand() {
        // A saved pattern with first_pattern false keeps the pattern screen off its first-pattern
        // path.
        prefs().putValue("first_pattern", false);
        prefs().putValue("user_pattern", "1236");
        ApplicationClass.mTopAppPackageName = "Maps";
        PatternActivity pattern = Robolectric.buildActivity(PatternActivity.class).setup().get();
        tap(pattern, R.id.button_lockview_setting_pattern);
        LockviewSettingActivity setting = Robolectric.buildActivity(LockviewSettingActivity.class, nextStarted()).setup().get();
        assertEquals(View.VISIBLE, setting.findViewById(R.id.layout_pattern_setting).getVisibility());
        assertEquals(View.GONE, setting.findViewById(R.id.layout_pass_setting).getVisibility());

        // Margin step 12 is stored as 12 but shown as "20"; size step 0 stores padding 200 and
        // shows "Very Small".
        slide(setting, R.id.seekbar_pattern_margin, 12);
        slide(setting, R.id.seekbar_pattern_size, 0);
        tap(setting, R.id.radio_pattern_one_hand_right);

        assertEquals(12, prefs().getValue("pattern_margin", 0));
        assertEquals("20", ((TextView) setting.findViewById(R.id.textview_pattern_margin)).getText().toString());
        assertEquals(200, prefs().getValue("pattern_padding", 0));
        assertEquals("Very Small", ((TextView) setting.findViewById(R.id.textview_pattern_size)).getText().toString());
        assertEquals("right", prefs().getValue("pattern_one_hand", ""));
    }

    @Test
    public void basicBackgroundsAreFreeAndTheOthersAskForPro() {
        BackgroundSettingActivity bg = Robolectric.buildActivity(BackgroundSettingActivity.class).setup().get();
        // A basic background is stored at once; the premium, random and gallery choices each open
        // a dialog, and its negative button leaves both the type and the pro flag unchanged.
        tap(bg, R.id.bg_basic_1);
        assertEquals("bg_basic_1", prefs().getValue("background_image_type", ""));

        for (int id : new int[] {R.id.bg_premium_5, R.id.radio_img_random, R.id.radio_img_gallery}) {
            tap(bg, id);
            clickDialog(DialogInterface.BUTTON_NEGATIVE);
        }
        assertEquals("bg_basic_1", prefs().getValue("background_image_type", ""));
        assertFalse(prefs().getValue("preminum_version", false));

        // The positive button starts an ACTION_VIEW intent; the neutral button starts a pro trial,
        // which sets preminum_version, keeps the current background in previous_bg_img and shows
        // the trial toast.
        tap(bg, R.id.bg_premium_5);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());

        tap(bg, R.id.bg_premium_5);
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(prefs().getValue("preminum_version", false));
        assertEquals("bg_basic_1", prefs().getValue("previous_bg_img", ""));
        assertEquals(context.getString(R.string.setting_try_pro_toast), lastToast());

        // With the trial on, the premium and random choices are stored on the tap with no dialog.
        tap(bg, R.id.bg_premium_5);
        assertEquals("bg_premium_5", prefs().getValue("background_image_type", ""));
        tap(bg, R.id.radio_img_random);
        assertEquals("img_user_random", prefs().getValue("background_image_type", ""));
    }

    /**
     * The background screen uses the support AlertDialog, while the preference dialogs further
     * down are platform AlertDialogs.
     */
    private static void clickDialog(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void blurAndOverlayChoicesAreStored() {
        BackgroundSettingActivity bg = Robolectric.buildActivity(BackgroundSettingActivity.class).setup().get();
        // Seek bar steps are offset by one: radius step 19 stores and shows 20, and downsample
        // step 2 stores 3.
        slide(bg, R.id.seekbar_radius, 19);
        slide(bg, R.id.seekbar_downsample, 2);
        // "None" stores overlay type 0; gray stores type 1 and sets the color to
        // OVERLAY_DEFAULT_COLOR.
        tap(bg, R.id.radio_overlay_none);
        assertEquals(20, prefs().getValue("setting_blur_radius", 0));
        assertEquals(3, prefs().getValue("setting_downsample", 0));
        assertEquals("20", ((TextView) bg.findViewById(R.id.textview_radius)).getText().toString());
        assertEquals(0, prefs().getValue("setting_overlay_color_type", -1));

        tap(bg, R.id.radio_overlay_gray);
        assertEquals(1, prefs().getValue("setting_overlay_color_type", -1));
        assertEquals(Constants.OVERLAY_DEFAULT_COLOR, prefs().getValue("setting_overlay_color", 0));
    }

    @Test
    public void aGalleryPickIsCopiedForTheLockScreens() throws Exception {
        // Pro is on, so the gallery radio opens a picker rather than the pro dialog.
        prefs().putValue("preminum_version", true);
        Uri picked = Uri.parse("content://com.example.gallery/images/7");
        // These bytes are only compared with the copied file, byte for byte.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        shadowOf(context.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(image));
        // The cursor gives index 0 for any column and one fixed file path, so the screen's path
        // lookup for the picked URI succeeds.
        shadowOf(context.getContentResolver()).setCursor(picked, new BaseCursor() {
            @Override
            public int getColumnIndexOrThrow(String column) {
                return 0;
            }

            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public String getString(int column) {
                return "/sdcard/DCIM/7.png";
            }
        });
        BackgroundSettingActivity bg = Robolectric.buildActivity(BackgroundSettingActivity.class).setup().get();

        tap(bg, R.id.radio_img_gallery);
        // The radio starts ACTION_PICK for a result; returning RESULT_OK with the URI makes the
        // screen store img_user_gallery and copy the stream to selected_img on external storage.
        ShadowActivity.IntentForResult pick = shadowOf(bg).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(bg).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        assertEquals("img_user_gallery", prefs().getValue("background_image_type", ""));
        File copy = new File(Environment.getExternalStorageDirectory(), "com.obriro.smartlock/selected_img");
        assertArrayEquals(image, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void lockTypeIsStoredAndFingerprintNeedsAnEnrolledSensor() {
        LockTypeSettingActivity type = Robolectric.buildActivity(LockTypeSettingActivity.class).setup().get();
        // Choosing type 2 stores it and shows only its own check mark.
        tap(type, R.id.textview_setting_locktype2);
        assertEquals(2, prefs().getValue("lock_type", 0));
        assertEquals(View.VISIBLE, type.findViewById(R.id.imageview_setting_check2).getVisibility());
        assertEquals(View.GONE, type.findViewById(R.id.imageview_setting_check1).getVisibility());

        // Without permission and an enrolled sensor, type 3 is refused with a toast and the stored
        // type stays 2; once both are present it is stored and FingerprintActivity starts.
        tap(type, R.id.textview_setting_locktype3);
        assertEquals(context.getString(R.string.fingerprint_not_support), ShadowToast.getTextOfLatestToast());
        assertEquals(2, prefs().getValue("lock_type", 0));

        shadowOf((Application) context).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager finger = Shadow.extract(context.getSystemService(FingerprintManager.class));
        finger.setIsHardwareDetected(true);
        finger.setHasEnrolledFingerprints(true);
        tap(type, R.id.textview_setting_locktype3);
        assertEquals(3, prefs().getValue("lock_type", 0));
        assertEquals(FingerprintActivity.class.getName(), nextStarted().getComponent().getClassName());

        tap(type, R.id.button_setting_locktype_complete);
        assertTrue(type.isFinishing());
    }

    @Test
    public void recordAccessesAreListedUnderTheirDatesAndClearEmptiesTheLog() throws Exception {
        File log = new File(Environment.getExternalStorageDirectory(), "com.obriro.smartlock/log");
        log.getParentFile().mkdirs();
        // Seeds one entry with an app name and one line without one; the screen lists only the
        // named entry, under its date heading.
        try (FileWriter old = new FileWriter(log)) {
            old.write("2020-01-02 09:00:00,Old App\n2020-01-02 09:30:00\n");
        }
        // addLog appends an entry stamped with the current time, so the pattern takes today's date
        // and any time of day.
        new AccessLog().addLog("Maps");
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

        ReadLogActivity screen = Robolectric.buildActivity(ReadLogActivity.class).setup().get();
        TextView text = screen.findViewById(R.id.textview_read_log);
        assertTrue(text.getText().toString(), text.getText().toString().matches("2020-01-02\n2020-01-02 09:00:00    Old App\n\n"
                + today + "\n" + today + " \\d\\d:\\d\\d:\\d\\d    Maps\n"));

        // Clearing empties the text and deletes the log file.
        tap(screen, R.id.button_clear_log);
        assertEquals("", text.getText().toString());
        assertFalse(log.exists());
    }

    /**
     * Preferences have no view ids, so the row is found by matching adapter items against
     * findPreference and clicked by position; a key with no row gets no click.
     */
    private static void clickPreference(SettingActivity screen, String key) {
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == screen.findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
    }

    private static void choose(SettingActivity screen, String key, int entry) {
        clickPreference(screen, key);
        ((AlertDialog) ((DialogPreference) screen.findPreference(key)).getDialog()).getListView().performItemClick(null, entry, entry);
        idle();
    }

    @Test
    public void lockDelayAndEngineChoices() {
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle();
        // The fake notification option starts disabled and follows the engine: engine 1 starts
        // AppCheckService and enables it, engine 0 stops the service and disables it.
        Preference fakeNoti = screen.findPreference("setting_use_fake_noti");
        assertFalse(fakeNoti.isEnabled());

        choose(screen, "setting_lock_delay", 3);
        assertEquals(5, prefs().getValue("setting_lock_delay", 0));
        assertEquals("5 minutes", screen.findPreference("setting_lock_delay").getSummary().toString());

        choose(screen, "setting_new_engine", 1);
        assertEquals(1, prefs().getValue("setting_new_engine", 0));
        assertEquals(AppCheckService.class.getName(), shadowOf((Application) context).getNextStartedService().getComponent().getClassName());
        assertTrue(fakeNoti.isEnabled());
        // Turning the option on also sets ApplicationClass.mFakeNotiSettingChanged.
        clickPreference(screen, "setting_use_fake_noti");
        assertTrue(prefs().getValue("setting_use_fake_noti", false));
        assertTrue(ApplicationClass.mFakeNotiSettingChanged);

        choose(screen, "setting_new_engine", 0);
        assertEquals(AppCheckService.class.getName(), shadowOf((Application) context).getNextStoppedService().getComponent().getClassName());
        assertFalse(fakeNoti.isEnabled());
    }

    @Test
    public void notificationAndSystemAppChecks() throws Exception {
        // A system-flagged dialer package gives the system-app list a known label, stored as
        // com.android.dialer_name.
        PackageInfo dialer = new PackageInfo();
        dialer.packageName = "com.android.dialer";
        dialer.applicationInfo = new ApplicationInfo();
        dialer.applicationInfo.packageName = dialer.packageName;
        dialer.applicationInfo.nonLocalizedLabel = "Phone";
        dialer.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(context.getPackageManager()).installPackage(dialer);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle();

        // The first click posts the notification under NOTI_CODE; the second cancels it and stores
        // false.
        clickPreference(screen, "setting_show_noti");
        assertNotNull(shadowOf(manager).getNotification(Constants.NOTI_CODE));
        clickPreference(screen, "setting_show_noti");
        assertNull(shadowOf(manager).getNotification(Constants.NOTI_CODE));
        assertFalse(prefs().getValue("setting_show_noti", true));

        clickPreference(screen, "setting_view_system_apps");
        // The list loads asynchronously, so the test polls up to 300 times, 10 ms apart (about 3
        // s), for mAppListLoadingComplete before reading the name.
        for (int i = 0; i < 300 && !ApplicationClass.mAppListLoadingComplete; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("Phone", prefs().getValue("com.android.dialer_name", ""));
    }

    @Test
    public void proTrialStartsAndAWrongProCodeIsRefused() {
        // A stored background gives the trial something to copy into previous_bg_img.
        prefs().putValue("background_image_type", "bg_basic_1");
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle();

        clickPreference(screen, "setting_get_pro_version");
        EditTextPreference code = (EditTextPreference) screen.findPreference("setting_get_pro_version");
        // A mismatched code shows the mismatch toast and sets neither setting_set_pro_version nor,
        // after setStatus, preminum_version.
        code.getEditText().setText("WRONG-CODE");
        ((AlertDialog) code.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(context.getString(R.string.setting_category_5_sub_2_mismatch), lastToast());
        assertFalse(prefs().getValue("setting_set_pro_version", false));
        CheckTemporaryProVersion.setStatus();
        assertFalse(prefs().getValue("preminum_version", true));

        // The trial stores its start time in milliseconds; the check allows up to 60000 ms between
        // the click and the read.
        clickPreference(screen, "setting_try_pro_version");
        assertTrue(prefs().getValue("preminum_version", false));
        assertTrue(System.currentTimeMillis() - prefs().getValue("setting_try_pro_version", 0L) < 60000);
        assertEquals("bg_basic_1", prefs().getValue("previous_bg_img", ""));
        assertEquals(context.getString(R.string.setting_try_pro_toast), lastToast());
    }
}
