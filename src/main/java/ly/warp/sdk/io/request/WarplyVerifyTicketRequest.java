/*
 * Builds the JSON body for verifying a ticket for a given guid, adding the app UUID, and derives a
 * cache signature. Callers chain setGuid and setTicket, then call toJson, which reads the app UUID
 * from the global Warply context each time, so that context must already be set. The signature,
 * equality and hash use only the filter map, never the ticket or the guid.
 */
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

public class WarplyVerifyTicketRequest {
    // Keys for Json
    private final String KEY_GUID = "guid"; // String
    private final String KEY_APP_UUID = "app_uuid"; // String
    private final String KEY_TICKET = "ticket"; // String

    /**
     * Empty after the no-arg constructor and never filled here. A copy from a null request leaves
     * it null, and then hashCode throws.
     */
    private HashMap<String, String> mFilters;

    private long mCacheUpdateInterval = 0;
    private String mTicket = "";
    /**
     * Both the ticket and the guid default to empty strings, so unset values go out as "".
     */
    private String mGuid = "";

    public WarplyVerifyTicketRequest() {
        mFilters = new HashMap<String, String>();
    }

    /**
     * Carries over the same map object and the interval. The ticket and guid are not copied.
     */
    public WarplyVerifyTicketRequest(WarplyVerifyTicketRequest request) {
        if (request != null) {
            mFilters = request.mFilters;
            mCacheUpdateInterval = request.mCacheUpdateInterval;
        }

    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof WarplyVerifyTicketRequest) {
            WarplyVerifyTicketRequest request = (WarplyVerifyTicketRequest) o;
            return request == this || (request != null && this.mFilters == request.mFilters || this.mFilters != null
                    && this.mFilters.equals(request.mFilters));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.mFilters.hashCode();
    }

    // Setters

    public WarplyVerifyTicketRequest setTicket(String ticket) {
        this.mTicket = ticket;
        return this;
    }

    public WarplyVerifyTicketRequest setGuid(String guid) {
        this.mGuid = guid;
        return this;
    }

    public long getCacheUpdateInterval() {
        return mCacheUpdateInterval;
    }

    /**
     * A negative interval is stored as 0, which disables caching.
     */
    public WarplyVerifyTicketRequest setCacheUpdateInterval(long cache_update_interval) {
        this.mCacheUpdateInterval = cache_update_interval;
        if (cache_update_interval < 0)
            this.mCacheUpdateInterval = 0;
        return this;
    }

    public boolean isUseCache() {
        return this.mCacheUpdateInterval > 0;
    }

    public WarplyVerifyTicketRequest setUseCache(boolean use_cache) {
        // Enabling caching keeps a positive interval or otherwise uses 600000, and disabling it
        // stores 0.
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

            // Guid
            json.putOpt(KEY_GUID, this.mGuid);

            // App_uuid
            json.putOpt(KEY_APP_UUID, WarplyProperty.getAppUuid(Warply.getWarplyContext()));

            // Ticket
            json.putOpt(KEY_TICKET, this.mTicket);

        } catch (JSONException e) {
            // Printed only in debug builds, and the partly built object is still returned.
            if (WarpConstants.DEBUG)
                e.printStackTrace();
        }

        return json;
    }

    public String getSignature(){
        String cache_key;
        // An empty map yields the fixed default key, so all ticket requests built this way share
        // one signature.
        if (this.mFilters != null && this.mFilters.size() > 0)
            cache_key = String.valueOf(this.mFilters.hashCode());
        else
            cache_key = "default_verify_ticket_request";

        try {
            MessageDigest md;
            md = MessageDigest.getInstance("SHA-256");
            // SHA-256 over the key's UTF-8 bytes gives 32 bytes, which NO_WRAP Base64 turns into
            // 44 characters.
            byte[] messageDigest = md.digest(cache_key.getBytes("UTF-8"));

            return Base64.encodeToString(messageDigest, Base64.NO_WRAP);
        } catch (NullPointerException e){
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e1){
            e1.printStackTrace();
        } catch (UnsupportedEncodingException e2){
            e2.printStackTrace();
        }

        // Used only when hashing or encoding threw, and it returns the raw key.
        return cache_key;
    }
}
