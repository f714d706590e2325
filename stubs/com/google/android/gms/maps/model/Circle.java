package com.google.android.gms.maps.model;

// Stand-in for Google Play services' Circle: this machine has no Play services; a circle the plain map keeps and lists.
public final class Circle {

    private final CircleOptions mOptions;

    public Circle(CircleOptions options) {
        mOptions = options;
    }

    @Override
    public String toString() {
        return "circle " + Math.round(mOptions.mRadius) + " m at " + mOptions.mCenter;
    }
}
