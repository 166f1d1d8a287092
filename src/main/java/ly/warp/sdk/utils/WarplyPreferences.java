package ly.warp.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;

import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each write uses apply, so it is asynchronous and reports no failure to the caller.
 */
public class WarplyPreferences {

    private SharedPreferences warplySharedPrefs;
    private static final String WARPLY_SHARED_PREFS = "ly.warp.sdk.preferences";

    /**
     * Class Constructor
     *
     * @param context interface to global information about an application environment
     */
    public WarplyPreferences(Context context) {
        // Values are stored encrypted when the keystore allows it; on failure the same file name
        // is opened as plain preferences.
        try {
            MasterKey masterKey =
                    new MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
                            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                            .build();
            warplySharedPrefs = EncryptedSharedPreferences.create(context,
                                                        WARPLY_SHARED_PREFS,
                                                        masterKey,
                                                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                                                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (GeneralSecurityException | IOException e) {
            WarpUtils.log("WarplyPreferences Encrypted Shared Preferences Error", e);
            // Data written while encrypted cannot be read through this plain fallback, and plain
            // data cannot be read through the encrypted instance.
            warplySharedPrefs = context.getSharedPreferences(WARPLY_SHARED_PREFS, Context.MODE_PRIVATE);
        }
    }


    //**********************
    //      On/Off flags
    //**********************

    /**
     * Saves locationChangedReceiver Status
     *
     * @param status  status ("on"/"off") of location changes
     */
    public void saveLocationChangedReceiverStatus(String status) {
        warplySharedPrefs.edit().putString("locChangedReceiverStatus", status).apply();
    }

    /**
     * returns locationChangedReceiverStatus Status
     *
     * @return  status ("on"/"off") of location changes
     */
    public String getLocationChangedReceiverStatus() {
        // Defaults to "off" when nothing has been saved.
        return warplySharedPrefs.getString("locChangedReceiverStatus", "off");
    }

    /**
     * Saves updateLocationService Status
     *
     * @param status  status ("on"/"off") of location service
     */
    public void saveUpdateLocationServiceStatus(String status) {
        warplySharedPrefs.edit().putString("updateLocServiceStatus", status).apply();
    }

    /**
     * returns updateLocationService Status
     *
     * @return  status ("on"/"off") of location service
     */
    public String getUpdateLocationServiceStatus() {
        return warplySharedPrefs.getString("updateLocServiceStatus", "off");
    }

    /**
     * Saves app status
     *
     * @param appStatus string app status
     */
    public void saveAppStatus(String appStatus) {
        warplySharedPrefs.edit().putString("appStatus", appStatus).apply();
    }



    /**
     * get app status
     * @return app status
     */
    public String getAppStatus() {
        // A missing value counts as "background", so isForeground is false until a status is
        // saved.
        return warplySharedPrefs.getString("appStatus", "background");
    }

    public boolean isForeground() {
        // Any stored value other than "background" counts as foreground, including an empty
        // string.
        return !getAppStatus().equals("background");
    }

    /**
     * save consumer app status
     *
     * @param consumerAppStatus boolean status
     */
    public void saveConsumerAppStatus(boolean consumerAppStatus) {
        warplySharedPrefs.edit().putBoolean("consumerApp", consumerAppStatus).apply();
    }


    /**
     * @return consumer app status, true by default
     */
    public boolean getConsumerAppStatus() {
        // Most feature flags default to true, so a feature is on until it is switched off; radio
        // silence is the exception and defaults to false.
        return warplySharedPrefs.getBoolean("consumerApp", true);
    }

    /**
     * save current app data status
     *
     * @param status boolean status
     */
    public void saveAppDataStatus(boolean status) {
        warplySharedPrefs.edit().putBoolean("appData", status).apply();
    }

    public boolean getAppDataStatus() {
        return warplySharedPrefs.getBoolean("appData", true);
    }

    /**
     * save current offers status
     *
     * @param status boolean status
     */
    public void saveOffersStatus(boolean status) {
        warplySharedPrefs.edit().putBoolean("offers", status).apply();
    }

    public boolean getOffersStatus() {
        return warplySharedPrefs.getBoolean("offers", true);
    }

    public void saveLifeCycleAnalyticsStatus(boolean status) {
        warplySharedPrefs.edit().putBoolean("life_cycle_analytics", status).apply();
    }

    public boolean getLifeCycleAnalyticsStatus() {
        return warplySharedPrefs.getBoolean("life_cycle_analytics", true);
    }

    public void saveCustomAnalyticsStatus(boolean status) {
        warplySharedPrefs.edit().putBoolean("custom_analytics", status).apply();
    }

    public boolean getCustomAnalyticsStatus() {
        return warplySharedPrefs.getBoolean("custom_analytics", true);
    }

    /**
     * save current user tagging status
     *
     * @param status boolean status
     */
    public void saveUserTaggingStatus(boolean status) {
        warplySharedPrefs.edit().putBoolean("userTagging", status).apply();
    }

    public boolean getUserTaggingStatus() {
        return warplySharedPrefs.getBoolean("userTagging", true);
    }

    /**
     * save current device info status
     *
     * @param status boolean status
     */
    public void saveDeviceInfoStatus(boolean status) {
        warplySharedPrefs.edit().putBoolean("deviceInfo", status).apply();
    }

    public boolean getDeviceInfoStatus() {
        return warplySharedPrefs.getBoolean("deviceInfo", true);
    }

    /**
     * save current user session status
     *
     * @param status boolean status
     */
    public void saveUserSessionStatus(boolean status) {
        warplySharedPrefs.edit().putBoolean("userSession", status).apply();
    }

    public boolean getUserSessionStatus() {
        return warplySharedPrefs.getBoolean("userSession", true);
    }

    /**
     * save current iBeacons status
     *
     * @param status boolean status
     */
    public void saveBeaconsStatus(boolean status) {
        warplySharedPrefs.edit().putBoolean("beacons", status).apply();
    }

    public boolean getBeaconsStatus() {
        return warplySharedPrefs.getBoolean("beacons", true);
    }

    /**
     * Saves radio silent status
     */
    public void saveRadioSilentStatus(boolean status) {
        warplySharedPrefs.edit().putBoolean("radioSilent", status).apply();
    }

    public boolean getRadioSilentStatus() {
        // Defaults to false, unlike the other flags, so radio silence is off until it is saved.
        return warplySharedPrefs.getBoolean("radioSilent", false);
    }

    /**
     * save current geofence status
     *
     * @param status boolean status
     */
    public void saveGeofencingStatus(boolean status) {
        warplySharedPrefs.edit().putBoolean("geofencing", status).apply();
    }

    public boolean getGeofencingStatus() {
        return warplySharedPrefs.getBoolean("geofencing", true);
    }

    //**********************
    //  Last Saved Time Stamp Handling
    //**********************

    public void saveInboxLastCachedTimeStamp(String signature, long timeStamp) {
        // One key per request signature, so a null signature is stored under the key
        // "inbox_time_stamp_null".
        warplySharedPrefs.edit().putLong("inbox_time_stamp_" + signature, timeStamp).apply();
    }

    public long getInboxLastCachedTimeStamp(String signature) {
        // Returns 0 when no time stamp is stored for the signature, which is the same value that
        // clearing writes.
        return warplySharedPrefs.getLong("inbox_time_stamp_" + signature, 0);
    }

    public void clearInboxLastCachedTimeStamps() {
        SharedPreferences.Editor editor = warplySharedPrefs.edit();
        // Keys are set to 0 rather than removed, so getInboxLastCachedTimeStamp keeps returning 0
        // for them.
        for (String key : warplySharedPrefs.getAll().keySet()) {
            // Matches on a substring, so any key that contains this text is reset, including keys
            // from the generic setters.
            if (key.contains("inbox_time_stamp"))
                editor.putLong(key, 0);
        }
        editor.apply();
    }

    //**********************
    //  Generic Int Handling
    //**********************

    /**
     * Saves integer value by given key
     */
    public void saveInt(String key, int value) {
        warplySharedPrefs.edit().putInt(key, value).apply();
    }

    /**
     * Gets integer value by given key
     * If provided key doesn't exist, method will return given default value
     */
    public int getInt(String key, int defaultValue) {
        // Reading a key that was stored as another type throws ClassCastException; the generic
        // getters do not check the type.
        return warplySharedPrefs.getInt(key, defaultValue);
    }

    //**********************
    //  Generic Boolean Handling
    //**********************

    /**
     * Saves boolean value by given key
     */
    public void saveBoolean(String key, boolean value) {
        warplySharedPrefs.edit().putBoolean(key, value).apply();
    }

    /**
     * Gets boolean value by given key
     * If provided key doesn't exist, method will return given default value
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return warplySharedPrefs.getBoolean(key, defaultValue);
    }

    //**********************
    //  Generic Long Handling
    //**********************

    /**
     * Saves long value by given key
     */
    public void saveLong(String key, long value) {
        warplySharedPrefs.edit().putLong(key, value).apply();
    }

    /**
     * Gets long value by given key
     * If provided key doesn't exist, method will return given default value
     */
    public long getLong(String key, long defaultValue) {
        return warplySharedPrefs.getLong(key, defaultValue);
    }

    //**********************
    //  Generic String Handling
    //**********************

    /**
     * Saves string value by given key
     */
    public void saveString(String key, String value) {
        warplySharedPrefs.edit().putString(key, value).apply();
    }

    /**
     * Gets String value by given key
     * If provided key doesn't exist, method will return given default value
     */
    public String getString(String key, String defaultValue) {
        return warplySharedPrefs.getString(key, defaultValue);
    }

    //
    //  String array handling
    //

    public void saveStringArray(String key, String[] values) {
        // Null or empty arrays are ignored, so the earlier value stays stored instead of being
        // cleared.
        if(values != null && values.length > 0) {
            try {
                JSONArray jsonArray = new JSONArray();
                for(int i=0; i < values.length; ++i)
                    jsonArray.put(values[i]);

                JSONObject jsonObject = new JSONObject();
                // Stored as a JSON object wrapping the array under the same key, for example
                // ["a","b"] under "k" becomes {"k":["a","b"]}.
                jsonObject.put(key, jsonArray);
                warplySharedPrefs.edit().putString(key, jsonObject.toString()).apply();
            } catch(JSONException ex) {
                if(WarpConstants.DEBUG) ex.printStackTrace();
            }
        }
    }

    public String[] getStringArray(String key, String[] defaultValues) {
        String data = warplySharedPrefs.getString(key, null);
        // The default values are returned when nothing is stored, when the JSON does not parse, or
        // when the array is empty.
        if(!TextUtils.isEmpty(data)) {
            try {
                JSONArray jsonArray = new JSONObject(data).optJSONArray(key);
                if(jsonArray != null && jsonArray.length() > 0) {
                    defaultValues = new String[jsonArray.length()];
                    for(int i=0; i < jsonArray.length(); ++i)
                        defaultValues[i] = jsonArray.optString(i);
                }
            } catch(JSONException ex) {
                if(WarpConstants.DEBUG) ex.printStackTrace();
            }
        }
        return defaultValues;
    }
}
