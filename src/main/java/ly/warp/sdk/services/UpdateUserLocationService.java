/*
 * Each periodic run checks the stored app status. When the app is in the foreground, the run asks
 * for coarse and fine location permission, takes one high-accuracy fused location fix and posts it
 * as a "tracking" action to the "geofencing" microapp. Otherwise the run cancels its own periodic
 * work. With geofencing switched on, a fix is posted only when it falls inside a fence, and the
 * fence list is fetched with a "get_pois" action and kept in a static field. Every run then loads
 * the application context and uses its foreground and background location modes to start, restart
 * or stop continuous reporting through WarplyLocationManager. All network and location results
 * arrive in callbacks after doWork has already returned.
 */
package ly.warp.sdk.services;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnTokenCanceledListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ly.warp.sdk.Warply;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.WarpGeoFence;
import ly.warp.sdk.receivers.LocationChangedReceiver;
import ly.warp.sdk.utils.PermissionsUtil;
import ly.warp.sdk.utils.WarpJSONParser;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyPreferences;
import ly.warp.sdk.utils.constants.WarpConstants;
import ly.warp.sdk.utils.managers.WarplyLocationManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Periodic worker that retrieves the user's current location while the app is
 * at foreground, sends it to the geofencing microapp and regulates location
 * reporting according to the application's location settings.
 */

public class UpdateUserLocationService extends Worker {
    /**
     * Distances last passed to startReportingLocation. They are compared with fresh settings so
     * that reporting restarts only on a change, and they start at zero in each worker instance.
     */
    private double lastForDistance, lastBacDistance;

    // TAG is used as the tag and unique name of the periodic work
    public static final String TAG = "LOCATION_KEY";
    /**
     * Overwritten with the check interval from the application settings whenever the two differ;
     * being static, the new value outlives the worker instance.
     */
    private static int defaultCheckInterval = 15;
    /**
     * Repeat interval in minutes for the periodic request. Fifteen minutes is the shortest period
     * WorkManager accepts for periodic work.
     */
    private static final int defaultInterval = 15;
    /**
     * Starts false in each instance and is set only inside regulateLocationReporting's callback,
     * so sendLocation sees true only if that callback ran first.
     */
    private boolean geofencingEnabled = false;

    /**
     * Provider ordinals last used to start reporting. Because they start at zero, the first
     * settings with any non-zero provider, time or distance count as a change.
     */
    private int lastForProvider, lastBacProvider;
    /**
     * Minimum times as read from the settings, before the multiplication by 1000 applied when
     * reporting starts.
     */
    private float lastForTime, lastBacTime;
    // Kept for the process: each periodic run is a new worker instance, and it checks its location
    // against the fences an earlier run fetched.
    private static List<WarpGeoFence> geofences = null;

    public UpdateUserLocationService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Handles the result of the permission request made in doWork; each accepted path ends in
     * onPermissionsGranted, which asks for a single location fix.
     */
    private final PermissionsUtil.PermissionCallback mPermissionsCallback = new PermissionsUtil.PermissionCallback() {
        @Override
        public void onError(DexterError error) {
            // Errors are routed into the denial path with null, which the null check there turns
            // into a no-op, so no location is requested.
            onPermissionDenied(null);
        }

        @Override
        public void onPermissionDenied(List<PermissionDeniedResponse> deniedResponses) {
            // Two permissions are requested, so fewer than two denials means coarse or fine was
            // still granted and the fix is requested anyway. An empty list also passes; null does
            // nothing.
            if (deniedResponses != null && deniedResponses.size() < 2) {
                onPermissionsGranted();
            }
        }

        @Override
        public void onPermissionsGranted() {
            try {
                // getCurrentLocation yields one fix rather than a stream of updates. The token
                // below never reports cancellation, so the request runs until it succeeds or
                // fails.
                LocationServices
                        .getFusedLocationProviderClient(Warply.getWarplyContext())
                        .getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, new CancellationToken() {
                                                    @Override
                                                    public boolean isCancellationRequested() {
                                                        return false;
                                                    }

                                                    @NonNull
                                                    @Override
                                                    public CancellationToken onCanceledRequested(@NonNull OnTokenCanceledListener onTokenCanceledListener) {
                                                        return null;
                                                    }
                                                }
                        )
                        .addOnSuccessListener(location -> {
                            // The fused client can complete with a null location when none can be
                            // obtained; such a result is ignored.
                            if (location != null) {
                                sendLocation(location);
                            }
                        })
                        .addOnFailureListener(e ->
                                WarpUtils.log("Could not get location data."));
            } catch (SecurityException e) {
            }
        }
    };

    /*
        send the given location to the geofencing microapp
    */
    private void sendLocationData(double lat, double lon) {
        // Payload shape: {"action":"tracking","lat":37.98,"lon":23.72} for a fix at 37.98, 23.72.
        final JSONObject locObject = new JSONObject();
        try {
            locObject.putOpt("action", "tracking");
            locObject.putOpt("lat", lat);
            locObject.putOpt("lon", lon);
        } catch (JSONException e) {
            WarpUtils.log("JSON Exception thrown while creating the object in sendLocationData at WarplyLocationManager",
                    e);
        }

        // Nothing is sent unless LocationChangedReceiver.wClient is set; the fix is then dropped
        // with only a log line and no retry.
        if (LocationChangedReceiver.wClient != null)
            Warply.postReceiveMicroappData("geofencing", locObject,
                    new CallbackReceiver<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            WarpUtils.log("success sending location "+response.toString());
                        }

                        @Override
                        public void onFailure(int code) {
                           WarpUtils.log("failed during sending location data with error " + code);
                        }
                    });
        else
            WarpUtils.log("Could not send user location data. You must registrer to warply first");
    }

    /**
     * With geofencing on, a null or empty fence list makes isInsideFence false, so nothing is sent
     * until fences exist. The fetch below starts only after that check and completes
     * asynchronously, so the fix that triggers it is not posted.
     */
    private void sendLocation(Location lastLoc) {
        if (isGeofencingEnabled()) {
            if (isInsideFence(lastLoc.getLatitude(), lastLoc.getLongitude())) {
                sendLocationData(lastLoc.getLatitude(), lastLoc.getLongitude());
            }
        } else {
            sendLocationData(lastLoc.getLatitude(), lastLoc.getLongitude());
        }

        // Fences are requested only while none are held; a list that loaded with entries is not
        // fetched again from here.
        if (isGeofencingEnabled() && (getGeofences() == null || getGeofences().isEmpty())) {
            retrieveGeofences();
        }
    }

    /**
     * Asks the geofencing microapp for its points of interest and replaces the static fence list
     * with the answer.
     */
    private void retrieveGeofences() {
        if (!isGeofencingEnabled()) {
            return;
        }

        final JSONObject locObject = new JSONObject();
        try {
            // Payload is {"action":"get_pois"}; unlike sendLocationData, a JSON error here
            // abandons the request.
            locObject.putOpt("action", "get_pois");
        } catch (JSONException e) {
            WarpUtils.log("JSON Exception thrown while creating the object in retrieveGeofences at WarplyLocationManager",
                    e);
            return;
        }

        if (LocationChangedReceiver.wClient != null)
            Warply.postReceiveMicroappData("geofencing", locObject,
                    new CallbackReceiver<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            // Expected response: {"context":{"MAPP_GEOFENCING":[...]}}, each
                            // element going to the WarpGeoFence constructor. Without "context" the
                            // held list is left unchanged.
                            JSONObject contextObject = response.optJSONObject("context");
                            if (contextObject != null) {
                                try {
                                    final JSONArray fences = contextObject.getJSONArray("MAPP_GEOFENCING");
                                    // The list is replaced, not appended to. An empty array leaves
                                    // an empty list, which sendLocation treats like no list and so
                                    // fetches again on the next fix.
                                    geofences = new ArrayList<>();
                                    for (int i = 0; i < fences.length(); i++) {
                                        getGeofences().add(
                                                new WarpGeoFence((fences.getJSONObject(i))));
                                    }
                                } catch (JSONException e) {
                                    // One malformed element discards the whole list, including
                                    // fences parsed before it, so the next fix triggers a fresh
                                    // fetch.
                                    geofences = null;
                                    WarpUtils.log("failed during parsing geofencing data.");
                                }
                            }
                        }

                        @Override
                        public void onFailure(int code) {
                            // A failed request clears the list, so a later fix retries the fetch.
                            geofences = null;
                            WarpUtils.log("failed during getting geofencing data with error " + code);
                        }
                    });
        else
            WarpUtils.log("Could not get geofencing data. You must registrer to warply first");
    }

    /**
     * Reads the location settings and picks one of four cases: both modes off, background only,
     * foreground only, or both, combined with whether the app is running in the foreground.
     */
    private void regulateLocationReporting() {
        Warply.getContext(new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {

                // Settings live in response.context.application_data; if either object is missing,
                // reporting is left as it is.
                JSONObject contextObject = response.optJSONObject("context");
                if (contextObject != null) {
                    JSONObject appDataObject = contextObject.optJSONObject("application_data");
                    if (appDataObject != null) {

                        // forground params
                        final int forProvider = WarpJSONParser.getIntFromJSONObject(appDataObject,
                                WarpConstants.LocationSetting.LOCATION_FOREGROUND_MODE.getJsonKey(), 0);
                        // Absent keys fall back to mode 0, time 60 and distance 100, with the int
                        // widened to long or float; the same defaults apply to the background
                        // values.
                        final long forTime = WarpJSONParser.getIntFromJSONObject(appDataObject,
                                WarpConstants.LocationSetting.FOREGROUND_MIN_TIME.getJsonKey(), 60);
                        final float forDistance = WarpJSONParser.getIntFromJSONObject(appDataObject,
                                WarpConstants.LocationSetting.FOREGROUND_MIN_DISTANCE.getJsonKey(), 100);

                        // background params
                        final int bacProvider = WarpJSONParser.getIntFromJSONObject(appDataObject,
                                WarpConstants.LocationSetting.LOCATION_BACKGROUND_MODE.getJsonKey(), 0);
                        final long bacTime = WarpJSONParser.getIntFromJSONObject(appDataObject,
                                WarpConstants.LocationSetting.BACKGROUND_MIN_TIME.getJsonKey(), 60);
                        final float bacDistance = WarpJSONParser.getIntFromJSONObject(appDataObject,
                                WarpConstants.LocationSetting.BACKGROUND_MIN_DISTANCE.getJsonKey(), 100);

                        // notification check interval
                        final int checkInterval = WarpJSONParser.getIntFromJSONObject(appDataObject,
                                WarpConstants.LocationSetting.FEATURES_CHECK_INTERVAL.getJsonKey(), 24 * 60 * 60);

                        // Only here does the instance flag that sendLocation and retrieveGeofences
                        // depend on get set.
                        geofencingEnabled = WarpJSONParser.getBooleanFromJSONObject(appDataObject,
                                WarpConstants.LocationSetting.GEOFENCING_POIS_ENABLED.getJsonKey(), false);

                        Log.i("notification interval", Integer.toString(checkInterval));
                        // The assignment is guarded by inequality, so an equal value leaves the
                        // static untouched.
                        if (checkInterval != defaultCheckInterval) {
                            defaultCheckInterval = checkInterval;
                        }
                        final Context context = Warply.getWarplyContext();
                        final String appStatus = new WarplyPreferences(context).getAppStatus();

                        // rules to stop location reporting
                        if (forProvider == WarpConstants.LocationModes.OFF.ordinal()
                                && bacProvider == WarpConstants.LocationModes.OFF.ordinal()) {
                            WarplyLocationManager.stopReportingLocation(context);
                            WarplyLocationManager.disableConnectivityChangedReceiver(context);

                            // only background mode is enabled
                        } else if (forProvider == WarpConstants.LocationModes.OFF.ordinal()) {
                            // if the app is at foreground then we should stop reporting
                            // otherwise check if background params are different from the last saved ones
                            if (LocationChangedReceiver.isAppShutDown || !appStatus.equals("foreground")) {
                                // Restarts only when a value differs from the last one used. For
                                // example, bacTime 60 against a stored 0 counts as a change and
                                // starts reporting with 60 * 1000 = 60000.
                                if (lastBacProvider != bacProvider ||
                                        lastBacTime != bacTime ||
                                        lastBacDistance != bacDistance) {

                                    // Only the background start paths create the location manager
                                    // when it is missing; the foreground paths call
                                    // startReportingLocation directly.
                                    if (WarplyLocationManager.getLocationManager() == null) {
                                        WarplyLocationManager.instantiateLocationManager();
                                    }

                                    // values()[bacProvider] requires the setting to be a valid
                                    // LocationModes ordinal; any other number throws
                                    // ArrayIndexOutOfBoundsException inside this callback.
                                    WarplyLocationManager.startReportingLocation(context, WarpConstants.LocationModes.values()[bacProvider].getJsonKey(),
                                            bacTime * 1000, bacDistance);

                                    lastBacProvider = bacProvider;
                                    lastBacTime = bacTime;
                                    lastBacDistance = bacDistance;
                                }
                            } else { // app at foreground
                                // Foreground with only background mode configured: reporting is
                                // stopped, and the stored background values stay as they were.
                                WarplyLocationManager.stopReportingLocation(context);
                            }

                            // only foreground mode is enabled
                        } else if (bacProvider == WarpConstants.LocationModes.OFF.ordinal()) {
                            // below: condition shows if the app is running and not at background
                            if ((!LocationChangedReceiver.isAppShutDown && !appStatus.equals("background"))) {
                                // check if params are different from last saved ones
                                if (lastForProvider != forProvider ||
                                        lastForTime != forTime ||
                                        lastForDistance != forDistance) {
                                    // Same index rule as the background path: forProvider must be
                                    // a valid ordinal. A forTime of 60 becomes 60000.
                                    WarplyLocationManager.startReportingLocation(context, WarpConstants.LocationModes.values()[forProvider].getJsonKey(),
                                            forTime * 1000, forDistance);

                                    lastForProvider = forProvider;
                                    lastForTime = forTime;
                                    lastForDistance = forDistance;
                                }
                            } else {
                                // stop reporting forground data while app is in background
                                WarplyLocationManager.stopReportingLocation(context);
                            }

                            // both foreground and background modes are enabled
                        } else {
                            // check if app is shut down or not at foreground
                            if (LocationChangedReceiver.isAppShutDown || !appStatus.equals("foreground")) { // i am not running
                                // if Background params have changed the we should restart reporting location
                                if (lastBacProvider != bacProvider ||
                                        lastBacTime != bacTime ||
                                        lastBacDistance != bacDistance) {

                                    // Both modes on: the background side is chosen when not
                                    // running, and each side compares against its own last values,
                                    // so moving between sides restarts reporting only if that
                                    // side's values changed.
                                    if (WarplyLocationManager.getLocationManager() == null) {
                                        WarplyLocationManager.instantiateLocationManager();
                                    }

                                    WarplyLocationManager.startReportingLocation(context,
                                            WarpConstants.LocationModes.values()[bacProvider].getJsonKey(), bacTime * 1000, bacDistance);

                                    lastBacProvider = bacProvider;
                                    lastBacTime = bacTime;
                                    lastBacDistance = bacDistance;
                                }
                            } else {
                                // i am running
                                if (lastForProvider != forProvider ||
                                        lastForTime != forTime ||
                                        lastForDistance != forDistance) {
                                    // Running with both modes on switches reporting to the
                                    // foreground parameters.
                                    WarplyLocationManager.startReportingLocation(context, WarpConstants.LocationModes.values()[forProvider].getJsonKey(),
                                            forTime * 1000, forDistance);

                                    lastForProvider = forProvider;
                                    lastForTime = forTime;
                                    lastForDistance = forDistance;
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(int code) {
                // On failure nothing is started or stopped, so whatever reporting was active
                // continues.
                WarpUtils.log("Error with code " + code + " while checking location modes");
            }
        });
    }

    /**
     * Enqueues under the unique name TAG with KEEP. While work with that name is enqueued or
     * running, this request and its parameters are discarded; once doWork has cancelled the work,
     * a new call schedules it again.
     */
    public static void scheduleWork(Context context, Map<String, Object> parameters) {
        WorkManager workManager = WorkManager.getInstance(context);

        PeriodicWorkRequest locationWorkRequest = buildWorkRequest(parameters);
        workManager.enqueueUniquePeriodicWork(TAG, ExistingPeriodicWorkPolicy.KEEP, locationWorkRequest);
    }

    private static PeriodicWorkRequest buildWorkRequest(Map<String, Object> parameters) {
        // Data accepts only primitives, Strings and their arrays, so any other value type in
        // parameters makes putAll throw IllegalArgumentException.
        Data locData = new Data.Builder()
                .putAll(parameters)
                .build();

        // The tag added here is what doWork cancels by, which also removes this request.
        return new PeriodicWorkRequest.Builder(UpdateUserLocationService.class, defaultInterval, TimeUnit.MINUTES)
                .addTag(TAG)
                .setInputData(locData)
                .build();
    }

    @NonNull
    @Override
    public Result doWork() {
        // Without a Warply context the periodic work is cancelled through the worker's own
        // application context.
        if (Warply.getWarplyContext() != null) {
            String appStatus = new WarplyPreferences(Warply.getWarplyContext()).getAppStatus();
            // Location is sampled only when the stored status is exactly "foreground". Any other
            // status cancels all work with TAG, and no further runs happen until scheduleWork is
            // called again.
            if (appStatus.equals("foreground")) {
                try {
                    new PermissionsUtil(Warply.getWarplyContext(), mPermissionsCallback, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
                            .requestPermissions();
                } catch (SecurityException e) {
                }
            } else {
                WorkManager.getInstance(Warply.getWarplyContext()).cancelAllWorkByTag(TAG);
            }
        }else{
            WorkManager.getInstance(getApplicationContext()).cancelAllWorkByTag(TAG);
        }

        // Runs in every case, even after cancellation, so the reporting settings are still applied
        // on this last run.
        regulateLocationReporting();

        // Success is returned immediately; the permission result, the fix and the settings arrive
        // later through callbacks, possibly after WorkManager has finished with this worker.
        return Result.success();
    }

    /**
     * A null or empty list gives false; otherwise the result is true as soon as any fence's
     * isInsideFence accepts the point.
     */
    public boolean isInsideFence(double lat, double lng) {
        if (getGeofences() == null) {
            return false;
        }

        for (WarpGeoFence fence : getGeofences()) {
            if (fence.isInsideFence(lat, lng)) {
                return true;
            }
        }
        return false;
    }

    /**
     * All fence reads in this class go through this getter, while the retrieval callbacks assign
     * the static field directly.
     */
    public synchronized List<WarpGeoFence> getGeofences() {
        return geofences;
    }

    public synchronized boolean isGeofencingEnabled() {
        return geofencingEnabled;
    }
}
