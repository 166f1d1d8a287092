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
 * Builds the body for an authorization_code token exchange from the data given in
 * setAuthorizeData.
 */
public class WarplyTokenAuthorizeRequest {

	private final String KEY_GRANT_TYPE = "grant_type";

	private final String KEY_CODE = "code";

	private final String KEY_CLIENT_ID = "client_id";

	private final String KEY_CLIENT_SECRET = "client_secret";

	private final String KEY_SCOPE = "scope";

	private final String KEY_REDIRECT_URI = "redirect_uri";

	/**
	 * Property that stores the cache time in milliseconds of the request.
	 */
	private long mCacheUpdateInterval = 0L;
	
	/**
	 * Starts as an empty object, but setAuthorizeData may replace it with null.
	 */
	private JSONObject mAuthorizeData = new JSONObject();
	
	private boolean mIsRegister = false;
	
	private HashMap<String, String> mFilters;

	/**
	 * Constructor of the Warply Token Authorize Request class, since this kind of request will always be the same,
	 * this class can be initialized with no parameters.
	 */
	public WarplyTokenAuthorizeRequest() {
		this.mFilters = new HashMap<String, String>();
	}

	
	
	/**
	 * Only filters and cache interval are copied; the authorize data and register flag start
	 * fresh.
	 */
	public WarplyTokenAuthorizeRequest(WarplyTokenAuthorizeRequest request) {
		if (request != null) {
			this.mFilters = request.mFilters;
			this.mCacheUpdateInterval = request.mCacheUpdateInterval;
		}
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof WarplyTokenAuthorizeRequest) {
			WarplyTokenAuthorizeRequest request = (WarplyTokenAuthorizeRequest) o;

			// The code, client credentials and register flag are not compared, so these requests
			// are equal whenever their filters match.
			return request == this || (mFilters == request.mFilters || (mFilters != null && mFilters.equals(request.mFilters)));
		}

		return false;
	}

	@Override
	public int hashCode() {
		return mFilters.hashCode();
	}
	
	public WarplyTokenAuthorizeRequest setAuthorizeData(JSONObject data) {
		this.mAuthorizeData = data;

		return this;
	}
	
	/**
	 * When true, the client id and secret are read from the nested "message" object instead of the
	 * top level.
	 */
	public WarplyTokenAuthorizeRequest setIsRegister(boolean register) {
		this.mIsRegister = register;
		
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
    public WarplyTokenAuthorizeRequest setCacheUpdateInterval(long millis) {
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
    public WarplyTokenAuthorizeRequest setUseCache(boolean useCache) {
        if (useCache) {
            // Keeps a positive interval and otherwise uses 600000 ms.
            mCacheUpdateInterval = mCacheUpdateInterval > 0 ? mCacheUpdateInterval : 600000L;
        } else {
            mCacheUpdateInterval = 0L;
        }
        return this;
    }
	
	public JSONObject toJson() {
		JSONObject json = new JSONObject();

		try {
			json.putOpt(KEY_GRANT_TYPE, "authorization_code");
			// optString gives an empty string when "code" is missing, so the key is still sent.
			json.putOpt(KEY_CODE, mAuthorizeData != null ? mAuthorizeData.optString("code") : "");
			// The scope is the configured login type followed by " app_id", for example "password
			// app_id".
			json.putOpt(KEY_SCOPE, WarplyProperty.getLoginType(Warply.getWarplyContext()) + " " + "app_id");
			json.putOpt(KEY_REDIRECT_URI, WarplyProperty.getBaseUrl(Warply.getWarplyContext()) + "/oauth/" + "authorized");
			if (mIsRegister) {
				// Unlike the other lines, this has no null check on the authorize data, so a null
				// from setAuthorizeData throws NullPointerException here.
				JSONObject message = mAuthorizeData.optJSONObject("message");
				json.putOpt(KEY_CLIENT_ID, message != null ? message.optString("client_id") : "");
				json.putOpt(KEY_CLIENT_SECRET, message != null ? message.optString("client_secret") : "");
			} else {
				json.putOpt(KEY_CLIENT_ID, mAuthorizeData != null ? mAuthorizeData.optString("client_id") : "");
				json.putOpt(KEY_CLIENT_SECRET, mAuthorizeData != null ? mAuthorizeData.optString("client_secret") : "");
			}
		} catch (JSONException exception) {
			if (WarpConstants.DEBUG) {
				exception.printStackTrace();
			}
		}

		return json;
	}

	public String getSignature() {
		// The fixed signature is shared by every token request without filters, whatever code or
		// credentials they carry.
		String signature = "default_login_request";

		if (mFilters != null && mFilters.size() > 0) {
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
		
		// Returned only when digesting fails, as plain text.
		return signature;
	}

}
