/*
 * Builds the JSON body for a login call from an id and password set through chained setters,
 * adding the web id and app uuid read from the Warply context each time toJson runs. The cache
 * interval fields tell callers through isUseCache whether a reply may be reused, and getSignature
 * gives the cache key. equals and hashCode consider only mFilters, so id and password do not
 * affect them.
 */
package ly.warp.sdk.io.request;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import ly.warp.sdk.Warply;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class WarplyLoginRequest {

    private final String KEY_ID 		= "id";
    private final String KEY_PASSWORD 	= "password";
    private final String KEY_WEB_ID 	= "web_id";
    private final String KEY_APP_UUID 	= "app_uuid";

    /**
     * The interval in ms which repeats making a new request
     * 0 - means there is no caching
     */
    private long mCacheUpdateInterval = 0;

    private String mId = "";
    private String mPassword = "";

    private HashMap<String, String> mFilters;

    /*
     * Empty constructor that does not have any filters
     */
    public WarplyLoginRequest(){
        mId = "";
        mPassword = "";
        mFilters = new HashMap<>();
    }

    /*
     * Copy constructor
     */
    public WarplyLoginRequest(WarplyLoginRequest copy){
        // Id and password are not copied; a copy made from null leaves mFilters null.
        if(copy != null){
            this.mFilters = copy.mFilters;
            this.mCacheUpdateInterval = copy.mCacheUpdateInterval;
        }
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof WarplyLoginRequest){
            WarplyLoginRequest b = (WarplyLoginRequest) o;
            return b == this || mFilters ==b.mFilters || mFilters!=null && mFilters.equals(b.mFilters);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The null map left by copying from null hashes to 0 here instead of failing.
        return mFilters != null ? mFilters.hashCode() : 0;
    }

    public WarplyLoginRequest setId(String id){
        this.mId = id;
        return this;
    }

    public WarplyLoginRequest setPassword(String mPassword) {
        this.mPassword = mPassword;
        return this;
    }

    public long getCacheUpdateInterval() {
        return mCacheUpdateInterval;
    }

    /**
     * Negative values are stored as 0, which turns caching off.
     */
    public WarplyLoginRequest setCacheUpdateInterval(long mCacheUpdateInterval) {
        this.mCacheUpdateInterval = mCacheUpdateInterval;
        if(this.mCacheUpdateInterval < 0)
            this.mCacheUpdateInterval = 0;
        return this;
    }

    public boolean isUseCache(){
        return mCacheUpdateInterval>0;
    }

    /**
     * true keeps a positive interval or falls back to 600000 ms (ten minutes); false resets the
     * interval to 0.
     */
    public WarplyLoginRequest setUseCache(boolean useCache) {
        if(useCache)
            this.mCacheUpdateInterval = mCacheUpdateInterval>0 ? mCacheUpdateInterval : 600000L;
        else
            this.mCacheUpdateInterval = 0;
        return this;
    }

    public JSONObject toJson(){
        JSONObject body = new JSONObject();
        try {
            // A null or empty id or password is sent as an empty string, so both keys are always
            // present.
            body.putOpt(KEY_ID, TextUtils.isEmpty(mId) ? "" : mId);
            body.putOpt(KEY_PASSWORD, TextUtils.isEmpty(mPassword) ? "" : mPassword);
            // These two values are looked up on each call, and putOpt drops either key if its
            // lookup returns null.
            body.putOpt(KEY_WEB_ID, WarpUtils.getWebId(Warply.getWarplyContext()));
            body.putOpt(KEY_APP_UUID, WarplyProperty.getAppUuid(Warply.getWarplyContext()));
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
        String message = "default_login_request";
        // No method here puts entries into mFilters, so the fixed default text is hashed and every
        // login request shares one token.
        if(mFilters != null && mFilters.size() > 0){
            message = String.valueOf(mFilters.hashCode());
        }

        // On a hashing failure the exception is printed and the plain message text is returned
        // unhashed.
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
