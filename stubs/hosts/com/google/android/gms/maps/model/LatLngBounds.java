/*
 * Stand-in for Google Play services maps' LatLngBounds (com.google.android.gms.maps.model), which
 * only runs with the Play services app that no machine here has: the box between a south-west and
 * a north-east corner.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        // Unchecked here; the real one rejects south above north.
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        return new LatLng((southwest.latitude + northeast.latitude) / 2,
                (southwest.longitude + northeast.longitude) / 2);
    }
}
