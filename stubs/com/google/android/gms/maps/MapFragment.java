package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// Stand-in for Google Play services' MapFragment: this machine has no Play services; its view is a plain text view of the map state.
public class MapFragment extends Fragment {

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        mMap = new GoogleMap(view);
        return view;
    }

    // Null until the view is made.
    public GoogleMap getMap() {
        return mMap;
    }
}
