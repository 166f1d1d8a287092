/*
 * Builds the JSON body for a get-user-coupons action, which asks for two fixed data groups, and
 * derives a cache signature. The request takes no caller input beyond its cache settings, so
 * toJson gives the same body each time. Equality, hashing and the signature come from the filter
 * map, which starts empty and gets no entries here.
 */
package ly.warp.sdk.io.request;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WarplyUserCouponsRequest {
    // Keys for Json
    private final String KEY_ACTION = "action"; // String
    /**
     * Holds a JSON array of data group names rather than a single string.
     */
    private final String KEY_FETCH_DATA = "fetch_data"; // array of strings

    // used keys
    private final String KEY_ACTION_VALUE = "get_user_coupons"; // String
    private final String KEY_FETCH_VALUE = "transaction"; // string inside the array
    private final String KEY_FETCH_VALUE2 = "communication"; // string inside the array

    /**
     * The no-arg constructor creates this map empty. A copy made from a null request leaves it
     * null, and then hashCode throws.
     */
    private HashMap<String, String> mFilters;
    private long mCacheUpdateInterval = 0;

    public WarplyUserCouponsRequest() {
        mFilters = new HashMap<String, String>();
    }

    /**
     * The copy holds the source's map object itself, not a new map, together with its interval.
     */
    public WarplyUserCouponsRequest(WarplyUserCouponsRequest request) {
        if (request != null) {
            mFilters = request.mFilters;
            mCacheUpdateInterval = request.mCacheUpdateInterval;
        }

    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof WarplyUserCouponsRequest) {
            WarplyUserCouponsRequest request = (WarplyUserCouponsRequest) o;
            return request == this || (request != null && this.mFilters == request.mFilters || this.mFilters != null
                    && this.mFilters.equals(request.mFilters));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.mFilters.hashCode();
    }

    // Getters and Setters

    public long getCacheUpdateInterval() {
        return mCacheUpdateInterval;
    }

    /**
     * A negative interval becomes 0, which turns caching off.
     */
    public WarplyUserCouponsRequest setCacheUpdateInterval(long cache_update_interval) {
        this.mCacheUpdateInterval = cache_update_interval;
        if (cache_update_interval < 0)
            this.mCacheUpdateInterval = 0;
        return this;
    }

    public boolean isUseCache() {
        return this.mCacheUpdateInterval > 0;
    }

    public WarplyUserCouponsRequest setUseCache(boolean use_cache) {
        // Enabling caching keeps a positive interval or else sets 600000 (10 * 60 * 1000).
        // Disabling it always stores 0.
        if (use_cache)
            this.mCacheUpdateInterval = this.mCacheUpdateInterval > 0 ? this.mCacheUpdateInterval : 10 * 60 * 1000;
        else
            this.mCacheUpdateInterval = 0;
        return this;
    }



    // Json
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JSONArray jsonArray;

        try {

            // Action
            json.putOpt(KEY_ACTION, KEY_ACTION_VALUE);

            // fetch
            jsonArray = new JSONArray();
            // Both names are added in this order, so the array serialises as
            // ["transaction","communication"].
            jsonArray.put(KEY_FETCH_VALUE);
            jsonArray.put(KEY_FETCH_VALUE2);
            json.putOpt(KEY_FETCH_DATA, jsonArray);

        } catch (JSONException e) {
            // Any JSONException is printed only in debug builds, and the partly filled object is
            // still returned.
            if (WarpConstants.DEBUG)
                e.printStackTrace();
        }

        return json;
    }
    // End Json

    public String getSignature(){
        String cache_key;
        // With an empty map the key is the fixed default string, so all plain coupon requests
        // share one signature and one cache slot.
        if (this.mFilters != null && this.mFilters.size() > 0)
            cache_key = String.valueOf(this.mFilters.hashCode());
        else
            cache_key = "default_user_coupon_request";

        try {
            MessageDigest md;
            md = MessageDigest.getInstance("SHA-256");
            // The key is hashed as UTF-8 bytes with SHA-256, and the 32-byte digest is
            // Base64-encoded without wrapping into 44 characters.
            byte[] messageDigest = md.digest(cache_key.getBytes("UTF-8"));

            return Base64.encodeToString(messageDigest, Base64.NO_WRAP);
        } catch (NullPointerException e){
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e1){
            e1.printStackTrace();
        } catch (UnsupportedEncodingException e2){
            e2.printStackTrace();
        }

        // Only reached after an exception above, and it returns the unhashed key.
        return cache_key;
    }
}
