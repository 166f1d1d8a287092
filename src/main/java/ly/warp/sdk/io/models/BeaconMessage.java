package ly.warp.sdk.io.models;

import ly.warp.sdk.utils.constants.WarpConstants;

import org.altbeacon.beacon.Beacon;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sighting of a beacon, sent to the server under the "beacon" micro-app: the beacon's proximity
 * uuid, major and minor, and its estimated distance in meters.
 */
public class BeaconMessage {

    private static final String UUID = "uuid";
    private static final String MAJOR = "major";
    private static final String MINOR = "minor";
    private static final String DISTANCE = "distance";

    private final String uuid;
    private final String major;
    private final String minor;
    private final double distance;

    public BeaconMessage(Beacon beacon) {
        // String.valueOf turns each identifier into its text form; a null identifier would give
        // "null".
        uuid = String.valueOf(beacon.getId1());
        major = String.valueOf(beacon.getId2());
        minor = String.valueOf(beacon.getId3());
        distance = beacon.getDistance();
    }

    /**
     * The same beacon always gives the same signature, which the ranging service uses to send a
     * beacon at most once per interval.
     */
    public String getSignature() {
        // E.g. uuid "u", major "1", minor "2" give "u:1:2". Distance is not included, so a beacon
        // that moves keeps its signature.
        return uuid + ":" + major + ":" + minor;
    }

    public JSONObject toJson() {
        final JSONObject result = new JSONObject();
        try {
            result.put(UUID, uuid);
            result.put(MAJOR, major);
            result.put(MINOR, minor);
            // put throws for NaN or an infinite double, and the three fields already put stay in
            // the result.
            result.put(DISTANCE, distance);
        } catch (JSONException e) {
            // A distance that is not a finite number is left out.
            if (WarpConstants.DEBUG) {
                e.printStackTrace();
            }
        }
        return result;
    }

}
