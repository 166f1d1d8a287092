/*
 * Builds the JSON body for an upload action that carries a user id and a Base64-encoded image, and
 * derives a cache signature for the request. Callers chain the setters, which each return the same
 * object, and then call toJson to get the payload. The cache settings, equality and getSignature
 * depend only on the filter map and the interval, never on the user id or the image.
 */
package ly.warp.sdk.io.request;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class WarplyUploadConsumerPhotoRequest {

    // Keys for Json
    private final String KEY_ACTION = "action"; // String

    // used keys
    private final String KEY_ACTION_VALUE = "upload"; // String
    private final String KEY_USER_ID = "user_id"; // String
    private final String KEY_BASE_64 = "imageOnBase64"; // String
    private final String KEY_FILENAME = "filename"; // String

    /**
     * Filter map behind equals, hashCode and getSignature. The no-arg constructor starts it empty,
     * and nothing in this class adds entries.
     */
    private HashMap<String, String> mFilters;
    /**
     * Cache interval, where 0 means caching is off, because isUseCache only reports true above 0.
     */
    private long mCacheUpdateInterval = 0;
    private String mUserId = "";
    private String mImageBase64 = "";

    public WarplyUploadConsumerPhotoRequest() {
        mFilters = new HashMap<String, String>();
    }

    /**
     * The copy holds the same map object as the source, so an entry added through one shows in
     * both. Only the map and the interval carry over, and a null source leaves the map null.
     */
    public WarplyUploadConsumerPhotoRequest(WarplyUploadConsumerPhotoRequest request) {
        if (request != null) {
            mFilters = request.mFilters;
            mCacheUpdateInterval = request.mCacheUpdateInterval;
        }

    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof WarplyUploadConsumerPhotoRequest) {
            WarplyUploadConsumerPhotoRequest request = (WarplyUploadConsumerPhotoRequest) o;
            return request == this || (request != null && this.mFilters == request.mFilters || this.mFilters != null
                    && this.mFilters.equals(request.mFilters));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Follows the map's hash, so requests with equal maps hash alike. With a null map this
        // call throws.
        return this.mFilters.hashCode();
    }

    // Setters

    public WarplyUploadConsumerPhotoRequest setUserId(String userId) {
        this.mUserId = userId;
        return this;
    }

    public WarplyUploadConsumerPhotoRequest setImageBase64(String imageBase64) {
        this.mImageBase64 = imageBase64;
        return this;
    }

    public long getCacheUpdateInterval() {
        return mCacheUpdateInterval;
    }

    /**
     * Negative input is clamped, so -5 stores 0 and turns caching off.
     */
    public WarplyUploadConsumerPhotoRequest setCacheUpdateInterval(long cache_update_interval) {
        this.mCacheUpdateInterval = cache_update_interval;
        if (cache_update_interval < 0)
            this.mCacheUpdateInterval = 0;
        return this;
    }

    public boolean isUseCache() {
        return this.mCacheUpdateInterval > 0;
    }

    public WarplyUploadConsumerPhotoRequest setUseCache(boolean use_cache) {
        // Enabling caching keeps an interval already above 0 and otherwise sets 10 * 60 * 1000 =
        // 600000. Disabling it stores 0 whatever was set.
        if (use_cache)
            this.mCacheUpdateInterval = this.mCacheUpdateInterval > 0 ? this.mCacheUpdateInterval : 10 * 60 * 1000;
        else
            this.mCacheUpdateInterval = 0;
        return this;
    }

    // Json
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {

            // Action
            json.putOpt(KEY_ACTION, KEY_ACTION_VALUE);

            // User id
            json.putOpt(KEY_USER_ID, mUserId);

            // putOpt skips null values, so after setImageBase64(null) this key is left out rather
            // than sent as null.
            json.putOpt(KEY_BASE_64, mImageBase64);

            // JSONObject.NULL is a non-null marker, so putOpt does write this key and it
            // serialises as a JSON null.
            json.putOpt(KEY_FILENAME, JSONObject.NULL);


        } catch (JSONException e) {
            // The trace prints only in debug builds, and the object is still returned with the
            // keys added before the failure.
            if (WarpConstants.DEBUG)
                e.printStackTrace();
        }

        return json;
    }

    // End Json

    public String getSignature() {
        String cache_key;
        // A null or empty map falls back to a fixed key, so every such request of this class gets
        // the same signature.
        if (this.mFilters != null && this.mFilters.size() > 0)
            cache_key = String.valueOf(this.mFilters.hashCode());
        else
            cache_key = "default_upload_consumer_photo_request";

        try {
            MessageDigest md;
            md = MessageDigest.getInstance("SHA-256");
            // SHA-256 yields 32 bytes, and Base64 with NO_WRAP turns them into a 44-character
            // string with no line breaks.
            byte[] messageDigest = md.digest(cache_key.getBytes("UTF-8"));

            return Base64.encodeToString(messageDigest, Base64.NO_WRAP);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
        }

        // Reached only when hashing or encoding threw, in which case the raw key is returned
        // unhashed.
        return cache_key;
    }

}
