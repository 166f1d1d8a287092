/*
 * Keeps per-feature on/off flags, location settings, beacon settings and update settings in step
 * with what the server returns. checkServerPreferences fetches microapp data. It turns the
 * context's application_data into a full flag map through getMicroAppStatuses, and stores that map
 * both in the static MICRO_APP_STATUSES_MAP and in WarplyPreferences. It then writes location
 * settings into Warply.LOCATION_SETTINGS_MAP and beacon and update values into preferences.
 * isMicroAppActive reads the static map and loads it from preferences on first use, so flags saved
 * by an earlier reply apply before any new reply arrives.
 */
package ly.warp.sdk.utils.managers;

import java.util.HashMap;
import java.util.Map;

import ly.warp.sdk.Warply;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.utils.WarpJSONParser;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyPreferences;
import ly.warp.sdk.utils.constants.WarpConstants.LocationSetting;
import ly.warp.sdk.utils.constants.WarpConstants.MicroApp;

import org.json.JSONArray;
import org.json.JSONObject;

public class WarplyServerPreferencesManager {

	/**
	 * Called after a successful reply has been handled, including when the reply was null or had
	 * no context.
	 */
	public interface ServerPreferencesReceivedListener {
		void onServerPreferencesReceived();
	}

	/**
	 * Null until it is loaded from preferences or replaced by a server reply; it is always
	 * replaced as a whole and never edited in place.
	 */
	private static Map<MicroApp, Boolean> MICRO_APP_STATUSES_MAP;

	/**
	 * Reads each persisted flag and fills the local map completely before assigning it, so a
	 * reader never sees a half-filled map.
	 */
	public static void initiateMicroAppStatusesMap() {
		Map<MicroApp, Boolean> map = new HashMap<MicroApp, Boolean>();
		WarplyPreferences preferences = new WarplyPreferences(Warply.getWarplyContext());

		map.put(MicroApp.CONSUMER, preferences.getConsumerAppStatus());
		map.put(MicroApp.APPLICATION_DATA, preferences.getAppDataStatus());
		map.put(MicroApp.OFFERS, preferences.getOffersStatus());
		map.put(MicroApp.LIFECYCLE_ANALYTICS, preferences.getLifeCycleAnalyticsStatus());
		map.put(MicroApp.CUSTOM_ANALYTICS, preferences.getCustomAnalyticsStatus());
		map.put(MicroApp.USER_TAGGING, preferences.getUserTaggingStatus());
		map.put(MicroApp.DEVICE_INFO, preferences.getDeviceInfoStatus());
		map.put(MicroApp.USER_SESSION, preferences.getUserSessionStatus());
		map.put(MicroApp.BEACONS, preferences.getBeaconsStatus());
		map.put(MicroApp.RADIO_SILENT, preferences.getRadioSilentStatus());

		MICRO_APP_STATUSES_MAP = map;
	}

	/**
	 * Loads the flags lazily from preferences on the first call, so values persisted from the last
	 * server reply apply before a new one arrives.
	 */
	public static boolean isMicroAppActive(MicroApp microApp) {
		if (MICRO_APP_STATUSES_MAP == null) {
			initiateMicroAppStatusesMap();
		}
		return MICRO_APP_STATUSES_MAP.get(microApp).booleanValue();
	}

	/**
	 * The reply arrives asynchronously through the callback; on failure only a log line is written
	 * and the listener is not called.
	 */
	public static void checkServerPreferences(final ServerPreferencesReceivedListener receiveListener) {
		Warply.getMicroappData(null, new CallbackReceiver<JSONObject>() {
			@Override
			public void onSuccess(JSONObject result) {
				if (result != null) {
					JSONObject context = result.optJSONObject("context");
					if (context != null) {
						// Flags are derived and saved whenever a context exists, even if
						// application_data is missing, and in that case every feature ends up
						// enabled.
						saveMicroAppStatusesAtPreferences(getMicroAppStatuses(result));

						JSONObject details = context.optJSONObject("application_data");
						if (details != null) {
							// A fresh map replaces the old one, and any key missing from the reply
							// falls back to the default passed beside it.
							Warply.LOCATION_SETTINGS_MAP = new HashMap<LocationSetting, Integer>();
							Warply.LOCATION_SETTINGS_MAP.put(LocationSetting.LOCATION_FOREGROUND_MODE,
																						WarpJSONParser.getIntFromJSONObject(details, LocationSetting.LOCATION_FOREGROUND_MODE.getJsonKey(), 0));
							Warply.LOCATION_SETTINGS_MAP.put(LocationSetting.FOREGROUND_MIN_TIME,
																						WarpJSONParser.getIntFromJSONObject(details, LocationSetting.FOREGROUND_MIN_TIME.getJsonKey(), 60000));
							Warply.LOCATION_SETTINGS_MAP.put(LocationSetting.FOREGROUND_MIN_DISTANCE,
																						WarpJSONParser.getIntFromJSONObject(details, LocationSetting.FOREGROUND_MIN_DISTANCE.getJsonKey(), 100));
							Warply.LOCATION_SETTINGS_MAP.put(LocationSetting.LOCATION_BACKGROUND_MODE,
																						WarpJSONParser.getIntFromJSONObject(details, LocationSetting.LOCATION_BACKGROUND_MODE.getJsonKey(), 0));
							Warply.LOCATION_SETTINGS_MAP.put(LocationSetting.BACKGROUND_MIN_TIME,
																						WarpJSONParser.getIntFromJSONObject(details, LocationSetting.BACKGROUND_MIN_TIME.getJsonKey(), 60000));
							Warply.LOCATION_SETTINGS_MAP.put(LocationSetting.BACKGROUND_MIN_DISTANCE,
																						WarpJSONParser.getIntFromJSONObject(details, LocationSetting.BACKGROUND_MIN_DISTANCE.getJsonKey(), 100));
							Warply.LOCATION_SETTINGS_MAP.put(LocationSetting.FEATURES_CHECK_INTERVAL,
																						WarpJSONParser.getIntFromJSONObject(details, LocationSetting.FEATURES_CHECK_INTERVAL.getJsonKey(), 86400));

							WarplyPreferences preferences = new WarplyPreferences(Warply.getWarplyContext());
							preferences.saveInt("BEACON_MAX_DISTANCE", WarpJSONParser.getIntFromJSONObject(details, "BEACON_MAX_DISTANCE", 20));

							// Server values are in seconds, the defaults are already in milliseconds
							long beaconTimeInterval = WarpJSONParser.getLongFromJSONObject(details, "BEACON_TIME_INTERVAL", 5000L);
							// Example: a server value of 10 becomes 10000, while a missing key
							// yields the default 5000, which is stored unchanged.
							if (beaconTimeInterval != 5000L) {
								beaconTimeInterval *= 1000L;
							}
							preferences.saveLong("BEACON_TIME_INTERVAL", beaconTimeInterval);
							long beaconTimeIntervalToResend = WarpJSONParser.getLongFromJSONObject(details, "BEACON_TIME_INTERVAL_TO_RESEND", 30000L);
							if (beaconTimeIntervalToResend != 30000L) {
								beaconTimeIntervalToResend *= 1000L;
							}
							preferences.saveLong("BEACON_TIME_INTERVAL_TO_RESEND", beaconTimeIntervalToResend);

							// Stays null when the array is missing or empty, so null is what gets
							// saved in those cases.
							String[] beaconLayouts = null;
							JSONArray layouts = details.optJSONArray("BEACON_LAYOUTS");
							if (layouts != null && layouts.length() > 0) {
								beaconLayouts = new String[layouts.length()];
								for (int i = 0; i < layouts.length(); i++) {
									beaconLayouts[i] = layouts.optString(i);
								}
							}
							preferences.saveStringArray("BEACON_LAYOUTS", beaconLayouts);

							preferences.saveInt("ANDROID_NEW_VERSION", WarpJSONParser.getIntFromJSONObject(details, "ANDROID_NEW_VERSION", 0));
							preferences.saveBoolean("ANDROID_HAS_UPDATE", WarpJSONParser.getBooleanFromJSONObject(details, "ANDROID_HAS_UPDATE", false));
							preferences.saveBoolean("ANDROID_FORCE_UPDATE", WarpJSONParser.getBooleanFromJSONObject(details, "ANDROID_FORCE_UPDATE", false));
						}

						JSONObject deviceStatus = context.optJSONObject("device_status");
						if (deviceStatus != null) {
							// Each flag resets on false; optBoolean gives false for a missing
							// key, so a missing flag triggers a reset.
							if (!deviceStatus.optBoolean("has_application_info")) {
								Warply.resetApplicationInfo();
							}
							if (!deviceStatus.optBoolean("has_device_info")) {
								Warply.resetDeviceInfo();
							}
							if (!deviceStatus.optBoolean("is_warped")) {
								Warply.resetIsWarped();
							}
						}
					}
				}
				receiveListener.onServerPreferencesReceived();
			}

			@Override
			public void onFailure(int errorCode) {
				WarpUtils.log("Error with code " + errorCode + " while checking app statuses");
			}
		});
	}

	/**
	 * Starts with every feature enabled. If application_data has WARPLY_ENABLED set to true, each
	 * feature reads its own key and defaults to true when that key is absent. If WARPLY_ENABLED is
	 * false, every feature is disabled, and if it is absent, all stay enabled. Example:
	 * WARPLY_ENABLED true with only the OFFERS key set to false disables just OFFERS.
	 */
	private static Map<MicroApp, Boolean> getMicroAppStatuses(JSONObject response) {
		Map<MicroApp, Boolean> map = new HashMap<MicroApp, Boolean>(MicroApp.values().length);
		for (int i = 0; i < MicroApp.values().length; i++) {
			map.put(MicroApp.values()[i], Boolean.TRUE);
		}

		JSONObject context = response.optJSONObject("context");
		if (context != null) {
			JSONObject appData = context.optJSONObject("application_data");
			if (appData != null && appData.has("WARPLY_ENABLED")) {
				if (appData.optBoolean("WARPLY_ENABLED")) {
					for (int i = 0; i < MicroApp.values().length; i++) {
						map.put(MicroApp.values()[i], WarpJSONParser.getBooleanFromJSONObject(appData, MicroApp.values()[i].getJsonKey(), true));
					}
				} else {
					for (int i = 0; i < MicroApp.values().length; i++) {
						map.put(MicroApp.values()[i], Boolean.FALSE);
					}
				}
			}
		}
		return map;
	}

	/**
	 * Swaps the in-memory map first so isMicroAppActive sees the new flags at once, then persists
	 * each flag. The map comes from getMicroAppStatuses, which fills every MicroApp value, so none
	 * of these lookups returns null.
	 */
	private static void saveMicroAppStatusesAtPreferences(Map<MicroApp, Boolean> map) {
		MICRO_APP_STATUSES_MAP = map;

		WarplyPreferences preferences = new WarplyPreferences(Warply.getWarplyContext());
		preferences.saveConsumerAppStatus(map.get(MicroApp.CONSUMER).booleanValue());
		preferences.saveAppDataStatus(map.get(MicroApp.APPLICATION_DATA).booleanValue());
		preferences.saveOffersStatus(map.get(MicroApp.OFFERS).booleanValue());
		preferences.saveLifeCycleAnalyticsStatus(map.get(MicroApp.LIFECYCLE_ANALYTICS).booleanValue());
		preferences.saveCustomAnalyticsStatus(map.get(MicroApp.CUSTOM_ANALYTICS).booleanValue());
		preferences.saveUserTaggingStatus(map.get(MicroApp.USER_TAGGING).booleanValue());
		preferences.saveDeviceInfoStatus(map.get(MicroApp.DEVICE_INFO).booleanValue());
		preferences.saveUserSessionStatus(map.get(MicroApp.USER_SESSION).booleanValue());
		preferences.saveBeaconsStatus(map.get(MicroApp.BEACONS).booleanValue());
		preferences.saveRadioSilentStatus(map.get(MicroApp.RADIO_SILENT).booleanValue());
	}
}
