/*
 * Holds only an activity type, with no confidence value such as Play services' DetectedActivity
 * carries.
 */
package com.google.android.gms.location;

import java.io.Serializable;

// Stand-in for Google Play services' DetectedActivity: this machine has no Play services.
public class DetectedActivity implements Serializable {

    public static final int IN_VEHICLE = 0;
    public static final int ON_BICYCLE = 1;
    public static final int ON_FOOT = 2;
    public static final int STILL = 3;
    public static final int UNKNOWN = 4;
    public static final int TILTING = 5;
    public static final int WALKING = 7;
    public static final int RUNNING = 8;

    private final int mType;

    public DetectedActivity(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }
}
