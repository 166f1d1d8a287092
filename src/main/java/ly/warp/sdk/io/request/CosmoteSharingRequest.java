package ly.warp.sdk.io.request;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the request body for the wallet "sharing_info" action and a cache signature; only the
 * sharing id reaches the JSON, while mFilters feeds hashCode and, with the sharing id, equals and
 * getSignature.
 */
public class CosmoteSharingRequest {

    private final String KEY_MAPP = "wallet";

    private final String KEY_ACTION = "action";
    private final String KEY_ACTION_VALUE = "sharing_info";
    private final String KEY_SHARING_ID_KEY = "sharing_id";

    private HashMap<String, String> mFilters;
    private long mCacheUpdateInterval = 0;
    private String mSharingId = "";

    public CosmoteSharingRequest() {
        mFilters = new HashMap<>();
    }

    /**
     * The copy shares the source's filter map rather than copying it, and carries over the sharing
     * id. A null source leaves mFilters null, so hashCode on the copy throws.
     */
    public CosmoteSharingRequest(CosmoteSharingRequest request) {
        if (request != null) {
            mFilters = request.mFilters;
            mCacheUpdateInterval = request.mCacheUpdateInterval;
            mSharingId = request.mSharingId;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CosmoteSharingRequest) {
            CosmoteSharingRequest request = (CosmoteSharingRequest) obj;
            // Equality looks at the filter maps and the sharing id.
            return (request == this) || ((mFilters == request.mFilters) || mFilters != null && mFilters.equals(request.mFilters))
                    && TextUtils.equals(mSharingId, request.mSharingId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mFilters.hashCode();
    }

    public CosmoteSharingRequest setSharingId(String sharingId) {
        mSharingId = sharingId;
        return this;
    }

    public long getCacheUpdateInterval() {
        return mCacheUpdateInterval;
    }

    public CosmoteSharingRequest setCacheUpdateInterval(long cacheUpdateInterval) {
        mCacheUpdateInterval = cacheUpdateInterval;
        // Negative intervals clamp to 0, which isUseCache reads as caching off.
        if (mCacheUpdateInterval < 0) {
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    public boolean isUseCache() {
        return mCacheUpdateInterval > 0;
    }

    public CosmoteSharingRequest setUseCache(boolean use) {
        if (use) {
            // Default to ten minutes when no interval has been set
            mCacheUpdateInterval = mCacheUpdateInterval > 0 ? mCacheUpdateInterval : 600000L;
        } else {
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        try {
            JSONObject object = new JSONObject();

            object.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
            // A null sharing id drops the key, because putOpt skips null values.
            object.putOpt(KEY_SHARING_ID_KEY, mSharingId);

            data.putOpt(KEY_MAPP, object);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * No setter fills mFilters, so unless it is shared through the copy constructor it stays empty
     * and the sharing id alone tells the signatures apart.
     */
    public String getSignature() {
        String filters = "default_cosmote_sharing_request";
        if (mFilters != null && mFilters.size() > 0) {
            filters = String.valueOf(mFilters.hashCode());
        }
        filters += "|" + mSharingId;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] signatureBytes = messageDigest.digest(filters.getBytes("UTF-8"));
            return Base64.encodeToString(signatureBytes, Base64.NO_WRAP);
        } catch (NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
            // On failure the plain undigested text is returned instead of a Base64 digest, so
            // callers may get either form.
            return filters;
        }
    }
}
