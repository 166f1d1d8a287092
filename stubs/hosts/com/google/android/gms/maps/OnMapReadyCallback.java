/*
 * Stand-in for Google Play services maps' OnMapReadyCallback (com.google.android.gms.maps), which
 * only runs with the Play services app that no machine here has: told when the map can be used.
 */
package com.google.android.gms.maps;

import androidx.annotation.NonNull;

public interface OnMapReadyCallback {
    void onMapReady(@NonNull GoogleMap googleMap);
}
