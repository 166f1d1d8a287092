/*
 * Stand-in for android-maps-utils' ClusterItem (com.google.maps.android.clustering), which works
 * only on the real Play services map that no machine here has: a thing that stands at one point of
 * the map.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
