/*
 * Starts and stops location reporting by pointing the platform LocationManager at a broadcast
 * PendingIntent for LocationChangedReceiver. Every start path builds that PendingIntent with
 * request code 0 and the same component, so stopReportingLocation can rebuild an equal one and
 * cancel the active registration. Coarse and fine location permissions are requested first, and
 * updates are requested only from the permission callback. The receiver component states, and
 * their on or off status in WarplyPreferences, are switched along with reporting.
 * regulateLocationWithNewSettings picks start or stop from a settings string.
 */
package ly.warp.sdk.utils.managers;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.LocationManager;

import androidx.work.WorkManager;

import java.util.List;

import ly.warp.sdk.Warply;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import ly.warp.sdk.receivers.ConnectivityChangedReceiver;
import ly.warp.sdk.receivers.LocationChangedReceiver;
import ly.warp.sdk.services.UpdateUserLocationService;
import ly.warp.sdk.utils.PermissionsUtil;
import ly.warp.sdk.utils.WarplyPreferences;

/**
 * 
 * This class manages all the location related stuff for the sdk
 *
 */
public class WarplyLocationManager {
	
	/**
	 * Static state shared by the methods; it is set only by instantiateLocationManager, so it
	 * stays null until a default start, a stop or a direct call has run it.
	 */
	private static LocationManager locationManager;
	private static String locationProvider;
	public static Context waprplyContext;
	
	/*
	 * 
	 * Instantiate the locationManager and the locationProvider needed for any warply application
	 * 
	 */
	public static void instantiateLocationManager() {
		waprplyContext = Warply.getWarplyContext();
		locationManager = (LocationManager) Warply.getWarplyContext().getSystemService(Context.LOCATION_SERVICE);
		// The passive provider only receives fixes that other requesters cause, so it does not
		// switch on a location source by itself.
		locationProvider = LocationManager.PASSIVE_PROVIDER;
	}
	/*
	 * 
	 * start listening for user location changes and get the user location by interval of time
	 * 
	 */
	public static void startDefaultReportingLocation(Context context) {
		instantiateLocationManager();
		// Order matters: instantiateLocationManager has just set waprplyContext, which the
		// connectivity receiver toggle reads.
		enableConnectivityChangedReceiver();
		enableLocationChangedReceiver();
		if (locationProvider != null) {  
			Intent locationintent = new Intent(waprplyContext,LocationChangedReceiver.class);  
			// On API 31 and later, a PendingIntent must declare its mutability; FLAG_MUTABLE as on
			// the other paths, so removeUpdates finds the registration.
			final PendingIntent locationListenerPendingIntent = PendingIntent.getBroadcast(waprplyContext, 0, locationintent, android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
			PermissionsUtil.PermissionCallback callback = new PermissionsUtil.PermissionCallback() {
				@Override
				public void onPermissionsGranted() {
					try {
						// At most one update every 60,000 ms and only after a move of at least 100
						// m; a SecurityException is swallowed, which leaves no updates registered.
						locationManager.requestLocationUpdates(locationProvider, 60000, 100, locationListenerPendingIntent);
					} catch (SecurityException ignored) {
					}
				}

				@Override
				public void onError(DexterError e) {
					// onError passes null, which the denial handler treats as a full denial, so no
					// updates are requested.
					this.onPermissionDenied(null);
				}

				@Override
				public void onPermissionDenied(List<PermissionDeniedResponse> deniedPermissions) {
					if(deniedPermissions != null){
						// With two permissions requested, fewer than two denials means coarse or
						// fine was granted, which is enough to request updates; fine denied with
						// coarse granted still proceeds.
						if (deniedPermissions.size() < 2) {
							onPermissionsGranted();
						}
					}
				}
			};
			try {
				String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
				// Any exception while requesting permissions is ignored, so reporting does not
				// start, and the receivers enabled above stay enabled.
				new PermissionsUtil(context, callback, permissions).requestPermissions();
			} catch (Exception ignored) {}

		}

	}
	/*
	 * 
	 * remove the location updates of the LocationManager for the LocationChangedReceiver PendingIntent
	 * 
	 */
	public static void stopReportingLocation(Context context) {
		// startReportingLocation does not set the static manager, so it is set here when missing.
		if (locationManager == null) {
			instantiateLocationManager();
		}
		// Both branches rebuild the intent with the same component and request code 0 as the start
		// paths, so removeUpdates matches the registered PendingIntent.
		if (locationManager != null){
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S){
				locationManager.removeUpdates(PendingIntent.getBroadcast(Warply.getWarplyContext(), 0, new Intent(Warply.getWarplyContext(), LocationChangedReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
			}else{
				locationManager.removeUpdates(PendingIntent.getBroadcast(Warply.getWarplyContext(), 0, new Intent(Warply.getWarplyContext(), LocationChangedReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
			}
		}
		// The receiver and the service are switched off even if no manager could be obtained, and
		// both are recorded as off in preferences.
		disableLocationChangedReceiver(context);
		disableUpdateLocationService(context);

	}
	/*
	 * 
	 * take a PendingIntent instance and request location updates for it from the given provider if enabled, otherwise from the best available one
	 * 
	 */
	public static void startReportingLocation(final Context context,final String newProvider, final long minTime, final float minDistance) {
		// Only a stored status of off re-enables the receiver here, which keeps the component and
		// the saved status in step.
		if (new WarplyPreferences(context).getLocationChangedReceiverStatus().equals("off")) {
			enableLocationChangedReceiver();
		}
		if (context != null) {
			final PendingIntent locationListenerPendingIntent;
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S){
				locationListenerPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, LocationChangedReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
			}else{
				locationListenerPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, LocationChangedReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
			}
			// A fresh LocationManager from the given context is used here, not the static field,
			// so this path works without instantiateLocationManager.
			final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (lm != null) {
				// Removing updates for the same PendingIntent first means a provider change
				// replaces the old registration rather than adding a second one.
				lm.removeUpdates(locationListenerPendingIntent);
				try {
					PermissionsUtil.PermissionCallback callback = new PermissionsUtil.PermissionCallback() {
						@Override
						public void onPermissionsGranted() {
							try {
								// An enabled requested provider is used as it is; otherwise the
								// best enabled provider is chosen by accuracy, fine for a GPS
								// request and coarse for any other.
								if (lm.isProviderEnabled(newProvider)) {
									lm.requestLocationUpdates(newProvider, minTime, minDistance, locationListenerPendingIntent);
								} else {
									Criteria criteria = new Criteria();
									criteria.setAltitudeRequired(false);
									criteria.setBearingRequired(false);
									criteria.setSpeedRequired(false);
									if(newProvider.equals(LocationManager.GPS_PROVIDER)){
										criteria.setAccuracy(Criteria.ACCURACY_FINE);
									}else{
										criteria.setAccuracy(Criteria.ACCURACY_COARSE);
									}
									String provider = lm.getBestProvider(criteria, true);
									// Falls back to passive when no enabled provider fits, or when
									// a coarse request would be served by GPS: with network
									// requested but disabled and gps as the best provider, passive
									// is used instead.
									if ((provider == null) || ((criteria.getAccuracy() == Criteria.ACCURACY_COARSE) && (provider.equals(LocationManager.GPS_PROVIDER)))) {
										lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, minTime, minDistance, locationListenerPendingIntent);
									} else {
										lm.requestLocationUpdates(provider, minTime, minDistance, locationListenerPendingIntent);
									}
								}
							} catch (SecurityException ignored) {
							}
						}

						@Override
						public void onError(DexterError e) {
							this.onPermissionDenied(null);
						}

						@Override
						public void onPermissionDenied(List<PermissionDeniedResponse> deniedPermissions) {
							if(deniedPermissions != null){
								if (deniedPermissions.size() < 2) {
									onPermissionsGranted();
								}
							}
						}

					};
					String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
					new PermissionsUtil(context, callback, permissions).requestPermissions();
				} catch (SecurityException ignored) {

				}

			}
		}
	}
	/*
	 * 
	 * this will use the internal startReportingLocation and stopReportingLocation
	 * to regulate start and stop reporting location
	 * 
	 */
	public static void regulateLocationWithNewSettings(Context context,String loc,long minTime, float minDistance) {
		if (context != null) {
			// Only the exact string off stops reporting; any other value is passed on as a
			// provider name, with minTime in milliseconds and minDistance in metres, as
			// LocationManager takes them.
			if (loc.equals("off")) {
				stopReportingLocation(context);
			} else {
				startReportingLocation(context, loc, minTime, minDistance);
			}
		}
	}
	/*
	 * 
	 * enable the LocationChangedReceiver
	 * 
	 */
	private static void enableLocationChangedReceiver() {
		 // DONT_KILL_APP keeps the process alive when the component state changes; the saved on
		 // status is what startReportingLocation checks.
		 Warply.getWarplyContext().getPackageManager().setComponentEnabledSetting(new ComponentName(Warply.getWarplyContext(), LocationChangedReceiver.class),
		            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
		            PackageManager.DONT_KILL_APP);
		 new WarplyPreferences(Warply.getWarplyContext()).saveLocationChangedReceiverStatus("on");
	}
	/*
	 * 
	 * disable LocationChangedReceiver
	 * 
	 */
	private static void disableLocationChangedReceiver(Context context) {
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, LocationChangedReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
		new WarplyPreferences(context).saveLocationChangedReceiverStatus("off");
		// Also cancels every WorkManager job tagged LOCATION_KEY, so scheduled location work stops
		// along with the receiver.
		WorkManager.getInstance(Warply.getWarplyContext()).cancelAllWorkByTag("LOCATION_KEY");
	}
	/*
	 * 
	 * enable the ConnectivityChangedReceiver
	 * 
	 */
	private static void enableConnectivityChangedReceiver() {
		// Reads waprplyContext, which is null until instantiateLocationManager has run.
		waprplyContext.getPackageManager().setComponentEnabledSetting(new ComponentName(waprplyContext, ConnectivityChangedReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}
	/*
	 * 
	 * disable ConnectivityChangedReceiver
	 * 
	 */
	public static void disableConnectivityChangedReceiver(Context context) {
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, ConnectivityChangedReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}
	/*
	 * 
	 * stop the UpdateUserLocationService and mark it as off
	 * 
	 */
	private static void disableUpdateLocationService(Context context) {
		context.stopService(new Intent(context,UpdateUserLocationService.class));
		new WarplyPreferences(context).saveUpdateLocationServiceStatus("off");
	}
	/*
	 * 
	 * return the LocationManager that handle all location related stuff
	 * 
	 */
	public static LocationManager getLocationManager() {
		// Null until instantiateLocationManager has run; startReportingLocation does not set it.
		return locationManager;
	}
}
