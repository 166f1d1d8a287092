package ly.warp.sdk.io.request;

import android.text.TextUtils;
import android.text.format.DateUtils;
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
 * The request gives the possibility to search for a product by filter arguments.
 */
public class WarplyProductsRequest {
    /**
     * The filters for the request.
     */
    private HashMap<String, String> mFilters;

    /**
     * The cache update interval.
     */
    private long mCacheUpdateInterval = 0;

    /**
     * The product category.
     */
    private String mProductsCategory;

    /**
     * The key for getting the action.
     */
    private final String KEY_ACTION = "action";

    /**
     * The key for getting the merchant id.
     */
    private final String KEY_MERCHANT_ID = "merchant_id";

    /**
     * The key for getting the language.
     */
    private final String KEY_LANGUAGE = "language";

    /**
     * The key for getting the filters.
     */
    private final String KEY_FILTERS = "filters";

    /**
     * The key for getting the category name.
     */
    private final String KEY_CATEGORY_NAME = "category_name";

    /**
     * By default the action value is "get_all_multilingual".
     */
    private final String KEY_ACTION_VALUE = "get_all_multilingual";

    /**
     * The chosen language.
     */
    private String mLanguage;

    /**
     * Default Constructor.
     */
    public WarplyProductsRequest() {
        // The empty category means no filter; toJson then sends category_name as JSON null.
        mProductsCategory = "";
        mLanguage = WarplyProperty.getLanguage(Warply.getWarplyContext());
        mFilters = new HashMap<String, String>();
    }

    /**
     * Constructor taking a default request which gets copied.
     *
     * @param pRequest request to copy.
     */
    public WarplyProductsRequest(WarplyProductsRequest pRequest) {
        mProductsCategory = "";
        // Only filters and cache interval are copied; the category resets to empty and the
        // language is read again from the context.
        mLanguage = WarplyProperty.getLanguage(Warply.getWarplyContext());
        if (pRequest != null) {
            // The filters map is shared by reference with the source request.
            this.mFilters = pRequest.mFilters;
            this.mCacheUpdateInterval = pRequest.mCacheUpdateInterval;
        }
    }

    /**
     * Overrides the equals operator.
     *
     * @param pObject pObject which should be compared for equality.
     * @return true if both the objects hold the same values, otherwise false.
     */
    @Override
    public boolean equals(Object pObject) {
        if (pObject instanceof WarplyProductsRequest) {
            WarplyProductsRequest that = (WarplyProductsRequest) pObject;
            // Two null filter maps compare equal; null against a map never does. The category
            // and the language must match too.
            return (that == this) || ((mFilters == that.mFilters) || (mFilters != null && mFilters.equals(that.mFilters)))
                    && TextUtils.equals(mProductsCategory, that.mProductsCategory) && TextUtils.equals(mLanguage, that.mLanguage);
        }
        return false;
    }

    /**
     * Overrides the hashCode operator.
     *
     * @return the hashCode of the object.
     */
    @Override
    public int hashCode() {
        return mFilters != null ? mFilters.hashCode() : 0;
    }

    /**
     * Apply a product filter to the request.
     *
     * @param pProductsFilter the category name to filter the products by.
     */
    public WarplyProductsRequest setProductFilter(String pProductsFilter) {
        this.mProductsCategory = pProductsFilter;
        return this;
    }

    /**
     * Sets the language.
     *
     * @param pLanguage the language to be set.
     */
    public WarplyProductsRequest setLanguage(String pLanguage) {
        this.mLanguage = pLanguage;
        return this;
    }

    /**
     * @return the cache update interval.
     */
    public long getCacheUpdateInterval() {
        return mCacheUpdateInterval;
    }

    /**
     * @param pCacheUpdateInterval the cache update interval to be set.
     */
    public WarplyProductsRequest setCacheUpdateInterval(long pCacheUpdateInterval) {
        mCacheUpdateInterval = pCacheUpdateInterval;
        // Negative intervals are stored as zero, disabling caching.
        if (pCacheUpdateInterval < 0) mCacheUpdateInterval = 0;
        return this;
    }

    /**
     * @return flag indicating usage of caching.
     */
    public boolean isUseCache() {
        return (mCacheUpdateInterval > 0);
    }

    /**
     * Sets the flag of using cache.
     *
     * @param pUseCache flag of using cache
     */
    public WarplyProductsRequest setUseCache(boolean pUseCache) {
        // Enabling caching keeps a positive interval or sets ten minutes, 600000 ms; disabling
        // sets zero.
        mCacheUpdateInterval = (pUseCache ? (mCacheUpdateInterval > 0 ? mCacheUpdateInterval : DateUtils.MINUTE_IN_MILLIS * 10) : 0);
        return this;
    }

    /**
     * @return the request as JSONObject.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
            result.putOpt(KEY_LANGUAGE, mLanguage);
            // The merchant id is looked up from the context on every call, not stored in the
            // request.
            result.putOpt(KEY_MERCHANT_ID, WarplyProperty.getMerchantId(Warply.getWarplyContext()));

            JSONObject filters = new JSONObject();
            // The filters object is always sent; null and empty categories both become JSON null
            // here.
            filters.put(KEY_CATEGORY_NAME, TextUtils.isEmpty(mProductsCategory) ? JSONObject.NULL : mProductsCategory);
            result.put(KEY_FILTERS, filters);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * @return the signature of the request. (hashCode encoded using BASE64); if an error occurs
     * then return the hashCode.
     */
    public String getSignature() {
        // Empty or null filters fall back to a fixed name; the category and the language tell
        // the requests apart.
        String signature = ((mFilters != null) && (mFilters.size() > 0) ? String.valueOf(mFilters.hashCode()) : "default_products_request")
                + "|" + mProductsCategory + "|" + mLanguage;
        try {
            MessageDigest digester = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digester.digest(signature.getBytes("UTF-8"));
            // NO_WRAP yields one 44-character line from the 32-byte digest.
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Returned only when hashing fails; it is the raw text that would have been digested.
        return signature;
    }

}
