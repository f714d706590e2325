/*
 * Holds the app's maps receive permission name as a string constant.
 */
package com.obriro.smartlock;

public final class Manifest {

    public static final class permission {

        public static final String MAPS_RECEIVE = "com.obriro.smartlock.locationapi.maps.permission.MAPS_RECEIVE";
    }
}
