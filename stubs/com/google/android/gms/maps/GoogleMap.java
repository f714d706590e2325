/*
 * Every change to the markers, circles or camera rewrites the whole text at once, and nothing is
 * drawn.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

// Stand-in for Google Play services' GoogleMap: this machine has no Play services; keeps its markers,
// circles and camera, lists them in a text view, and reports a long press on it at the camera target.
public final class GoogleMap {

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final TextView mView;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Circle> mCircles = new ArrayList<>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 0);
    private OnMapLongClickListener mLongClickListener;

    GoogleMap(TextView view) {
        mView = view;
        mView.setBackgroundColor(Color.rgb(0xDD, 0xE8, 0xD0));
        mView.setTextColor(Color.BLACK);
        mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mLongClickListener == null) return false;
                mLongClickListener.onMapLongClick(mCamera.target);
                return true;
            }
        });
        show();
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    // The plain map shows neither the device location nor buildings.
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setBuildingsEnabled(boolean enabled) {
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mLongClickListener = listener;
    }

    public void clear() {
        mMarkers.clear();
        mCircles.clear();
        show();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        show();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        mCircles.add(circle);
        show();
        return circle;
    }

    /**
     * Moves the camera at once, with no animation, so getCameraPosition gives the new target
     * straight away; in Play services the move runs over time.
     */
    public void animateCamera(CameraUpdate update) {
        mCamera = update.mPosition;
        show();
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    private void show() {
        StringBuilder text = new StringBuilder("map at " + mCamera.target + ", zoom " + mCamera.zoom);
        for (Marker marker : mMarkers) text.append('\n').append(marker);
        for (Circle circle : mCircles) text.append('\n').append(circle);
        mView.setText(text);
    }
}
