package ly.warp.sdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the device and application facts that the request headers and the device registration
 * send.
 */
public class WarplyDeviceInfoCollector {

    private final Context mContext;

    public WarplyDeviceInfoCollector(Context context) {
        // Keeps the application context, so the collector holds no Activity. The given context is
        // used when it has no application context.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * @return the device's ANDROID_ID, "" when the system has none
     */
    public String getUniqueDeviceId() {
        String id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Settings can return null. This returns "" so the JSON value is always a string.
        return id != null ? id : "";
    }

    /**
     * The advertising id needs the Play services ads client, which the SDK does not bundle, so no id
     * is sent.
     *
     * @return ""
     */
    public String getAdvertisementId() {
        // Always "".
        return "";
    }

    /**
     * @return the display height in pixels
     */
    public int getDisplayHeight() {
        return mContext.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * @return the device facts that the registration and the device_info micro-app post
     */
    public JSONObject getDeviceInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("unique_device_id", getUniqueDeviceId());
            info.put("platform", "android");
            info.put("os_version", Build.VERSION.RELEASE);
            info.put("vendor", Build.MANUFACTURER);
            info.put("model", Build.MODEL);
            // "" when no device token has been stored.
            info.put("device_token", WarpUtils.getDeviceToken(mContext));
        } catch (JSONException e) {
            WarpUtils.log("JSON Exception while collecting device info", e);
        }
        return info;
    }

    /**
     * @return the host application's facts that the application_info micro-app posts
     */
    public JSONObject getApplicationInfo() {
        JSONObject info = new JSONObject();
        try {
            // Put before the package lookup, so it is still there if the lookup fails.
            info.put("bundle_identifier", mContext.getPackageName());
            // Flags 0 ask for no extra package data. NameNotFoundException leaves only
            // bundle_identifier in the result.
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            info.put("app_version", packageInfo.versionName);
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            WarpUtils.log("Exception while collecting application info", e);
        }
        return info;
    }
}
