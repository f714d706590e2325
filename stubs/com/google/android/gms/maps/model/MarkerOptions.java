package com.google.android.gms.maps.model;

// Stand-in for Google Play services' MarkerOptions: this machine has no Play services.
public final class MarkerOptions {

    LatLng mPosition;
    String mTitle;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    // The plain map draws no icon.
    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }
}
