/*
 * Builds the server request that fetches multilingual tags. toJson gives the request body: the
 * action name, the language and an active flag. getSignature hashes the filters, or a fixed
 * default string, into a cache key. The cache interval decides whether a cached response may be
 * used.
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

public class WarplyTagsRequest {

	private final String KEY_ACTION = "action";

	private final String KEY_ACTION_VALUE = "retrieve_multilingual";

	private final String KEY_LANGUAGE = "language";
	
	private final String KEY_ACTIVE = "active";

	/**
	 * Property that stores the cache time in milliseconds of the request.
	 */
	private long mCacheUpdateInterval = 0L;
	
	/**
	 * Read from the SDK properties when the object is created, so the Warply context must already
	 * be available; setLanguage replaces it.
	 */
	private String mLanguage = WarplyProperty.getLanguage(Warply.getWarplyContext());
	
	private HashMap<String, String> mFilters;

	/**
	 * Constructor of the Warply Tags Request class, since this kind of request will always be the same,
	 * this class can be initialized with no parameters.
	 */
	public WarplyTagsRequest() {
		this.mFilters = new HashMap<String, String>();
	}

	/**
	 * The copy shares the source's filter map instance. Its language comes from the property
	 * default, not from the source.
	 */
	public WarplyTagsRequest(WarplyTagsRequest request) {
		if (request != null) {
			this.mFilters = request.mFilters;
			this.mCacheUpdateInterval = request.mCacheUpdateInterval;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof WarplyTagsRequest) {
			WarplyTagsRequest request = (WarplyTagsRequest) o;

			// Only the filters are compared, so requests that differ only in language or cache
			// interval are equal.
			return request == this || (mFilters == request.mFilters || (mFilters != null && mFilters.equals(request.mFilters)));
		}

		return false;
	}

	@Override
	public int hashCode() {
		return mFilters.hashCode();
	}
	
	public WarplyTagsRequest setLanguage(String language) {
		this.mLanguage = language;

		return this;
	}

    public long getCacheUpdateInterval() {
        return mCacheUpdateInterval;
    }

    /**
     * A negative value is clamped to 0, which turns caching off; for example, -5 becomes 0 and
     * isUseCache returns false.
     */
    public WarplyTagsRequest setCacheUpdateInterval(long millis) {
        mCacheUpdateInterval = millis;
        if (mCacheUpdateInterval < 0) {
            mCacheUpdateInterval = 0L;
        }
        return this;
    }

    public boolean isUseCache() {
        return mCacheUpdateInterval > 0;
    }

    public WarplyTagsRequest setUseCache(boolean useCache) {
        if (useCache) {
            // An interval that is already positive is kept; otherwise the default of 600000 ms
            // (ten minutes) is used.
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
			// putOpt skips null values, so a null language leaves the key out.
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
		String signature = "default_tags_request";

		// With no filters, the fixed default string is hashed, so every such request gets the same
		// signature.
		if (mFilters != null && mFilters.size() > 0) {
			signature = String.valueOf(mFilters.hashCode());
		}

		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");

			byte[] bytes = digest.digest(signature.getBytes("UTF-8"));
			
			// NO_WRAP keeps the 44-character encoding of the 32-byte digest on one line.
			return Base64.encodeToString(bytes, Base64.NO_WRAP);
		} catch (NullPointerException exception) {
			exception.printStackTrace();
		} catch (NoSuchAlgorithmException exception) {
			exception.printStackTrace();
		} catch (UnsupportedEncodingException exception) {
			exception.printStackTrace();
		}
		
		// Reached only if hashing fails; the string is returned unhashed.
		return signature;
	}

}
