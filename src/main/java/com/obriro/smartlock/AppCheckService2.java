/*
 * Makes the same lock decision as the polling service, but drives it from accessibility
 * window-state-changed events instead of a timer. For each such event while protection is on, it
 * refreshes location at most every five minutes. It then filters on the package and lower-cased
 * class name and runs checkPermitActivityFinish, checkPrivacy and showLockActivity in that order.
 * It shares the ApplicationClass static fields and SharedPreference keys with the polling service.
 * The lock screen is launched from a Handler message posted after the show_delay wait, instead of
 * by sleeping.
 */
package com.obriro.smartlock;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.accessibility.AccessibilityEvent;

import java.sql.Time;

public class AppCheckService2 extends AccessibilityService {
    /**
     * Package that last passed checkPrivacy; mPassOk survives only while this package or the app's
     * own package is on top.
     */
    private String mPassCheckedAppName = "";
    /**
     * Display name set when checkPrivacy returns true and copied to
     * ApplicationClass.mTopAppPackageName.
     */
    private String mAppName;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        String topAppName;
        String topClassName;
        CheckTemporaryProVersion.setStatus();


        // Only window-state changes are handled; all other event types do nothing.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            //만약 감시가 필요한 경우
            if (SharedPreference.getInstance().getValue("start_protect", false)) {

                // Uses the same shared five-minute (300000 ms) timestamp as the polling service,
                // so only one of them starts LocationService per interval.
                if (System.currentTimeMillis() - ApplicationClass.mCurrentLocMeasTime > (5*60*1000))
                {
                    ApplicationClass.mCurrentLocMeasTime = System.currentTimeMillis();
                    ApplicationClass.getContext().startService(new Intent(ApplicationClass.getContext(), LocationService.class));
                }

                // String.valueOf turns a null package name into the text "null" rather than
                // throwing.
                topAppName = String.valueOf(event.getPackageName());

                if (event != null) {
                    if (event.getClassName() != null) {
                        topClassName = event.getClassName().toString().toLowerCase();
                    } else {
                        topClassName = "dummy";
                    }
                } else {
                    topClassName = "dummy";
                }


                //Privacy 체크 (액티비티가 뜰때마다)

                if (!"com.obriro.smartlock".equals(topAppName) && !(event != null && event.getClassName() != null && (event.getClassName().toString().toLowerCase().contains("splash")))) {

                    // Opening the status bar without a pass clears the lock marker.
                    if (topAppName.equals("com.android.systemui")) {

                        //만약 패스를 맞추지 않고 STATUS BAR의 PACKAGE명을 통해 패스포트 권한을 주지 않도록 함
                        if (!ApplicationClass.mPassOk) {
                            ApplicationClass.mLockingByAnotherService = "";
                        }
                    }


                    // Message, widget and input-method windows are ignored entirely.
                    if (!(topClassName.toLowerCase().contains("activity.message.messageactivity")
                            || topClassName.toLowerCase().contains("android.widget")
                            || topClassName.toLowerCase().contains("inputmethodservice")
                            || topClassName.toLowerCase().contains("softInputwindow"))) {

                        if (!(topClassName.toLowerCase().contains("activity.message.messageactivity")
                                || topClassName.toLowerCase().contains("android.widget")
                                || topClassName.toLowerCase().contains("inputmethodservice")
                                || topClassName.toLowerCase().contains("softInputwindow"))) {
                            // A lock marker left for a different real package is cleared so that
                            // package can be locked again.
                            if (!ApplicationClass.mLockingByAnotherService.equals("") && !ApplicationClass.mLockingByAnotherService.equals(topAppName) && !"com.obriro.smartlock".equals(topAppName) && !topAppName.equals("")) {
                                ApplicationClass.mLockingByAnotherService = "";
                            }

                        }

                        //Recent Task가 눌리는 경우 보호로직 미적용함
                        if (topClassName.toLowerCase().contains("recents")) {
                            // The recents screen only clears the marker and never locks.
                            ApplicationClass.mLockingByAnotherService = "";
                        } else {
                            // Checks when no delay is set or the unlock is at least the delay old:
                            // with a 3-minute setting, 180000 ms must have passed since that
                            // package's stored unlock time.
                            if ((SharedPreference.getInstance().getValue("setting_lock_delay", 0) == 0) || System.currentTimeMillis() - SharedPreference.getInstance().getValue(topAppName + "_unlock_time", 0L) >= (SharedPreference.getInstance().getValue("setting_lock_delay", 0) * 60 * 1000)) {
                                if (!topAppName.equals("NOT MATCH")) {

                                    // Must run before checkPrivacy, which matches nothing while
                                    // mPassOk is true.
                                    checkPermitActivityFinish(topAppName);
                                    if (checkPrivacy(topAppName, topClassName)) {
                                        mPassCheckedAppName = topAppName;
                                        ApplicationClass.mTopAppPackage = topAppName;
                                        ApplicationClass.mTopAppPackageName = mAppName;
                                        showLockActivity();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onInterrupt() {

    }

    /**
     * Mirrors the polling version, except the lock-delay re-check lives in the caller and the
     * record type does not update mTopAppPackage.
     */
    private boolean checkPrivacy(String TopAppName, String className) {
        boolean privacyApp = false;

        if (className == null)
            className = "dummy";

        if (!"android.widget.framelayout".equals(className) && !className.contains("inputmethodservice") && !className.contains("SoftInputWindow") && !"".equals(TopAppName) && !",".equals(TopAppName) && !"".equals(SharedPreference.getInstance().getValue("privacy_list", ""))) {
            if (!ApplicationClass.mPassOk) {
                String[] privacyList = SharedPreference.getInstance().getValue("privacy_list", "").split(",");

                for (int i = 0; i < privacyList.length; i++) {
                    if (TopAppName.equals(privacyList[i])) {
                        privacyApp = false;
                        //RETURN TRUE IF NEED CHECK
                        if (SharedPreference.getInstance().getValue("privacy_type" + TopAppName, 0) == Constants.PRIVACY_TYPE_ALWAYS) {
                            privacyApp = true;
                        } else if (SharedPreference.getInstance().getValue("privacy_type" + TopAppName, 0) == Constants.PRIVACY_TYPE_SMART) {

                            if (SharedPreference.getInstance().getValue("app_lock_by_activity" + TopAppName, false)) {
                                privacyApp = true;
                            }

                            if (!privacyApp && SharedPreference.getInstance().getValue("privacy_type_smart_place" + TopAppName, false)) {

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
                            new AccessLog().addLog(SharedPreference.getInstance().getValue(TopAppName + "_name", TopAppName));
                            mPassCheckedAppName = TopAppName;
                            // Record type logs the access and grants a pass instead of locking.
                            ApplicationClass.mPassOk = true;
                            privacyApp = false;
                        }

                        if (privacyApp) {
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
     * Minutes since local midnight against exclusive start and end bounds; start > end wraps past
     * midnight, so 1320 to 420 covers 1410 but not 720.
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

    /**
     * Any other package on top, apart from the app's own package, ends the pass.
     */
    private void checkPermitActivityFinish(String TopAppName) {
        if (ApplicationClass.mPassOk) {
            if (!TopAppName.equals(mPassCheckedAppName) && !TopAppName.equals("com.obriro.smartlock")) {
                ApplicationClass.mPassOk = false;
            }
        }
    }

    /**
     * Uses the same three gates as the polling service: the target is not already marked, and
     * either differs from the previous name or 1500 ms have passed, and at least 1000 ms have
     * passed in any case.
     */
    private void showLockActivity() {
        if (!ApplicationClass.mLockingByAnotherService.equals(ApplicationClass.mTopAppPackage)) {
            if (!ApplicationClass.mTopAppPackage.equals(ApplicationClass.mPreviousLockName) || (System.currentTimeMillis() - ApplicationClass.mPreviousLockTime >= 1500)) {
                if (!(System.currentTimeMillis() - ApplicationClass.mPreviousLockTime < 1000)) {
                    // Set before the delayed launch so events during the wait do not post a second
                    // message.
                    ApplicationClass.mLockingByAnotherService = ApplicationClass.mTopAppPackage;


                    // The Handler is bound to the looper of the thread delivering the
                    // accessibility event, and the launch runs there later.
                    Handler h = new Handler() {
                        public void handleMessage(Message msg) {

                            switch (SharedPreference.getInstance().getValue("lock_type", Constants.LOCK_TYPE_NUMBER)) {
                                case Constants.LOCK_TYPE_NUMBER:
                                    startActivity(new Intent(ApplicationClass.getContext(), PasswordActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                                    break;
                                case Constants.LOCK_TYPE_PATTERN:
                                    startActivity(new Intent(ApplicationClass.getContext(), PatternActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                                    break;
                                case Constants.LOCK_TYPE_FINGERPRINT:
                                    // Only fingerprint support with fingerprint_type 1 opens a
                                    // fingerprint screen; every other case shows the password
                                    // screen.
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

                    };


                    // show_delay is in tenths of a second: the default 2 posts after 200 ms, and 5
                    // would post after 500 ms.
                    h.sendEmptyMessageDelayed(0, SharedPreference.getInstance().getValue("show_delay" + ApplicationClass.mTopAppPackage, 2) * 100);
                }
            }
        }
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
    }
}
