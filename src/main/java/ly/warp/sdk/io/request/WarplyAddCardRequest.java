package ly.warp.sdk.io.request;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request that adds a card
 */
public class WarplyAddCardRequest {

    /**
     * Unlike the other requests, this payload is flat: the action and card fields sit at the top
     * level with no consumer_data wrapper.
     */
    private final String KEY_ACTION = "action";
    private final String KEY_ACTION_VALUE = "add_card";
    private final String KEY_CARD_ISSUER = "card_issuer";
    private final String KEY_CARD_NUMBER = "card_number";
    private final String KEY_CARD_HOLDER = "cardholder";
    private final String KEY_CARD_EXP_MONTH = "expiration_month";
    private final String KEY_CARD_EXP_YEAR = "expiration_year";

    private long mCacheUpdateInterval = 0;
    private String mCardIssuer = "";
    private String mCardNumber = "";
    private String mCardHolder = "";
    /**
     * Expiry month and year are held and sent as strings exactly as given; no format or range is
     * enforced here.
     */
    private String mCardExpMonth = "";
    private String mCardExpYear = "";
    private HashMap<String, String> mFilters;

    /**
     * Default constructor
     */
    public WarplyAddCardRequest() {
        mFilters = new HashMap<>();
    }

    /**
     * Constructor with objects cloning
     *
     * @param request Initial request object
     */
    public WarplyAddCardRequest(final WarplyAddCardRequest request) {
        if (request != null) {
            // Shares the source's filter map. Card fields are not copied, so the copy has empty
            // card data.
            this.mFilters = request.mFilters;
            this.mCacheUpdateInterval = request.mCacheUpdateInterval;
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof WarplyAddCardRequest) {
            WarplyAddCardRequest v = (WarplyAddCardRequest) obj;
            // Only filters decide equality, so requests carrying different card numbers compare
            // equal and hash alike.
            return v == this || mFilters == v.mFilters || (mFilters != null && mFilters.equals(v.mFilters));
        }

        return false;
    }

    @Override
    public int hashCode() {
        // A null map gives 0, consistent with equals treating two null maps as equal.
        return mFilters != null ? mFilters.hashCode() : 0;
    }

    public WarplyAddCardRequest setCardIssuer(final String cardIssuer) {
        this.mCardIssuer = cardIssuer;
        return this;
    }

    /**
     * The number is stored as passed. toJson writes it into the payload as is.
     */
    public WarplyAddCardRequest setCardNumber(final String cardNumber) {
        this.mCardNumber = cardNumber;
        return this;
    }

    public WarplyAddCardRequest setCardHolder(final String cardHolder) {
        this.mCardHolder = cardHolder;
        return this;
    }

    public WarplyAddCardRequest setCardExpMonth(final String cardExpMonth) {
        this.mCardExpMonth = cardExpMonth;
        return this;
    }

    public WarplyAddCardRequest setCardExpYear(final String cardExpYear) {
        this.mCardExpYear = cardExpYear;
        return this;
    }

    /**
     * Returns the cache lifetime interval for this request
     *
     * @return Value of the interval
     */
    public long getCacheUpdateInterval() {
        return mCacheUpdateInterval;
    }

    /**
     * Set interval to update cache for this request; negative values become zero
     *
     * @return Instance of current object
     */
    public WarplyAddCardRequest setCacheUpdateInterval(final long cacheUpdateInterval) {
        // Negative input is clamped to 0, which disables caching as seen by isUseCache.
        this.mCacheUpdateInterval = cacheUpdateInterval;
        if (this.mCacheUpdateInterval < 0) {
            this.mCacheUpdateInterval = 0;
        }

        return this;
    }

    /**
     * Checks if cache is used for this request
     *
     * @return Boolean value of cache usage condition
     */
    public boolean isUseCache() {
        return this.mCacheUpdateInterval > 0;
    }

    /**
     * Sets the flag value to use cache for this request. It's set to false by default.
     *
     * @param value Whether to use cache. If true and no interval is set, a default interval is used.
     */
    public WarplyAddCardRequest setUseCache(final boolean value) {
        if (value) {
            // A positive interval already set wins. Otherwise it is set to 60 * 10 * 1000 =
            // 600000.
            this.mCacheUpdateInterval = this.mCacheUpdateInterval > 0 ? mCacheUpdateInterval : 60l * 10 * 1000;
        } else {
            this.mCacheUpdateInterval = 0;
        }

        return this;
    }

    /**
     * Generates the request as JSONObject
     *
     * @return Warply request as JSONObject generated by this class's values
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
            // A field set to null is left out of the JSON, since putOpt skips null values.
            result.putOpt(KEY_CARD_ISSUER, mCardIssuer);
            result.putOpt(KEY_CARD_NUMBER, mCardNumber);
            result.putOpt(KEY_CARD_HOLDER, mCardHolder);
            result.putOpt(KEY_CARD_EXP_MONTH, mCardExpMonth);
            result.putOpt(KEY_CARD_EXP_YEAR, mCardExpYear);
        } catch (JSONException e) {
            // Errors are printed only in debug builds, and whatever was built so far is returned.
            if (WarpConstants.DEBUG) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Generates request signature as a Base64 encoded SHA-256 hash
     *
     * @return Signature string of the command
     */
    public String getSignature() {
        String stringToSign;
        // The card data never enters the signature. Only the filters, or the fixed fallback when
        // they are null or empty, determine it.
        if (mFilters != null && mFilters.size() > 0) {
            stringToSign = String.valueOf(mFilters.hashCode());
        } else {
            stringToSign = "default_add_card_request";
        }
        try {
            byte[] strBytes = stringToSign.getBytes("UTF-8");
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] hash = sha256.digest(strBytes);
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // If hashing fails, the plain string is returned unencoded.
            e.printStackTrace();
            return stringToSign;
        }
    }
}
