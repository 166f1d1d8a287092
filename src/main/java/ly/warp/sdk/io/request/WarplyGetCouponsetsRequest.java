/*
 * Builds the body of the active-couponsets query and a key that names its cached answer. The
 * language is read from WarplyProperty when an instance is created, and setLanguage can replace it
 * before toJson puts it in the body. The cache interval only decides isUseCache. getSignature
 * derives its key from the filter map, so every request built by the no-argument constructor,
 * whose map stays empty, gets the same signature.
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

/**
 * Request for the active couponsets in a language, sent by WarplyManager under the "coupon" micro-app:
 * {"action":"retrieve_multilingual","active":true,"language":"el"}.
 */
public class WarplyGetCouponsetsRequest {
    /**
     * Keys and the fixed action value of the JSON body that toJson builds.
     */
    private final String KEY_ACTION = "action";
    private final String KEY_ACTION_VALUE = "retrieve_multilingual";
    private final String KEY_ACTIVE = "active";
    private final String KEY_LANGUAGE = "language";
    /**
     * The only input to equals, hashCode and getSignature; the copy constructor shares this same
     * map instead of copying it.
     */
    private HashMap<String, String> mFilters;
    /**
     * Milliseconds, where 0 means no caching; the setters keep it at 0 or above.
     */
    private long mCacheUpdateInterval = 0;
    /**
     * A field initializer runs in both constructors, so a copy does not take the source's language
     * and gets this default again.
     */
    private String mLanguage = WarplyProperty.getLanguage(Warply.getWarplyContext());

    public WarplyGetCouponsetsRequest() {
        mFilters = new HashMap<>();
    }

    /**
     * Takes the filters and the cache interval; with a null source the filters stay null and the
     * interval stays 0.
     */
    public WarplyGetCouponsetsRequest(WarplyGetCouponsetsRequest request) {
        if (request != null) {
            mFilters = request.mFilters;
            mCacheUpdateInterval = request.mCacheUpdateInterval;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof WarplyGetCouponsetsRequest) {
            WarplyGetCouponsetsRequest that = (WarplyGetCouponsetsRequest) obj;
            // Requests with the same filters are equal whatever their language or cache interval.
            return that == this || mFilters == that.mFilters || (mFilters != null && mFilters.equals(that.mFilters));
        } else return false;
    }

    @Override
    public int hashCode() {
        return mFilters.hashCode();
    }

    public WarplyGetCouponsetsRequest setLanguage(String language) {
        mLanguage = language;
        return this;
    }

    public long getCacheUpdateInterval() {
        return mCacheUpdateInterval;
    }

    public WarplyGetCouponsetsRequest setCacheUpdateInterval(long intervalInMillis) {
        mCacheUpdateInterval = intervalInMillis;
        // A negative interval becomes 0, so setCacheUpdateInterval(-5) leaves isUseCache false.
        if (intervalInMillis < 0) {
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    public boolean isUseCache() {
        return mCacheUpdateInterval > 0;
    }

    public WarplyGetCouponsetsRequest setUseCache(boolean isUseCache) {
        if (isUseCache) {
            // An interval set earlier is kept, and only a missing one gets the 600000 ms (ten
            // minute) default.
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
            jsonData.putOpt(KEY_ACTIVE, true);
            // putOpt skips a null value, so with no language the body holds only action and
            // active.
            jsonData.putOpt(KEY_LANGUAGE, mLanguage);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG)
                e.printStackTrace();
        }

        return jsonData;
    }

    public String getSignature() {
        String key = "default_get_couponsets_request";
        // An empty map keeps the fixed default key, so all such requests share one signature.
        if (mFilters != null && mFilters.size() > 0) {
            key = String.valueOf(mFilters.hashCode());
        }

        String hashedKey = key;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            // The signature is the Base64 of the key's SHA-256 digest, with no line breaks; if
            // hashing throws, the unhashed key is returned instead.
            byte[] hashedKeyBytes = messageDigest.digest(key.getBytes("UTF-8"));
            hashedKey = Base64.encodeToString(hashedKeyBytes, Base64.NO_WRAP);
        } catch (NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return hashedKey;
    }
}
