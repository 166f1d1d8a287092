/*
 * Builds the JSON body for verifying a one-time code: a fixed mobile channel, the app UUID, the
 * code and its OTP UUID. Callers set the code and its UUID through chained setters, then call
 * toJson, which reads the app UUID from the global Warply context at that moment, so that context
 * must be available first. Equality, hashing and the cache signature depend only on the filter map
 * and not on the code values.
 */
package ly.warp.sdk.io.request;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import ly.warp.sdk.Warply;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class WarplyVerifyOTPRequest {
    // Keys for Json
    private final String KEY_CHANNEL = "channel"; // String
    private final String KEY_APP_UUID = "app_uuid"; // String
    /**
     * The code set by setOtp goes out under the key conf_code.
     */
    private final String KEY_OTP = "conf_code"; // String
    private final String KEY_SCOPE = "scope"; // String
    private final String KEY_OTP_UUID = "otp_uuid"; // String

    /**
     * Created empty by the no-arg constructor and never filled here. A copy made from a null
     * request leaves it null.
     */
    private HashMap<String, String> mFilters;

    private long mCacheUpdateInterval = 0;
    private String mOtp = "";
    private String mScope = "";
    private String mOtpUuid = "";

    public WarplyVerifyOTPRequest() {
        mFilters = new HashMap<String, String>();
    }

    /**
     * Shares the source's map object and copies only the map and the interval. The code, OTP UUID
     * and scope fields keep their empty defaults.
     */
    public WarplyVerifyOTPRequest(WarplyVerifyOTPRequest request) {
        if (request != null) {
            mFilters = request.mFilters;
            mCacheUpdateInterval = request.mCacheUpdateInterval;
        }

    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof WarplyVerifyOTPRequest) {
            WarplyVerifyOTPRequest request = (WarplyVerifyOTPRequest) o;
            return request == this || (request != null && this.mFilters == request.mFilters || this.mFilters != null
                    && this.mFilters.equals(request.mFilters));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Taken straight from the map, so equal maps give equal hashes, and a null map throws
        // here.
        return this.mFilters.hashCode();
    }

    // Setters

    public WarplyVerifyOTPRequest setOtp(String otp) {
        this.mOtp = otp;
        return this;
    }

    public WarplyVerifyOTPRequest setOtpUuid(String otp_uuid) {
        this.mOtpUuid = otp_uuid;
        return this;
    }

    public WarplyVerifyOTPRequest setScope(String scope) {
        this.mScope = scope;
        return this;
    }

    public long getCacheUpdateInterval() {
        return mCacheUpdateInterval;
    }

    /**
     * Negative values are clamped to 0, which means caching is off.
     */
    public WarplyVerifyOTPRequest setCacheUpdateInterval(long cache_update_interval) {
        this.mCacheUpdateInterval = cache_update_interval;
        if (cache_update_interval < 0)
            this.mCacheUpdateInterval = 0;
        return this;
    }

    public boolean isUseCache() {
        return this.mCacheUpdateInterval > 0;
    }

    public WarplyVerifyOTPRequest setUseCache(boolean use_cache) {
        // Switching caching on keeps a positive interval or falls back to 600000, that is 10 * 60
        // * 1000. Switching it off stores 0.
        if (use_cache)
            this.mCacheUpdateInterval = this.mCacheUpdateInterval > 0 ? this.mCacheUpdateInterval : 10 * 60 * 1000;
        else
            this.mCacheUpdateInterval = 0;
        return this;
    }



    // Json
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {

            // Channel
            json.putOpt(KEY_CHANNEL, "mobile");

            // App_uuid
            json.putOpt(KEY_APP_UUID, WarplyProperty.getAppUuid(Warply.getWarplyContext()));

            // Otp
            json.putOpt(KEY_OTP, this.mOtp);

            // Otp_uuid
            json.putOpt(KEY_OTP_UUID, this.mOtpUuid);

        } catch (JSONException e) {
            // The trace prints only in debug builds, and the object is returned with the keys put
            // before the error.
            if (WarpConstants.DEBUG)
                e.printStackTrace();
        }

        return json;
    }

    public String getSignature(){
        String cache_key;
        // With no filters the fixed default key is used, so every OTP verify request shares one
        // signature.
        if (this.mFilters != null && this.mFilters.size() > 0)
            cache_key = String.valueOf(this.mFilters.hashCode());
        else
            cache_key = "default_verify_otp_request";

        try {
            MessageDigest md;
            md = MessageDigest.getInstance("SHA-256");
            // UTF-8 bytes of the key are hashed with SHA-256, and the 32-byte result is
            // Base64-encoded without line breaks into 44 characters.
            byte[] messageDigest = md.digest(cache_key.getBytes("UTF-8"));

            return Base64.encodeToString(messageDigest, Base64.NO_WRAP);
        } catch (NullPointerException e){
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e1){
            e1.printStackTrace();
        } catch (UnsupportedEncodingException e2){
            e2.printStackTrace();
        }

        // Reached only after an exception, and it returns the key string itself, unhashed.
        return cache_key;
    }
}
