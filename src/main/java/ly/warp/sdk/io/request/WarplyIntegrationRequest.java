/*
 * Builds the JSON body for a consumer-data integration call and a cache key for it. Callers chain
 * the setters, each returning this, to fill the non-telco flag, consent flag, phone list and guid.
 * toJson then nests these under consumer_data. The cache fields tell callers through isUseCache
 * whether a reply may be reused, and getSignature gives the key. equals and hashCode look only at
 * mFilters, so the four data fields play no part in either.
 */
package ly.warp.sdk.io.request;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WarplyIntegrationRequest {


    //MAPP
    private final String KEY_MAPP = "consumer_data";

    private final String KEY_ACTION 		= "action";
    private final String KEY_ACTION_VALUE 	= "integration";

    private final String KEY_DATA = "data";

    private final String KEY_METHOD 		= "method";
    private final String KEY_METHOD_VALUE 	= "consumer_extra_data";




    /**
     * The interval in ms which repeats making a new request
     * 0 - means there is no caching
     */
    private long mCacheUpdateInterval = 0;

    /**
     * Only toJson reads these. The copy constructor copies none of them, so a copy keeps these
     * declared defaults.
     */
    private boolean mIsNonTelco = false;
    private boolean mHasAcceptedConsent = false;
    private String mGuid = "";
    private ArrayList<String> mPhoneList = new ArrayList<>();

    private HashMap<String, String> mFilters;

    /*
     * Empty constructor that does not have any filters
     */
    public WarplyIntegrationRequest(){
        mIsNonTelco = false;
        mHasAcceptedConsent = false;
        mGuid = "";
        mPhoneList = new ArrayList<>();

        mFilters = new HashMap<>();
    }

    /*
     * Copy constructor
     */
    public WarplyIntegrationRequest(WarplyIntegrationRequest copy){
        if(copy != null){
            this.mFilters = copy.mFilters;
            this.mCacheUpdateInterval = copy.mCacheUpdateInterval;
        }
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof WarplyIntegrationRequest){
            WarplyIntegrationRequest b = (WarplyIntegrationRequest) o;
            // True for the same object, for the same map instance, or for maps with equal entries.
            // A null map equals only another null map.
            return b == this || mFilters ==b.mFilters || mFilters!=null && mFilters.equals(b.mFilters);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mFilters.hashCode();
    }

    public WarplyIntegrationRequest setIsNoTelco(boolean isNoTelco) {
        this.mIsNonTelco = isNoTelco;
        return this;
    }

    public WarplyIntegrationRequest setHasAcceptedConsent(boolean mHasAcceptedConsent) {
        this.mHasAcceptedConsent = mHasAcceptedConsent;
        return this;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up in the next toJson.
     */
    public WarplyIntegrationRequest setMsisdnList(ArrayList<String> mPhoneList) {
        this.mPhoneList = mPhoneList;
        return this;
    }

    public WarplyIntegrationRequest setGuid(String guid) {
        this.mGuid = guid;
        return this;
    }

    public long getCacheUpdateInterval() {
        return mCacheUpdateInterval;
    }

    /**
     * A negative interval is clamped to 0, so for example -5 turns caching off just as 0 does.
     */
    public WarplyIntegrationRequest setCacheUpdateInterval(long mCacheUpdateInterval) {
        this.mCacheUpdateInterval = mCacheUpdateInterval;
        if(this.mCacheUpdateInterval < 0)
            this.mCacheUpdateInterval = 0;
        return this;
    }

    public boolean isUseCache(){
        return mCacheUpdateInterval>0;
    }

    /**
     * Enabling keeps an interval that is already positive and otherwise sets 600000 ms, which is
     * ten minutes. Disabling always resets it to 0.
     */
    public WarplyIntegrationRequest setUseCache(boolean useCache) {
        if(useCache)
            this.mCacheUpdateInterval = mCacheUpdateInterval>0 ? mCacheUpdateInterval : 600000L;
        else
            this.mCacheUpdateInterval = 0;
        return this;
    }

    /**
     * Result shape: consumer_data holds action "integration", method "consumer_extra_data" and a
     * data object with nonTelco, acceptedConsent, msisdnList and guid.
     */
    public JSONObject toJson(){
        JSONObject body = new JSONObject();
        try {
            JSONObject json = new JSONObject();
            json.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
            json.putOpt(KEY_METHOD, KEY_METHOD_VALUE);

            JSONObject data = new JSONObject();
            data.putOpt("nonTelco",mIsNonTelco);
            data.putOpt("acceptedConsent",mHasAcceptedConsent);
            data.putOpt("msisdnList",new JSONArray(mPhoneList));
            // putOpt skips a null value, so after setGuid(null) the guid key is left out rather
            // than written as null.
            data.putOpt("guid",mGuid);

            json.putOpt(KEY_DATA,data);
            body.putOpt(KEY_MAPP, json);


        } catch (JSONException e) {
            if(WarpConstants.DEBUG){
                e.printStackTrace();
            }
        }
        return body;
    }


    /**
     * Create a signature from the request filters
     */
    public String getSignature(){
        String message = "default_integration_request";
        // Nothing in this class adds entries to mFilters, so the message stays the fixed default
        // text and every instance yields the same token.
        if(mFilters != null && mFilters.size() > 0){
            message = String.valueOf(mFilters.hashCode());
        }

        // If hashing fails, the exception is printed and the raw message text is returned as the
        // token.
        String token = message;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(message.getBytes("UTF-8"));

            token = Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return token;
    }




}
