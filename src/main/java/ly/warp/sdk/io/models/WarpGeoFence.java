package ly.warp.sdk.io.models;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A circular geofence of context.MAPP_GEOFENCING: a centre (lat, lon) and a radius in meters.
 */
public class WarpGeoFence {

    private static final String LAT = "lat";
    private static final String LON = "lon";
    private static final String RADIUS = "radius";

    private final double lat;
    private final double lon;
    private final double radius;

    /**
     * A fence without a numeric lat, lon or radius throws, and UpdateUserLocationService then
     * drops the whole list.
     */
    public WarpGeoFence(JSONObject jsonObject) throws JSONException {
        // Lat is read first, so the first missing or non-numeric key throws before the rest are
        // read. A numeric string such as "37.98" is accepted too.
        lat = jsonObject.getDouble(LAT);
        lon = jsonObject.getDouble(LON);
        radius = jsonObject.getDouble(RADIUS);
    }

    /**
     * A point on the circle's edge counts as inside.
     */
    public boolean isInsideFence(double lat, double lng) {
        // distanceBetween writes the distance in meters into the first slot. One slot is enough
        // because no bearings are needed.
        final float[] distance = new float[1];
        Location.distanceBetween(this.lat, this.lon, lat, lng, distance);
        return distance[0] <= radius;
    }

}
