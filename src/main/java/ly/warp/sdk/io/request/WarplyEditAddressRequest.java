/*
 * Builds the JSON body that edits one address, picked by uuid, with every address field placed in
 * the nested data object. Callers chain the setters, optionally set caching, then call toJson for
 * the body and getSignature for a key. Fields left unset go out with their defaults, except
 * latitude and longitude, which are omitted. The filter map is never filled here, so equality,
 * hash and signature ignore all the address fields.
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
 * Request that changes one of the user's addresses, picked by its uuid, with the fields of
 * WarplyAddAddressRequest: {"consumer_data":{"action":"handle_addresses_new","process":"edit","data":{"uuid":"…",…}}}.
 */
public class WarplyEditAddressRequest {
    private final String KEY_MAPP = "consumer_data";
    private final String KEY_ACTION = "action";
    private final String KEY_ACTION_VALUE = "handle_addresses_new";
    private final String KEY_PROCESS = "process";
    private final String KEY_PROCESS_VALUE = "edit";
    private final String KEY_DATA = "data";
    private final String KEY_UUID = "uuid";
    /**
     * Empty from the no-arg constructor and shared by reference with a copy; nothing here adds
     * entries.
     */
    private HashMap<String, String> mFilters;
    private long mCacheUpdateInterval = 0;
    private String mUuid = "";
    private String mFriendlyName = "";
    private String mAddressName = "";
    /**
     * Defaults to "0", so the body carries address_number "0" even when setAddressNumber is never
     * called.
     */
    private String mAddressNumber = "0";
    private String mPostalCode = "";
    /**
     * Sent as a JSON number, while the other address fields are strings.
     */
    private int mFloorNumber = 0;
    private String mDoorbell = "";
    private String mRegion = "";
    /**
     * Latitude and longitude start null, and putOpt skips nulls, so their keys appear only after a
     * non-null setLatitude or setLongitude.
     */
    private String mLat = null;
    private String mLon = null;
    private String mNotes = "";

    public WarplyEditAddressRequest() {
        mFilters = new HashMap<>();
    }

    /**
     * Copies only the filters and cache interval; the uuid and all address fields of the copy keep
     * their defaults.
     */
    public WarplyEditAddressRequest(WarplyEditAddressRequest request) {
        if (request != null) {
            mFilters = request.mFilters;
            mCacheUpdateInterval = request.mCacheUpdateInterval;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof WarplyEditAddressRequest) {
            WarplyEditAddressRequest that = (WarplyEditAddressRequest) obj;
            // Compares only the filter maps, so edits to different addresses or with different
            // fields count as equal.
            return that == this || mFilters == that.mFilters || (mFilters != null && mFilters.equals(that.mFilters));
        } else return false;
    }

    @Override
    public int hashCode() {
        return mFilters.hashCode();
    }

    public WarplyEditAddressRequest setUuid(String uuid) {
        mUuid = uuid;
        return this;
    }

    public WarplyEditAddressRequest setFriendlyName(String friendlyName) {
        mFriendlyName = friendlyName;
        return this;
    }

    public WarplyEditAddressRequest setAddressName(String addressName) {
        mAddressName = addressName;
        return this;
    }

    public WarplyEditAddressRequest setAddressNumber(String addressNumber) {
        mAddressNumber = addressNumber;
        return this;
    }

    public WarplyEditAddressRequest setPostalCode(String postalCode) {
        mPostalCode = postalCode;
        return this;
    }

    public WarplyEditAddressRequest setFloorNumber(int floorNumber) {
        mFloorNumber = floorNumber;
        return this;
    }

    public WarplyEditAddressRequest setDoorbell(String doorbell) {
        mDoorbell = doorbell;
        return this;
    }

    public WarplyEditAddressRequest setRegion(String region) {
        mRegion = region;
        return this;
    }

    public WarplyEditAddressRequest setLatitude(String lat) {
        mLat = lat;
        return this;
    }

    public WarplyEditAddressRequest setLongitude(String lon) {
        mLon = lon;
        return this;
    }

    public WarplyEditAddressRequest setNotes(String notes) {
        mNotes = notes;
        return this;
    }

    public long getCacheUpdateInterval() {
        return mCacheUpdateInterval;
    }

    public WarplyEditAddressRequest setCacheUpdateInterval(long intervalInMillis) {
        mCacheUpdateInterval = intervalInMillis;
        // A negative interval is stored as 0, turning caching off.
        if (intervalInMillis < 0) {
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    public boolean isUseCache() {
        return mCacheUpdateInterval > 0;
    }

    public WarplyEditAddressRequest setUseCache(boolean isUseCache) {
        if (isUseCache) {
            // Only a zero interval is replaced by the ten-minute default, 600000 ms; a positive
            // one is kept.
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
            // An empty uuid from the default is still sent; a null one is dropped by putOpt.
            dataVal.putOpt(KEY_UUID, mUuid);
            dataVal.putOpt("friendly_name", mFriendlyName);
            dataVal.putOpt("address_name", mAddressName);
            dataVal.putOpt("address_number", mAddressNumber);
            dataVal.putOpt("postal_code", mPostalCode);
            dataVal.putOpt("floor_number", mFloorNumber);
            dataVal.putOpt("doorbel", mDoorbell);
            dataVal.putOpt("region", mRegion);
            dataVal.putOpt("latitude", mLat);
            dataVal.putOpt("longitude", mLon);
            dataVal.putOpt("notes", mNotes);
            mappValue.putOpt(KEY_DATA, dataVal);
            jsonData.putOpt(KEY_MAPP, mappValue);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG)
                e.printStackTrace();
        }

        return jsonData;
    }

    public String getSignature() {
        String key = "default_edit_address_request";
        // The map is always empty or null here, so every edit request hashes the same default key.
        if (mFilters != null && mFilters.size() > 0) {
            key = String.valueOf(mFilters.hashCode());
        }

        String hashedKey = key;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] hashedKeyBytes = messageDigest.digest(key.getBytes("UTF-8"));
            // The digest is 32 bytes, giving 44 Base64 characters without line breaks; if hashing
            // throws, the raw key is returned.
            hashedKey = Base64.encodeToString(hashedKeyBytes, Base64.NO_WRAP);
        } catch (NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return hashedKey;
    }
}
