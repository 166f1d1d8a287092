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
 * This class contains all the required data needed for sharing a COSMOTE coupon with another user.
 *
 * Example cosmote coupon sharing request body:
 * <pre>
 * {
 * "coupon": {
 *   "action": "share",
 *   "coupon": "Couponabc123",
 *   "sender_msisdn": "sender",
 *   "receiver_msisdn": "receiver"
 *   }
 * }
 * </pre>
 */

public class CosmoteCouponSharingRequest {

    /**
     * The outer key and the inner coupon id key are both "coupon"; they sit at different nesting
     * levels, so neither overwrites the other.
     */
    private final String KEY_MAPP = "coupon";

    // Actions keys
    private final String KEY_ACTION = "action";
    private final String KEY_ACTION_VALUE = "share";

    private final String KEY_COUPON = "coupon";
    private final String KEY_SENDER = "sender_msisdn";
    private final String KEY_RECEIVER = "receiver_msisdn";

    /**
     * Only equals, hashCode and getSignature read this map. No method in this class adds entries,
     * so it stays empty unless a copied request brings some in.
     */
    private HashMap<String, String> mFilters;
    /**
     * Zero means caching is off. Values are never negative, because setCacheUpdateInterval clamps
     * them.
     */
    private long mCacheUpdateInterval = 0;

    /**
     * These start as empty strings, so any field that is never set is sent as "" rather than left
     * out.
     */
    private String mCoupon = "";
    private String mSender = "";
    private String mReceiver = "";

    /**
     * Constructor
     */
    public CosmoteCouponSharingRequest() {
        mFilters = new HashMap<>();
    }

    /**
     * Constructor for copying another request
     */
    public CosmoteCouponSharingRequest(CosmoteCouponSharingRequest request) {
        // The copy shares the same filter map object as the source, so a change to one is seen by
        // both. Coupon, sender and receiver are not copied. With a null source, mFilters stays
        // null.
        if (request != null) {
            mFilters = request.mFilters;
            mCacheUpdateInterval = request.mCacheUpdateInterval;
        }
    }

    /**
     * Overrides equals system method, helpful for dealing with this Request in {@link java.util.Collection}/{@link java.util.Set}
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof CosmoteCouponSharingRequest) {
            CosmoteCouponSharingRequest request = (CosmoteCouponSharingRequest) other;
            // Equality looks only at the filter maps. Two requests with different coupons or
            // msisdns compare equal when their filters match.
            return (request == this) || (mFilters == request.mFilters) || (mFilters != null && mFilters.equals(request.mFilters));
        }
        return false;
    }

    /**
     * Overrides hashCode system method, helpful for dealing with this Request in {@link java.util.Collection}/{@link java.util.Set}
     */
    @Override
    public int hashCode() {
        return mFilters.hashCode();
    }

    /**
     * Sets the coupon to be shared.
     *
     * @param coupon coupon id.
     * @return This request object.
     */
    public CosmoteCouponSharingRequest setCoupon(String coupon) {
        mCoupon = coupon;
        return this;
    }

    /**
     * Sets user sender msisdn sharing the coupon.
     *
     * @param sender Coupon sender.
     * @return This request object.
     */
    public CosmoteCouponSharingRequest setSender(String sender) {
        mSender = sender;
        return this;
    }

    /**
     * Sets user receiver msisdn.
     *
     * @return This request object.
     */
    public CosmoteCouponSharingRequest setReceiver(String receiver) {
        mReceiver = receiver;
        return this;
    }

    public long getCacheUpdateInterval() {
        return mCacheUpdateInterval;
    }

    /**
     * A negative interval is stored as 0, which turns caching off.
     */
    public CosmoteCouponSharingRequest setCacheUpdateInterval(long interval) {
        mCacheUpdateInterval = interval;
        if (mCacheUpdateInterval < 0) {
            mCacheUpdateInterval = 0L;
        }
        return this;
    }

    public boolean isUseCache() {
        return mCacheUpdateInterval > 0L;
    }

    /**
     * Turning caching on keeps any positive interval already set. It falls back to 600000 only
     * when the interval is 0.
     */
    public CosmoteCouponSharingRequest setUseCache(boolean useCache) {
        if (useCache) {
            mCacheUpdateInterval = mCacheUpdateInterval > 0L ? mCacheUpdateInterval : 600000L;
        } else {
            mCacheUpdateInterval = 0L;
        }
        return this;
    }

    public JSONObject toJson() {
        JSONObject request = new JSONObject();
        try {
            // Coupon data section
            JSONObject coupon = new JSONObject();
            coupon.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
            // putOpt skips a null value, so passing null to a setter drops that key from the body
            // instead of sending an empty string.
            coupon.putOpt(KEY_COUPON, mCoupon);
            coupon.putOpt(KEY_SENDER, mSender);
            coupon.putOpt(KEY_RECEIVER, mReceiver);
            request.putOpt(KEY_MAPP, coupon);
        } catch (JSONException jsonException) {
            if (WarpConstants.DEBUG) {
                jsonException.printStackTrace();
            }
        }
        return request;
    }

    /**
     * Returns the signature of this request, that will work as token for each API response.
     * (this differs from a session token)
     *
     * @return The Base64 encoded SHA-256 hash of the filters' hash code or of the default key.
     */
    public String getSignature() {
        String signature;
        // A null or empty filter map falls back to a fixed key for this class, so every such
        // request gets the same signature.
        if (mFilters != null && mFilters.size() > 0) {
            signature = String.valueOf(mFilters.hashCode());
        } else {
            signature = "default_cosmote_coupon_sharing_request";
        }

        try {
            MessageDigest messageDigestSHA256 = MessageDigest.getInstance("SHA-256");
            byte[] messageDigestArray = messageDigestSHA256.digest(signature.getBytes("UTF-8"));
            // SHA-256 gives 32 bytes, which Base64 turns into 44 characters. NO_WRAP keeps the
            // token on one line.
            signature = Base64.encodeToString(messageDigestArray, Base64.NO_WRAP);
        } catch (NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException ex) {
            // If hashing fails, the unhashed string from above is returned as the signature.
            ex.printStackTrace();
        }
        return signature;
    }

}
