/*
 * Takes one network-based location fix and records whether it lies near the stored home and office
 * points. onStartCommand registers this service as a listener with the network provider only when
 * that provider is switched on in settings, the device has the feature and coarse location
 * permission is granted; otherwise the service stops at once. The first fix becomes two boolean
 * preferences, after which the listener is removed and the service stops. onDestroy removes the
 * listener again in case the service ends before any fix arrives.
 */
package com.obriro.smartlock;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

public class LocationService extends Service implements LocationListener {
    /**
     * Created lazily in onStartCommand or onDestroy; stays null when the start checks fail.
     */
    private LocationManager mLocationManager = null;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PackageManager pm = getPackageManager();

        if(checkLocationSetting() && pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK)) {
            if (mLocationManager == null) {
                mLocationManager = (LocationManager) ApplicationClass.getContext().getSystemService(LOCATION_SERVICE);
            }

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Zero minimum time and distance ask for a fix as soon as one is ready; only the
                // first one is used.
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            } else {
                stopSelf();
            }
        }
        else {
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        PackageManager pm = getPackageManager();

        // removeUpdates also runs when a request was made before settings changed.
        if(mLocationManager != null || (checkLocationSetting() && pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK))) {
            if (mLocationManager == null) {
                mLocationManager = (LocationManager) ApplicationClass.getContext().getSystemService(LOCATION_SERVICE);
            }

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLocationManager.removeUpdates(this);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The flags are written before the listener is removed, so the fix is recorded even if
        // removal is skipped for lack of permission.
        setDistancePrivacy(location.getLatitude(), location.getLongitude());

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // mLocationManager is set here, since updates are only requested after it is assigned.
            mLocationManager.removeUpdates(this);
        }

        stopSelf();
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

    private void setDistancePrivacy(double lat, double lon) {
        Location currentLocation = new Location("CurrentLocation");
        currentLocation.setLatitude(lat);
        currentLocation.setLongitude(lon);

        Location homeLocation = new Location("HomeLocation");
        // A coordinate never saved reads as 0.0, so an unset home or office is the point at
        // latitude 0, longitude 0. Example: a fix 250 m from the stored home and 1.2 km from the
        // office sets the home flag true and the office flag false.
        homeLocation.setLatitude(SharedPreference.getInstance().getValue("home_location_lat", 0.0));
        homeLocation.setLongitude(SharedPreference.getInstance().getValue("home_location_lon", 0.0));

        Location officeLocation = new Location("OfficeLocation");
        officeLocation.setLatitude(SharedPreference.getInstance().getValue("office_location_lat", 0.0));
        officeLocation.setLongitude(SharedPreference.getInstance().getValue("office_location_lon", 0.0));

        // 300 is in metres, since Location.distanceTo returns metres. Each flag holds whether this
        // fix lies within that distance.
        SharedPreference.getInstance().putValue("app_lock_by_place_home", homeLocation.distanceTo(currentLocation) < 300);
        SharedPreference.getInstance().putValue("app_lock_by_place_office", officeLocation.distanceTo(currentLocation) < 300);
    }

    private boolean checkLocationSetting() {
        // LOCATION_PROVIDERS_ALLOWED holds a comma-separated list of enabled providers such as
        // "gps,network", so a substring test for the network provider name tells whether that
        // provider is on.
        String provider =   Settings.Secure.getString(ApplicationClass.getContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        return provider.contains(LocationManager.NETWORK_PROVIDER);
    }
}
