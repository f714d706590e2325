package com.google.android.gms.maps;

// Stand-in for Google Play services' UiSettings: this machine has no Play services; the plain map has no gestures or buttons to switch.
public final class UiSettings {

    public void setAllGesturesEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
