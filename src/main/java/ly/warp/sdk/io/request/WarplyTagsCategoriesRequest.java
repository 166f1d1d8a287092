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
 * Builds the body for "retrieve_multilingual_categories", sending the language and asking only for
 * active entries.
 */
public class WarplyTagsCategoriesRequest {

	private final String KEY_ACTION = "action";

	private final String KEY_ACTION_VALUE = "retrieve_multilingual_categories";

	private final String KEY_LANGUAGE = "language";
	
	private final String KEY_ACTIVE = "active";

	/**
	 * Property that stores the cache time in milliseconds of the request.
	 */
	private long mCacheUpdateInterval = 0L;
	
	/**
	 * Read from the shared Warply context when the object is created, so that context must be
	 * ready before constructing this request.
	 */
	private String mLanguage = WarplyProperty.getLanguage(Warply.getWarplyContext());

	private HashMap<String, String> mFilters;

	/**
	 * Constructor of the Warply Tags Categories Request class, since this kind of request will always be the same,
	 * this class can be initialized with no parameters.
	 */
	public WarplyTagsCategoriesRequest() {
		this.mFilters = new HashMap<String, String>();
	}

	/**
	 * The copy shares the filter map and keeps the cache interval and the language of the source.
	 */
	public WarplyTagsCategoriesRequest(WarplyTagsCategoriesRequest request) {
		if (request != null) {
			this.mFilters = request.mFilters;
			this.mCacheUpdateInterval = request.mCacheUpdateInterval;
			this.mLanguage = request.mLanguage;
		}
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof WarplyTagsCategoriesRequest) {
			WarplyTagsCategoriesRequest request = (WarplyTagsCategoriesRequest) o;

			// Language and cache interval are not compared, so requests for different languages
			// are equal when their filters match.
			return request == this || (mFilters == request.mFilters || (mFilters != null && mFilters.equals(request.mFilters)));
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Throws NullPointerException when the filters are null, as after copying a null request.
		return mFilters.hashCode();
	}
	
	public WarplyTagsCategoriesRequest setLanguage(String language) {
		this.mLanguage = language;

		return this;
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
    public WarplyTagsCategoriesRequest setCacheUpdateInterval(long millis) {
        mCacheUpdateInterval = millis;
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
    public WarplyTagsCategoriesRequest setUseCache(boolean useCache) {
        if (useCache) {
            // An interval already set is kept; otherwise the default is 600000 ms.
            mCacheUpdateInterval = mCacheUpdateInterval > 0 ? mCacheUpdateInterval : 600000L;
        } else {
            mCacheUpdateInterval = 0L;
        }
        return this;
    }

	public JSONObject toJson() {
		JSONObject json = new JSONObject();

		try {
			json.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
			// putOpt skips a null value, so a null language is left out of the body instead of
			// causing an error.
			json.putOpt(KEY_LANGUAGE, mLanguage);
			json.putOpt(KEY_ACTIVE, true);
		} catch (JSONException exception) {
			if (WarpConstants.DEBUG) {
				exception.printStackTrace();
			}
		}

		return json;
	}

	public String getSignature() {
		String signature = "default_tagscategories_request";

		if (mFilters != null && mFilters.size() > 0) {
			signature = String.valueOf(mFilters.hashCode());
		}
		// The language is part of the signature, so each language gets its own cache key.
		signature += "|" + mLanguage;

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
		
		// Returned only when digesting fails, so it is raw text and not Base64.
		return signature;
	}

}
