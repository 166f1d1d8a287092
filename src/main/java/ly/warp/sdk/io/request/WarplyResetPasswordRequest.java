/*
 * Builds the JSON body for setting a new password. The channel and app uuid are always sent, and
 * the confirmation token and OTP fields are added only when present. The result is either a
 * token-based or an OTP-based request, depending on which setters were called before toJson. A
 * filter map, compared by equals and hashed by getSignature, and a cache interval sit beside the
 * body as in the other request types.
 */
package ly.warp.sdk.io.request;

import android.text.TextUtils;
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

public class WarplyResetPasswordRequest {

    /**
     * Reset password parameters
     */
    private final String KEY_CHANNEL = "channel";
    // The active channel, always mobile
    private final String KEY_APP_UUID = "app_uuid";
    // App uuid
    private final String KEY_CONF_TOKEN = "conf_token";
    // Confirmation token to change a password
    private final String KEY_NEW_PASS = "new_password";
    // New Warply user login password
    private final String KEY_CONF_CODE = "conf_code";
    // OTP needed for change password if needed
    private final String KEY_OTP_UUID = "otp_uuid";
    // The uuid of the OTP

    private long mCacheUpdateInterval = 0;
    private HashMap<String, String> mFilters;

    /**
     * All four payload strings start empty, and toJson treats empty as absent for the token and
     * the OTP.
     */
    private String mConfToken = "";
    private String mNewPassword = "";
    private String mOtp = "";
    private String mOtpUuid = "";

    public WarplyResetPasswordRequest() {
        mFilters = new HashMap<>();
    }

    /**
     * Only the filter map reference and cache interval carry over; the token, password and OTP
     * fields stay empty in the copy.
     */
    public WarplyResetPasswordRequest(WarplyResetPasswordRequest request) {
        if (request != null) {
            mFilters = request.mFilters;
            mCacheUpdateInterval = request.mCacheUpdateInterval;
        }
    }

    /**
     * The token, password and OTP are not compared, so requests with equal filter maps are equal
     * even with different passwords.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof WarplyResetPasswordRequest) {
            WarplyResetPasswordRequest request = (WarplyResetPasswordRequest) other;
            return request == this
                    || mFilters == request.mFilters
                    || (mFilters != null && mFilters.equals(request.mFilters));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return mFilters.hashCode();
    }

    /**
     * The new password is written unconditionally, so an empty value is still sent as new_password
     * "". A null value is left out by putOpt.
     */
    public WarplyResetPasswordRequest setPassword(String newPassword) {
        mNewPassword = newPassword;
        return this;
    }

    public WarplyResetPasswordRequest setConfToken(String token) {
        mConfToken = token;
        return this;
    }

    public WarplyResetPasswordRequest setOtp(String otp) {
        mOtp = otp;
        return this;
    }

    /**
     * The OTP uuid is used only when an OTP is also set; setting the uuid alone adds nothing to
     * the body.
     */
    public WarplyResetPasswordRequest setOtpUuid(String otpUuid) {
        mOtpUuid = otpUuid;
        return this;
    }

    public long getCacheUpdateInterval() {
        return mCacheUpdateInterval;
    }

    /**
     * Values below zero are clamped to 0, and 0 disables caching.
     */
    public WarplyResetPasswordRequest setCacheUpdateInterval(long time) {
        mCacheUpdateInterval = time;
        if (time < 0) {
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    public boolean isUseCache() {
        return mCacheUpdateInterval > 0;
    }

    /**
     * Switching caching on gives 600000 only when the interval was 0, and switching it off always
     * resets it to 0.
     */
    public WarplyResetPasswordRequest setUseCache(boolean useCache) {
        if (useCache) {
            // Default interval of 10 minutes
            mCacheUpdateInterval = mCacheUpdateInterval > 0 ? mCacheUpdateInterval : 600000L;
        } else {
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt(KEY_CHANNEL, "mobile");
            jsonObject.putOpt(KEY_APP_UUID, WarplyProperty.getAppUuid(Warply.getWarplyContext()));
            // A token of null or "" leaves conf_token out entirely rather than sending an empty
            // value.
            if (!TextUtils.isEmpty(mConfToken)) {
                jsonObject.putOpt(KEY_CONF_TOKEN, mConfToken);
            }
            jsonObject.putOpt(KEY_NEW_PASS, mNewPassword);
            // conf_code and otp_uuid are added only as a pair. With otp "1234" and no uuid set,
            // conf_code is sent alongside otp_uuid "", and an empty otp omits both keys.
            if (!TextUtils.isEmpty(mOtp)) {
                jsonObject.putOpt(KEY_CONF_CODE, mOtp);
                jsonObject.putOpt(KEY_OTP_UUID, mOtpUuid);
            }
        } catch (JSONException e) {
            // The object is returned even after a JSONException, holding the keys put before it.
            if (WarpConstants.DEBUG) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * When no filters are set, every reset request gets the same key, the SHA-256 of this string
     * in 44 Base64 characters. If hashing fails, the unhashed string is returned.
     */
    public String getSignature() {
        String signature = "default_reset_password_request";
        if (mFilters != null && mFilters.size() > 0) {
            signature = String.valueOf(mFilters.hashCode());
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(signature.getBytes("UTF-8"));
            signature = Base64.encodeToString(hash, Base64.NO_WRAP);

        } catch (NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return signature;
    }
}
