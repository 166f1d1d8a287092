/*
 * Builds the JSON body of an authorization-code request and a cache signature for it. Callers
 * chain the setters for authorize data, initial data and the register flag, then call toJson,
 * which reads the login type from the app context to name both the scope and an id field.
 * Equality, hashing and getSignature depend only on the filter map.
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

public class WarplyAuthorizeRequest {
    private final String KEY_RESPONSE_TYPE = "response_type";
    private final String KEY_SCOPE = "scope";
    private final String KEY_CLIENT_ID = "client_id";
    private final String KEY_APP_ID = "app_id";
    private final String KEY_CONFIRM = "confirm";
    /**
     * Sole input to equals, hashCode and getSignature; the copy constructor shares this map
     * instance rather than copying it.
     */
    private HashMap<String, String> mFilters;
    private long mCacheUpdateInterval = 0;
    private JSONObject mAuthorizeData = new JSONObject();
    private JSONObject mInitialData = new JSONObject();
    private boolean mIsRegister = false;

    public WarplyAuthorizeRequest() {
        mFilters = new HashMap<>();
    }

    /**
     * Copies only the filters and the cache interval, so the authorize data, initial data and
     * register flag keep their defaults. A null argument leaves the filters null.
     */
    public WarplyAuthorizeRequest(WarplyAuthorizeRequest request) {
        if (request != null) {
            mFilters = request.mFilters;
            mCacheUpdateInterval = request.mCacheUpdateInterval;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof WarplyAuthorizeRequest) {
            WarplyAuthorizeRequest that = (WarplyAuthorizeRequest) obj;
            return that == this || mFilters == that.mFilters || (mFilters != null && mFilters.equals(that.mFilters));
        } else return false;
    }

    @Override
    public int hashCode() {
        return mFilters.hashCode();
    }

    public WarplyAuthorizeRequest setAuthorizeData(JSONObject jsonObjectAuthorize) {
        mAuthorizeData = jsonObjectAuthorize;
        return this;
    }

    public WarplyAuthorizeRequest setInitialData(JSONObject jsonInitialData) {
        mInitialData = jsonInitialData;
        return this;
    }

    public WarplyAuthorizeRequest setIsRegister(boolean isRegister) {
        mIsRegister = isRegister;
        return this;
    }

    public long getCacheUpdateInterval() {
        return mCacheUpdateInterval;
    }

    /**
     * Negative values clamp to 0, so -5 turns caching off.
     */
    public WarplyAuthorizeRequest setCacheUpdateInterval(long intervalInMillis) {
        mCacheUpdateInterval = intervalInMillis;
        if (intervalInMillis < 0) {
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    public boolean isUseCache() {
        return mCacheUpdateInterval > 0;
    }

    /**
     * Enabling keeps an interval that is already positive and otherwise sets 600000 ms, ten
     * minutes; disabling resets it to 0.
     */
    public WarplyAuthorizeRequest setUseCache(boolean isUseCache) {
        if (isUseCache) {
            if (mCacheUpdateInterval <= 0) {
                mCacheUpdateInterval = 600000L;
            }
        } else {
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    public JSONObject toJson() {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.putOpt(KEY_RESPONSE_TYPE, "code");
            // With login type "x" the scope reads "x app_id", and the next line stores the initial
            // data's "id" under key "x". That value is "" when the id is missing or the initial
            // data is null.
            jsonData.putOpt(KEY_SCOPE, WarplyProperty.getLoginType(Warply.getWarplyContext()) + " " + KEY_APP_ID);
            jsonData.putOpt(WarplyProperty.getLoginType(Warply.getWarplyContext()), mInitialData != null ? mInitialData.optString("id") : "");
            if (mIsRegister) {
                JSONObject messageJson = new JSONObject();
                // On register both ids come from the nested "message" object inside the authorize
                // data, and both become "" if that object is absent.
                jsonData.putOpt(KEY_CLIENT_ID, (messageJson = mAuthorizeData.optJSONObject("message")) != null ? messageJson.optString(KEY_CLIENT_ID) : "");
                jsonData.putOpt(KEY_APP_ID, messageJson != null ? messageJson.optString(KEY_APP_ID) : "");
            } else {
                jsonData.putOpt(KEY_CLIENT_ID, mAuthorizeData != null ? mAuthorizeData.optString(KEY_CLIENT_ID) : "");
                jsonData.putOpt(KEY_APP_ID, mAuthorizeData != null ? mAuthorizeData.optString(KEY_APP_ID) : "");
            }
            jsonData.putOpt(KEY_CONFIRM, "yes");
        } catch (JSONException e) {
            // The error is printed only in debug builds, and the partly filled object is still
            // returned.
            if (WarpConstants.DEBUG)
                e.printStackTrace();
        }
        return jsonData;
    }

    public String getSignature() {
        String key = "default_login_request";
        if (mFilters != null && mFilters.size() > 0) {
            key = String.valueOf(mFilters.hashCode());
        }

        String hashedKey = key;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] hashedKeyBytes = messageDigest.digest(key.getBytes("UTF-8"));
            // The 32-byte SHA-256 digest becomes a 44-character Base64 string; if hashing fails,
            // the unhashed key is returned.
            hashedKey = Base64.encodeToString(hashedKeyBytes, Base64.NO_WRAP);
        } catch (NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return hashedKey;
    }
}
