/*
 * Stand-in for Google Play services maps' MarkerOptions (com.google.android.gms.maps.model), which
 * only runs with the Play services app that no machine here has: what a marker to add looks like.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng mPosition;
    private String mSnippet;

    public MarkerOptions position(LatLng latLng) {
        mPosition = latLng;
        return this;
    }

    /** A map with no tiles draws no marker image: the anchor and the title are not kept. */
    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    public MarkerOptions title(String title) {
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        mSnippet = snippet;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getSnippet() {
        return mSnippet;
    }
}
