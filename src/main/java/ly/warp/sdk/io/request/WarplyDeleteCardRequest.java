/*
 * Builds the flat JSON body that deletes one card by its token, plus cache settings and a
 * signature for the request. The caller sets the token, then takes toJson for the body and
 * getSignature as a key. No method here adds to the filter map, so equality, hash and signature
 * are the same for every token.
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

/**
 * Request that deletes one of the user's cards by its token, sent by WarplyManager under the "cards"
 * micro-app: {"action":"delete_card","token":"…"}.
 */
public class WarplyDeleteCardRequest {
    private final String KEY_ACTION = "action";
    private final String KEY_ACTION_VALUE = "delete_card";
    private final String KEY_TOKEN = "token";
    /**
     * Empty from the no-arg constructor, shared by reference in a copy, and null when copied from
     * null.
     */
    private HashMap<String, String> mFilters;
    private long mCacheUpdateInterval = 0;
    private String mToken = "";

    public WarplyDeleteCardRequest() {
        mFilters = new HashMap<>();
    }

    /**
     * Copies only the filters and the cache interval, so the copy's token stays empty until
     * setToken is called.
     */
    public WarplyDeleteCardRequest(WarplyDeleteCardRequest request) {
        if (request != null) {
            mFilters = request.mFilters;
            mCacheUpdateInterval = request.mCacheUpdateInterval;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof WarplyDeleteCardRequest) {
            WarplyDeleteCardRequest that = (WarplyDeleteCardRequest) obj;
            // The token is not compared, so requests for different cards are equal.
            return that == this || mFilters == that.mFilters || (mFilters != null && mFilters.equals(that.mFilters));
        } else return false;
    }

    @Override
    public int hashCode() {
        return mFilters.hashCode();
    }

    public WarplyDeleteCardRequest setToken(String token) {
        mToken = token;
        return this;
    }

    public long getCacheUpdateInterval() {
        return mCacheUpdateInterval;
    }

    public WarplyDeleteCardRequest setCacheUpdateInterval(long intervalInMillis) {
        mCacheUpdateInterval = intervalInMillis;
        // Negative values clamp to 0, so setCacheUpdateInterval(-1) turns caching off.
        if (intervalInMillis < 0) {
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    public boolean isUseCache() {
        return mCacheUpdateInterval > 0;
    }

    public WarplyDeleteCardRequest setUseCache(boolean isUseCache) {
        if (isUseCache) {
            // A positive interval survives; zero becomes the ten-minute default of 600000 ms.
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
            jsonData.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
            // A null token is left out by putOpt, so the body then holds only the action.
            jsonData.putOpt(KEY_TOKEN, mToken);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG)
                e.printStackTrace();
        }

        return jsonData;
    }

    public String getSignature() {
        String key = "default_delete_card_request";
        // With an empty or null map the default key is always the one hashed, whatever the token.
        if (mFilters != null && mFilters.size() > 0) {
            key = String.valueOf(mFilters.hashCode());
        }

        String hashedKey = key;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] hashedKeyBytes = messageDigest.digest(key.getBytes("UTF-8"));
            // SHA-256 over the UTF-8 bytes, Base64 without wrapping; on an exception the unhashed
            // key is returned.
            hashedKey = Base64.encodeToString(hashedKeyBytes, Base64.NO_WRAP);
        } catch (NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return hashedKey;
    }
}
