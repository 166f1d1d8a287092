package ly.warp.sdk.io.request;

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
 * Holds the parameters of a merchant categories request. Equality, hashing and the signature
 * depend only on the filters map, so language and cache settings never tell two requests apart.
 */
public class WarplyMerchantCategoriesRequest {

    private HashMap<String, String> mFilters;

    private long mCacheUpdateInterval = 0;

    private String mLanguage;

    private final String KEY_ACTION = "action";

    private final String KEY_ACTION_VALUE = "retrieve_categories";

    private final String KEY_LANGUAGE = "language";

    /**
     * Default Constructor.
     */
    public WarplyMerchantCategoriesRequest() {
        // The language is read once at construction from the current Warply context; later calls
        // to setLanguage override it.
        mLanguage = WarplyProperty.getLanguage(Warply.getWarplyContext());
        mFilters = new HashMap<String, String>();
    }

    /**
     * Constructor taking a default request which gets copied.
     *
     * @param pRequest request to copy
     */
    public WarplyMerchantCategoriesRequest(WarplyMerchantCategoriesRequest pRequest) {
        mLanguage = WarplyProperty.getLanguage(Warply.getWarplyContext());
        if (pRequest != null) {
            // The filters map is shared with the source request, not copied, so a change to one
            // request's filters is seen by the other.
            this.mFilters = pRequest.mFilters;
            this.mCacheUpdateInterval = pRequest.mCacheUpdateInterval;
        }
    }

    /**
     * Overrides the equals operator.
     *
     * @param pObject object which should be compared for equality.
     * @return true if both the objects hold the same values, otherwise false.
     */
    @Override
    public boolean equals(Object pObject) {
        if (pObject instanceof WarplyMerchantCategoriesRequest) {
            WarplyMerchantCategoriesRequest that = (WarplyMerchantCategoriesRequest) pObject;
            // Two requests with null filters are equal through the reference check, while a
            // null-filter request never equals one with a map.
            return (that == this) || (mFilters == that.mFilters) || (mFilters != null && mFilters.equals(that.mFilters));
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
     * Sets the language.
     *
     * @param pLanguage The language to be set.
     */
    public WarplyMerchantCategoriesRequest setLanguage(String pLanguage) {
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
     * @param pCacheUpdateInterval to be set.
     */
    public WarplyMerchantCategoriesRequest setCacheUpdateInterval(long pCacheUpdateInterval) {
        mCacheUpdateInterval = pCacheUpdateInterval;
        // Negative intervals are stored as zero, which disables caching in isUseCache.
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
    public WarplyMerchantCategoriesRequest setUseCache(boolean pUseCache) {
        // Turning caching on keeps an existing positive interval and otherwise falls back to ten
        // minutes, 600000 ms. Turning it off resets the interval to zero and loses any custom
        // value.
        mCacheUpdateInterval = (pUseCache ? (mCacheUpdateInterval > 0 ? mCacheUpdateInterval : DateUtils.MINUTE_IN_MILLIS * 10) : 0);
        return this;
    }

    /**
     * @return the request as JSONObject.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            // Only the action and language are sent; the filters never reach the JSON body.
            result.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
            result.putOpt(KEY_LANGUAGE, mLanguage);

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
        // An empty or null filter map falls back to a fixed name, so every such request shares one
        // signature. A filter hash is an int, so different filters can still collide.
        String signature = ((mFilters != null) && (mFilters.size() > 0) ? String.valueOf(mFilters.hashCode()) : "default_shopcategories_request");
        try {
            MessageDigest digester = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digester.digest(signature.getBytes("UTF-8"));
            // NO_WRAP keeps the Base64 output on one line, so a 32-byte SHA-256 digest becomes a
            // 44-character string.
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only when hashing fails; the raw hash text or fixed name is returned instead of
        // a digest.
        return signature;
    }

}
