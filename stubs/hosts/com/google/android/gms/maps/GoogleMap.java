/*
 * Stand-in for Google Play services maps' GoogleMap (com.google.android.gms.maps), which only runs
 * with the Play services app that no machine here has: a map with no tiles that keeps its camera
 * and the markers added to it. The touch side for a test or the example: getMarkers()
 * lists the markers and clickMarker(marker) taps one.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(@NonNull Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final View mView;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private float mMinZoom = MIN_ZOOM;
    private LatLngBounds mTargetBounds;
    private OnMarkerClickListener mMarkerClickListener;

    GoogleMap(View view) {
        mView = view;
    }

    /** Like the real map, showing the device's location needs a location permission. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && mView.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && mView.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
    }

    /** The map has no tiles: its type changes nothing. */
    public void setMapType(int type) {
    }

    public void setMinZoomPreference(float minZoom) {
        mMinZoom = Math.max(MIN_ZOOM, Math.min(minZoom, MAX_ZOOM));
        moveCamera(mCamera);
    }

    /** From now on the camera's target is kept inside the bounds. */
    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        mTargetBounds = bounds;
        moveCamera(mCamera);
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /** The map has no tiles to load: the callback comes once the map's view is laid out. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback == null) {
            return;
        }
        if (mView.getWidth() > 0 && mView.getHeight() > 0) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapLoaded();
                }
            });
            return;
        }
        mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mView.getWidth() > 0 && mView.getHeight() > 0) {
                    mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    callback.onMapLoaded();
                }
            }
        });
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /** The camera moves at once; the callback is told on the main thread that the move finished. */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        checkMainThread();
        moveCamera(update.mMove.from(mCamera, mView.getWidth(), mView.getHeight()));
        if (callback != null) {
            // onCancel is never called here, since the move is instant; the real map calls it when
            // a later move interrupts the animation.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Marker addMarker(MarkerOptions options) {
        checkMainThread();
        // A MarkerOptions with no position gives a marker at null here; the real map throws
        // IllegalArgumentException.
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(mMarkers);
    }

    /**
     * A tap on the marker: the click listener is asked first; unless it consumes the tap, the
     * camera centres on the marker, as the real map does by default.
     */
    public void clickMarker(Marker marker) {
        checkMainThread();
        // No info window opens here, unlike the real map, whose default also shows the marker's
        // info window.
        if (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(marker)) {
            moveCamera(new CameraPosition(marker.getPosition(), mCamera.zoom));
        }
    }

    private void moveCamera(CameraPosition position) {
        LatLng target = position.target;
        if (mTargetBounds != null) {
            target = new LatLng(
                    Math.max(mTargetBounds.southwest.latitude, Math.min(target.latitude, mTargetBounds.northeast.latitude)),
                    Math.max(mTargetBounds.southwest.longitude, Math.min(target.longitude, mTargetBounds.northeast.longitude)));
        }
        mCamera = new CameraPosition(target, Math.max(mMinZoom, Math.min(position.zoom, MAX_ZOOM)));
    }

    private static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not on the main thread");
        }
    }
}
