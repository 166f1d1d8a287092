/*
 * Builds the JSON body for a coupon validation action, holding one caller-set coupon code, and
 * derives a cache signature. Callers chain setCoupon and the cache setters, then call toJson. The
 * signature, equality and hash depend only on the filter map, so two requests with different
 * coupons but equal maps count as equal.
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

public class WarplyValidateCouponRequest {
    // Keys for Json
    private final String KEY_ACTION = "action"; // String
    private final String KEY_COUPON = "coupon"; // string

    // used keys
    private final String KEY_ACTION_VALUE = "validate"; // String

    /**
     * Starts empty in the no-arg constructor, and no method here adds to it.
     */
    private HashMap<String, String> mFilters;
    private long mCacheUpdateInterval = 0;
    /**
     * Defaults to an empty string, so toJson sends "coupon":"" when setCoupon was never called.
     */
    private String mCoupon = "";

    public WarplyValidateCouponRequest() {
        mFilters = new HashMap<String, String>();
    }

    /**
     * Shares the source's map object and copies its interval. The coupon is not copied and stays
     * empty, and a null source leaves the map null.
     */
    public WarplyValidateCouponRequest(WarplyValidateCouponRequest request) {
        if (request != null) {
            mFilters = request.mFilters;
            mCacheUpdateInterval = request.mCacheUpdateInterval;
        }

    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof WarplyValidateCouponRequest) {
            WarplyValidateCouponRequest request = (WarplyValidateCouponRequest) o;
            return request == this || (request != null && this.mFilters == request.mFilters || this.mFilters != null
                    && this.mFilters.equals(request.mFilters));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Delegates to the map, so a map left null by the copy constructor makes this throw.
        return this.mFilters.hashCode();
    }

    // Getters and Setters

    public WarplyValidateCouponRequest setCoupon(String coupon){
        this.mCoupon = coupon;
        return this;
    }


    public long getCacheUpdateInterval() {
        return mCacheUpdateInterval;
    }

    /**
     * Negative input is stored as 0, so caching is off afterwards.
     */
    public WarplyValidateCouponRequest setCacheUpdateInterval(long cache_update_interval) {
        this.mCacheUpdateInterval = cache_update_interval;
        if (cache_update_interval < 0)
            this.mCacheUpdateInterval = 0;
        return this;
    }

    public boolean isUseCache() {
        return this.mCacheUpdateInterval > 0;
    }

    public WarplyValidateCouponRequest setUseCache(boolean use_cache) {
        // Enabling caching keeps an existing positive interval or else sets 600000. Disabling it
        // resets the interval to 0.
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

            // Action
            json.putOpt(KEY_ACTION, KEY_ACTION_VALUE);

            // Coupon
            json.putOpt(KEY_COUPON, mCoupon);

        } catch (JSONException e) {
            // The exception is printed only when debugging is on, and the object is returned as
            // built so far.
            if (WarpConstants.DEBUG)
                e.printStackTrace();
        }

        return json;
    }
    // End Json

    public String getSignature(){
        String cache_key;
        // An empty map selects the fixed default key, which gives the same signature for every
        // such validate request.
        if (this.mFilters != null && this.mFilters.size() > 0)
            cache_key = String.valueOf(this.mFilters.hashCode());
        else
            cache_key = "default_validate_coupon_request";

        try {
            MessageDigest md;
            md = MessageDigest.getInstance("SHA-256");
            byte[] messageDigest = md.digest(cache_key.getBytes("UTF-8"));

            // The SHA-256 digest of the key's UTF-8 bytes, 32 bytes long, comes out as a
            // 44-character Base64 string on one line.
            return Base64.encodeToString(messageDigest, Base64.NO_WRAP);
        } catch (NullPointerException e){
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e1){
            e1.printStackTrace();
        } catch (UnsupportedEncodingException e2){
            e2.printStackTrace();
        }

        // Returned only if the digest or encoding failed, and it is the plain key, not a hash.
        return cache_key;
    }
}
