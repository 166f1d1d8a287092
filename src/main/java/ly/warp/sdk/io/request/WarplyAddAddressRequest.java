/*
 * Builds the JSON body and a cache signature for a request that adds an address. Chained setters
 * fill the address fields, and toJson nests them under consumer_data with a fixed action and
 * process. getSignature hashes the filter map, or a fixed string when the map is null or empty.
 * One interval field drives caching and is shared by setCacheUpdateInterval, setUseCache and
 * isUseCache. equals and hashCode look only at the filter map.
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
 * Request that adds an address
 */
public class WarplyAddAddressRequest {

    /**
     * Keys and fixed values of the outer envelope: toJson puts action handle_addresses_new and
     * process add, plus a data object, inside a consumer_data object.
     */
    private final String KEY_MAPP = "consumer_data";
    private final String KEY_ACTION = "action";
    private final String KEY_ACTION_VALUE = "handle_addresses_new";
    private final String KEY_PROCESS = "process";
    private final String KEY_PROCESS_VALUE = "add";
    private final String KEY_DATA = "data";

    private final String KEY_FRIENDLY_NAME = "friendly_name";
    private final String KEY_ADDRESS_NAME = "address_name";
    private final String KEY_ADDRESS_NUMBER = "address_number";
    private final String KEY_POSTAL_CODE = "postal_code";
    private final String KEY_FLOOR_NUMBER = "floor_number";
    private final String KEY_DOORBELL = "doorbel";
    private final String KEY_REGION = "region";
    private final String KEY_LATITUDE = "latitude";
    private final String KEY_LONGITUTDE = "longitude";
    private final String KEY_NOTES = "notes";


    /**
     * Zero means no caching, since isUseCache tests for a positive value, and neither cache setter
     * leaves it negative.
     */
    private long mCacheUpdateInterval = 0;
    private String mFriendlyName = "";
    private String mAddressName = "";
    private String mAddressNumber = "0";
    private String mPostalCode = "";
    private int mFloorNumber = 0;
    private String mDoorbell = "";
    private String mRegion = "";
    /**
     * Latitude and longitude start as null, so toJson leaves them out unless they are set, because
     * putOpt skips null values.
     */
    private String mLat = null;
    private String mLon = null;
    private String mNotes = "";
    /**
     * Only this map feeds equals, hashCode and getSignature; the address fields play no part in
     * any of them.
     */
    private HashMap<String, String> mFilters;

    /**
     * Default constructor
     */
    public WarplyAddAddressRequest() {
        mFilters = new HashMap<>();
    }

    /**
     * Constructor with objects cloning
     *
     * @param request Initial request object
     */
    public WarplyAddAddressRequest(final WarplyAddAddressRequest request) {
        // A null source leaves mFilters null. Only the map and the interval are taken, and the map
        // reference is shared, so both objects see later changes to it; the address fields keep
        // their defaults.
        if (request != null) {
            this.mFilters = request.mFilters;
            this.mCacheUpdateInterval = request.mCacheUpdateInterval;
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof WarplyAddAddressRequest) {
            WarplyAddAddressRequest v = (WarplyAddAddressRequest) obj;
            // Two requests with equal filter maps are equal even when their address fields differ,
            // which keeps this consistent with hashCode.
            return v == this || mFilters == v.mFilters || (mFilters != null && mFilters.equals(v.mFilters));
        }

        return false;
    }

    @Override
    public int hashCode() {
        return mFilters != null ? mFilters.hashCode() : 0;
    }

    public WarplyAddAddressRequest setFriendlyName(final String friendlyName) {
        this.mFriendlyName = friendlyName;
        return this;
    }

    public WarplyAddAddressRequest setAddressName(final String addressName) {
        this.mAddressName = addressName;
        return this;
    }

    public WarplyAddAddressRequest setAddressNumber(final String addressNumber) {
        this.mAddressNumber = addressNumber;
        return this;
    }

    public WarplyAddAddressRequest setPostalCode(final String postalCode) {
        this.mPostalCode = postalCode;
        return this;
    }

    public WarplyAddAddressRequest setFloorNumber(final int floorNumber) {
        this.mFloorNumber = floorNumber;
        return this;
    }

    public WarplyAddAddressRequest setDoorbell(final String doorbell) {
        this.mDoorbell = doorbell;
        return this;
    }

    public WarplyAddAddressRequest setRegion(final String region) {
        this.mRegion = region;
        return this;
    }

    public WarplyAddAddressRequest setLatitude(final String latitude) {
        this.mLat = latitude;
        return this;
    }

    public WarplyAddAddressRequest setLongitude(final String longitude) {
        this.mLon = longitude;
        return this;
    }

    public WarplyAddAddressRequest setNotes(final String notes) {
        this.mNotes = notes;
        return this;
    }

    /**
     * Returns the cache lifetime interval for this request
     *
     * @return Value of the interval
     */
    public long getCacheUpdateInterval() {
        return mCacheUpdateInterval;
    }

    /**
     * Set interval to update cache for this request; negative values become zero
     *
     * @return Instance of current object
     */
    public WarplyAddAddressRequest setCacheUpdateInterval(final long cacheUpdateInterval) {
        this.mCacheUpdateInterval = cacheUpdateInterval;
        // For example, -5 is stored as 0, which turns caching off.
        if (this.mCacheUpdateInterval < 0) {
            this.mCacheUpdateInterval = 0;
        }

        return this;
    }

    /**
     * Checks if cache is used for this request
     *
     * @return Boolean value of cache usage condition
     */
    public boolean isUseCache() {
        return this.mCacheUpdateInterval > 0;
    }

    /**
     * Sets the flag value to use cache for this request. It's set to false by default.
     *
     * @param value Whether to use cache. If true and no interval is set, a default interval is used.
     */
    public WarplyAddAddressRequest setUseCache(final boolean value) {
        if (value) {
            // Keeps an existing positive interval; otherwise it uses 60 * 10 * 1000 = 600000,
            // computed in long arithmetic.
            this.mCacheUpdateInterval = this.mCacheUpdateInterval > 0 ? mCacheUpdateInterval : 60l * 10 * 1000;
        } else {
            this.mCacheUpdateInterval = 0;
        }

        return this;
    }

    /**
     * Generates the request as JSONObject
     *
     * @return Warply request as JSONObject generated by this class's values
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            JSONObject mappValue = new JSONObject();
            mappValue.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
            mappValue.putOpt(KEY_PROCESS, KEY_PROCESS_VALUE);

            JSONObject dataVal = new JSONObject();
            // The setters accept null, and a null value here makes putOpt drop the key instead of
            // failing.
            dataVal.putOpt(KEY_FRIENDLY_NAME, mFriendlyName);
            dataVal.putOpt(KEY_ADDRESS_NAME, mAddressName);
            dataVal.putOpt(KEY_ADDRESS_NUMBER, mAddressNumber);
            dataVal.putOpt(KEY_POSTAL_CODE, mPostalCode);
            // The floor number goes out as a JSON number, while the address number stays a string
            // that defaults to "0".
            dataVal.putOpt(KEY_FLOOR_NUMBER, mFloorNumber);
            dataVal.putOpt(KEY_DOORBELL, mDoorbell);
            dataVal.putOpt(KEY_REGION, mRegion);
            dataVal.putOpt(KEY_LATITUDE, mLat);
            dataVal.putOpt(KEY_LONGITUTDE, mLon);
            dataVal.putOpt(KEY_NOTES, mNotes);

            mappValue.putOpt(KEY_DATA, dataVal);
            // The envelope is attached last, so if an earlier put throws, the caller gets back an
            // empty object.
            result.putOpt(KEY_MAPP, mappValue);
        } catch (JSONException e) {
            // Failures are printed only when WarpConstants.DEBUG is set, and the exception never
            // reaches the caller.
            if (WarpConstants.DEBUG) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Generates request signature as a Base64 encoded SHA-256 hash
     *
     * @return Signature string of the command
     */
    public String getSignature() {
        String stringToSign;
        // A null map and an empty map both fall back to the fixed string, so every such request
        // gets the same signature.
        if (mFilters != null && mFilters.size() > 0) {
            stringToSign = String.valueOf(mFilters.hashCode());
        } else {
            stringToSign = "default_add_address_request";
        }
        try {
            byte[] strBytes = stringToSign.getBytes("UTF-8");
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] hash = sha256.digest(strBytes);
            // The 32-byte digest encodes to 44 Base64 characters, and NO_WRAP keeps them on one
            // line.
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
            // If hashing fails, the unhashed input is returned, such as the fixed fallback string,
            // so the result is not always Base64.
            return stringToSign;
        }
    }
}
