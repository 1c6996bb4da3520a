// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Play services maps): an androidx
// Fragment whose view draws its GoogleMap, handed to getMapAsync callers on the main thread.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {

    private GoogleMap _map;

    private GoogleMap map() {
        if (_map == null) _map = new GoogleMap(requireContext());
        return _map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return map().getView();
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) callback.onMapReady(map());
            }
        });
    }
}
