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
 * This class contains all the required data needed for responding to a COSMOTE coupon sharing.
 *
 * Example cosmote wallet request body:
 * <pre>
 * {
 * "wallet": {
 *   "action": "sharing_response",
 *   "sharing_id": "Couponabc123",
 *   "accept": true
 *   }
 * }
 * </pre>
 */

public class CosmoteRetrieveSharingRequest {

    /**
     * Unlike the coupon sharing request, this body is wrapped under "wallet".
     */
    private final String KEY_MAPP = "wallet";

    // Actions keys
    private final String KEY_ACTION = "action";
    private final String KEY_ACTION_VALUE = "sharing_response";
    private final String KEY_SHARING_ID_KEY = "sharing_id";
    private final String KEY_ACCEPT_KEY = "accept";

    /**
     * Only equals, hashCode and getSignature read this map, and this class never adds entries to
     * it.
     */
    private HashMap<String, String> mFilters;
    private long mCacheUpdateInterval = 0;

    private String mSharingId = "";
    /**
     * Defaults to declining the sharing unless setAccept(true) is called.
     */
    private boolean mIsAccept = false;

    /**
     * Constructor
     */
    public CosmoteRetrieveSharingRequest() {
        mFilters = new HashMap<>();
    }

    /**
     * Constructor for copying another request
     */
    public CosmoteRetrieveSharingRequest(CosmoteRetrieveSharingRequest request) {
        if (request != null) {
            // The copy shares the source's filter map object. Sharing id and accept flag are not
            // copied, so the copy declines by default. A null source leaves mFilters null.
            mFilters = request.mFilters;
            mCacheUpdateInterval = request.mCacheUpdateInterval;
        }
    }

    /**
     * Overrides equals system method, helpful for dealing with this Request in {@link java.util.Collection}/{@link java.util.Set}
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof CosmoteRetrieveSharingRequest) {
            CosmoteRetrieveSharingRequest request = (CosmoteRetrieveSharingRequest) other;
            // Equality ignores the sharing id and the accept flag.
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
     * Sets the id of the sharing to respond to.
     *
     * @param uuid Sharing id.
     * @return This request object.
     */
    public CosmoteRetrieveSharingRequest setSharingId(String uuid) {
        mSharingId = uuid;
        return this;
    }

    /**
     * Sets whether the shared coupon is accepted.
     *
     * @param isAccept is wallet shared coupon accepted.
     * @return This request object.
     */
    public CosmoteRetrieveSharingRequest setAccept(boolean isAccept) {
        mIsAccept = isAccept;
        return this;
    }

    public long getCacheUpdateInterval() {
        return mCacheUpdateInterval;
    }

    /**
     * Negative values become 0, which disables caching.
     */
    public CosmoteRetrieveSharingRequest setCacheUpdateInterval(long interval) {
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
     * Keeps a positive interval already set; otherwise it uses 600000.
     */
    public CosmoteRetrieveSharingRequest setUseCache(boolean useCache) {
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
            // Sharing response section
            JSONObject sharingResponse = new JSONObject();
            sharingResponse.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
            sharingResponse.putOpt(KEY_SHARING_ID_KEY, mSharingId);
            // Sent as a JSON boolean, not a string. A null sharing id is dropped by putOpt, while
            // an unset one is sent as "".
            sharingResponse.putOpt(KEY_ACCEPT_KEY, mIsAccept);
            request.putOpt(KEY_MAPP, sharingResponse);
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
        // A null or empty filter map hashes a fixed per-class key, giving every such request the
        // same signature.
        if (mFilters != null && mFilters.size() > 0) {
            signature = String.valueOf(mFilters.hashCode());
        } else {
            signature = "default_cosmote_retrieve_sharing_request";
        }

        try {
            MessageDigest messageDigestSHA256 = MessageDigest.getInstance("SHA-256");
            byte[] messageDigestArray = messageDigestSHA256.digest(signature.getBytes("UTF-8"));
            // SHA-256's 32 bytes become 44 Base64 characters with no line breaks.
            signature = Base64.encodeToString(messageDigestArray, Base64.NO_WRAP);
        } catch (NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException ex) {
            // If hashing fails, the unhashed key is returned.
            ex.printStackTrace();
        }
        return signature;
    }

}
