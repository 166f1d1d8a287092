/*
 * Handles location broadcasts in two ways. A disabled-provider notice is rebroadcast as an
 * app-level action. A new location is split into latitude and longitude, packed into a map and
 * passed to UpdateUserLocationService.scheduleWork, after the update-location service status is
 * saved as on. The SDK is initialized once per process, on the first broadcast that finds wClient
 * unset.
 */
package ly.warp.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.util.HashMap;
import java.util.Map;

import ly.warp.sdk.Warply;
import ly.warp.sdk.services.UpdateUserLocationService;
import ly.warp.sdk.utils.WarplyPreferences;
import ly.warp.sdk.utils.managers.WarplyLocationManager;

public class LocationChangedReceiver extends BroadcastReceiver {

    /**
     * Cached SDK instance; while it is set, later broadcasts skip initialization.
     */
    public static Warply wClient;
    protected static String TAG = "LocationChangedReceiver";
    //    True when the location manager has no context, i.e. the application is shut down
    public static boolean isAppShutDown = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Recomputed on every broadcast, not only once at startup.
        isAppShutDown = WarplyLocationManager.waprplyContext == null;

        if (wClient == null) {
            //Initialize Warply SDK always 1st
            Warply.getInitializer(context).init();
            wClient = Warply.INSTANCE;
        }

        // Only a present, false value triggers the rebroadcast; a missing or true value does
        // nothing.
        if (intent.hasExtra(LocationManager.KEY_PROVIDER_ENABLED))
            if (!intent.getBooleanExtra(LocationManager.KEY_PROVIDER_ENABLED, true)) {
                context.sendBroadcast(new Intent("ACTIVE_LOCATION_UPDATE_PROVIDER_DISABLED"));
            }

        if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {

            WarplyPreferences wpref = new WarplyPreferences(context);
            wpref.saveUpdateLocationServiceStatus("on");

            Location location = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
            Map<String, Object> params = new HashMap<>();
            params.put("latitude", location.getLatitude());
            params.put("longitude", location.getLongitude());

            UpdateUserLocationService.scheduleWork(context, params);
        }
    }
}
