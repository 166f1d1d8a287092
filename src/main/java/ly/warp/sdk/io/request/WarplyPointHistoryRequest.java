package ly.warp.sdk.io.request;

import android.text.format.DateUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The point history request holds all information needed to execute a point history request.
 */
public class WarplyPointHistoryRequest {

    /**
     * The filters of the request.
     */
    private HashMap<String, String> mFilters;

    /**
     * The cache update interval.
     */
    private long mCacheUpdateInterval = 0;

    /**
     * The key of the nested request object.
     */
    private final String KEY_MAPP = "consumer_data";

    /**
     * Key for getting the action.
     */
    private final String KEY_ACTION = "action";

    /**
     * By default the action value is "get_points_history"
     */
    private final String KEY_ACTION_VALUE = "get_points_history";

    /**
     * Default Constructor for initializing the point history request.
     */
    public WarplyPointHistoryRequest() {
    	// Unlike the other requests this one reads no language from the context and sends none.
    	mFilters = new HashMap<String, String>();
    }

    /**
     * Constructor taking a default request which gets copied.
     *
     * @param pRequest request to copy.
     */
    public WarplyPointHistoryRequest(WarplyPointHistoryRequest pRequest) {
        if (pRequest != null) {
            // The filters map is shared with the source request, so changes to it show in both.
            this.mFilters = pRequest.mFilters;
            this.mCacheUpdateInterval = pRequest.mCacheUpdateInterval;
        }
    }

    /**
     * Overrides the equals operator.
     *
     * @param pObject object which should be compared for equality.
     * @return true if both the objects hold the same values, otherwise false.
     */
    @Override
    public boolean equals(Object pObject) {
        if (pObject instanceof WarplyPointHistoryRequest) {
            WarplyPointHistoryRequest that = (WarplyPointHistoryRequest) pObject;
            // Null filters on both sides count as equal; null against a map never does.
            return (that == this) || (mFilters == that.mFilters) || (mFilters != null && mFilters.equals(that.mFilters));
        }
        return false;
    }

    /**
     * Overrides the hashCode operator.
     *
     * @return the hashCode of the object.
     */
    @Override
    public int hashCode() {
        return mFilters != null ? mFilters.hashCode() : 0;
    }

    /**
     * @return the cache update interval.
     */
    public long getCacheUpdateInterval() {
        return mCacheUpdateInterval;
    }

    /**
     * @param pCacheUpdateInterval the cache update interval to be set.
     */
    public WarplyPointHistoryRequest setCacheUpdateInterval(long pCacheUpdateInterval) {
        mCacheUpdateInterval = pCacheUpdateInterval;
        // Negative intervals are clamped to zero, which turns caching off.
        if (pCacheUpdateInterval < 0) mCacheUpdateInterval = 0;
        return this;
    }

    /**
     * @return a flag indicating whether to use cache or not.
     */
    public boolean isUseCache() {
        return (mCacheUpdateInterval > 0);
    }

    /**
     * Sets the flag of using cache.
     *
     * @param pUseCache flag of using cache.
     */
    public WarplyPointHistoryRequest setUseCache(boolean pUseCache) {
        // Enabling caching keeps a positive interval, else uses ten minutes, 600000 ms; disabling
        // resets to zero.
        mCacheUpdateInterval = (pUseCache ? (mCacheUpdateInterval > 0 ? mCacheUpdateInterval : DateUtils.MINUTE_IN_MILLIS * 10) : 0);
        return this;
    }

    /**
     * Generate a JSONObject for the given request.
     *
     * @return a JSONObject generated for the given request.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            JSONObject mapp = new JSONObject();
            // The action sits inside the nested consumer_data object, not at the top level, so the
            // body is {"consumer_data":{"action":"get_points_history"}}.
            mapp.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
            result.putOpt(KEY_MAPP, mapp);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * @return the signature of the request. (hashCode encoded using BASE64); if an error occurs
     * then return the hashCode.
     */
    public String getSignature() {
        // Empty or null filters give one fixed signature shared by all such requests.
        String signature = ((mFilters != null) && (mFilters.size() > 0) ? String.valueOf(mFilters.hashCode()) : "default_point_history_request");
        try {
            MessageDigest digester = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digester.digest(signature.getBytes("UTF-8"));
            // NO_WRAP gives a single 44-character line for the 32-byte SHA-256 digest.
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Returned only when hashing fails.
        return signature;
    }

}
