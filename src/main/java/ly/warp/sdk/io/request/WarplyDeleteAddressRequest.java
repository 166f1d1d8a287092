/*
 * Builds the JSON body that deletes one saved address, along with the cache settings and signature
 * that go with it. A caller sets the uuid and may set caching, then uses toJson for the body and
 * getSignature as the request's key. The filter map is only created or shared in the constructors
 * and no method here adds to it. As a result, equals, hashCode and getSignature never depend on
 * the uuid.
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

/**
 * Request that deletes one of the user's addresses by its uuid:
 * {"consumer_data":{"action":"handle_addresses_new","process":"delete","data":{"uuid":"…"}}}.
 */
public class WarplyDeleteAddressRequest {
    private final String KEY_MAPP = "consumer_data";
    private final String KEY_ACTION = "action";
    private final String KEY_ACTION_VALUE = "handle_addresses_new";
    private final String KEY_PROCESS = "process";
    private final String KEY_PROCESS_VALUE = "delete";
    private final String KEY_DATA = "data";
    private final String KEY_UUID = "uuid";
    /**
     * Created empty by the no-arg constructor and shared by reference, not copied, by the copy
     * constructor; after copying from null it stays null.
     */
    private HashMap<String, String> mFilters;
    private long mCacheUpdateInterval = 0;
    private String mUuid = "";

    public WarplyDeleteAddressRequest() {
        mFilters = new HashMap<>();
    }

    /**
     * Carries over only the filters and cache interval, so a copy sends an empty uuid until
     * setUuid is called.
     */
    public WarplyDeleteAddressRequest(WarplyDeleteAddressRequest request) {
        if (request != null) {
            mFilters = request.mFilters;
            mCacheUpdateInterval = request.mCacheUpdateInterval;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof WarplyDeleteAddressRequest) {
            WarplyDeleteAddressRequest that = (WarplyDeleteAddressRequest) obj;
            // Only the filters are compared, so two requests for different uuids count as equal.
            return that == this || mFilters == that.mFilters || (mFilters != null && mFilters.equals(that.mFilters));
        } else return false;
    }

    @Override
    public int hashCode() {
        return mFilters.hashCode();
    }

    public WarplyDeleteAddressRequest setUuid(String uuid) {
        mUuid = uuid;
        return this;
    }

    public long getCacheUpdateInterval() {
        return mCacheUpdateInterval;
    }

    public WarplyDeleteAddressRequest setCacheUpdateInterval(long intervalInMillis) {
        mCacheUpdateInterval = intervalInMillis;
        // A negative interval, for example -5000, is stored as 0, which makes isUseCache false.
        if (intervalInMillis < 0) {
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    public boolean isUseCache() {
        return mCacheUpdateInterval > 0;
    }

    public WarplyDeleteAddressRequest setUseCache(boolean isUseCache) {
        if (isUseCache) {
            // An interval already above zero is kept; otherwise caching gets the default of 600000
            // ms, ten minutes.
            if (mCacheUpdateInterval <= 0) {
                mCacheUpdateInterval = 600000L;
            }
        } else {
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    public JSONObject toJson() {
        JSONObject jsonData = new JSONObject();
        try {
            JSONObject mappValue = new JSONObject();
            mappValue.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
            mappValue.putOpt(KEY_PROCESS, KEY_PROCESS_VALUE);
            JSONObject dataVal = new JSONObject();
            // putOpt skips a null value, so setUuid(null) leaves the data object without a uuid
            // key.
            dataVal.putOpt(KEY_UUID, mUuid);
            mappValue.putOpt(KEY_DATA, dataVal);
            jsonData.putOpt(KEY_MAPP, mappValue);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG)
                e.printStackTrace();
        }

        return jsonData;
    }

    public String getSignature() {
        String key = "default_delete_address_request";
        // The map is always empty or null here, so every instance hashes this default key.
        if (mFilters != null && mFilters.size() > 0) {
            key = String.valueOf(mFilters.hashCode());
        }

        String hashedKey = key;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] hashedKeyBytes = messageDigest.digest(key.getBytes("UTF-8"));
            // The 32 digest bytes become a 44-character Base64 string with no line breaks; if
            // hashing fails, the plain key is returned instead.
            hashedKey = Base64.encodeToString(hashedKeyBytes, Base64.NO_WRAP);
        } catch (NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return hashedKey;
    }
}
