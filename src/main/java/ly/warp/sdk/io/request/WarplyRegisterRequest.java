/*
 * Collects a user's registration details through chained setters and turns them into a JSON body.
 * The body has the profile fields, the device web id and a nested opt-in object of four consent
 * flags. Setters only store values; nothing is checked or sent until toJson is called. As in the
 * other request types, the filter map alone drives equals, hashCode and the SHA-256 cache
 * signature, and the cache interval is kept apart from the body.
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
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All payload fields start as empty strings or false, so a request with no setters called still
 * produces a complete body of empty values.
 */
public class WarplyRegisterRequest {

    /**
     * Register user parameters
     */
    private final String KEY_ID = "id";
    private final String KEY_PASSWORD = "password";
    private final String KEY_WEB_ID = "web_id";
    private final String KEY_FIRST_NAME = "first_name";
    private final String KEY_LAST_NAME = "last_name";
    private final String KEY_EMAIL = "email";
    private final String KEY_SALUTATION = "salutation";
    private final String KEY_MSISDN = "msisdn";
    private final String KEY_NICKNAME = "nickname";
    private final String KEY_GENDER = "gender";
    private final String KEY_BIRTHDAY = "birthday";
    private final String KEY_OPTIN = "optin";
    private final String KEY_NEWSLETTER = "newsletter";
    private final String KEY_SMS = "sms";
    private final String KEY_PERSON_NEWSLETTER = "segmentation";
    private final String KEY_PERSON_SMS = "sms_segmentation";

    private long mCacheUpdateInterval = 0;
    private HashMap<String, String> mFilters;

    // Parameters
    private String mId = "";
    private String mPassword = "";
    private String mFirstName = "";
    private String mLastName = "";
    private String mEmail = "";
    private String mSalutation = "";
    private String mMsisdn = "";
    private String mNickname = "";
    private String mGender = "";
    private String mBirthday = "";
    private boolean mNewsletter = false;
    private boolean mSms = false;
    private boolean mPersonalizedNewsletter = false;
    private boolean mPersonalizedSms = false;
    /**
     * Autologin is never written into the JSON body; callers read it through getAutologin.
     */
    private boolean mAutologin = false;

    public WarplyRegisterRequest() {
        mFilters = new HashMap<>();
    }

    /**
     * Copies only the filter map reference and the cache interval. Profile fields, consent flags
     * and autologin keep their initial empty or false values, so the copy's toJson differs from
     * the source's.
     */
    public WarplyRegisterRequest(WarplyRegisterRequest request) {
        if (request != null) {
            mFilters = request.mFilters;
            mCacheUpdateInterval = request.mCacheUpdateInterval;
        }
    }

    /**
     * Two registrations for different users are equal when their filter maps match, because
     * profile fields take no part in the comparison.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof WarplyRegisterRequest) {
            WarplyRegisterRequest request = (WarplyRegisterRequest) other;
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
     * Setters accept null without checks. toJson later turns null, like an empty string, into "".
     */
    public WarplyRegisterRequest setId(String id) {
        mId = id;
        return this;
    }

    public WarplyRegisterRequest setPassword(String password) {
        mPassword = password;
        return this;
    }

    public WarplyRegisterRequest setFirstName(String firstName) {
        mFirstName = firstName;
        return this;
    }

    public WarplyRegisterRequest setLastName(String lastName) {
        mLastName = lastName;
        return this;
    }

    public WarplyRegisterRequest setEmail(String email) {
        mEmail = email;
        return this;
    }

    public WarplyRegisterRequest setSalutation(String salutation) {
        mSalutation = salutation;
        return this;
    }

    public WarplyRegisterRequest setMsisdn(String msisdn) {
        mMsisdn = msisdn;
        return this;
    }

    public WarplyRegisterRequest setNickname(String nickname) {
        mNickname = nickname;
        return this;
    }

    public WarplyRegisterRequest setGender(String gender) {
        mGender = gender;
        return this;
    }

    /**
     * The date string is sent as given, with no parsing or format check.
     */
    public WarplyRegisterRequest setBirthDate(String date) {
        mBirthday = date;
        return this;
    }

    public WarplyRegisterRequest setNewsletter(boolean newsletter) {
        mNewsletter = newsletter;
        return this;
    }

    public WarplyRegisterRequest setSms(boolean sms) {
        mSms = sms;
        return this;
    }

    public WarplyRegisterRequest setPersonalizedNewsletter(boolean newsletter) {
        mPersonalizedNewsletter = newsletter;
        return this;
    }

    public WarplyRegisterRequest setPersonalizedSms(boolean sms) {
        mPersonalizedSms = sms;
        return this;
    }

    public WarplyRegisterRequest setAutologin(boolean active) {
        mAutologin = active;
        return this;
    }

    public long getCacheUpdateInterval() {
        return mCacheUpdateInterval;
    }

    public boolean getAutologin() {
        return mAutologin;
    }

    /**
     * Negative intervals are stored as 0, so setCacheUpdateInterval(-1) turns caching off.
     */
    public WarplyRegisterRequest setCacheUpdateInterval(long time) {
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
     * With caching switched on and an interval of 0, the interval becomes 600000; an existing
     * positive interval such as 120000 is left as is.
     */
    public WarplyRegisterRequest setUseCache(boolean useCache) {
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
            // TextUtils.isEmpty is true for both null and "", so each profile key is always
            // present, holding either its value or an empty string.
            jsonObject.putOpt(KEY_ID, TextUtils.isEmpty(mId) ? "" : mId);
            jsonObject.putOpt(KEY_PASSWORD, TextUtils.isEmpty(mPassword) ? "" : mPassword);
            jsonObject.putOpt(KEY_FIRST_NAME, TextUtils.isEmpty(mFirstName) ? "" : mFirstName);
            jsonObject.putOpt(KEY_LAST_NAME, TextUtils.isEmpty(mLastName) ? "" : mLastName);
            jsonObject.putOpt(KEY_EMAIL, TextUtils.isEmpty(mEmail) ? "" : mEmail);
            jsonObject.putOpt(KEY_SALUTATION, TextUtils.isEmpty(mSalutation) ? "" : mSalutation);
            jsonObject.putOpt(KEY_MSISDN, TextUtils.isEmpty(mMsisdn) ? "" : mMsisdn);
            jsonObject.putOpt(KEY_NICKNAME, TextUtils.isEmpty(mNickname) ? "" : mNickname);
            jsonObject.putOpt(KEY_GENDER, TextUtils.isEmpty(mGender) ? "" : mGender);
            jsonObject.putOpt(KEY_BIRTHDAY, TextUtils.isEmpty(mBirthday) ? "" : mBirthday);
            // putOpt leaves web_id out if WarpUtils returns null for it.
            jsonObject.putOpt(KEY_WEB_ID, WarpUtils.getWebId(Warply.getWarplyContext()));
            // The four flags sit in their own object under optin rather than at the top level.
            // Each is always written as true or false, so setting only the personalized newsletter
            // gives newsletter false, sms false, segmentation true and sms_segmentation false.
            JSONObject jOptin = new JSONObject();
            jOptin.put(KEY_NEWSLETTER, mNewsletter);
            jOptin.put(KEY_SMS, mSms);
            jOptin.put(KEY_PERSON_NEWSLETTER, mPersonalizedNewsletter);
            jOptin.put(KEY_PERSON_SMS, mPersonalizedSms);
            jsonObject.putOpt(KEY_OPTIN, jOptin);
        } catch (JSONException e) {
            // On failure, the partly built object is returned and the stack trace is printed only
            // in debug builds.
            if (WarpConstants.DEBUG) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * With an empty filter map, every registration request gets the same key from this default
     * string, whatever its profile fields hold. If SHA-256 or UTF-8 is unavailable, the plain
     * string is returned unhashed.
     */
    public String getSignature() {
        String signature = "default_register_request";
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
