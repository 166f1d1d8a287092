package ly.warp.sdk.utils.constants;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Constants shared by the SDK: the debug switch, the micro-apps and location settings that the
 * server switches through its application_data, and the location modes.
 */
public class WarpConstants {

    /**
     * Prints caught exceptions' stack traces when true; Warply sets it from the Debug setting.
     */
    public static boolean DEBUG = false;

    /**
     * The camera bounds of the shops map: Greece.
     */
    public static final LatLngBounds GREECE_BOUNDS =
            new LatLngBounds(new LatLng(34.8, 19.3), new LatLng(41.8, 29.7));

    /**
     * The micro-apps the server switches on or off; each one's key is its switch in
     * context.application_data.
     */
    public enum MicroApp {
        /**
         * Each key equals the constant's name.
         */
        CONSUMER("CONSUMER"),
        APPLICATION_DATA("APPLICATION_DATA"),
        OFFERS("OFFERS"),
        LIFECYCLE_ANALYTICS("LIFECYCLE_ANALYTICS"),
        CUSTOM_ANALYTICS("CUSTOM_ANALYTICS"),
        USER_TAGGING("USER_TAGGING"),
        DEVICE_INFO("DEVICE_INFO"),
        USER_SESSION("USER_SESSION"),
        BEACONS("BEACONS"),
        RADIO_SILENT("RADIO_SILENT");

        private final String jsonKey;

        MicroApp(String jsonKey) {
            this.jsonKey = jsonKey;
        }

        public String getJsonKey() {
            return jsonKey;
        }
    }

    /**
     * The location reporting settings in context.application_data; modes index LocationModes,
     * times are seconds, distances meters.
     */
    public enum LocationSetting {
        /**
         * The two modes are read as LocationModes numbers. MIN_TIME values are in seconds and
         * MIN_DISTANCE values in meters.
         */
        LOCATION_FOREGROUND_MODE("LOCATION_FOREGROUND_MODE"),
        FOREGROUND_MIN_TIME("FOREGROUND_MIN_TIME"),
        FOREGROUND_MIN_DISTANCE("FOREGROUND_MIN_DISTANCE"),
        LOCATION_BACKGROUND_MODE("LOCATION_BACKGROUND_MODE"),
        BACKGROUND_MIN_TIME("BACKGROUND_MIN_TIME"),
        BACKGROUND_MIN_DISTANCE("BACKGROUND_MIN_DISTANCE"),
        FEATURES_CHECK_INTERVAL("FEATURES_CHECK_INTERVAL"),
        GEOFENCING_POIS_ENABLED("GEOFENCING_POIS_ENABLED");

        private final String jsonKey;

        LocationSetting(String jsonKey) {
            this.jsonKey = jsonKey;
        }

        public String getJsonKey() {
            return jsonKey;
        }
    }

    /**
     * Location modes by the server's number (OFF = 0); each key is the LocationManager provider to
     * report from, or "off".
     */
    public enum LocationModes {
        /**
         * The order is the server's numbering: OFF 0, PASSIVE 1, NETWORK 2, GPS 3. Reordering
         * these changes what each number means.
         */
        OFF("off"),
        /**
         * These keys match LocationManager's passive, network and gps provider names.
         */
        PASSIVE("passive"),
        NETWORK("network"),
        GPS("gps");

        private final String jsonKey;

        LocationModes(String jsonKey) {
            this.jsonKey = jsonKey;
        }

        public String getJsonKey() {
            return jsonKey;
        }
    }
}
