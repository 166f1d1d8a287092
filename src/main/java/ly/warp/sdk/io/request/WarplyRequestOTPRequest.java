/*
 * Builds the JSON body that asks for a one-time password for a phone number and scope. The channel
 * is fixed to mobile and the app uuid is read from WarplyProperty when toJson runs. Beside the
 * body, a cache interval and a filter map are kept; the filter map alone sets equality, hash code
 * and the signature used as a cache key.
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

public class WarplyRequestOTPRequest {

    /**
     * Request OTP parameters
     */
    private final String KEY_CHANNEL = "channel";
    private final String KEY_APP_UUID = "app_uuid";
    private final String KEY_MSISDN = "msisdn";
    private final String KEY_SCOPE = "scope";

    private long mCacheUpdateInterval = 0;
    private HashMap<String, String> mFilters;

    private String mMsisdn = "";
    private String mScope = "";

    public WarplyRequestOTPRequest() {
        mFilters = new HashMap<>();
    }

    /**
     * The copy shares the filter map and interval but not the msisdn or scope, which fall back to
     * empty strings.
     */
    public WarplyRequestOTPRequest(WarplyRequestOTPRequest request) {
        if (request != null) {
            mFilters = request.mFilters;
            mCacheUpdateInterval = request.mCacheUpdateInterval;
        }
    }

    /**
     * Equality ignores msisdn and scope, so requests for different numbers with equal filters
     * compare equal.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof WarplyRequestOTPRequest) {
            WarplyRequestOTPRequest request = (WarplyRequestOTPRequest) other;
            return request == this
                    || mFilters == request.mFilters
                    || (mFilters != null && mFilters.equals(request.mFilters));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return mFilters.hashCode();
    }

    /**
     * Unlike the registration body, values here are not normalized. An empty string is sent as "",
     * while null makes putOpt leave the msisdn key out.
     */
    public WarplyRequestOTPRequest setMsisdn(String msisdn) {
        mMsisdn = msisdn;
        return this;
    }

    public WarplyRequestOTPRequest setScope(String scope) {
        mScope = scope;
        return this;
    }

    public long getCacheUpdateInterval() {
        return mCacheUpdateInterval;
    }

    /**
     * Negative input becomes 0, which isUseCache treats as no caching.
     */
    public WarplyRequestOTPRequest setCacheUpdateInterval(long time) {
        mCacheUpdateInterval = time;
        if (time < 0) {
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    public boolean isUseCache() {
        return mCacheUpdateInterval > 0;
    }

    /**
     * The 600000 default applies only when no positive interval is set, so an earlier
     * setCacheUpdateInterval(5000) survives setUseCache(true).
     */
    public WarplyRequestOTPRequest setUseCache(boolean useCache) {
        if (useCache) {
            // Default interval of 10 minutes
            mCacheUpdateInterval = mCacheUpdateInterval > 0 ? mCacheUpdateInterval : 600000L;
        } else {
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt(KEY_CHANNEL, "mobile");
            // The app uuid is looked up on every call. If WarplyProperty returns null, putOpt
            // drops app_uuid from the body.
            jsonObject.putOpt(KEY_APP_UUID, WarplyProperty.getAppUuid(Warply.getWarplyContext()));
            jsonObject.putOpt(KEY_MSISDN, mMsisdn);
            jsonObject.putOpt(KEY_SCOPE, mScope);
        } catch (JSONException e) {
            // A JSONException leaves the keys already added in place; the stack trace prints only
            // in debug builds.
            if (WarpConstants.DEBUG) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * SHA-256 hashes the fixed string, or the decimal filter hash when filters exist, and Base64
     * without wrapping gives a 44-character key. On failure the plain string is returned.
     */
    public String getSignature() {
        String signature = "default_request_otp_request";
        if (mFilters != null && mFilters.size() > 0) {
            signature = String.valueOf(mFilters.hashCode());
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(signature.getBytes("UTF-8"));
            signature = Base64.encodeToString(hash, Base64.NO_WRAP);

        } catch (NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return signature;
    }
}
