/*
 * Polls the foreground app every 400 ms on a Timer and opens a lock screen when an app from
 * privacy_list comes to the front. On each tick the task first re-reads settings and stops the
 * service when protection is off, usage access is marked unsupported, or the battery-saving engine
 * is selected. It then reads the top package and class through getTopAppName and runs a chain of
 * filters that can clear mNeedCheck. For an app still under check it calls
 * checkPermitActivityFinish, checkPrivacy and showLockActivity in that order. State is shared with
 * other components through static fields of ApplicationClass and through SharedPreference keys.
 */
package com.obriro.smartlock;

import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;

public class AppCheckService extends Service {

    /**
     * Holds the single poller; onStartCommand replaces it and onDestroy cancels it.
     */
    private Timer mTimer;
    /**
     * Package that last passed checkPrivacy, either locked or logged; checkPermitActivityFinish
     * keeps mPassOk only while the top app is this package or the app's own package.
     */
    private String mPassCheckedAppName = "";
    /**
     * Display name that checkPrivacy sets when it returns true, then copied to
     * ApplicationClass.mTopAppPackageName.
     */
    private String mAppName;
    /**
     * Reset to true at the start of every tick, and any filter may clear it to skip locking for
     * that tick only.
     */
    private boolean mNeedCheck = true;
    /**
     * Static array that getLollipopFGAppPackageName returns and overwrites on each call, so the
     * array run() receives is the same object the next call fills again.
     */
    private static String[] mResult = new String[2];

    private class AppCheckTimerTask extends java.util.TimerTask {
        @Override
        public void run() {
            CheckTemporaryProVersion.setStatus();

            // Each of these three exits calls stopSelf from inside the timer thread, and onDestroy
            // then cancels the timer so no further ticks run.
            if (!SharedPreference.getInstance().getValue("start_protect", false)) {
                stopSelf();
                return;
            }

            if (SharedPreference.getInstance().getValue("not_support_usage_setting", false)) {
                stopSelf();
                return;
            }

            if (SharedPreference.getInstance().getValue("setting_new_engine", 0) == Constants.SETTING_ENGINE_BATTERY_SAVING) {
                stopSelf();
                return;
            }

            mNeedCheck = true;

            // Starts LocationService at most once per 300000 ms (five minutes), measured against a
            // timestamp shared with the accessibility service.
            if (System.currentTimeMillis() - ApplicationClass.mCurrentLocMeasTime > (5*60*1000))
            {
                ApplicationClass.mCurrentLocMeasTime = System.currentTimeMillis();
                ApplicationClass.getContext().startService(new Intent(ApplicationClass.getContext(), LocationService.class));
            }

            // Re-posts the foreground notification when the fake-notification flag changed or the
            // privacy_cnt_noti and privacy_cnt counters differ.
            if (ApplicationClass.mFakeNotiSettingChanged || SharedPreference.getInstance().getValue("privacy_cnt_noti", 0) != SharedPreference.getInstance().getValue("privacy_cnt", 0)){

                AppCheckService.this.startForeground(1, new NotiManager().getSlientNoti());
            }


            //KEYGUARD가 활성화되면 체크할 필요가 없다.
            if (!SharedPreference.getInstance().getValue("screen_on", true)) {
                mNeedCheck = false;
            }

            // On Lollipop and later this is the shared mResult array; on older releases the class
            // slot is always empty.
            String result[] = getTopAppName(ApplicationClass.getContext());

            // Null slots get placeholders so the equals and toLowerCase calls below cannot throw,
            // and "NOT MATCH" also blocks the final lock check.
            if (result[0] == null) {
                result[0] = "NOT MATCH";
            }

            if (result[1] == null) {
                result[1] = "dummy";
            }


            //만약 SmartLock이 Top으로 올라왔다면, 전혀 체크하거나 활성화시킬 필요가 없다.
            if ("com.obriro.smartlock".equals(result[0])) {
                mNeedCheck = false;
            }

            // Any class name containing "splash" skips locking for this tick.
            if (result[1].toLowerCase().contains("splash")) {
                mNeedCheck = false;
            }

            if (result[0].equals("com.android.systemui")) {
                //만약 패스를 맞추지 않고 STATUS BAR의 PACKAGE명을 통해 패스포트 권한을 주지 않도록 함
                if (!ApplicationClass.mPassOk) {
                    ApplicationClass.mLockingByAnotherService = "";
                }
            }

            // Message screens, widget windows and input-method windows skip the lock check.
            if (result[1].toLowerCase().contains("activity.message.messageactivity")
                    || result[1].toLowerCase().contains("android.widget")
                    || result[1].toLowerCase().contains("inputmethodservice")
                    || result[1].toLowerCase().contains("softInputwindow")) {
                mNeedCheck = false;
            }

            // For any other window, a lock marker left for a different real package is cleared, so
            // that package can be locked again the next time it reaches the top.
            if (!result[1].toLowerCase().contains("activity.message.messageactivity")
                    && !result[1].toLowerCase().contains("android.widget")
                    && !result[1].toLowerCase().contains("inputmethodservice")
                    && !result[1].toLowerCase().contains("softInputwindow")) {
                if (!ApplicationClass.mLockingByAnotherService.equals("") && !ApplicationClass.mLockingByAnotherService.equals(result[0]) && !"com.obriro.smartlock".equals(result[0]) && !result[0].equals("")) {
                    ApplicationClass.mLockingByAnotherService = "";
                }
            }

            //만약 TASK가 RECENT_APPS가 되었을 때, 아무 동작도 하지 않는다. 아니면 앱글거리게 된다.
            if (result[1].toLowerCase().contains("recents")) {
                // The recents screen clears the lock marker and is never locked.
                ApplicationClass.mLockingByAnotherService = "";
                mNeedCheck = false;
            }

            //딜레이만큼 계산되어서 그만큼 다른 브로드 리시버에서의 벨리데이션 계산이 안되었을때, 여기서 한번 방화벽을 쳐줌.
            if (SharedPreference.getInstance().getValue("setting_lock_delay", 0) != 0) {
                if (System.currentTimeMillis() - SharedPreference.getInstance().getValue(result[0] + "_unlock_time", 0L) < (SharedPreference.getInstance().getValue("setting_lock_delay", 0) * 60 * 1000)) {
                    mNeedCheck = false;
                }
            }

            // Order matters, because checkPermitActivityFinish may clear mPassOk and checkPrivacy
            // only matches apps while mPassOk is false.
            if (mNeedCheck && !result[0].equals("NOT MATCH")) {
                checkPermitActivityFinish(result[0]);
                if (checkPrivacy(result[0], result[1])) {
                    mPassCheckedAppName = result[0];
                    ApplicationClass.mTopAppPackage = result[0];
                    ApplicationClass.mTopAppPackageName = mAppName;
                    try {
                        // show_delay is in tenths of a second, so the default 2 waits 200 ms; the
                        // sleep blocks the timer thread, so later fixed-rate ticks run late and in
                        // quick succession.
                        Thread.sleep(SharedPreference.getInstance().getValue("show_delay" + ApplicationClass.mTopAppPackage, 2) * 100);        //0.X초
                        showLockActivity();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }


    }

    /**
     * Each start creates a new Timer and cancels the previous one, so only one poller runs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.e("smartlock", "APP CHECK SERVICE : onStartCommand");

        // Cancelling any previous Timer before creating a new one keeps repeated start commands
        // from stacking pollers.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = null;
        mTimer = new Timer();
        // First tick runs immediately, then every 400 ms at a fixed rate.
        mTimer.scheduleAtFixedRate(new AppCheckTimerTask(), 0, 400);

        // Flag that other components can read to tell whether the poller is running; onDestroy
        // sets it back to false.
        SharedPreference.getInstance().putValue("service_app_check_started", true);

        //알림을 숨기는 방법 startForeground 사용

        startForeground(1, new NotiManager().getSlientNoti());

        // Builds the usage index only when the usage setting flag is set;
        // getLollipopFGAppPackageName checks only that the list exists.
        if (ApplicationClass.mGetUsageSetting) {
            setUsageApp();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Records the positions, in a one-minute daily usage query, of packages found in privacy_list.
     * getLollipopFGAppPackageName reads its own query by package name, since the positions need not
     * line up with it. Any exception leaves the index list as it was at the point of failure.
     */
    private void setUsageApp() {
        try {
            String[] privacyList = SharedPreference.getInstance().getValue("privacy_list", "").split(",");

            if (ApplicationClass.mUsageAppListIndex == null) {

                ApplicationClass.mUsageAppListIndex = new ArrayList<Integer>();
            }

            UsageStatsManager mUsageStatsManager = (UsageStatsManager) ApplicationClass.getContext().getSystemService("usagestats");

            // The query window is the last 60000 ms up to now.
            long startScanTime = 60000;

            long currentT = new Date().getTime();

            List<UsageStats> usageStatsList = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, currentT - startScanTime, currentT);

            // Clearing after the query means an exception in the query keeps the previous indices.
            ApplicationClass.mUsageAppListIndex.clear();

            for (int i = 0; i < usageStatsList.size(); i++) {
                UsageStats usageStats = usageStatsList.get(i);
                // A package listed twice in privacy_list adds its index twice.
                for (String privacy : privacyList) {
                    if (privacy.equals(usageStats.getPackageName())) {
                        ApplicationClass.mUsageAppListIndex.add(i);
                    }
                }
            }
        }
        catch (Exception e)
        {

        }
    }

    @Override
    public void onDestroy() {

        Log.e("smartlock", "APP CHECK SERVICE : onDestroy");

        if (mTimer != null) {
            mTimer.cancel();
        }
        // Cleared here so the started flag matches the cancelled timer.
        SharedPreference.getInstance().putValue("service_app_check_started", false);
    }

    @Nullable
    @Override

    public IBinder onBind(Intent intent) {
        // Used only as a started service; binding returns null.
        return null;
    }

    /**
     * Returns true when TopAppName must be locked now. Type 0 always locks. Type 1 locks by
     * activity, place or time. Type 2 logs access and grants a pass without locking.
     */
    private boolean checkPrivacy(String TopAppName, String className) {
        boolean privacyApp = false;

        if (className == null)
            className = "dummy";

        // Framelayout and input-method windows, an empty or "," package and an empty privacy_list
        // all return false without reading the list.
        if (!"android.widget.framelayout".equals(className) && !className.contains("inputmethodservice") && !className.contains("SoftInputWindow") && !"".equals(TopAppName) && !",".equals(TopAppName) && !"".equals(SharedPreference.getInstance().getValue("privacy_list", ""))) {
            // While a pass is held, every app returns false.
            if (!ApplicationClass.mPassOk) {
                String[] privacyList = SharedPreference.getInstance().getValue("privacy_list", "").split(",");

                for (int i = 0; i < privacyList.length; i++) {
                    // Exact match against each comma-separated entry; the first match decides and
                    // returns.
                    if (TopAppName.equals(privacyList[i])) {
                        privacyApp = false;
                        //RETURN TRUE IF NEED CHECK
                        if (SharedPreference.getInstance().getValue("privacy_type" + TopAppName, 0) == Constants.PRIVACY_TYPE_ALWAYS) {
                            privacyApp = true;
                        } else if (SharedPreference.getInstance().getValue("privacy_type" + TopAppName, 0) == Constants.PRIVACY_TYPE_SMART) {


                            // Smart type locks when the per-app activity flag is set, otherwise
                            // tries place, then time, stopping at the first that yields true.
                            if (SharedPreference.getInstance().getValue("app_lock_by_activity" + TopAppName, false)) {
                                privacyApp = true;
                            }

                            if (!privacyApp && SharedPreference.getInstance().getValue("privacy_type_smart_place" + TopAppName, false)) {

                                // Home and office sub-options default to true, so with no per-app
                                // setting the global home flag is read first and the office flag
                                // next.
                                if (!privacyApp && SharedPreference.getInstance().getValue("privacy_type_smart_place_home" + TopAppName, true)) {
                                    privacyApp = SharedPreference.getInstance().getValue("app_lock_by_place_home", false);
                                }

                                if (!privacyApp && SharedPreference.getInstance().getValue("privacy_type_smart_place_office" + TopAppName, true)) {
                                    privacyApp = SharedPreference.getInstance().getValue("app_lock_by_place_office", false);
                                }
                            }

                            if (!privacyApp && SharedPreference.getInstance().getValue("privacy_type_smart_time" + TopAppName, false)) {
                                privacyApp = getTimeCheck(TopAppName);
                            }
                        } else if (SharedPreference.getInstance().getValue("privacy_type" + TopAppName, 0) == Constants.PRIVACY_TYPE_RECORD) {
                            // Record type writes an access log entry and grants a pass instead of
                            // locking.
                            new AccessLog().addLog(SharedPreference.getInstance().getValue(TopAppName + "_name", TopAppName));
                            mPassCheckedAppName = TopAppName;
                            ApplicationClass.mTopAppPackage = TopAppName;
                            ApplicationClass.mPassOk = true;
                            privacyApp = false;
                        }

                        //NEED A CHECK FOR UNLOCK OPTION
                        if (privacyApp) {
                            // Even a locking decision is cancelled if the app was unlocked within
                            // the delay, using the same minutes-to-milliseconds rule as the timer
                            // task.
                            if ((SharedPreference.getInstance().getValue("setting_lock_delay", 0) != 0) && System.currentTimeMillis() - SharedPreference.getInstance().getValue(TopAppName + "_unlock_time", 0L) < (SharedPreference.getInstance().getValue("setting_lock_delay", 0) * 60 * 1000)) {
                                privacyApp = false;
                            }
                            // Falls back to a prompt text when no stored display name exists.
                            mAppName = SharedPreference.getInstance().getValue(TopAppName + "_name", "PLEASE ENTER PASSWORD");
                        }

                        return privacyApp;
                    }
                }
            }

            privacyApp = false;
        } else {
            privacyApp = false;
        }

        return privacyApp;
    }

    /**
     * Drops the pass as soon as a package other than the pass holder and the app's own package
     * reaches the top.
     */
    private void checkPermitActivityFinish(String TopAppName) {
        if (ApplicationClass.mPassOk) {
            if (!TopAppName.equals(mPassCheckedAppName) && !TopAppName.equals("com.obriro.smartlock")) {
                ApplicationClass.mPassOk = false;
            }
        }
    }

    /**
     * Opens the lock only if the target is not already marked, and either differs from the
     * previous locked name or 1500 ms have passed, and at least 1000 ms have passed in any case.
     * For example, the same package locked 1200 ms ago is blocked, a different package 1200 ms ago
     * is opened, and any package 800 ms ago is blocked.
     */
    private void showLockActivity() {
        if (!ApplicationClass.mLockingByAnotherService.equals(ApplicationClass.mTopAppPackage)) {
            if (!ApplicationClass.mTopAppPackage.equals(ApplicationClass.mPreviousLockName) || (System.currentTimeMillis() - ApplicationClass.mPreviousLockTime >= 1500)) {
                if (!(System.currentTimeMillis() - ApplicationClass.mPreviousLockTime < 1000)) {
                    // Marking the package before launching makes the first gate stop repeat
                    // launches on later ticks until a filter clears the marker.
                    ApplicationClass.mLockingByAnotherService = ApplicationClass.mTopAppPackage;

                    // NEW_TASK is required to start an activity from a service context, and
                    // SINGLE_TOP reuses the lock screen if it is already on top.
                    switch (SharedPreference.getInstance().getValue("lock_type", Constants.LOCK_TYPE_NUMBER)) {
                        case Constants.LOCK_TYPE_NUMBER:
                            startActivity(new Intent(ApplicationClass.getContext(), PasswordActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                            break;
                        case Constants.LOCK_TYPE_PATTERN:
                            startActivity(new Intent(ApplicationClass.getContext(), PatternActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                            break;
                        // A fingerprint screen opens only when support is set and fingerprint_type
                        // is 1; every other case opens the password screen.
                        case Constants.LOCK_TYPE_FINGERPRINT:
                            if (SharedPreference.getInstance().getValue("fingerprint_support", false)) {
                                if (SharedPreference.getInstance().getValue("fingerprint_type", 0) == 1) {
                                    startActivity(new Intent(ApplicationClass.getContext(), FingerprintSamsungActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                                } else {
                                    if (SharedPreference.getInstance().getValue("fingerprint_type", 0) == 1) {
                                        startActivity(new Intent(ApplicationClass.getContext(), FingerprintActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                                    } else {
                                        startActivity(new Intent(ApplicationClass.getContext(), PasswordActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                                    }
                                }
                            } else {
                                startActivity(new Intent(ApplicationClass.getContext(), PasswordActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Returns {package, class}. Any exception keeps {"", ""}, which run() then checks against its
     * filters.
     */
    public static String[] getTopAppName(Context ctx) {
        ActivityManager mActivityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        String strName[] = new String[]{"", ""};
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                strName = getLollipopFGAppPackageName(ctx);
            }
            else
            {
                strName[0] = mActivityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
                strName[1] =  "";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return strName;
    }

    /**
     * Reads usage events from the last 800 ms and, for each move-to-foreground event, re-queries
     * daily stats for the last 100 s to find a privacy-listed package used within the last second.
     * It returns the first event whose package equals that package, with the lower-cased class,
     * and returns "NOT MATCH" when a splash event, an exception, or the end of the events comes
     * first.
     */
    private static String[] getLollipopFGAppPackageName(Context ctx) {

        try {
            String backgroundApp = "";

            // Create a usage stats manager to get "usage stats"
            UsageStatsManager mUsageStatsManager = (UsageStatsManager) ApplicationClass.getContext().getSystemService("usagestats");
            long time = System.currentTimeMillis();
            UsageEvents usageEvents = mUsageStatsManager.queryEvents(time - 800, time);

            // One Event object is reused; getNextEvent overwrites it each iteration.
            UsageEvents.Event event = new UsageEvents.Event();
            // We fill the 'events' object with all events
            while (usageEvents.hasNextEvent()) {
                // That's where it get the current Event and save it into 'event' object
                usageEvents.getNextEvent(event);

                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    String currentPackage = event.getPackageName();

                    // A foreground event for any package other than the current locked one and the
                    // app's own package drops the pass.
                    if (!currentPackage.equals(ApplicationClass.mTopAppPackage)) {

                        if (!currentPackage.equals("com.obriro.smartlock")) {
                            ApplicationClass.mPassOk = false;
                        }
                    }

                    long startScanTime = 100000;

                    long currentT = new Date().getTime();

                    List<UsageStats> usageStatsList = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, currentT - startScanTime, currentT);

                    // Stats are scanned only when mUsageAppListIndex exists; its contents are not
                    // read here.
                    if (ApplicationClass.mUsageAppListIndex != null) {
                        if (usageStatsList != null) {
                            // A trailing comma lets whole entries match: "a,b" becomes "a,b," and
                            // ",b," finds b but not a package named "bb".
                            String privacyList = SharedPreference.getInstance().getValue("privacy_list", "") + ",";
                            for (int j = 0; j < usageStatsList.size(); j++) {
                                UsageStats usageStats = usageStatsList.get(j);
                                if (usageStats != null && privacyList.contains("," + usageStats.getPackageName() + ",")) {
                                    // If several listed packages qualify, the last one in list
                                    // order wins.
                                    if (usageStats.getLastTimeStamp() > currentT - 1000) {
                                        backgroundApp = usageStats.getPackageName();
                                    }
                                }
                            }
                        }
                    }

                    // A splash event ends the scan at once with "NOT MATCH" and an empty class.
                    if (event != null && event.getClassName() != null && event.getClassName().toLowerCase().contains("splash")) {
                        mResult[0] = "NOT MATCH";
                        mResult[1] =  "";
                        return mResult;
                    }

                    if (currentPackage.equals(backgroundApp))
                    {
                        mResult[0] = currentPackage;
                        mResult[1] =  event.getClassName().toLowerCase();
                        return mResult;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        mResult[0] = "NOT MATCH";
        mResult[1] = "";
        return mResult;
    }

    /**
     * Compares minutes since local midnight with stored start and end minutes, both bounds
     * exclusive; start > end means the window crosses midnight. For start 1320 and end 420, 1410
     * and 360 return true and 720 returns false. With both values unset at -1, the second branch
     * can never be true.
     */
    private boolean getTimeCheck(String appPackageName) {

        Time timeNow = new Time(System.currentTimeMillis());
        int timeNowMinute = (timeNow.getHours() * 60) + timeNow.getMinutes();

        int timeStart = SharedPreference.getInstance().getValue("privacy_type_smart_time_start" + appPackageName, -1);
        int timeEnd = SharedPreference.getInstance().getValue("privacy_type_smart_time_end" + appPackageName, -1);

        if (timeStart > timeEnd) {
            if (timeNowMinute > timeStart || timeNowMinute < timeEnd) {
                return true;
            }
        } else {
            if (timeNowMinute > timeStart && timeNowMinute < timeEnd) {
                return true;
            }
        }

        return false;
    }
}
