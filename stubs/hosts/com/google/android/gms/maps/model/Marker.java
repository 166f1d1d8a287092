/*
 * Stand-in for Google Play services maps' Marker (com.google.android.gms.maps.model), which only
 * runs with the Play services app that no machine here has: a pin that GoogleMap.addMarker put on
 * the map.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng mPosition;
    private final String mSnippet;

    public Marker(MarkerOptions options) {
        mPosition = options.getPosition();
        mSnippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getSnippet() {
        return mSnippet;
    }
}
