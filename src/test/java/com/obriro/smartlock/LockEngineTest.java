/*
 * Checks that two locking engines apply the same lock rules: one fed by accessibility window
 * events, and one that polls usage statistics on a Timer. open() brings a package to the front
 * through either engine and returns the next activity the shadow application recorded, or null
 * when the app was let through. assertLocks runs open() for both engines in turn and resets
 * ApplicationClass.mLockingByAnotherService after each run. Each engine is created once per test
 * and reused, so state it keeps between events, such as a granted pass, carries from one open() to
 * the next. Rules are set up by writing preferences through protect().
 */
package com.obriro.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.os.Environment;
import android.view.accessibility.AccessibilityEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Both locking engines and the lock rules each applies on its own. */
@RunWith(RobolectricTestRunner.class)
public class LockEngineTest extends TestSupport {

    /**
     * false selects the window engine and true selects the poll engine, matching open()'s
     * parameter.
     */
    private static final boolean[] ENGINES = {false, true};
    private final TimeZone mZone = TimeZone.getDefault();
    private AppCheckService2 mWindowEngine;
    private AppCheckService mPollEngine;

    @After
    public void restoreZone() {
        TimeZone.setDefault(mZone);
    }

    /**
     * Appends pkg to the comma-separated privacy_list, giving ",a,b" after two calls. It also
     * stores the rule type (the tests use 0 for always, 1 for smart and 2 for record) and the
     * display name "Name of pkg" that lock screens and the log show.
     */
    private void protect(String pkg, int type) {
        prefs().putValue("privacy_list", prefs().getValue("privacy_list", "") + "," + pkg);
        prefs().putValue("privacy_type" + pkg, type);
        prefs().putValue(pkg + "_name", "Name of " + pkg);
        // Every call also turns protection on and selects the usage engine setting.
        prefs().putValue("start_protect", true);
        prefs().putValue("setting_new_engine", 1);
    }

    private ShadowUsageStatsManager usage() {
        return shadowOf(context.getSystemService(UsageStatsManager.class));
    }

    /** The user brings pkg to the front at eventTime. */
    private void movedToFront(String pkg, long eventTime) {
        usage().addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg)
                .setClass(pkg + ".MainActivity").setTimeStamp(eventTime)
                .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
    }

    /**
     * Daily usage stats that record the last use at time and the first use 30 s earlier.
     */
    private void lastUsed(String pkg, long time) {
        usage().addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder
                .newBuilder().setPackageName(pkg).setFirstTimeStamp(time - 30000).setLastTimeStamp(time).build());
    }

    /** Brings pkg to the front and returns the lock screen the engine started, or null. */
    private Intent open(boolean pollEngine, String pkg) {
        if (pollEngine) {
            if (mPollEngine == null) {
                mPollEngine = Robolectric.buildService(AppCheckService.class).create().get();
            }
            // Clears the events and stats of earlier opens, so the package below is the only
            // recent foreground app.
            ShadowUsageStatsManager.reset();
            long now = System.currentTimeMillis();
            movedToFront(pkg, now - 100);
            lastUsed(pkg, now);
            // setUsageApp has run: the engine looks up recent use only once this index exists.
            ApplicationClass.mUsageAppListIndex = new ArrayList<>(Collections.singletonList(0));
            // One tick of the engine's Timer, run the way the Timer runs it.
            Runnable tick = ReflectionHelpers.callConstructor(
                    ReflectionHelpers.loadClass(getClass().getClassLoader(), AppCheckService.class.getName() + "$AppCheckTimerTask").asSubclass(Runnable.class),
                    ReflectionHelpers.ClassParameter.from(AppCheckService.class, mPollEngine));
            // Runs on the test thread, so any lock screen it starts is recorded before the check
            // without idling.
            tick.run();
        } else {
            if (mWindowEngine == null) {
                mWindowEngine = Robolectric.buildService(AppCheckService2.class).create().get();
            }
            // A window-state change for pkg's main activity, the kind of event the window engine
            // receives.
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            event.setPackageName(pkg);
            event.setClassName(pkg + ".MainActivity");
            mWindowEngine.onAccessibilityEvent(event);
            // Advances the main looper 200 ms, so work the engine queued there, delayed or not,
            // runs before the check.
            idleFor(200);
        }
        // Takes the next started activity off the queue, so each open() sees only what its own
        // event caused.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void assertLocks(boolean expected, String pkg) {
        for (boolean engine : ENGINES) {
            Intent lock = open(engine, pkg);
            // The message names the engine, so a failure shows which one differed.
            assertEquals((engine ? "poll " : "window ") + pkg, expected, lock != null);
            ApplicationClass.mLockingByAnotherService = "";
        }
    }

    /** Makes the local clock read hour:00 now. */
    private void localHour(int hour) {
        // Same time-zone trick as in the background tests, but only the hour moves. The offset is
        // the gap from now to hour:00 UTC on the same day, so it is less than a day either way.
        long now = System.currentTimeMillis();
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        TimeZone.setDefault(new SimpleTimeZone((int) (c.getTimeInMillis() - now), "test"));
    }

    @Test
    public void windowEventOfAProtectedAppOpensTheChosenLockScreen() {
        protect("com.example.mail", 0);
        // Lock type 2 is expected to open the pattern screen.
        prefs().putValue("lock_type", 2);
        Intent lock = open(false, "com.example.mail");
        assertEquals(PatternActivity.class.getName(), lock.getComponent().getClassName());
        // The screen is given the stored display name, not the package name.
        assertEquals("Name of com.example.mail", ApplicationClass.mTopAppPackageName);
    }

    @Test
    public void usageEngineStartedByTheAppLocksAnAppThatComesToTheFront() throws Exception {
        protect("com.example.mail", 0);
        prefs().putValue("lock_type", 3);
        prefs().putValue("fingerprint_support", true);
        prefs().putValue("fingerprint_type", 1);
        ApplicationClass.mGetUsageSetting = true;
        long now = System.currentTimeMillis();
        lastUsed("com.example.other", now - 80000); // outside the minute the engine indexes at its start
        // A last use 3 s in the future keeps mail the most recent package while the engine polls.
        lastUsed("com.example.mail", now + 3000);
        // Foreground events every 300 ms, from 100 ms before now to 2.9 s after (11 in all), so
        // whichever tick runs finds a recent one.
        for (int t = -100; t < 3000; t += 300) {
            movedToFront("com.example.mail", now + t);
        }
        // The threads alive before the engine starts, so its Timer threads can be picked out
        // afterwards.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ServiceController<AppCheckService> engine = Robolectric.buildService(AppCheckService.class).create()
                .startCommand(0, 1).startCommand(0, 2);
        Intent lock = null;
        // Polls for up to 30 × 100 ms = 3 s of real time, since the Timer ticks on its own thread.
        for (int i = 0; i < 30 && lock == null; i++) {
            Thread.sleep(100);
            lock = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        engine.destroy();
        Thread.sleep(300); // lets a tick already running end before the next test
        Set<Thread> pollers = new HashSet<>(Thread.getAllStackTraces().keySet());
        pollers.removeAll(before);
        // java.util.Timer names its threads "Timer-" plus a number. Other new threads are ignored.
        pollers.removeIf(thread -> !thread.getName().startsWith("Timer-"));
        assertEquals(Collections.emptySet(), pollers);
        // Lock type 3 with fingerprint support and fingerprint type 1 leads to this screen.
        assertEquals(FingerprintSamsungActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals("com.example.mail", ApplicationClass.mTopAppPackage);
    }

    @Test
    public void alwaysAndSmartRulesLockOnlyWhenTheirConditionHolds() {
        protect("com.t.always", 0);
        protect("com.t.activity", 1);
        prefs().putValue("app_lock_by_activity" + "com.t.activity", true);
        // com.t.idle is smart, but none of its conditions hold, so it must pass.
        protect("com.t.idle", 1);
        prefs().putValue("app_lock_by_place_home", true);
        protect("com.t.home", 1);
        prefs().putValue("privacy_type_smart_place" + "com.t.home", true);
        protect("com.t.officeonly", 1);
        prefs().putValue("privacy_type_smart_place" + "com.t.officeonly", true);
        // Home is switched off for this place app, so the home flag set above does not lock it.
        prefs().putValue("privacy_type_smart_place_home" + "com.t.officeonly", false);
        protect("com.t.night", 1);
        prefs().putValue("privacy_type_smart_time" + "com.t.night", true);
        // The window runs from 22:00 to 07:00 (1320 to 420 minutes) and wraps past midnight. At
        // 01:00 the app locks, and at 12:00 it does not.
        prefs().putValue("privacy_type_smart_time_start" + "com.t.night", 22 * 60);
        prefs().putValue("privacy_type_smart_time_end" + "com.t.night", 7 * 60);

        assertLocks(true, "com.t.always");
        assertLocks(true, "com.t.activity");
        assertLocks(false, "com.t.idle");
        assertLocks(true, "com.t.home");
        assertLocks(false, "com.t.officeonly");
        // An app missing from privacy_list never locks.
        assertLocks(false, "com.t.unprotected");
        localHour(1);
        assertLocks(true, "com.t.night");
        localHour(12);
        assertLocks(false, "com.t.night");
    }

    @Test
    public void recordLogsTheAccessAndLetsItThrough() throws Exception {
        protect("com.t.record", 2);
        // Record apps are let through by both engines.
        assertLocks(false, "com.t.record");
        assertNull(open(true, "com.t.record")); // the next tick still sees the same event
        assertTrue(ApplicationClass.mPassOk);
        File log = new File(Environment.getExternalStorageDirectory(), "com.obriro.smartlock/log");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // Counts log entries by splitting the text on the display name. Three opens give two
        // entries, one for each engine.
        assertEquals(2, text.split("Name of com.t.record").length - 1);
    }

    @Test
    public void lockDelayLetsARecentlyUnlockedAppThrough() {
        // A delay of 5, checked against unlocks 2 and 6 minutes ago: the first app passes and the
        // second locks, so the delay acts in minutes.
        prefs().putValue("setting_lock_delay", 5);
        protect("com.t.recent", 0);
        prefs().putValue("com.t.recent" + "_unlock_time", System.currentTimeMillis() - 2 * 60 * 1000L);
        protect("com.t.earlier", 0);
        prefs().putValue("com.t.earlier" + "_unlock_time", System.currentTimeMillis() - 6 * 60 * 1000L);
        assertLocks(false, "com.t.recent");
        assertLocks(true, "com.t.earlier");
    }

    @Test
    public void passEndsWhenAnotherAppComesToTheFront() {
        protect("com.t.bank", 0);
        for (boolean engine : ENGINES) {
            // Cleared before each engine, so the first open is judged on the rules alone.
            ApplicationClass.mLockingByAnotherService = "";
            assertNotNull(open(engine, "com.t.bank"));
            // Stands in for a successful unlock.
            ApplicationClass.mPassOk = true;
            assertNull(open(engine, "com.t.bank"));
            // The other app is let through and ends the pass, so the bank locks again on its next
            // open.
            assertNull(open(engine, "com.t.other"));
            assertFalse(ApplicationClass.mPassOk);
            assertNotNull(open(engine, "com.t.bank"));
        }
    }
}
