/*
 * On the boot-completed broadcast, re-registers alarms through LocDetectAlarmRegister and rebuilds
 * running state from stored preferences: services, the notification, per-app activity lock flags
 * and the location service. The service and notification steps run only when start_protect is
 * true; the flag and location steps run regardless of it.
 */
package com.obriro.smartlock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompleteReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equalsIgnoreCase((Intent.ACTION_BOOT_COMPLETED))) {
            LocDetectAlarmRegister.getInstance().rebootRegister();

            if(SharedPreference.getInstance().getValue("start_protect", false)) {
                if(SharedPreference.getInstance().getValue("setting_new_engine", 0) == Constants.SETTING_ENGINE_POWER) {
                    ApplicationClass.getContext().startService(new Intent(ApplicationClass.getContext(), AppCheckService.class));
                }

                // The activity service is started when some app uses smart-activity locking and
                // stopped when that list is empty.
                if(SharedPreference.getInstance().getValue("privacy_type_smart_activity_list", "").equals("")) {
                    ApplicationClass.getContext().stopService(new Intent(ApplicationClass.getContext(), GoogleApiClientService.class));
                } else {
                    // The started flag may be stale after a power-off, so it is not consulted here.
                    ApplicationClass.getContext().startService(new Intent(ApplicationClass.getContext(), GoogleApiClientService.class));
                }

                if(SharedPreference.getInstance().getValue("setting_show_noti", false)) {
                    new NotiManager().showNotification();
                } else {
                    new NotiManager().cancelNotification(Constants.NOTI_CODE);
                }
            }

            // Each comma-separated entry gets app_lock_by_activity set to true, and empty entries
            // are skipped; for example, a,,b yields a and b.
            if(!SharedPreference.getInstance().getValue("privacy_list", "").equals("")) {
                String[] appList = SharedPreference.getInstance().getValue("privacy_type_smart_activity_list", "").split(",");

                for(String app : appList) {
                    if("".equals(app) || ",".equals(app)) {
                        continue;
                    }

                    SharedPreference.getInstance().putValue("app_lock_by_activity" + app, true);
                }
            }

            String[] appList = SharedPreference.getInstance().getValue("privacy_list", "").split(",");
            // Each app in privacy_list whose smart-place flag is set sends a start request for
            // LocationService; repeated requests reach the one running service.
            for(String app : appList) {
                if(SharedPreference.getInstance().getValue("privacy_type_smart_place" + app, false)) {
                    ApplicationClass.getContext().startService(new Intent(ApplicationClass.getContext(), LocationService.class));
                }
            }
        }
    }
}
