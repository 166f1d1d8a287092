/*
 * Stand-in for Google Play services maps' MarkerOptions (com.google.android.gms.maps.model), which
 * only runs with the Play services app that no machine here has: what a marker to add looks like.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng mPosition;
    private String mTitle;
    private String mSnippet;
    private float mAnchorU = 0.5f;
    private float mAnchorV = 1f;

    public MarkerOptions position(LatLng latLng) {
        mPosition = latLng;
        return this;
    }

    /** The point of the marker's image, as fractions of its width and height, that sits on the position. */
    public MarkerOptions anchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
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
