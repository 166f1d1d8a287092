/*
 * Builds the JSON body for a password change and derives a cache signature for it. The channel is
 * fixed to "mobile", and the old and new passwords come from chained setters. Equality, hashing
 * and the signature depend only on the filter map, and the cache interval changes only through the
 * cache setters.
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

public class WarplyChangePasswordRequest {
    private final String KEY_CHANNEL = "channel";
    private final String KEY_OLD_PASSWORD = "old_password";
    private final String KEY_NEW_PASSWORD = "new_password";
    private HashMap<String, String> mFilters;
    private long mCacheUpdateInterval = 0;
    /**
     * Both passwords start empty. Setting one to null makes toJson leave its key out, because
     * putOpt skips null values.
     */
    private String mOldPassword = "";
    private String mNewPassword = "";

    public WarplyChangePasswordRequest() {
        mFilters = new HashMap<>();
    }

    /**
     * Shares the source's filter map and copies its interval, but does not copy the passwords. A
     * null argument leaves the filters null.
     */
    public WarplyChangePasswordRequest(WarplyChangePasswordRequest request) {
        if (request != null) {
            mFilters = request.mFilters;
            mCacheUpdateInterval = request.mCacheUpdateInterval;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof WarplyChangePasswordRequest) {
            WarplyChangePasswordRequest that = (WarplyChangePasswordRequest) obj;
            // Passwords and cache settings play no part in equality.
            return that == this || mFilters == that.mFilters || (mFilters != null && mFilters.equals(that.mFilters));
        } else return false;
    }

    @Override
    public int hashCode() {
        return mFilters.hashCode();
    }

    public WarplyChangePasswordRequest setOldPassword(String oldPassword) {
        mOldPassword = oldPassword;
        return this;
    }

    public WarplyChangePasswordRequest setNewPassword(String newPassword) {
        mNewPassword = newPassword;
        return this;
    }

    public long getCacheUpdateInterval() {
        return mCacheUpdateInterval;
    }

    /**
     * Negative values are clamped, so -1 is stored as 0.
     */
    public WarplyChangePasswordRequest setCacheUpdateInterval(long intervalInMillis) {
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
     * Enabling keeps a positive interval or else sets 600000 ms; disabling sets 0.
     */
    public WarplyChangePasswordRequest setUseCache(boolean isUseCache) {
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
            jsonData.putOpt(KEY_CHANNEL, "mobile");
            jsonData.putOpt(KEY_OLD_PASSWORD, mOldPassword);
            jsonData.putOpt(KEY_NEW_PASSWORD, mNewPassword);

        } catch (JSONException e) {
            // The error is printed only in debug builds, and whatever was already put is still
            // returned.
            if (WarpConstants.DEBUG)
                e.printStackTrace();
        }

        return jsonData;
    }

    public String getSignature() {
        String key = "default_change_password_request";
        // A null or empty filter map hashes the fixed key, so every such request gets the same
        // signature.
        if (mFilters != null && mFilters.size() > 0) {
            key = String.valueOf(mFilters.hashCode());
        }

        String hashedKey = key;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] hashedKeyBytes = messageDigest.digest(key.getBytes("UTF-8"));
            // The 32 digest bytes encode to 44 Base64 characters; on failure the plain key is
            // returned.
            hashedKey = Base64.encodeToString(hashedKeyBytes, Base64.NO_WRAP);
        } catch (NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return hashedKey;
    }
}
