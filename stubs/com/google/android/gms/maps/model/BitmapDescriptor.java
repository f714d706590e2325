package com.google.android.gms.maps.model;

// Stand-in for Google Play services' BitmapDescriptor: this machine has no Play services; the plain map draws no icon.
public final class BitmapDescriptor {
}
