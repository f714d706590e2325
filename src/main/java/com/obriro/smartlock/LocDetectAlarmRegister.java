/*
 * Keeps two daily repeating wall-clock alarms that broadcast to LocDetectAlarmReceiver, one at
 * 04:00 and one at 15:00 local time, through a lazily built singleton that holds the AlarmManager.
 * Both public entry points run the same sequence: cancel both alarms, then register each again, so
 * repeated calls replace the alarms instead of stacking them. The two alarms use the same receiver
 * intent and differ only in their PendingIntent request codes, which is what lets cancel and set
 * address each one separately.
 */
package com.obriro.smartlock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class LocDetectAlarmRegister {
    private AlarmManager mAlarmManager;

    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully built
     * instance.
     */
    private static volatile LocDetectAlarmRegister uniqueInstance;

    private LocDetectAlarmRegister() {
        mAlarmManager = (AlarmManager) ApplicationClass.getContext().getSystemService(Context.ALARM_SERVICE);
    }

    public static LocDetectAlarmRegister getInstance() {
        if (uniqueInstance == null) {
            synchronized (LocDetectAlarmRegister.class) {
                // The second null test inside the lock stops two threads that both passed the
                // first test from each creating an instance.
                if (uniqueInstance == null) {
                    uniqueInstance = new LocDetectAlarmRegister();
                }
            }
        }
        return uniqueInstance;
    }

    public void rebootRegister() {
        cancelAlarms();
        setHomeAlarm();
        setOfficeAlarm();
    }

    private void cancelAlarms() {
        if(mAlarmManager == null && ApplicationClass.getContext() != null) {
            mAlarmManager = (AlarmManager) ApplicationClass.getContext().getSystemService(Context.ALARM_SERVICE);
        }

        // Cancel matches a pending alarm by request code plus an equal intent, so these intents
        // must be built exactly like those in setHomeAlarm and setOfficeAlarm.
        mAlarmManager.cancel(PendingIntent.getBroadcast(ApplicationClass.getContext(), Constants.LOC_DETECT_ALARM_HOME, new Intent(ApplicationClass.getContext(), LocDetectAlarmReceiver.class), 0));
        mAlarmManager.cancel(PendingIntent.getBroadcast(ApplicationClass.getContext(), Constants.LOC_DETECT_ALARM_OFFICE, new Intent(ApplicationClass.getContext(), LocDetectAlarmReceiver.class), 0));
    }

    public void setLocDetectAlarms() {
        cancelAlarms();
        setHomeAlarm();
        setOfficeAlarm();
    }

    private void setHomeAlarm() {
        // Each setter catches its own failure, so a failed home alarm still lets setOfficeAlarm
        // run after it.
        try {
            if(mAlarmManager == null && ApplicationClass.getContext() != null) {
                mAlarmManager = (AlarmManager) ApplicationClass.getContext().getSystemService(Context.ALARM_SERVICE);
            }

            Intent alarmIntent = new Intent(ApplicationClass.getContext(), LocDetectAlarmReceiver.class);
            PendingIntent operation = PendingIntent.getBroadcast(ApplicationClass.getContext(), Constants.LOC_DETECT_ALARM_HOME, alarmIntent, 0);
            // RTC_WAKEUP wakes the device at the wall-clock time; if that time has already passed
            // today, the first alarm fires at once and then every 24 hours.
            mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, getHomeTime(), AlarmManager.INTERVAL_DAY, operation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setOfficeAlarm() {
        try {
            if(mAlarmManager == null && ApplicationClass.getContext() != null) {
                mAlarmManager = (AlarmManager) ApplicationClass.getContext().getSystemService(Context.ALARM_SERVICE);
            }

            Intent alarmIntent = new Intent(ApplicationClass.getContext(), LocDetectAlarmReceiver.class);
            PendingIntent operation = PendingIntent.getBroadcast(ApplicationClass.getContext(), Constants.LOC_DETECT_ALARM_OFFICE, alarmIntent, 0);
            mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, getOfficeTime(), AlarmManager.INTERVAL_DAY, operation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private long getHomeTime() {
        // Keeps today's date in the default time zone, so a call at 10:00 yields 04:00 earlier the
        // same day, a time already past.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, 4);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time.getTimeInMillis();
    }

    private long getOfficeTime() {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, 15);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time.getTimeInMillis();
    }

}
