/*
 * Builds a fixed request body that asks for the user's details and derives a cache signature from
 * the filter map. The body nests an action and a "get" process under one top-level key. No
 * instance state enters the JSON, so every call returns the same content; the filters and the
 * cache interval affect only equality, hashing, the signature and caching.
 */
package ly.warp.sdk.io.request;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class WarplyConsumerRequest {
    private final String KEY_MAPP = "consumer_data";
    private final String KEY_ACTION = "action";
    private final String KEY_ACTION_VALUE = "handle_user_details";
    private final String KEY_PROCESS = "process";
    private final String KEY_PROCESS_VALUE = "get";
    /**
     * The copy constructor shares this map rather than copying it.
     */
    private HashMap<String, String> mFilters;
    private long mCacheUpdateInterval = 0;

    public WarplyConsumerRequest() {
        mFilters = new HashMap<>();
    }

    /**
     * A null argument leaves mFilters null and the interval at 0.
     */
    public WarplyConsumerRequest(WarplyConsumerRequest request) {
        if (request != null) {
            mFilters = request.mFilters;
            mCacheUpdateInterval = request.mCacheUpdateInterval;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof WarplyConsumerRequest) {
            WarplyConsumerRequest that = (WarplyConsumerRequest) obj;
            return that == this || mFilters == that.mFilters || (mFilters != null && mFilters.equals(that.mFilters));
        } else return false;
    }

    @Override
    public int hashCode() {
        return mFilters.hashCode();
    }

    public long getCacheUpdateInterval() {
        return mCacheUpdateInterval;
    }

    /**
     * Negative values are clamped, so -1000 becomes 0.
     */
    public WarplyConsumerRequest setCacheUpdateInterval(long intervalInMillis) {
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
     * Enabling keeps a positive interval or falls back to 600000 ms; disabling sets 0.
     */
    public WarplyConsumerRequest setUseCache(boolean isUseCache) {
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
            JSONObject mappValue = new JSONObject();
            mappValue.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
            mappValue.putOpt(KEY_PROCESS, KEY_PROCESS_VALUE);
            // The result is {"consumer_data":{"action":"handle_user_details","process":"get"}}.
            jsonData.putOpt(KEY_MAPP, mappValue);
        } catch (JSONException e) {
            // The error is printed only when debug is on, and the object is still returned.
            if (WarpConstants.DEBUG)
                e.printStackTrace();
        }

        return jsonData;
    }

    public String getSignature() {
        String key = "default_consumer_request";
        // A null or empty filter map uses the fixed key, so all such requests share one signature.
        if (mFilters != null && mFilters.size() > 0) {
            key = String.valueOf(mFilters.hashCode());
        }

        String hashedKey = key;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] hashedKeyBytes = messageDigest.digest(key.getBytes("UTF-8"));
            // The 32-byte digest gives a 44-character Base64 string; on failure the raw key is
            // returned.
            hashedKey = Base64.encodeToString(hashedKeyBytes, Base64.NO_WRAP);
        } catch (NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return hashedKey;
    }
}
