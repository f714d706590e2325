package com.google.android.gms.maps.model;

// Stand-in for Google Play services' Marker: this machine has no Play services; a marker the plain map keeps and lists.
public final class Marker {

    private final MarkerOptions mOptions;

    public Marker(MarkerOptions options) {
        mOptions = options;
    }

    @Override
    public String toString() {
        return "marker " + mOptions.mTitle + " at " + mOptions.mPosition;
    }
}
