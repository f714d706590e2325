/*
 * Drives PlaceSettingActivity under Robolectric to check that a picked or current location is
 * reverse-geocoded, saved under home_ or office_ preference keys, and returned as a result extra.
 * The open helper allows the given location providers, turns on the network-location feature and
 * grants coarse permission. It then runs AsyncTasks inline, chooses the place through
 * ApplicationClass.mLocationSetting and puts a shadowed Geocoder with one fixed address into the
 * activity's mGeoCoder field. networkFix feeds a network fix through the shadow LocationManager,
 * and each test checks preferences, the result code and intent, or the registered location
 * listeners.
 */
package com.obriro.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Locale;

/** The place setting screen on the maps stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlaceSettingTest extends TestSupport {

    /**
     * Controller of the screen opened last; every call to open replaces it, so a later pause acts
     * only on the newest screen.
     */
    private ActivityController<PlaceSettingActivity> mOpened;

    /** Opens the screen as the detail screen's home or office map icon does. */
    private PlaceSettingActivity open(String place, String providers) {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, providers);
        shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.location.network", true);
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With Runnable::run as the executor, AsyncTask work runs on the calling thread as soon as
        // it is executed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The place is a static field the screen reads, so it has to be set before the activity is
        // built.
        ApplicationClass.mLocationSetting = place;
        mOpened = Robolectric.buildActivity(PlaceSettingActivity.class, new Intent(context, PlaceSettingActivity.class)).setup();
        PlaceSettingActivity activity = mOpened.get();
        Geocoder geocoder = new Geocoder(context, Locale.KOREA);
        Address address = new Address(Locale.KOREA);
        address.setAddressLine(0, "12 Maple Road");
        shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
        // The geocoder is swapped in only after setup, so a lookup made while the screen is
        // created would not use it; the replacement answers every fromLocation call with the
        // single "12 Maple Road" address.
        ReflectionHelpers.setField(activity, "mGeoCoder", geocoder);
        idle();
        return activity;
    }

    private static void networkFix(double lat, double lon) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        // The fix goes to the application's LocationManager, where the activity's update listener
        // is registered.
        shadowOf(ApplicationClass.getContext().getSystemService(LocationManager.class)).simulateLocation(fix);
        idle();
    }

    private static String shown(PlaceSettingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void longPressPicksPointSaveStoresHomeCurrentLocationAndDeleteForOffice() {
        PlaceSettingActivity left = open("home", "network,gps");
        ShadowLocationManager locations = shadowOf(context.getSystemService(LocationManager.class));
        // One listener is registered at startup, and pressing back then pausing must remove it
        // even though no fix has come yet.
        assertEquals(1, locations.getLocationUpdateListeners().size());
        left.onBackPressed();
        mOpened.pause();
        assertTrue(locations.getLocationUpdateListeners().isEmpty()); // left before any fix came

        PlaceSettingActivity home = open("home", "network,gps");
        networkFix(37.5, 127.0);
        // The map fragment's view is cast to a TextView that describes what is drawn; a long click
        // places a point at the last fix, 37.5, 127.0, shown as a marker titled home_title and a
        // 150 m circle.
        TextView map = (TextView) home.getFragmentManager().findFragmentById(R.id.map_location).getView();
        map.performLongClick();
        idle();
        assertTrue(map.getText().toString().contains("marker " + context.getString(R.string.home_title) + " at 37.50000, 127.00000"));
        assertTrue(map.getText().toString().contains("circle 150 m at 37.50000, 127.00000"));
        assertEquals("12 Maple Road", shown(home, R.id.textview_address));
        // Saving writes lat, lon and address under home_ keys, finishes with result code 0 and
        // puts the address in the homeAddress extra.
        home.findViewById(R.id.button_location_setting).performClick();
        assertEquals(37.5, prefs().getValue("home_location_lat", 0.0), 1e-9);
        assertEquals(127.0, prefs().getValue("home_location_lon", 0.0), 1e-9);
        assertEquals("12 Maple Road", prefs().getValue("home_location_address", ""));
        assertTrue(home.isFinishing());
        assertEquals(0, shadowOf(home).getResultCode());
        assertEquals("12 Maple Road", shadowOf(home).getResultIntent().getStringExtra("homeAddress"));

        PlaceSettingActivity office = open("office", "network,gps");
        networkFix(37.4, 127.1);
        // The current-location button stores the office fix without finishing; delete then sets
        // both office coordinates to 0.0, returns code 1 with an empty officeAddress, and the home
        // values stay as saved.
        office.findViewById(R.id.button_set_current_location).performClick();
        idle();
        assertEquals(37.4, prefs().getValue("office_location_lat", 0.0), 1e-9);
        assertEquals("12 Maple Road", prefs().getValue("office_location_address", ""));
        assertFalse(office.isFinishing());
        office.findViewById(R.id.button_delete_location_setting).performClick();
        assertEquals(0.0, prefs().getValue("office_location_lat", 0.0), 0);
        assertEquals(0.0, prefs().getValue("office_location_lon", 0.0), 0);
        assertEquals(1, shadowOf(office).getResultCode());
        assertEquals("", shadowOf(office).getResultIntent().getStringExtra("officeAddress"));
        assertEquals(37.5, prefs().getValue("home_location_lat", 0.0), 1e-9);
    }

    @Test
    public void locationOffShowsTheSettingsDialog() {
        // With only gps allowed the network provider is off, so the screen opens its custom dialog
        // naming the gps setting; its positive button starts the system location source settings.
        PlaceSettingActivity activity = open("home", "gps");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.textview_custom_dialog)).getText().toString()
                .contains(context.getString(R.string.location_setting_gps)));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
