package com.google.android.gms.maps.model;

// Stand-in for Google Play services' CircleOptions: this machine has no Play services.
public final class CircleOptions {

    LatLng mCenter;
    double mRadius;

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        mRadius = radius;
        return this;
    }

    // The plain map lists circles as text: width and colours are not drawn.
    public CircleOptions strokeWidth(float width) {
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }
}
