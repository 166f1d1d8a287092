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
 * Builds the body for the "sharing_history" action; the filter map only affects equality, hashing
 * and the cache signature.
 */
public class WarplySharingHistoryRequest {

	private final String KEY_ACTION = "action";

	private final String KEY_ACTION_VALUE = "sharing_history";

	/**
	 * Property that stores the cache time in milliseconds of the request.
	 */
	private long mCacheUpdateInterval = 0L;
	
	private HashMap<String, String> mFilters;

	/**
	 * Constructor of the Warply Sharing History Request class, since this kind of request will always be the same,
	 * this class can be initialized with no parameters.
	 */
	public WarplySharingHistoryRequest() {
		this.mFilters = new HashMap<String, String>();
	}

	/**
	 * The copy shares the same filter map instance, so changes made through either request show in
	 * both; a null source leaves the filters null.
	 */
	public WarplySharingHistoryRequest(WarplySharingHistoryRequest request) {
		if (request != null) {
			this.mFilters = request.mFilters;
			this.mCacheUpdateInterval = request.mCacheUpdateInterval;
		}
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
    public WarplySharingHistoryRequest setCacheUpdateInterval(long millis) {
        mCacheUpdateInterval = millis;
        // Negative intervals are clamped to zero, which isUseCache reads as caching switched off.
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
    public WarplySharingHistoryRequest setUseCache(boolean useCache) {
        if (useCache) {
            // Keeps an interval already set and only falls back to 600000 ms (ten minutes) when
            // none was set.
            mCacheUpdateInterval = mCacheUpdateInterval > 0 ? mCacheUpdateInterval : 600000L;
        } else {
            mCacheUpdateInterval = 0L;
        }
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof WarplySharingHistoryRequest) {
            WarplySharingHistoryRequest request = (WarplySharingHistoryRequest) o;
            // Only the filters are compared, so two requests with different cache intervals still
            // count as equal.
            return request == this || (mFilters == request.mFilters || (mFilters != null && mFilters.equals(request.mFilters)));
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Throws NullPointerException when the filters are null, which the copy constructor allows
        // for a null source.
        return mFilters.hashCode();
    }

	public JSONObject toJson() {
		JSONObject json = new JSONObject();

		try {
			json.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
		} catch (JSONException exception) {
			if (WarpConstants.DEBUG) {
				exception.printStackTrace();
			}
		}

		return json;
	}

	public String getSignature() {
		String signature = "default_sharing_history_request";

		// Every request with no filters shares the same fixed signature, so their cached results
		// share one key.
		if (mFilters != null && mFilters.size() > 0) {
			// The map hash is an int, so different filter maps can collide and give the same
			// signature.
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
		
		// Reached only when hashing fails; the unhashed text is returned, so the signature format
		// differs from the Base64 case.
		return signature;
	}

}
