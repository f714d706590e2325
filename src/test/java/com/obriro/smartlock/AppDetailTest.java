/*
 * Robolectric tests for the app detail screen and for PrivacySetting's stored lock state.
 * openDetail runs AsyncTasks inline and builds the app list. It then opens MainActivity, taps the
 * first row and builds ItemDetailActivity from the intent that tap started. The tests click
 * switches and checkboxes and check both the view state and the preferences, most of which are
 * keyed by a name followed by the package. The last test calls PrivacySetting directly and picks
 * the app through ApplicationClass.mSelectItem.
 */
package com.obriro.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.obriro.smartlock.applist.AppList;

/** The app detail screen and the rules under it: PrivacySetting's lock list, the one-option-stays-on rules. */
@RunWith(RobolectricTestRunner.class)
public class AppDetailTest extends TestSupport {

    /**
     * Used as the app's package and as the suffix of its per-app preference keys.
     */
    private static final String PKG = "com.t.mail";

    private ItemDetailActivity mDetail;
    private ActivityController<ItemDetailActivity> mDetailController;

    /** Taps the app in the list and opens the detail screen the list started. */
    private ItemDetailActivity openDetail() {
        installApp(PKG, "Mail");
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "network,gps");
        // Runs each AsyncTask on the calling thread, so the list is loaded before MainActivity
        // starts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppList.getList();
        ApplicationClass.mAppListLoadingComplete = true;
        ActivityController<MainActivity> list = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        ((RecyclerView) list.get().findViewById(R.id.item_list)).getChildAt(0).performClick();
        // The list is paused before the detail screen is built from the intent it started.
        list.pause();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        mDetailController = Robolectric.buildActivity(ItemDetailActivity.class, intent).setup();
        mDetail = mDetailController.get();
        idleFor(3000);
        return mDetail;
    }

    /**
     * Idling after each click lets posted work run before the next assertion.
     */
    private void click(int id) {
        mDetail.findViewById(id).performClick();
        idle();
    }

    private boolean checked(int id) {
        return ((CompoundButton) mDetail.findViewById(id)).isChecked();
    }

    private String shown(int id) {
        return ((TextView) mDetail.findViewById(id)).getText().toString();
    }

    private String toast() {
        // The toast uses a custom view, so its text is read from tasty_message.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tasty_message)).getText().toString();
    }

    @Test
    public void fabLocksTheAppAndLockTypesAreExclusiveWithSmartOptions() {
        prefs().putValue("home_location_lat", 37.5);
        prefs().putValue("home_location_lon", 127.0);
        openDetail();
        // The screen is recreated before any click, so the rest of the test runs against the
        // recreated activity.
        mDetailController.recreate();
        mDetail = mDetailController.get();
        click(R.id.fab_protect);
        // Locking writes true under the package name, appends ",package" to privacy_list and
        // counts it in privacy_cnt.
        assertTrue(prefs().getValue(PKG, false));
        assertEquals("," + PKG, prefs().getValue("privacy_list", ""));
        assertEquals(1, prefs().getValue("privacy_cnt", 0));
        assertEquals("Mail : " + context.getString(R.string.privacy_on), shown(android.support.design.R.id.snackbar_text));
        assertTrue(checked(R.id.switch_lock_type_always));

        // Smart lock stores type 1, turns the always switch off and starts with the activity
        // option on.
        click(R.id.switch_lock_type_smart);
        assertEquals(1, prefs().getValue("privacy_type" + PKG, 0));
        assertFalse(checked(R.id.switch_lock_type_always));
        assertTrue(checked(R.id.switch_lock_type_activity));
        SeekBar threshold = mDetail.findViewById(R.id.seekbar_activity_threshold);
        // One right-arrow press leaves the stored threshold at 3 and the label at 15 min.
        threshold.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(3, prefs().getValue("activity_threshold" + PKG, 0));
        assertEquals("15" + context.getString(R.string.min), shown(R.id.textview_activity_threshold));

        click(R.id.switch_lock_type_place);
        assertTrue(prefs().getValue("privacy_type_smart_place" + PKG, false));
        assertTrue(checked(R.id.checkbox_home) && checked(R.id.checkbox_office));
        // Only home coordinates are stored in this test, so with both boxes checked the status
        // reads home only.
        assertEquals(context.getString(R.string.type_place_home_only), shown(R.id.textview_loc_setting_status));
        click(R.id.imageview_map_office);
        assertEquals(PlaceSettingActivity.class.getName(),
                shadowOf(mDetail).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Tapping the office map starts PlaceSettingActivity for a result and records which place
        // it edits.
        assertEquals("office", ApplicationClass.mLocationSetting);

        click(R.id.switch_lock_type_time);
        assertEquals("22 : 00", shown(R.id.textview_start_time));
        assertEquals("07 : 00", shown(R.id.textview_end_time));
        // Times are stored as minutes since midnight, so 07 : 00 is 7 * 60 = 420.
        assertEquals(420, prefs().getValue("privacy_type_smart_time_end" + PKG, -1));
        click(R.id.imageview_start_time_setting);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(9, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("09 : 05", shown(R.id.textview_start_time));
        // 09 : 05 is stored as 9 * 60 + 5 = 545.
        assertEquals(545, prefs().getValue("privacy_type_smart_time_start" + PKG, -1));

        click(R.id.switch_lock_type_record);
        // Record lock stores type 2 and turns both smart and always off.
        assertEquals(2, prefs().getValue("privacy_type" + PKG, 0));
        assertFalse(checked(R.id.switch_lock_type_smart));
        assertFalse(checked(R.id.switch_lock_type_always));

        click(R.id.fab_protect);
        assertFalse(prefs().getValue(PKG, false));
        // The "x" default shows the list was written as an empty string rather than left unset.
        // Once the app is unlocked, the lock-type switches are disabled.
        assertEquals("", prefs().getValue("privacy_list", "x"));
        assertEquals(0, prefs().getValue("privacy_cnt", -1));
        assertFalse(mDetail.findViewById(R.id.switch_lock_type_record).isEnabled());
    }

    @Test
    public void oneSmartOptionAndOnePlaceAlwaysStayOn() {
        prefs().putValue("office_location_lat", 37.4);
        prefs().putValue("office_location_lon", 127.1);
        openDetail();
        click(R.id.fab_protect);
        click(R.id.switch_lock_type_smart);
        // Activity is the only smart option on, so turning it off is refused. It stays on, its
        // preference stays true and the no_item toast shows.
        click(R.id.switch_lock_type_activity);
        assertTrue(checked(R.id.switch_lock_type_activity));
        assertTrue(prefs().getValue("privacy_type_smart_activity" + PKG, false));
        assertEquals(context.getString(R.string.privacy_type_no_item), toast());

        click(R.id.switch_lock_type_time);
        // With time on, activity can be turned off.
        click(R.id.switch_lock_type_activity);
        assertFalse(prefs().getValue("privacy_type_smart_activity" + PKG, true));
        // Clearing toasts makes the next check see only the refusal for time.
        ShadowToast.reset();
        click(R.id.switch_lock_type_time);
        assertTrue(checked(R.id.switch_lock_type_time));
        assertTrue(prefs().getValue("privacy_type_smart_time" + PKG, false));
        assertEquals(context.getString(R.string.privacy_type_no_item), toast());

        click(R.id.switch_lock_type_place);
        // Home can be turned off because office is still on.
        click(R.id.checkbox_home);
        assertFalse(prefs().getValue("privacy_type_smart_place_home" + PKG, true));
        assertEquals(context.getString(R.string.type_place_office_only), shown(R.id.textview_loc_setting_status));
        // Office is now the only place left, so this click is refused.
        click(R.id.checkbox_office);
        assertTrue(checked(R.id.checkbox_office));
        assertTrue(prefs().getValue("privacy_type_smart_place_office" + PKG, false));
        assertEquals(context.getString(R.string.type_place_office_only), shown(R.id.textview_loc_setting_status));
        // Home goes back on and then office off. Only office coordinates exist here, so home alone
        // reads as not protected.
        click(R.id.checkbox_home);
        click(R.id.checkbox_office);
        assertEquals(context.getString(R.string.type_place_not_protect), shown(R.id.textview_loc_setting_status));
    }

    @Test
    public void lockListKeepsOneCommaEntryPerAppAndItsCount() {
        ApplicationClass.mSelectItem = "com.t.a";
        PrivacySetting.getInstance().privacyEnable(true);
        // A second enable for the same app adds nothing.
        PrivacySetting.getInstance().privacyEnable(true);
        assertEquals(",com.t.a", prefs().getValue("privacy_list", ""));
        ApplicationClass.mSelectItem = "com.t.b";
        PrivacySetting.getInstance().privacyEnable(true);
        assertEquals(",com.t.a,com.t.b", prefs().getValue("privacy_list", ""));
        assertEquals(2, prefs().getValue("privacy_cnt", 0));

        ApplicationClass.mSelectItem = "com.t.a";
        // Disabling removes only that app's entry, lowers the count and writes false under its
        // package.
        PrivacySetting.getInstance().privacyEnable(false);
        assertEquals(",com.t.b", prefs().getValue("privacy_list", ""));
        assertEquals(1, prefs().getValue("privacy_cnt", 0));
        assertFalse(prefs().getValue("com.t.a", true));
        assertTrue(prefs().getValue("com.t.b", false));

        // com.t.b is a prefix of com.t.bb, so the later removal checks that entries are matched
        // whole.
        ApplicationClass.mSelectItem = "com.t.bb";
        PrivacySetting.getInstance().privacyEnable(true);
        // Kind 2 maps to privacy_type_smart_activity_list, which uses the same comma format and
        // insertion order.
        PrivacySetting.getInstance().setPrivacy(2, true);
        ApplicationClass.mSelectItem = "com.t.b";
        PrivacySetting.getInstance().setPrivacy(2, true);
        PrivacySetting.getInstance().privacyEnable(true);
        assertEquals(",com.t.bb,com.t.b", prefs().getValue("privacy_list", ""));
        assertEquals(",com.t.bb,com.t.b", prefs().getValue("privacy_type_smart_activity_list", ""));
        PrivacySetting.getInstance().setPrivacy(2, false);
        PrivacySetting.getInstance().privacyEnable(false);
        assertEquals(",com.t.bb", prefs().getValue("privacy_list", ""));
        assertEquals(",com.t.bb", prefs().getValue("privacy_type_smart_activity_list", ""));
    }
}
