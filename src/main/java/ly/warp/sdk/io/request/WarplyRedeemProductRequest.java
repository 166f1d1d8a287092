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
 * <p>Representation of the request that will redeem a ProductVO. In order to do that, can build the object using
 * the available methods</p>
 *
 */
public class WarplyRedeemProductRequest {

    private final String KEY_ACTION = "action";
    /**
     * This is a fixed action value with the fixed cause "coupon", sent with every request of this
     * class.
     */
    private final String KEY_ACTION_VALUE = "vcurrency_purchase";
    private final String KEY_MERCHANT_ID = "merchant_id";
    private final String KEY_PRODUCT_ID = "product_id";
    private final String KEY_PRODUCT_UUID = "product_uuid";
    private final String KEY_CAUSE = "cause";
    private final String KEY_CAUSE_VALUE = "coupon";
    
    /**
     * Only this map drives equals, hashCode and getSignature. The SKU and UUID are not part of it.
     */
    private HashMap<String, String> mFilters;
    private long mCacheUpdateInterval;
    private String mId;
    private String mUuid;

    /**
     * Public Constructor of the class
     *
     */
    public WarplyRedeemProductRequest() {
        //Setup Values
        mCacheUpdateInterval = 0;
        mId = "";
        mUuid = "";
        //Create Cache Checker
        mFilters = new HashMap<String, String>();
    }

    /**
     * Public Constructor of the class. Takes over the filters and the cache interval of another request.
     *
     * @param request request to take the filters and cache interval from
     */
    public WarplyRedeemProductRequest(WarplyRedeemProductRequest request) {
        //Setup Values
        mCacheUpdateInterval = 0;
        mId = "";
        mUuid = "";
        //Share the filters map and copy the cache interval
        if (request != null) {
            mFilters = request.mFilters;
            mCacheUpdateInterval = request.mCacheUpdateInterval;
        }
    }

    /**
     * Equality looks only at the filters, so two requests for different products with equal
     * filters compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof WarplyRedeemProductRequest) {
            WarplyRedeemProductRequest request = (WarplyRedeemProductRequest) o;
            return (request == this) || (mFilters == request.mFilters) || (mFilters != null && mFilters.equals(request.mFilters));
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mFilters.hashCode();
    }

    //#### Request object setters ####

    /**
     * Sets the SKU id of the product
     *
     * @param id {@link String} SKU id of the product
     * @return {@link ly.warp.sdk.io.request.WarplyRedeemProductRequest}
     */
    public WarplyRedeemProductRequest setSku(String id) {
        mId = id;
        return this;
    }

    /**
     * Sets the UUID of the product
     *
     * @param uuid {@link String} UUID of the product
     * @return {@link ly.warp.sdk.io.request.WarplyRedeemProductRequest}
     */
    public WarplyRedeemProductRequest setUuid(String uuid) {
        mUuid = uuid;
        return this;
    }

    /**
     * Gets the time interval of this cache operation. If its value is 0 then its ignored.
     *
     * @return {@link long}
     */
    public long getCacheUpdateInterval() {
        return mCacheUpdateInterval;
    }

    /**
     * Sets the time interval for which the cache will be assumed as valid. Once the specified time
     * has passed, the cached data will be retrieved. The time is set in miliseconds. If the time is
     * zero, cache is disabled for this requests.
     *
     * @param milis {@link long} value of the time in miliseconds
     * @return {@link ly.warp.sdk.io.request.WarplyRedeemProductRequest}
     */
    public WarplyRedeemProductRequest setCacheUpdateInterval(long milis) {
        mCacheUpdateInterval = milis;
        if (mCacheUpdateInterval < 0) {
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    /**
     * Verify if the request is using cache. (Cache interval time greater than 0 seconds)
     *
     * @return {@link boolean} True if using cache and False if not using cache
     */
    public boolean isUseCache() {
        return mCacheUpdateInterval > 0;
    }

    /**
     * Setup if the request will use cache. Returns the same request, allowing chaining methods.
     *
     * @param useCache {@link boolean} True if should use cache or False if not
     * @return {@link ly.warp.sdk.io.request.WarplyRedeemProductRequest}
     */
    public WarplyRedeemProductRequest setUseCache(boolean useCache) {
        if (useCache) {
            //Default interval of 10 minutes
            mCacheUpdateInterval = (mCacheUpdateInterval > 0 ? mCacheUpdateInterval : 600000L);
        } else {
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    /**
     * Transforms the content of this object into a JSON representation
     *
     * @return {@link org.json.JSONObject} object with the JSON object
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
            // The merchant id is read from the platform context each time toJson is called, not
            // when the request is built. putOpt drops the key when the lookup gives null.
            json.putOpt(KEY_MERCHANT_ID, WarplyProperty.getMerchantId(Warply.getWarplyContext()));
            // setSku stores its value in mId, which is sent under product_id. A null SKU or UUID
            // removes its key.
            json.putOpt(KEY_PRODUCT_ID, mId);
            json.putOpt(KEY_PRODUCT_UUID, mUuid);
            json.putOpt(KEY_CAUSE, KEY_CAUSE_VALUE);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Generates the signature of this request. In order to do that, creates a sha256 string based in
     * the filters used for this object.
     *
     * @return {@link String} Signature from this object. From the filters used to create it
     */
    public String getSignature() {
        String defaultSignature = "default_redeem_product_request";
        // A null or empty filters map yields one fixed signature: the SHA-256 of this string,
        // Base64 NO_WRAP, 44 characters. All such requests share it.
        if (mFilters == null || mFilters.size() <= 0) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] hash = digest.digest(defaultSignature.getBytes("UTF-8"));
                return Base64.encodeToString(hash, Base64.NO_WRAP);
            } catch (NullPointerException exception) {
                exception.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // This is reached only if hashing fails. It returns the plain text, not a digest.
            return defaultSignature;
        }
        // The digest input is the decimal text of the map's hash code. Maps with equal hash codes
        // produce equal signatures.
        String hashKey = String.valueOf(mFilters.hashCode());
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(hashKey.getBytes("UTF-8"));
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (NullPointerException exception) {
            exception.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return hashKey;
    }
}
