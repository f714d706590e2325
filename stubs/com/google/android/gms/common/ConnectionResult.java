package com.google.android.gms.common;

// Stand-in for Google Play services' ConnectionResult: this machine has no Play services.
public class ConnectionResult {

    public static final int SUCCESS = 0;
}
