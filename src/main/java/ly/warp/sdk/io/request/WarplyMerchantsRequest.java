package ly.warp.sdk.io.request;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import ly.warp.sdk.Warply;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the parameters of a merchants request.
 */
public class WarplyMerchantsRequest {

    /**
     * Equality, hashing and the signature use only this map; categories, tags, location and the
     * other fields never affect them.
     */
    private HashMap<String, String> mFilters;

    private long mCacheUpdateInterval = 0;

    private boolean mIsMultilingual = false;

    private ArrayList<String> mCategories = new ArrayList<String>();
    
    /**
     * By default is false
     */
    private boolean mDefaultShown = false;

    private ArrayList<String> mTags = new ArrayList<String>();

    private String mUuid = "";

    private int mDistance = 0;

    private ArrayList<Double> mCenter = new ArrayList<>();

    private String mLanguage;

    private final String KEY_ACTION = "action";

    private final String KEY_ACTION_VALUE = "get_by_parent";

    private final String KEY_ACTION_VALUE_MULTILINGUAL = "retrieve_multilingual";

    private final String KEY_ACTIVE = "active"; 

    private final String KEY_DEFAULT_SHOWN = "default_shown";

    private final String KEY_LANGUAGE = "language";

    private final String KEY_LOCATION = "location";

    private final String KEY_CATEGORIES = "categories";

    private final String KEY_TAGS = "tags";

    private final String KEY_UUID = "uuid";

    private final String KEY_CENTER = "center";

    private final String KEY_DISTANCE = "distance";

    private final String KEY_PARENT_UUIDS = "parent_uuids";

    private ArrayList<String> mParentUuids = new ArrayList<String>();

    /**
     * Default Constructor.
     */
    public WarplyMerchantsRequest() {
        mLanguage = WarplyProperty.getLanguage(Warply.getWarplyContext());
        mFilters = new HashMap<String, String>();
    }

    /**
     * Constructor taking a default request which gets copied.
     *
     * @param pRequest request to copy
     */
    public WarplyMerchantsRequest(WarplyMerchantsRequest pRequest) {
        // Only the filters reference and cache interval are carried over. Categories, tags,
        // center, distance, uuids and the multilingual flag keep their defaults, and the language
        // is read again from the current context.
        mLanguage = WarplyProperty.getLanguage(Warply.getWarplyContext());
        if (pRequest != null) {
            // The map is shared rather than copied, so both requests see later changes to it.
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
        if (pObject instanceof WarplyMerchantsRequest) {
            WarplyMerchantsRequest that = (WarplyMerchantsRequest) pObject;
            // Requests with null filters compare equal to each other and never to a request
            // holding a map.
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
     * Set the parent uuids to the request.
     */
    public WarplyMerchantsRequest setParentUuids(ArrayList<String> pParentUuids){
    	// The list is stored by reference; a later change to it by the caller changes what toJson
    	// sends.
    	mParentUuids = pParentUuids;
    	return this;
    }
    
    /**
     * Set if the request is multilingual.
     */
    public WarplyMerchantsRequest setIsMultilingual(boolean pIsMultilingual){
    	mIsMultilingual = pIsMultilingual;
    	return this;
    }
    
    /**
     * Set the categories to the request.
     */
    public WarplyMerchantsRequest setCategories(ArrayList<String> pCategories){
    	mCategories = pCategories;
    	return this;
    }
    
    /**
     * Set the default value to the request.
     */
    public WarplyMerchantsRequest setDefault(boolean pDefaultShown){
    	mDefaultShown = pDefaultShown;
    	return this;
    }
    
    /**
     * Set the center values to the request.
     */
    public WarplyMerchantsRequest setCenter(ArrayList<Double> pCenter){
    	mCenter = pCenter;
    	return this;
    }
    
    /**
     * Set the distance to the request.
     */
    public WarplyMerchantsRequest setDistance(int pDistance){
    	mDistance = pDistance;
    	return this;
    }
    
    /**
     * Set the tags to the request.
     */
    public WarplyMerchantsRequest setTags(ArrayList<String> pTags){
    	mTags = pTags;
    	return this;
    }
    
    /**
     * Set the merchant uuid to the request.
     */
    public WarplyMerchantsRequest setMerchantUuid(String pUuid){
    	mUuid = pUuid;
    	return this;
    }

    /**
     * Sets the language.
     *
     * @param pLanguage The language to be set.
     */
    public WarplyMerchantsRequest setLanguage(String pLanguage) {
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
    public WarplyMerchantsRequest setCacheUpdateInterval(long pCacheUpdateInterval) {
        mCacheUpdateInterval = pCacheUpdateInterval;
        // Negative intervals become zero, which means no caching.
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
    public WarplyMerchantsRequest setUseCache(boolean pUseCache) {
        // Enabling caching keeps a positive interval or defaults to ten minutes, 600000 ms;
        // disabling it sets zero and discards the previous interval.
        mCacheUpdateInterval = (pUseCache ? (mCacheUpdateInterval > 0 ? mCacheUpdateInterval : DateUtils.MINUTE_IN_MILLIS * 10) : 0);
        return this;
    }

    /**
     * @return the request as JSONObject.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
        	//Check if is multilingual
        	if(mIsMultilingual){
        		result.putOpt(KEY_ACTION, KEY_ACTION_VALUE_MULTILINGUAL);
        		
        		result.putOpt(KEY_ACTIVE, true);
        		
        		// A null categories list passed to setCategories reaches this JSONArray
        		// constructor unchecked.
        		result.putOpt(KEY_CATEGORIES, new JSONArray(mCategories));
        		
        		// A false flag is sent as an explicit JSON null rather than false, so only true
        		// ever reaches the server as a boolean.
        		result.putOpt(KEY_DEFAULT_SHOWN, (mDefaultShown ? mDefaultShown : JSONObject.NULL));
        		
        		result.putOpt(KEY_LANGUAGE, mLanguage);
        		
        		// Location is sent only when both a non-zero distance and a non-empty center
        		// exist; otherwise the key is present with JSON null.
        		if(mDistance != 0 && mCenter != null && mCenter.size() > 0){
        			JSONObject jsonLocation = new JSONObject();
        			jsonLocation.putOpt(KEY_CENTER, new JSONArray(mCenter));
        			jsonLocation.putOpt(KEY_DISTANCE, mDistance);
        			
        			result.putOpt(KEY_LOCATION, jsonLocation);
        			// Center and distance go both inside the location object and again at the top
        			// level, so both places carry the same values.
        			result.putOpt(KEY_CENTER, new JSONArray(mCenter));
        			result.putOpt(KEY_DISTANCE, mDistance);
        		}else{
        			result.putOpt(KEY_LOCATION, JSONObject.NULL);
        		}
        		        		
        		// Null and empty parent uuid lists are both sent as JSON null, never as an empty
        		// array.
        		if(mParentUuids == null || mParentUuids.size() == 0)
        			result.putOpt(KEY_PARENT_UUIDS, JSONObject.NULL);
        		else
        			result.putOpt(KEY_PARENT_UUIDS, new JSONArray(mParentUuids));
        		
        		result.putOpt(KEY_TAGS, (mTags != null && mTags.size() > 0) ? new JSONArray(mTags) : JSONObject.NULL);
        		
        		// The uuid key is left out entirely when empty, unlike the other optional fields,
        		// which are sent as null.
        		if(!TextUtils.isEmpty(mUuid))
        			result.putOpt(KEY_UUID, mUuid);
        		
        	}else{
        		// The non-multilingual form carries only the action and ignores every other field.
        		result.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
        	}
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
        // Null or empty filters fall back to a fixed name, giving all such requests the same
        // signature; filter hashes are ints and can collide.
        String signature = ((mFilters != null) && (mFilters.size() > 0) ? String.valueOf(mFilters.hashCode()) : "default_shops_request");
        try {
            MessageDigest digester = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digester.digest(signature.getBytes("UTF-8"));
            // With NO_WRAP the 32-byte digest encodes to a single 44-character line.
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Only on a hashing failure is the undigested hash text or fixed name returned.
        return signature;
    }
}
