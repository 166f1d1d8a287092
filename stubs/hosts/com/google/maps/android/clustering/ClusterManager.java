/*
 * Stand-in for android-maps-utils' ClusterManager (com.google.maps.android.clustering), which works
 * only on the real Play services map that no machine here has. The SDK only names it as a field's
 * type and implements its click listener, so the stand-in holds nothing else.
 */
package com.google.maps.android.clustering;

public class ClusterManager<T extends ClusterItem> {

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }
}
