/*
 * Stand-in for Google Play services maps' CameraUpdateFactory (com.google.android.gms.maps), which
 * only runs with the Play services app that no machine here has: builds the camera moves the SDK
 * asks for.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * Centres on the bounds at the largest zoom whose 256-pixel-per-tile world still shows their
     * width and height in the map's size less the padding on each side. Like the real one, it
     * needs the map laid out.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition from(CameraPosition current, int width, int height) {
                if (width <= 0 || height <= 0) {
                    throw new IllegalStateException("Map size can't be 0: the map has not been laid out yet");
                }
                // Bounds that cross the 180th meridian are not wrapped here, so the span clamps to
                // 1e-9; the real factory wraps them.
                double lngSpan = Math.max(bounds.northeast.longitude - bounds.southwest.longitude, 1e-9);
                double latSpan = Math.max(mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude), 1e-9);
                double zoomX = Math.log(Math.max(width - 2 * padding, 1) * 360 / (256 * lngSpan)) / Math.log(2);
                double zoomY = Math.log(Math.max(height - 2 * padding, 1) * 2 * Math.PI / (256 * latSpan)) / Math.log(2);
                return new CameraPosition(bounds.getCenter(), (float) Math.min(zoomX, zoomY));
            }
        });
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition from(CameraPosition current, int width, int height) {
                return new CameraPosition(latLng, zoom);
            }
        });
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 * Math.log((1 + sin) / (1 - sin));
    }
}
