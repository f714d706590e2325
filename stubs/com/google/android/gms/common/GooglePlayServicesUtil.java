package com.google.android.gms.common;

import android.content.Context;

// Stand-in for Google Play services' GooglePlayServicesUtil: this machine has no Play services; the stand-ins answer for them.
public class GooglePlayServicesUtil {

    /**
     * Always SUCCESS here; the real call checks the Play services on the device.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
