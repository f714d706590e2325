/*
 * Reacts to screen off and screen on broadcasts. On screen off, it records the time, clears the
 * pass state and stops the app-check and location services. On screen on, if protection is
 * started, it restarts those services as the settings call for. It then flags smart-activity apps
 * for locking when the screen stayed off long enough, measured against the off time saved here.
 */
package com.obriro.smartlock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenStateReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        CheckTemporaryProVersion.setStatus(); // Free temporary PRO version

        if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){ // Off
            SharedPreference.getInstance().putValue("screen_on", false);
            SharedPreference.getInstance().putValue("screen_off_time", System.currentTimeMillis());
            ApplicationClass.mPassOk = false;
            ApplicationClass.mLockingByAnotherService = "";

            // 프라이버시 전용 서비스 중지
            ApplicationClass.getContext().stopService(new Intent(ApplicationClass.getContext(), AppCheckService.class));
            // 장소체크 중지
            ApplicationClass.getContext().stopService(new Intent(ApplicationClass.getContext(), LocationService.class));
        }
        else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){ // On
            SharedPreference.getInstance().putValue("screen_on", true);

            if(SharedPreference.getInstance().getValue("start_protect", false)) {
                // 프라이버시 전용 서비스 시작
                if(SharedPreference.getInstance().getValue("setting_new_engine", 0) == Constants.SETTING_ENGINE_POWER) {
                    ApplicationClass.getContext().startService(new Intent(ApplicationClass.getContext(), AppCheckService.class));
                }
                // 장소체크 시작
                String[] mLockList = SharedPreference.getInstance().getValue("privacy_list", "").split(",");
                // startService runs once per matching app. Calling it again on a service that is
                // already running only delivers another start command to it.
                for(String str : mLockList){
                    if(SharedPreference.getInstance().getValue("privacy_type_smart_place" + str, false)){
                        ApplicationClass.getContext().startService(new Intent(ApplicationClass.getContext(), LocationService.class));
                    }
                }
                // 시간 및 활동 체크
                setActivityPrivacy();
            }
        }
    }

    // Smart lock by user activity
    private void setActivityPrivacy(){
        long mCurrTime = System.currentTimeMillis();
        String[] mActivityList = SharedPreference.getInstance().getValue("privacy_type_smart_activity_list", "").split(",");
        for(String str : mActivityList) {
            // The list begins with a comma, so its first split element is empty and is skipped.
            if("".equals(str) || ",".equals(str)) continue;
            // Check time after screen off
            if (mCurrTime - SharedPreference.getInstance().getValue("screen_off_time", 0L) > SharedPreference.getInstance().getValue("activity_threshold" + str, 2) * 5 * 60 * 1000) {
                SharedPreference.getInstance().putValue("app_lock_by_activity" + str, true);
            }
        }
    }
}
