/*
 * Builds the JSON body for a token refresh call. The grant type is a fixed value, and the client
 * id, client secret and refresh token are read from the WarplyDBHelper store each time toJson
 * runs, so they reflect what is stored then. A cache interval (0 means no caching) and a filter
 * map travel with the body; the map alone decides equality, hashing and the cache signature.
 */
package ly.warp.sdk.io.request;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import ly.warp.sdk.Warply;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class WarplyRefreshTokenRequest {

    /**
     * refresh_token Parameters
     */
    private final String KEY_GRANT_TYPE = "grant_type";
    private final String KEY_REFRESH_TOKEN = "refresh_token";
    private final String KEY_CLIENT_ID = "client_id";
    private final String KEY_CLIENT_SECRET = "client_secret";

    private long mCacheUpdateInterval = 0;
    private HashMap<String, String> mFilters;

    /**
     * The filter map starts empty, so getSignature uses the fixed default string until the map
     * holds entries.
     */
    public WarplyRefreshTokenRequest() {
        mFilters = new HashMap<>();
    }

    /**
     * Shares the source's filter map rather than copying it, so both requests compare equal. With
     * a null argument, mFilters stays null and the interval stays 0.
     */
    public WarplyRefreshTokenRequest(WarplyRefreshTokenRequest request) {
        if (request != null) {
            mFilters = request.mFilters;
            mCacheUpdateInterval = request.mCacheUpdateInterval;
        }
    }

    /**
     * Only the filter maps are compared; the same map instance or maps with equal entries make two
     * requests equal.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof WarplyRefreshTokenRequest) {
            WarplyRefreshTokenRequest request = (WarplyRefreshTokenRequest) other;
            return request == this
                    || mFilters == request.mFilters
                    || (mFilters != null && mFilters.equals(request.mFilters));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return mFilters.hashCode();
    }

    public long getCacheUpdateInterval() {
        return mCacheUpdateInterval;
    }

    /**
     * Negative values are clamped, so -5 becomes 0, which isUseCache reads as caching off.
     */
    public WarplyRefreshTokenRequest setCacheUpdateInterval(long time) {
        mCacheUpdateInterval = time;
        if (time < 0) {
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    public boolean isUseCache() {
        return mCacheUpdateInterval > 0;
    }

    /**
     * An interval that is already positive is kept, so 30000 stays 30000; the default is filled in
     * only when the interval was 0.
     */
    public WarplyRefreshTokenRequest setUseCache(boolean useCache) {
        if (useCache) {
            // Default interval of 10 minutes
            mCacheUpdateInterval = mCacheUpdateInterval > 0 ? mCacheUpdateInterval : 600000L;
        } else {
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt(KEY_GRANT_TYPE, "refresh_token");
            // putOpt skips null values, so a client value or refresh token missing from the store
            // drops its key from the body instead of sending null.
            jsonObject.putOpt(KEY_CLIENT_ID, WarplyDBHelper.getInstance(Warply.getWarplyContext()).getClientValue("client_id"));
            jsonObject.putOpt(KEY_CLIENT_SECRET, WarplyDBHelper.getInstance(Warply.getWarplyContext()).getClientValue("client_secret"));
            jsonObject.putOpt(KEY_REFRESH_TOKEN, WarplyDBHelper.getInstance(Warply.getWarplyContext()).getAuthValue("refresh_token"));
        } catch (JSONException e) {
            // On a JSONException the object is still returned, holding the keys added before the
            // failure.
            if (WarpConstants.DEBUG) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * SHA-256 hashes either the default string or the decimal filter-map hash code, then
     * Base64-encodes the 32 bytes without line breaks into a 44-character key. If hashing fails,
     * the unhashed string is returned.
     */
    public String getSignature() {
        String signature = "default_refresh_token_request";
        if (mFilters != null && mFilters.size() > 0) {
            signature = String.valueOf(mFilters.hashCode());
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(signature.getBytes("UTF-8"));
            signature = Base64.encodeToString(hash, Base64.NO_WRAP);

        } catch (NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return signature;
    }
}
