/*
 * onReceive checks that the network provider is allowed, that the device has network location and
 * that coarse location permission is granted, then registers this receiver as a listener for one
 * network fix. The static sPendingListener tracks the last registered listener across receiver
 * instances, so a newer alarm first removes an older request that never got a fix.
 * onLocationChanged compares the current time with today's 04:00 and 15:00, each widened by
 * ONE_HOUR, writes the matching latitude and longitude preferences and unregisters. ONE_HOUR is
 * 3600000 ms, 60 × 60 × 1000.
 */
package com.obriro.smartlock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import java.util.Calendar;

/*
 *  알람 수신 시 네트워크 위치를 수집하여 평일 4시 전후는 집, 15시 전후는 사무실 위치로 저장한다.
 */

public class LocDetectAlarmReceiver extends BroadcastReceiver implements
        LocationListener {

    // 상수 변수
    public static final int ONE_HOUR = 3600000;

    // 멤버 변수
    private LocationManager mLocationManager = null;
    // The receiver of an earlier alarm whose request is still waiting for a fix.
    private static LocationListener sPendingListener = null;

    /**
     * The location manager is fetched lazily from the application context, not from the context
     * passed in.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // 네트워크 위치 제공자가 허용되었는지 확인
        if(checkLocationSetting() == true) {

            // 위치수집 시작
            if (null == mLocationManager && null != ApplicationClass.getContext()) {
                mLocationManager = (LocationManager) ApplicationClass.getContext().
                        getSystemService(Context.LOCATION_SERVICE);
            }

            if (ApplicationClass.getContext().getPackageManager().
                    hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK) == true) {
                if (ActivityCompat.checkSelfPermission(ApplicationClass.getContext(),
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
                    // Interval and distance 0 deliver the first fix at once; updates stop after
                    // one fix is handled. A request of an earlier alarm that never got a fix is
                    // removed first, so no more than one stays registered.
                    if (sPendingListener != null) {
                        mLocationManager.removeUpdates(sPendingListener);
                    }
                    sPendingListener = this;
                    mLocationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER, 0, 0, this);
                }
            }
        }
    }

    /**
     * LOCATION_PROVIDERS_ALLOWED is a comma-separated provider list; a substring match on the
     * network provider name decides the result.
     */
    private boolean checkLocationSetting() {
        String locationProviderStatus;
        locationProviderStatus = Settings.Secure.getString(ApplicationClass.getContext().
                getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        if(locationProviderStatus.contains(LocationManager.NETWORK_PROVIDER) == true) {
            return true;
        }

        return false;
    }

    /**
     * Today at 04:00:00.000 in the default time zone; onLocationChanged accepts times strictly
     * between 03:00 and 05:00.
     */
    private long getHomeTime() {
        Calendar enterTime = Calendar.getInstance();
        enterTime.set(Calendar.HOUR_OF_DAY, 4);
        enterTime.set(Calendar.MINUTE, 0);
        enterTime.set(Calendar.SECOND, 0);
        enterTime.set(Calendar.MILLISECOND, 0);
        return enterTime.getTimeInMillis();
    }

    /**
     * Today at 15:00:00.000, giving an accepted window strictly between 14:00 and 16:00.
     */
    private long getOfficeTime() {
        Calendar enterTime = Calendar.getInstance();
        enterTime.set(Calendar.HOUR_OF_DAY, 15);
        enterTime.set(Calendar.MINUTE, 0);
        enterTime.set(Calendar.SECOND, 0);
        enterTime.set(Calendar.MILLISECOND, 0);
        return enterTime.getTimeInMillis();
    }

    /**
     * Saturday and Sunday count as weekend by the default calendar's day of week.
     */
    private boolean checkWeekend() {

        long currTime = 0;
        Calendar cal = null;

        currTime = System.currentTimeMillis();
        cal = Calendar.getInstance();
        cal.setTimeInMillis(currTime);

        if(cal.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY ||
            cal.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY) {
            return true;
        }

        return false;
    }

    @Override
    public void onLocationChanged(Location location) {

        // 주말에는 실행하지 않는다.
        if(checkWeekend() == true) {
            // Updates are removed on weekends too, so a weekend fix still ends the request.
            mLocationManager.removeUpdates(this);
            return;
        }

        long currTime = System.currentTimeMillis();
        // Bounds are exclusive: a fix at 14:30 on a Tuesday writes the office keys, while one at
        // exactly 05:00 writes neither pair.
        if(currTime > getHomeTime()-ONE_HOUR && currTime < getHomeTime()+ONE_HOUR) {
            SharedPreference.getInstance().putValue("home_location_lat_auto_detect", location.getLatitude());
            SharedPreference.getInstance().putValue("home_location_lon_auto_detect", location.getLongitude());
        }

        if(currTime > getOfficeTime()-ONE_HOUR && currTime < getOfficeTime()+ONE_HOUR) {
            SharedPreference.getInstance().putValue("office_location_lat_auto_detect", location.getLatitude());
            SharedPreference.getInstance().putValue("office_location_lon_auto_detect", location.getLongitude());
        }

        // The permission check comes before removeUpdates, which needs the location permission.
        if (ActivityCompat.checkSelfPermission(ApplicationClass.getContext(),
                android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if(null == mLocationManager && null != ApplicationClass.getContext()) {
            mLocationManager = (LocationManager) ApplicationClass.getContext().
                    getSystemService(Context.LOCATION_SERVICE);
        }
        // Removing this listener ends the single-fix request started in onReceive.
        mLocationManager.removeUpdates(this);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
