/*
 * Stand-in for Google Play services maps' UiSettings (com.google.android.gms.maps), which only runs
 * with the Play services app that no machine here has: the switches of the map's controls and
 * gestures, kept as set.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mZoomControls;
    private boolean mZoomGestures = true;
    private boolean mCompass = true;
    private boolean mMyLocationButton = true;
    private boolean mMapToolbar = true;
    private boolean mTiltGestures = true;
    private boolean mRotateGestures = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControls = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        mZoomGestures = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        mCompass = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButton = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mMapToolbar = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        mTiltGestures = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        mRotateGestures = enabled;
    }
}
