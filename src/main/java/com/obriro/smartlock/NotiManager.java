/*
 * A broadcast receiver plus the helpers that build the app's status notifications. The persistent
 * notification carries action buttons whose PendingIntents broadcast "RUN_APP", "START_PROTECT" or
 * "STOP_PROTECT", and onReceive handles those actions. Start sets start_protect, reposts the
 * notification and shows a toast; stop opens the unlock screen for the stored lock type; run opens
 * the splash screen. Each instance fetches the NotificationManager from the application context on
 * first use and caches it. getSlientNoti only builds and returns a minimal-priority notification,
 * while showDebugNotification posts under a code chosen by the caller.
 */
package com.obriro.smartlock;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obriro.smartlock.customtoast.TastyToast;

import java.text.SimpleDateFormat;

public class NotiManager extends BroadcastReceiver {
    /**
     * Null until first use, and it stays null while the application context is unavailable.
     */
    private NotificationManager mNotificationManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        switch(intent.getAction()){
            case "START_PROTECT":{
                // The flag is set before showNotification, so the rebuilt notification offers the
                // stop button instead of the start button.
                SharedPreference.getInstance().putValue("start_protect", true);
                showNotification();
                TastyToast.makeText(ApplicationClass.getContext(), ApplicationClass.getContext().getString(R.string.protect_start), TastyToast.LENGTH_SHORT, TastyToast.SUCCESS);
                break;
            }
            case "STOP_PROTECT":{
                // This branch does not clear start_protect. It only brings up the unlock screen
                // that matches the stored lock type.
                showLockActivity();
                break;
            }
            case "RUN_APP":{
                ApplicationClass.getContext().startActivity(new Intent(ApplicationClass.getContext(), SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            }
        }


    }

    /**
     * First puts the stop-protect label into mTopAppPackageName, which the lock screen reads as
     * its target name. It then picks the screen from lock_type, which defaults to number entry.
     * For the fingerprint type, fingerprint_support false falls back to PasswordActivity.
     */
    private void showLockActivity(){
        ApplicationClass.mTopAppPackageName = ApplicationClass.getContext().getString(R.string.noti_button_stop_protect);

        switch(SharedPreference.getInstance().getValue("lock_type", Constants.LOCK_TYPE_NUMBER)){
            case Constants.LOCK_TYPE_NUMBER:{
                ApplicationClass.getContext().startActivity(new Intent(ApplicationClass.getContext(), PasswordActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_SINGLE_TOP));
                break;
            }
            case Constants.LOCK_TYPE_PATTERN:{
                ApplicationClass.getContext().startActivity(new Intent(ApplicationClass.getContext(), PatternActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_SINGLE_TOP));
                break;
            }
            case Constants.LOCK_TYPE_FINGERPRINT:{
                if(SharedPreference.getInstance().getValue("fingerprint_support", false)){

                    if (SharedPreference.getInstance().getValue("fingerprint_type", 0) == 1) {
                        ApplicationClass.getContext().startActivity(new Intent(ApplicationClass.getContext(), FingerprintSamsungActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_SINGLE_TOP));

                    } else if (SharedPreference.getInstance().getValue("fingerprint_type", 0) == 1) {
                        ApplicationClass.getContext().startActivity(new Intent(ApplicationClass.getContext(), FingerprintActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_SINGLE_TOP));

                    }else{
                        ApplicationClass.getContext().startActivity(new Intent(ApplicationClass.getContext(), PasswordActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_SINGLE_TOP));

                    }
                }else{
                    ApplicationClass.getContext().startActivity(new Intent(ApplicationClass.getContext(), PasswordActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_SINGLE_TOP));

                }


                break;
            }

        }

    }

    /**
     * Fake mode uses the decoy title, text and icon and sets no content intent, so tapping it
     * opens nothing. Normal mode shows the privacy count and opens the splash screen when tapped.
     * Clearing mFakeNotiSettingChanged marks the current fake setting as applied.
     */
    public Notification getSlientNoti(){

        //알림 Count 초기화
        SharedPreference.getInstance().putValue("privacy_cnt_noti", SharedPreference.getInstance().getValue("privacy_cnt", 0));
        // Uses request code 0 and no flags, so this activity PendingIntent is the same one on
        // every call.
        PendingIntent pi = PendingIntent.getActivity(ApplicationClass.getContext(), 0, new Intent(ApplicationClass.getContext(), SplashActivity.class), 0);
        Notification.Builder builder = new Notification.Builder(ApplicationClass.getContext())
                .setOngoing(true)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MIN);

        if(SharedPreference.getInstance().getValue("setting_use_fake_noti", false)){
            builder.setContentTitle(ApplicationClass.getContext().getString(R.string.fake_noti_title));
            builder.setContentText(ApplicationClass.getContext().getString(R.string.fake_noti_sub));
            builder.setSmallIcon(R.drawable.fake_noti_icon);
        }else{
            builder.setContentTitle(ApplicationClass.getContext().getString(R.string.noti_title));
            builder.setContentText(ApplicationClass.getContext().getString(R.string.noti_message_sub, SharedPreference.getInstance().getValue("privacy_cnt", 0)));
            builder.setContentIntent(pi);
            builder.setSmallIcon(R.drawable.noti_icon);
        }
        ApplicationClass.mFakeNotiSettingChanged = false;

        Notification.InboxStyle inboxStyle = new Notification.InboxStyle(builder);
        return inboxStyle.build();
    }

    public void showNotification(){
        if(mNotificationManager == null && ApplicationClass.getContext() != null)
            mNotificationManager = (NotificationManager) ApplicationClass.getContext().getSystemService(Context.NOTIFICATION_SERVICE);


        if(mNotificationManager != null) {
            Notification.Builder builder = new Notification.Builder(ApplicationClass.getContext())
                    .setContentTitle(ApplicationClass.getContext().getString(R.string.app_name))
                    .setPriority(Notification.PRIORITY_MAX)
                    .setOngoing(true)
                    .setAutoCancel(true)
                    .setContentText(ApplicationClass.getContext().getString(R.string.noti_message))
                    .setSmallIcon(R.drawable.noti_icon);


            builder.addAction(R.drawable.noti_icon3, ApplicationClass.getContext().getString(R.string.noti_button_run_app), regIntentNoti("RUN_APP"));
            // The button follows start_protect. While protecting, the notification shows stop with
            // noti_icon. Otherwise it shows start, and noti_icon2 replaces the small icon set
            // above.
            if(SharedPreference.getInstance().getValue("start_protect", false) == true) {
                builder.addAction(R.drawable.noti_icon2, ApplicationClass.getContext().getString(R.string.noti_button_stop_protect), regIntentNoti("STOP_PROTECT"));
                builder.setSmallIcon(R.drawable.noti_icon);
            }else{
                builder.addAction(R.drawable.noti_icon, ApplicationClass.getContext().getString(R.string.noti_button_start_protect), regIntentNoti("START_PROTECT"));
                builder.setSmallIcon(R.drawable.noti_icon2);
            }
            builder.setAutoCancel(true);

            Notification.InboxStyle inboxStyle = new Notification.InboxStyle(builder)
                    .addLine(ApplicationClass.getContext().getString(R.string.noti_message_sub, SharedPreference.getInstance().getValue("privacy_cnt", 0)));
            // Reposting under the fixed Constants.NOTI_CODE replaces the shown notification, which
            // is how a state change refreshes its buttons and count.
            Notification noti = inboxStyle.build();

            // FLAG_ONGOING_EVENT keeps the notification from being swiped away, and
            // FLAG_SHOW_LIGHTS asks for the notification light.
            noti.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONGOING_EVENT;

            // Post the notification to the notification manager
            mNotificationManager.notify(Constants.NOTI_CODE, noti);
        }
    }

    /**
     * Every action shares request code 0 but has its own action string, so the system keeps them
     * as separate PendingIntents. The intent names no component, so it is an implicit broadcast
     * delivered to any receiver matching the action.
     */
    public PendingIntent regIntentNoti(String action) {
        return PendingIntent.getBroadcast(ApplicationClass.getContext(), 0, new Intent().setAction(action), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Uses the same lazy lookup as the other methods and does nothing when no context is
     * available.
     */
    public void cancelNotification(int code){
        if(mNotificationManager == null && ApplicationClass.getContext() != null)
            mNotificationManager = (NotificationManager) ApplicationClass.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        if(mNotificationManager != null)
            mNotificationManager.cancel(code);
    }

    /**
     * Posts a separate, dismissible, low-priority notification whose text is the current time.
     * Reusing a code replaces the earlier one, and different codes let several stay side by side.
     */
    public void showDebugNotification(String title, int code){
        if(mNotificationManager == null && ApplicationClass.getContext() != null)
            mNotificationManager = (NotificationManager) ApplicationClass.getContext().getSystemService(Context.NOTIFICATION_SERVICE);


        if(mNotificationManager != null) {
            Notification.Builder builder = new Notification.Builder(ApplicationClass.getContext())
                    .setContentTitle(title)
                    .setContentText(getDebugTime(System.currentTimeMillis()))
                    .setOngoing(false)
                    .setPriority(Notification.PRIORITY_LOW)
                    .setSmallIcon(R.drawable.noti_icon);


            Notification.InboxStyle inboxStyle = new Notification.InboxStyle(builder);
            Notification noti = inboxStyle.build();
            noti.flags |= Notification.FLAG_SHOW_LIGHTS;

            // Post the notification to the notification manager
            mNotificationManager.notify(code, noti);
        }
    }

    /**
     * The date pattern comes from a string resource, and a new formatter is built on each call.
     */
    private String getDebugTime(long time){
        SimpleDateFormat sdf = new SimpleDateFormat(ApplicationClass.getContext().getString(R.string.debug_time_stamp));
        return sdf.format(time);
    }

}
