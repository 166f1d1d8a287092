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
 * Builds a transaction history body nested under "consumer_data", asking for minimal product
 * detail.
 */
public class WarplyTransactionHistoryRequest {

	private final String KEY_MAPP = "consumer_data";
	
	private final String KEY_ACTION = "action";

	private final String KEY_ACTION_VALUE = "get_transaction_history";
	
	private final String KEY_PRODUCT_DETAIL = "product_detail";
	
	private final String KEY_PRODUCT_DETAIL_VALUE = "minimal";
	
	/**
	 * Property that stores the cache time in milliseconds of the request.
	 */
	private long mCacheUpdateInterval = 0L;
	
	private HashMap<String, String> mFilters;

	/**
	 * Constructor of the Warply Transaction History Request class, since this kind of request will always be the same,
	 * this class can be initialized with no parameters.
	 */
	public WarplyTransactionHistoryRequest() {
		this.mFilters = new HashMap<String, String>();
	}

	/**
	 * The copy uses the same filter map instance, and a null source leaves the filters null.
	 */
	public WarplyTransactionHistoryRequest(WarplyTransactionHistoryRequest request) {
		if (request != null) {
			this.mFilters = request.mFilters;
			this.mCacheUpdateInterval = request.mCacheUpdateInterval;
		}
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof WarplyTransactionHistoryRequest) {
			WarplyTransactionHistoryRequest request = (WarplyTransactionHistoryRequest) o;

			// Only filters are compared; the cache interval is ignored.
			return request == this || (mFilters == request.mFilters || (mFilters != null && mFilters.equals(request.mFilters)));
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Throws NullPointerException when the filters are null.
		return mFilters.hashCode();
	}

    /**
     * Get the amount of milliseconds when the request result will be cached.
     *
     * @return The amount of milliseconds when the request result will be cached
     */
    public long getCacheUpdateInterval() {
        return mCacheUpdateInterval;
    }

    /**
     * Set the number of milliseconds when the request result will be marked as expired and updated.
     *
     * @param millis The time in milliseconds
     * @return This object, the builder
     */
    public WarplyTransactionHistoryRequest setCacheUpdateInterval(long millis) {
        mCacheUpdateInterval = millis;
        // Values below zero are stored as zero, which disables caching.
        if (mCacheUpdateInterval < 0) {
            mCacheUpdateInterval = 0L;
        }
        return this;
    }

    /**
     * Check if this request is currently using the cached response data.
     *
     * @return True when the cached response is being used, false otherwise
     */
    public boolean isUseCache() {
        return mCacheUpdateInterval > 0;
    }

    /**
     * Set if this request is using the cache or not.
     *
     * @param useCache True when the cached response is being used, false otherwise
     * @return This object, the builder
     */
    public WarplyTransactionHistoryRequest setUseCache(boolean useCache) {
        if (useCache) {
            // Uses the ten-minute default of 600000 ms only if no positive interval is set.
            mCacheUpdateInterval = mCacheUpdateInterval > 0 ? mCacheUpdateInterval : 600000L;
        } else {
            mCacheUpdateInterval = 0L;
        }
        return this;
    }

	public JSONObject toJson() {
		JSONObject json = new JSONObject();

		try {
			// The action and detail level go into an inner object, giving
			// {"consumer_data":{"action":"get_transaction_history","product_detail":"minimal"}}.
			JSONObject obj = new JSONObject();
			obj.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
			obj.putOpt(KEY_PRODUCT_DETAIL, KEY_PRODUCT_DETAIL_VALUE);
			json.putOpt(KEY_MAPP, obj);
		} catch (JSONException exception) {
			if (WarpConstants.DEBUG) {
				exception.printStackTrace();
			}
		}

		return json;
	}

	public String getSignature() {
		String signature = "default_transaction_history_request";

		// An empty or null filter map leaves the fixed text in place, so all such requests share
		// one signature.
		if (mFilters != null && mFilters.size() > 0) {
			// Different filter maps can share an int hash and so share a signature.
			signature = String.valueOf(mFilters.hashCode());
		}

		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");

			byte[] bytes = digest.digest(signature.getBytes("UTF-8"));
			
			return Base64.encodeToString(bytes, Base64.NO_WRAP);
		} catch (NullPointerException exception) {
			exception.printStackTrace();
		} catch (NoSuchAlgorithmException exception) {
			exception.printStackTrace();
		} catch (UnsupportedEncodingException exception) {
			exception.printStackTrace();
		}
		
		// Returned only when hashing fails, giving plain text instead of Base64.
		return signature;
	}

}
