/*
 * Drives the app's background receivers, services, alarms and preference jobs under Robolectric,
 * then checks the preferences, service starts and stops, alarms and notification they leave
 * behind. Each test seeds preferences through prefs() and fires a broadcast, alarm, location fix,
 * recognition result or direct call. Tests that go through the looper drain it with idle() before
 * asserting. The helpers fake the local clock by replacing the JVM default time zone, make network
 * location available, and drain the shadow application's queues of started and stopped services.
 * The zone captured at construction is put back after every test, because localTime changes a
 * JVM-wide default.
 */
package com.obriro.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Screen off/on, boot, home/office auto-detection, place check, activity recognition, pro trial. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest extends TestSupport {

    /**
     * Every fix shares LON, so the distance between two fixes comes only from their latitudes.
     */
    private static final double HOME_LAT = 37.5665;
    private static final double LON = 126.9780;
    /**
     * Captured when the test instance is built, before any localTime call, so restoreZone can put
     * back the zone that localTime replaces.
     */
    private final TimeZone mZone = TimeZone.getDefault();
    private final Application mApp = RuntimeEnvironment.getApplication();

    @After
    public void restoreZone() {
        TimeZone.setDefault(mZone);
    }

    /** Makes the local clock read the given weekday and time now. */
    private void localTime(int dayOfWeek, int hour, int minute) {
        long now = System.currentTimeMillis();
        // Works in UTC, so the offset computed below is measured from the real instant and not
        // from a zone an earlier call installed.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(now);
        // Only the weekday, hour and minute change; seconds and milliseconds keep now's values, so
        // the offset is a whole number of minutes.
        c.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        // The raw offset is the gap between the wanted UTC wall time and now, so now read in the
        // new zone shows the wanted day and time. Example: now is Monday 10:00 UTC and the target
        // is Wednesday 04:20, so the offset is 1 day 18 h 20 min, and Monday 10:00 plus that reads
        // Wednesday 04:20. The gap stays within about seven days, 604800000 ms, which fits in the
        // int cast.
        TimeZone.setDefault(new SimpleTimeZone((int) (c.getTimeInMillis() - now), "test"));
    }

    /**
     * Grants both location permissions, declares the network-location feature, lists the providers
     * in secure settings and enables the network provider. Code that checks any of these finds
     * location on. Tests deliver fixes through the returned shadow.
     */
    private ShadowLocationManager networkLocationOn() {
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK, true);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "network,gps");
        ShadowLocationManager locations = shadowOf(context.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return locations;
    }

    /**
     * A network-provider fix at the given latitude, stamped with the current wall-clock time so
     * its age is near zero.
     */
    private static Location fix(double lat) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(LON);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Drains the shadow application's queue of started-service intents. A second call returns only
     * services started since the first one.
     */
    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        for (Intent i = shadowOf(mApp).getNextStartedService(); i != null; i = shadowOf(mApp).getNextStartedService()) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    /**
     * Same draining as startedServices, for the queue of stopped services.
     */
    private List<String> stoppedServices() {
        List<String> names = new ArrayList<>();
        for (Intent i = shadowOf(mApp).getNextStoppedService(); i != null; i = shadowOf(mApp).getNextStoppedService()) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(context.getSystemService(AlarmManager.class));
    }

    @Test
    public void screenOffStopsTheEngineAndOnRestartsItAndLocksIdleActivityApps() {
        // Protection is on and the usage engine is chosen. com.t.map is a place app, while
        // com.t.chat and com.t.mail are activity apps with thresholds of 1 and 2.
        prefs().putValue("start_protect", true);
        prefs().putValue("setting_new_engine", 1);
        prefs().putValue("privacy_list", ",com.t.map,com.t.chat,com.t.mail");
        prefs().putValue("privacy_type_smart_place" + "com.t.map", true);
        prefs().putValue("privacy_type_smart_activity_list", ",com.t.chat,com.t.mail");
        prefs().putValue("activity_threshold" + "com.t.chat", 1);
        prefs().putValue("activity_threshold" + "com.t.mail", 2);
        // The service is created before any broadcast is sent, since the screen handling under
        // test follows from it.
        Robolectric.buildService(ScreenStateService.class).create();
        // A pass and a lock held by another engine are set here so screen-off can be seen to clear
        // both.
        ApplicationClass.mPassOk = true;
        ApplicationClass.mLockingByAnotherService = "com.t.chat";

        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Runs the queued broadcast on the main looper. Before this, the assertions would still
        // see the old state.
        idle();
        assertFalse(prefs().getValue("screen_on", true));
        assertFalse(ApplicationClass.mPassOk);
        assertEquals("", ApplicationClass.mLockingByAnotherService);
        // containsAll rather than equality, so other services stopped at the same time do not fail
        // the test.
        assertTrue(stoppedServices().containsAll(Arrays.asList(AppCheckService.class.getName(), LocationService.class.getName())));

        // Backdates the screen-off by seven minutes. With this gap the test expects com.t.chat
        // (threshold 1) to be locked on screen-on, but not com.t.mail (threshold 2).
        prefs().putValue("screen_off_time", System.currentTimeMillis() - 7 * 60 * 1000L);
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertTrue(prefs().getValue("screen_on", false));
        assertTrue(startedServices().containsAll(Arrays.asList(AppCheckService.class.getName(), LocationService.class.getName())));
        assertTrue(prefs().getValue("app_lock_by_activity" + "com.t.chat", false));
        assertFalse(prefs().getValue("app_lock_by_activity" + "com.t.mail", false));
    }

    @Test
    public void bootBringsBackAlarmsServicesNotificationAndActivityLocks() {
        prefs().putValue("start_protect", true);
        prefs().putValue("setting_new_engine", 1);
        prefs().putValue("setting_show_noti", true);
        prefs().putValue("privacy_list", ",com.t.map,com.t.chat");
        prefs().putValue("privacy_type_smart_place" + "com.t.map", true);
        prefs().putValue("privacy_type_smart_activity_list", ",com.t.chat");
        prefs().putValue("service_google_recognition_started", true); // left from before the power-off

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // Exactly two pending alarms, so a registration made twice would fail here.
        assertEquals(2, alarms().getScheduledAlarms().size());
        assertTrue(startedServices().containsAll(Arrays.asList(AppCheckService.class.getName(),
                GoogleApiClientService.class.getName(), LocationService.class.getName())));
        assertNotNull(shadowOf(context.getSystemService(NotificationManager.class)).getNotification(657831504));
        // com.t.chat is locked straight after boot, before any activity has been recognised.
        assertTrue(prefs().getValue("app_lock_by_activity" + "com.t.chat", false));
    }

    @Test
    public void autoDetectionAlarmsStoreAWeekdayFixNearFourAsHome() {
        ShadowLocationManager locations = networkLocationOn();
        LocDetectAlarmRegister.getInstance().setLocDetectAlarms();
        HashSet<Integer> hours = new HashSet<>();
        // Reduces each alarm's trigger to minutes after local midnight and requires a daily
        // repeat. The set must be exactly 04:00 (240) and 15:00 (900).
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            hours.add(at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        }
        assertEquals(new HashSet<>(Arrays.asList(4 * 60, 15 * 60)), hours);

        // Wednesday 04:20 local time is a weekday inside the early slot, so the fix taken now
        // counts as home.
        localTime(Calendar.WEDNESDAY, 4, 20);
        new LocDetectAlarmReceiver().onReceive(context, new Intent()); // yesterday's alarm, whose fix never came
        alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
        idle();
        // There is one listener after two receives, so the later request replaces the unanswered
        // one instead of adding to it.
        assertEquals(1, locations.getLocationUpdateListeners().size());
        locations.simulateLocation(fix(HOME_LAT));
        idle();
        assertEquals(HOME_LAT, prefs().getValue("home_location_lat_auto_detect", 0.0), 1e-9);
        assertEquals(LON, prefs().getValue("home_location_lon_auto_detect", 0.0), 1e-9);
        // The office is still unset and reads back as the 0.0 default.
        assertEquals(0.0, prefs().getValue("office_location_lat_auto_detect", 0.0), 0);
    }

    /**
     * Sets the clock to the given day at hour:20, sends the receiver's broadcast, then answers it
     * with a single fix at lat.
     */
    private void detectAt(ShadowLocationManager locations, int dayOfWeek, int hour, double lat) {
        localTime(dayOfWeek, hour, 20);
        context.sendBroadcast(new Intent(context, LocDetectAlarmReceiver.class));
        idle();
        locations.simulateLocation(fix(lat));
        idle();
    }

    @Test
    public void autoDetectionIgnoresFixesOutsideTheHoursAndOnWeekends() {
        ShadowLocationManager locations = networkLocationOn();
        // Tuesday 10:20 is a weekday outside both slots, while Saturday 04:20 and Sunday 15:20
        // fall in a slot but on the weekend. All three fixes must be dropped.
        detectAt(locations, Calendar.TUESDAY, 10, 1.0);
        detectAt(locations, Calendar.SATURDAY, 4, 2.0);
        detectAt(locations, Calendar.SUNDAY, 15, 3.0);
        assertEquals(0.0, prefs().getValue("home_location_lat_auto_detect", 0.0), 0);
        assertEquals(0.0, prefs().getValue("office_location_lat_auto_detect", 0.0), 0);
        // Friday 14:20 is taken as the afternoon slot and stored as office, even though it is
        // before the 15:00 alarm.
        detectAt(locations, Calendar.FRIDAY, 14, 4.0);
        assertEquals(4.0, prefs().getValue("office_location_lat_auto_detect", 0.0), 0);
        assertEquals(0.0, prefs().getValue("home_location_lat_auto_detect", 0.0), 0);
    }

    @Test
    public void placeCheckFlagsOnlyThePlaceWithin300m() {
        ShadowLocationManager locations = networkLocationOn();
        prefs().putValue("home_location_lat", HOME_LAT);
        prefs().putValue("home_location_lon", LON);
        // The office is 0.01 degrees of latitude north of home, roughly 1.1 km away.
        prefs().putValue("office_location_lat", HOME_LAT + 0.01);
        prefs().putValue("office_location_lon", LON);
        prefs().putValue("app_lock_by_place_office", true); // from an earlier fix at the office
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        // The fix is 0.0009 degrees from home, about 100 m and inside 300 m. It is 0.0091 degrees
        // from the office, about 1 km and outside it.
        locations.simulateLocation(fix(HOME_LAT + 0.0009));
        idle();
        assertTrue(prefs().getValue("app_lock_by_place_home", false));
        // The stale office flag must be cleared, not just the home flag set.
        assertFalse(prefs().getValue("app_lock_by_place_office", false));
        // One fix is enough, because the service stops itself after handling it.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /**
     * Sends the recognition PendingIntent with a result for one activity, then takes the service
     * intent that this started. onHandleIntent then runs on the test thread, so its effects are
     * visible as soon as this returns.
     */
    private void recognise(PendingIntent updates, int activity) throws Exception {
        ActivityRecognitionResult result = new ActivityRecognitionResult(new DetectedActivity(activity), System.currentTimeMillis(), 0);
        updates.send(context, 0, new Intent().putExtra(ActivityRecognitionResult.EXTRA_RESULT, result));
        Intent delivered = shadowOf(mApp).getNextStartedService();
        Robolectric.buildService(ActivityRecognitionIntentService.class, delivered).create().get().onHandleIntent(delivered);
    }

    @Test
    public void changeOfActivityLocksSmartActivityApps() throws Exception {
        prefs().putValue("privacy_type_smart_activity_list", ",com.t.chat");
        Robolectric.buildService(GoogleApiClientService.class).create().startCommand(0, 1);
        assertTrue(prefs().getValue("service_google_recognition_started", false));
        PendingIntent updates = ActivityRecognition.ActivityRecognitionApi.getPendingIntent();

        // Two STILL results in a row are not a change, so nothing locks. The first switch to
        // WALKING locks the activity app.
        recognise(updates, DetectedActivity.STILL);
        recognise(updates, DetectedActivity.STILL);
        assertFalse(prefs().getValue("app_lock_by_activity" + "com.t.chat", false));
        recognise(updates, DetectedActivity.WALKING);
        assertTrue(prefs().getValue("app_lock_by_activity" + "com.t.chat", false));
    }

    @Test
    public void proTrialEndsAfterAnHourAndThePreviousBackgroundReturns() {
        prefs().putValue("previous_bg_img", "bg_basic_3");
        prefs().putValue("background_image_type", "bg_premium_7");
        // The trial started 50 minutes ago, inside the hour, so premium is on.
        prefs().putValue("setting_try_pro_version", System.currentTimeMillis() - 50 * 60 * 1000L);
        CheckTemporaryProVersion.setStatus();
        assertTrue(prefs().getValue("preminum_version", false));

        // After 61 minutes the hour has passed: premium goes off and the background saved before
        // the trial comes back.
        prefs().putValue("setting_try_pro_version", System.currentTimeMillis() - 61 * 60 * 1000L);
        CheckTemporaryProVersion.setStatus();
        assertFalse(prefs().getValue("preminum_version", true));
        assertEquals("bg_basic_3", prefs().getValue("background_image_type", ""));
        // Calling again after expiry keeps premium off.
        CheckTemporaryProVersion.setStatus();
        assertFalse(prefs().getValue("preminum_version", true));

        // A bought version turns premium on even while the expired trial timestamp is still
        // stored.
        prefs().putValue("setting_set_pro_version", true);
        CheckTemporaryProVersion.setStatus();
        assertTrue(prefs().getValue("preminum_version", false));
    }
}
