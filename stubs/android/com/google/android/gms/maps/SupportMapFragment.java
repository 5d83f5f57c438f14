/*
 * Stand-in for the maps library's fragment. No map is drawn here: the fragment shows an empty
 * view and hands out a GoogleMap that keeps the camera target and the markers it is given.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    /**
     * Always returns the same map, even before onCreateView; the library's getMap gives null until
     * the fragment's view is ready.
     */
    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }
}
