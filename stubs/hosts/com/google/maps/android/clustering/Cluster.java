/*
 * Stand-in for android-maps-utils' Cluster (com.google.maps.android.clustering), which works only
 * on the real Play services map that no machine here has: items drawn as one pin at one point.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();
}
