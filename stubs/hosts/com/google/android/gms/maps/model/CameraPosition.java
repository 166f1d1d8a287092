/*
 * Stand-in for Google Play services maps' CameraPosition (com.google.android.gms.maps.model), which
 * only runs with the Play services app that no machine here has: where the camera looks and how
 * far it is zoomed in.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
