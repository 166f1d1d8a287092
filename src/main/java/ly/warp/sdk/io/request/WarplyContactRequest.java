/*
 * Builds the JSON body for submitting a contact message and derives a cache signature for it. The
 * body has a fixed "addContact" action plus a subject, name, email, phone number and message, each
 * set through chained setters. toJson writes every field key even when its value is null or empty.
 * Equality, hashing and the signature depend only on the filter map, and the cache interval
 * changes only through the cache setters.
 */
package ly.warp.sdk.io.request;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class WarplyContactRequest {
    private final String KEY_ACTION = "action";
    private final String KEY_ACTION_VALUE = "addContact";
    private final String KEY_SUBJECT = "contact_type";
    private final String KEY_NAME = "name";
    private final String KEY_EMAIL = "email";
    private final String KEY_MSISDN = "msisdn";
    private final String KEY_MESSAGE = "message";
    private HashMap<String, String> mFilters;
    private long mCacheUpdateInterval = 0;
    /**
     * The contact fields start empty. The setters accept null, and toJson turns null into "".
     */
    private String mSubject = "";
    private String mName = "";
    private String mEmail = "";
    private String mMsisdn = "";
    private String mMessage = "";

    public WarplyContactRequest() {
        mFilters = new HashMap<>();
    }

    /**
     * Shares the source's filter map and copies its interval, but does not copy the contact
     * fields. A null argument leaves the filters null.
     */
    public WarplyContactRequest(WarplyContactRequest request) {
        if (request != null) {
            mFilters = request.mFilters;
            mCacheUpdateInterval = request.mCacheUpdateInterval;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof WarplyContactRequest) {
            WarplyContactRequest that = (WarplyContactRequest) obj;
            // Contact fields and cache settings play no part in equality.
            return that == this || mFilters == that.mFilters || (mFilters != null && mFilters.equals(that.mFilters));
        } else return false;
    }

    @Override
    public int hashCode() {
        return mFilters.hashCode();
    }

    public WarplyContactRequest setContactSubject(String subject) {
        mSubject = subject;
        return this;
    }

    public WarplyContactRequest setContactName(String name) {
        mName = name;
        return this;
    }

    public WarplyContactRequest setContactEmail(String email) {
        mEmail = email;
        return this;
    }

    public WarplyContactRequest setContactNumber(String msisdn) {
        mMsisdn = msisdn;
        return this;
    }

    public WarplyContactRequest setContactMessage(String message) {
        mMessage = message;
        return this;
    }

    public long getCacheUpdateInterval() {
        return mCacheUpdateInterval;
    }

    /**
     * Negative values are clamped, so -1 is stored as 0.
     */
    public WarplyContactRequest setCacheUpdateInterval(long intervalInMillis) {
        mCacheUpdateInterval = intervalInMillis;
        if (intervalInMillis < 0) {
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    public boolean isUseCache() {
        return mCacheUpdateInterval > 0;
    }

    /**
     * Enabling keeps a positive interval or else sets 600000 ms, ten minutes; disabling sets 0.
     */
    public WarplyContactRequest setUseCache(boolean isUseCache) {
        if (isUseCache) {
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
            jsonData.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
            // TextUtils.isEmpty treats null as empty, so each key is always written, while putOpt
            // alone would drop a key whose value is null. A null subject therefore gives
            // "contact_type":"".
            jsonData.putOpt(KEY_SUBJECT, TextUtils.isEmpty(mSubject) ? "" : mSubject);
            jsonData.putOpt(KEY_NAME, TextUtils.isEmpty(mName) ? "" : mName);
            jsonData.putOpt(KEY_EMAIL, TextUtils.isEmpty(mEmail) ? "" : mEmail);
            jsonData.putOpt(KEY_MSISDN, TextUtils.isEmpty(mMsisdn) ? "" : mMsisdn);
            jsonData.putOpt(KEY_MESSAGE, TextUtils.isEmpty(mMessage) ? "" : mMessage);
        } catch (JSONException e) {
            // The error is printed only in debug builds, and the partial object is still returned.
            if (WarpConstants.DEBUG)
                e.printStackTrace();
        }

        return jsonData;
    }

    public String getSignature() {
        String key = "default_contact_request";
        // A null or empty filter map hashes the fixed key, so all such requests share one
        // signature.
        if (mFilters != null && mFilters.size() > 0) {
            key = String.valueOf(mFilters.hashCode());
        }

        String hashedKey = key;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] hashedKeyBytes = messageDigest.digest(key.getBytes("UTF-8"));
            // The 32 digest bytes encode to 44 Base64 characters; on failure the unhashed key is
            // returned.
            hashedKey = Base64.encodeToString(hashedKeyBytes, Base64.NO_WRAP);
        } catch (NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return hashedKey;
    }
}
