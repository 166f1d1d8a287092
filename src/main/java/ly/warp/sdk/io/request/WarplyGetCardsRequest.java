/*
 * Builds the fixed one-key JSON body that lists the user's cards, with cache settings and a
 * signature. There are no request parameters, so toJson gives the same body every time. The filter
 * map is never filled by any method here, so all instances share one signature.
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
 * Fixed request for the user's cards, sent by WarplyManager under the "cards" micro-app: {"action":"get_cards"}.
 */
public class WarplyGetCardsRequest {
    private final String KEY_ACTION = "action";
    private final String KEY_ACTION_VALUE = "get_cards";
    /**
     * Empty from the no-arg constructor, shared by reference with a copy, and null after a copy
     * from null.
     */
    private HashMap<String, String> mFilters;
    private long mCacheUpdateInterval = 0;

    public WarplyGetCardsRequest() {
        mFilters = new HashMap<>();
    }

    /**
     * Carries over the filters and interval; from null, mFilters is left null and the interval 0.
     */
    public WarplyGetCardsRequest(WarplyGetCardsRequest request) {
        if (request != null) {
            mFilters = request.mFilters;
            mCacheUpdateInterval = request.mCacheUpdateInterval;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof WarplyGetCardsRequest) {
            WarplyGetCardsRequest that = (WarplyGetCardsRequest) obj;
            // Since no filters are ever added, two instances with empty maps are always equal.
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

    public WarplyGetCardsRequest setCacheUpdateInterval(long intervalInMillis) {
        mCacheUpdateInterval = intervalInMillis;
        // For example, -60000 is stored as 0, and isUseCache then returns false.
        if (intervalInMillis < 0) {
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    public boolean isUseCache() {
        return mCacheUpdateInterval > 0;
    }

    public WarplyGetCardsRequest setUseCache(boolean isUseCache) {
        if (isUseCache) {
            // Zero is replaced by the ten-minute default of 600000 ms; any positive value is kept.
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
            // putOpt with a constant string value is not expected to throw, so the body is the
            // action alone.
            jsonData.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG)
                e.printStackTrace();
        }

        return jsonData;
    }

    public String getSignature() {
        String key = "default_get_cards_request";
        // An empty or null map always leaves this default key in place.
        if (mFilters != null && mFilters.size() > 0) {
            key = String.valueOf(mFilters.hashCode());
        }

        String hashedKey = key;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] hashedKeyBytes = messageDigest.digest(key.getBytes("UTF-8"));
            // The key is hashed with SHA-256 and the 32 bytes are encoded as 44 unwrapped Base64
            // characters; on an exception the raw key is returned.
            hashedKey = Base64.encodeToString(hashedKeyBytes, Base64.NO_WRAP);
        } catch (NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return hashedKey;
    }
}
