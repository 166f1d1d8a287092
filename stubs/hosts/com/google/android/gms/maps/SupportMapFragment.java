/*
 * Stand-in for Google Play services maps' SupportMapFragment (com.google.android.gms.maps), which
 * only runs with the Play services app that no machine here has: a Fragment whose plain view plays
 * the map's surface and that hands its GoogleMap to each getMapAsync callback once its view exists.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> mPending = new ArrayList<>();
    private GoogleMap mMap;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mMap = new GoogleMap(view);
        for (OnMapReadyCallback callback : mPending) {
            deliver(callback);
        }
        mPending.clear();
    }

    /** The callback is told on the main thread, once the map exists. */
    public void getMapAsync(@NonNull OnMapReadyCallback callback) {
        if (mMap != null) {
            deliver(callback);
        } else {
            mPending.add(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }
}
