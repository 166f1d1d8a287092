package ly.warp.sdk.io.request;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Representation of the request that will retrieve a coupon from a coupon set. In order to do that, can build the object using
 * the available methods</p>
 *
 */
public class WarplyRedeemCouponRequest {

    /**
     * Every request built by this class carries this fixed action value. The server tells it apart
     * from other request types by this field.
     */
    private final String KEY_ACTION = "action";
    private final String KEY_ACTION_VALUE = "retrieve_coupon";
    private final String KEY_COUPONSET = "coupon_set";
    private final String KEY_COMMUNICATION_UUID = "communication_uuid";
    private final String KEY_EXTRA_DATA = "extra_data";
    private final String KEY_USER_MSISDN = "user_msisdn";
    //Contextual Request Parameters
    private final String KEY_BUSINESS_SERVICE = "businessService";
    private final String KEY_OFFER_NAME = "offerName";
    private final String KEY_PRODUCT_TYPE = "productType";
    private final String KEY_PROV_DURATION = "provDuration";
    private final String KEY_NO_OF_RECURRANCE = "noOfRecurrance";
    private final String KEY_PRICE = "price";
    private final String KEY_DISCOUNT = "discount";
    private final String KEY_VOICE_CATEGORY = "voiceCategory";
    private final String KEY_DATA_CATEGORY = "dataCategory";
    private final String KEY_MINS_VALUE = "minsValue";
    private final String KEY_DATA_VALUE = "dataValue";
    private final String KEY_PROV_STEP_VALUE_MINS = "provStepValueMins";
    //Parameters in extra data
    private final String KEY_PARAMETERS = "parameters";

    /**
     * This map drives hashCode and, with the request's JSON body, equals and getSignature. No
     * method in this class adds entries, so it stays empty unless a shared map is filled elsewhere.
     */
    private HashMap<String, String> mFilters;
    private long mCacheUpdateInterval;
    //Request Object Properties
    private String mCouponsetUuid;
    private String mCommunicationUuid;
    /**
     * When false, toJson leaves out extra_data entirely, so every contextual field below is
     * ignored however it was set.
     */
    private boolean mHasContextualOffer;
    private String mUserMsisdn;
    //Contextual Request Parameters
    private String mBusinessService;
    private String mOfferName;
    private String mProductType;
    private String mProvDuration;
    private String mNoOfRecurrance;
    private String mPrice;
    private String mDiscount;
    private String mVoiceCategory;
    private String mDataCategory;
    private String mMinsValue;
    private String mDataValue;
    private String mProvStepValueMins;
    //Additional Contextual Parameters
    private String mOfferAudienceLevel;
    private String mUACIOfferTrackingCode;
    private String mOfferCode1;
    private String mScore;
    private String mZone;
    private String mWave;
    private String mValidity;
    private String mTreatmentCode;

    /**
     * Public Constructor of the class
     *
     */
    public WarplyRedeemCouponRequest() {
        //Setup Values
        mCacheUpdateInterval = 0;

        mCouponsetUuid = "";
        mCommunicationUuid = "";
        mHasContextualOffer = false;
        mUserMsisdn = "";
        //Contextual Request Parameters
        mBusinessService = "";
        mOfferName = "";
        mProductType = "";
        mProvDuration = "";
        mNoOfRecurrance = "";
        mPrice = "";
        mDiscount = "";
        mVoiceCategory = "";
        mDataCategory = "";
        mMinsValue = "";
        mDataValue = "";
        mProvStepValueMins = "";
        //Additional Contextual Parameters
        mOfferAudienceLevel = "";
        mUACIOfferTrackingCode = "";
        mOfferCode1 = "";
        mScore = "";
        mZone = "";
        mWave = "";
        mValidity = "";
        mTreatmentCode = "";

        //Create Cache Checker
        mFilters = new HashMap<String, String>();
    }

    /**
     * Public Constructor of the class. Takes over the filters and the cache interval of another request.
     *
     * @param request request to take the filters and cache interval from
     */
    public WarplyRedeemCouponRequest(WarplyRedeemCouponRequest request) {
        //Setup Values
        mCacheUpdateInterval = 0;

        mCouponsetUuid = "";
        mCommunicationUuid = "";
        mHasContextualOffer = false;
        mUserMsisdn = "";
        //Contextual Request Parameters
        mBusinessService = "";
        mOfferName = "";
        mProductType = "";
        mProvDuration = "";
        mNoOfRecurrance = "";
        mPrice = "";
        mDiscount = "";
        mVoiceCategory = "";
        mDataCategory = "";
        mMinsValue = "";
        mDataValue = "";
        mProvStepValueMins = "";
        //Additional Contextual Parameters
        mOfferAudienceLevel = "";
        mUACIOfferTrackingCode = "";
        mOfferCode1 = "";
        mScore = "";
        mZone = "";
        mWave = "";
        mValidity = "";
        mTreatmentCode = "";
        //Share the filters map and copy the cache interval
        if (request != null) {
            // This assigns the same map instance, not a copy. The equals check on the same
            // reference then finds the two filter maps equal.
            mFilters = request.mFilters;
            mCacheUpdateInterval = request.mCacheUpdateInterval;
        }
    }

    /**
     * Two requests are equal when their filter maps are equal and they send the same JSON body.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof WarplyRedeemCouponRequest) {
            WarplyRedeemCouponRequest request = (WarplyRedeemCouponRequest) o;
            return (request == this) || ((mFilters == request.mFilters) || (mFilters != null && mFilters.equals(request.mFilters)))
                    && toJson().toString().equals(request.toJson().toString());
        }
        return false;
    }

    /**
     * This must stay in step with equals, which looks at mFilters too.
     */
    @Override
    public int hashCode() {
        return mFilters != null ? mFilters.hashCode() : 0;
    }

    //#### Request object setters ####

    /**
     * Sets the Couponset UUID for this request
     *
     * @param uuid {@link String} Coupon Set UUID
     * @return {@link ly.warp.sdk.io.request.WarplyRedeemCouponRequest}
     */
    public WarplyRedeemCouponRequest setCouponsetUuid(String uuid) {
        mCouponsetUuid = uuid;
        return this;
    }

    /**
     * Sets the Communication UUID for this request
     *
     * @param uuid {@link String} Communication UUID
     * @return {@link ly.warp.sdk.io.request.WarplyRedeemCouponRequest}
     */
    public WarplyRedeemCouponRequest setCommunicationUuid(String uuid) {
        mCommunicationUuid = uuid;
        return this;
    }

    public WarplyRedeemCouponRequest setHasContextualOffer(boolean hasOffer) {
        mHasContextualOffer = hasOffer;
        return this;
    }

    public WarplyRedeemCouponRequest setUserMsisdn(String userMsisdn) {
        mUserMsisdn = userMsisdn;
        return this;
    }

    public WarplyRedeemCouponRequest setBusinessService(String businessService) {
        mBusinessService = businessService;
        return this;
    }

    public WarplyRedeemCouponRequest setOfferName(String offerName) {
        mOfferName = offerName;
        return this;
    }

    public WarplyRedeemCouponRequest setProductType(String productType) {
        mProductType = productType;
        return this;
    }

    public WarplyRedeemCouponRequest setProvDuration(String provDuration) {
        mProvDuration = provDuration;
        return this;
    }

    public WarplyRedeemCouponRequest setNoOfRecurrance(String noOfRecurrance) {
        mNoOfRecurrance = noOfRecurrance;
        return this;
    }

    public WarplyRedeemCouponRequest setPrice(String price) {
        mPrice = price;
        return this;
    }

    public WarplyRedeemCouponRequest setDiscount(String discount) {
        mDiscount = discount;
        return this;
    }

    public WarplyRedeemCouponRequest setVoiceCategory(String voiceCategory) {
        mVoiceCategory = voiceCategory;
        return this;
    }

    public WarplyRedeemCouponRequest setDataCategory(String dataCategory) {
        mDataCategory = dataCategory;
        return this;
    }

    public WarplyRedeemCouponRequest setMinsValue(String minsValue) {
        mMinsValue = minsValue;
        return this;
    }

    public WarplyRedeemCouponRequest setDataValue(String dataValue) {
        mDataValue = dataValue;
        return this;
    }

    public WarplyRedeemCouponRequest setProvStepValueMins(String provStepValueMins) {
        mProvStepValueMins = provStepValueMins;
        return this;
    }

    public WarplyRedeemCouponRequest setOfferAudienceLevel(String audienceLevel) {
        mOfferAudienceLevel = audienceLevel;
        return this;
    }

    public WarplyRedeemCouponRequest setUACIOfferTrackingCode(String UACIOfferTrackingCode) {
        mUACIOfferTrackingCode = UACIOfferTrackingCode;
        return this;
    }

    public WarplyRedeemCouponRequest setOfferCode1(String offerCode1) {
        mOfferCode1 = offerCode1;
        return this;
    }

    public WarplyRedeemCouponRequest setScore(String score) {
        mScore = score;
        return this;
    }

    public WarplyRedeemCouponRequest setZone(String zone) {
        mZone = zone;
        return this;
    }

    public WarplyRedeemCouponRequest setWave(String wave) {
        mWave = wave;
        return this;
    }

    public WarplyRedeemCouponRequest setValidity(String validity) {
        mValidity = validity;
        return this;
    }

    public WarplyRedeemCouponRequest setTreatmentCode(String treatmentCode) {
        mTreatmentCode = treatmentCode;
        return this;
    }

    /**
     * Gets the time interval of this cache operation. If its value is 0 then its ignored.
     *
     * @return {@link long}
     */
    public long getCacheUpdateInterval() {
        return mCacheUpdateInterval;
    }

    /**
     * Sets the time interval for which the cache will be assumed as valid. Once the specified time
     * has passed, the cached data will be retrieved. The time is set in miliseconds. If the time is
     * zero, cache is disabled for this requests.
     *
     * @param milis {@link long} value of the time in miliseconds
     * @return {@link ly.warp.sdk.io.request.WarplyRedeemCouponRequest}
     */
    public WarplyRedeemCouponRequest setCacheUpdateInterval(long milis) {
        mCacheUpdateInterval = milis;
        if (mCacheUpdateInterval < 0) {
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    /**
     * Verify if the request is using cache. (Cache interval time greater than 0 seconds)
     *
     * @return {@link boolean} True if using cache and False if not using cache
     */
    public boolean isUseCache() {
        return mCacheUpdateInterval > 0;
    }

    /**
     * Setup if the request will use cache. Returns the same request, allowing chaining methods.
     *
     * @param useCache {@link boolean} True if should use cache or False if not
     * @return {@link ly.warp.sdk.io.request.WarplyRedeemCouponRequest}
     */
    public WarplyRedeemCouponRequest setUseCache(boolean useCache) {
        if (useCache) {
            //Default interval of 10 minutes
            mCacheUpdateInterval = (mCacheUpdateInterval > 0 ? mCacheUpdateInterval : 600000L);
        } else {
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    /**
     * Transforms the content of this object into a JSON representation
     *
     * @return {@link org.json.JSONObject} object with the JSON object
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // putOpt drops a key whose value is null. A setter called with null therefore removes
            // that field from the JSON instead of sending an empty string. The constructor
            // defaults make the value "" when no setter was called.
            json.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
            json.putOpt(KEY_COUPONSET, mCouponsetUuid);
            json.putOpt(KEY_COMMUNICATION_UUID, mCommunicationUuid);

            // All contextual values go into one nested object under extra_data, never at the top
            // level of the request.
            if(mHasContextualOffer) {
                JSONObject contextualValues = new JSONObject();
                contextualValues.putOpt(KEY_USER_MSISDN, mUserMsisdn);
                contextualValues.putOpt(KEY_BUSINESS_SERVICE, mBusinessService);
                contextualValues.putOpt(KEY_OFFER_NAME, mOfferName);
                contextualValues.putOpt(KEY_PRODUCT_TYPE, mProductType);
                contextualValues.putOpt(KEY_PROV_DURATION, mProvDuration);
                contextualValues.putOpt(KEY_NO_OF_RECURRANCE, mNoOfRecurrance);
                contextualValues.putOpt(KEY_PRICE, mPrice);
                contextualValues.putOpt(KEY_DISCOUNT, mDiscount);
                contextualValues.putOpt(KEY_VOICE_CATEGORY, mVoiceCategory);
                contextualValues.putOpt(KEY_DATA_CATEGORY, mDataCategory);
                contextualValues.putOpt(KEY_MINS_VALUE, mMinsValue);
                contextualValues.putOpt(KEY_DATA_VALUE, mDataValue);
                contextualValues.putOpt(KEY_PROV_STEP_VALUE_MINS, mProvStepValueMins);
                // This constant is sent whatever the caller sets.
                contextualValues.putOpt("InteractiveChannel", "COSMOTE_OMNI");
                // The zone value is sent three times: here as InteractionPoint, and in the ZONE
                // and APPLICATIONNAME parameters below. Changing setZone affects all three.
                contextualValues.putOpt("InteractionPoint", mZone);
                // The communication UUID is sent as the top-level communication_uuid, here as
                // Session_ID, and again in the Session_ID parameter below.
                contextualValues.putOpt("Session_ID", mCommunicationUuid);
                contextualValues.putOpt("OfferAudienceLevel", mOfferAudienceLevel);
                // The MSISDN here is filled only when the audience level is exactly "msisdn"
                // (case-sensitive); otherwise an empty string is sent. The MSISDN parameter in the
                // list below is always sent, whatever the audience level.
                contextualValues.putOpt("MSISDN", ("msisdn".equals(mOfferAudienceLevel) ? mUserMsisdn : ""));
                contextualValues.putOpt("GUID", "");

                //Add Extra Parameters
                JSONArray extraParams = new JSONArray();
                {
                    //Tracking Code
                    JSONObject parameter = new JSONObject();
                    parameter.putOpt("Name", "UACIOfferTrackingCode");
                    parameter.putOpt("Value", mUACIOfferTrackingCode);
                    parameter.putOpt("Type", "string");

                    extraParams.put(parameter);
                }
                {
                    //Logger Table
                    JSONObject parameter = new JSONObject();
                    parameter.putOpt("Name", "UACICustomLoggerTableName");
                    parameter.putOpt("Value", "VW_WHITELIST");
                    parameter.putOpt("Type", "string");

                    extraParams.put(parameter);
                }
                {
                    //Msisdn
                    JSONObject parameter = new JSONObject();
                    parameter.putOpt("Name", "MSISDN");
                    parameter.putOpt("Value", mUserMsisdn);
                    parameter.putOpt("Type", "string");

                    extraParams.put(parameter);
                }
                {
                    //offer_code1
                    JSONObject parameter = new JSONObject();
                    parameter.putOpt("Name", "OFFERCODE1");
                    parameter.putOpt("Value", mOfferCode1);
                    parameter.putOpt("Type", "string");

                    extraParams.put(parameter);
                }
                {
                    //Score
                    JSONObject parameter = new JSONObject();
                    parameter.putOpt("Name", "SCORE");
                    parameter.putOpt("Value", mScore);
                    // The type is declared as INT, but the value is the string passed to setScore.
                    // No conversion or check is done here.
                    parameter.putOpt("Type", "INT");

                    extraParams.put(parameter);
                }
                {
                    //Predicate
                    JSONObject parameter = new JSONObject();
                    parameter.putOpt("Name", "PREDICATE");
                    // This value is fixed and cannot be set.
                    parameter.putOpt("Value", "0");
                    parameter.putOpt("Type", "string");

                    extraParams.put(parameter);
                }
                {
                    //Zone
                    JSONObject parameter = new JSONObject();
                    parameter.putOpt("Name", "ZONE");
                    parameter.putOpt("Value", mZone);
                    parameter.putOpt("Type", "string");

                    extraParams.put(parameter);
                }
                {
                    //ApplicationName
                    JSONObject parameter = new JSONObject();
                    parameter.putOpt("Name", "APPLICATIONNAME");
                    parameter.putOpt("Value", mZone);
                    parameter.putOpt("Type", "string");

                    extraParams.put(parameter);
                }
                {
                    //Communication ID
                    JSONObject parameter = new JSONObject();
                    parameter.putOpt("Name", "Session_ID");
                    parameter.putOpt("Value", mCommunicationUuid);
                    parameter.putOpt("Type", "string");

                    extraParams.put(parameter);
                }
                {
                    //UACICampaignCode
                    JSONObject parameter = new JSONObject();
                    parameter.putOpt("Name", "CAMPAIGN_CODE");
                    // The campaign code, type, response type, channels and event name are
                    // constants and have no setters.
                    parameter.putOpt("Value", "MCC_00006");
                    parameter.putOpt("Type", "string");

                    extraParams.put(parameter);
                }
                {
                    //UACICampaignType
                    JSONObject parameter = new JSONObject();
                    parameter.putOpt("Name", "CAMPAIGN_TYPE");
                    parameter.putOpt("Value", "Inbound");
                    parameter.putOpt("Type", "string");

                    extraParams.put(parameter);
                }
                {
                    //UACIResponseTypeCode
                    JSONObject parameter = new JSONObject();
                    parameter.putOpt("Name", "UACIResponseTypeCode");
                    parameter.putOpt("Value", "CON");
                    parameter.putOpt("Type", "string");

                    extraParams.put(parameter);
                }
                {
                    //Channel
                    JSONObject parameter = new JSONObject();
                    parameter.putOpt("Name", "CHANNEL");
                    parameter.putOpt("Value", "ONE_APP");
                    parameter.putOpt("Type", "string");

                    extraParams.put(parameter);
                }
                {
                    //Wave
                    JSONObject parameter = new JSONObject();
                    parameter.putOpt("Name", "WAVE");
                    parameter.putOpt("Value", mWave);
                    parameter.putOpt("Type", "string");

                    extraParams.put(parameter);
                }
                {
                    //ResponseChannel
                    JSONObject parameter = new JSONObject();
                    parameter.putOpt("Name", "RESPONSECHANNEL");
                    parameter.putOpt("Value", "ONE_APP");
                    parameter.putOpt("Type", "string");

                    extraParams.put(parameter);
                }
                {
                    //Validity
                    JSONObject parameter = new JSONObject();
                    parameter.putOpt("Name", "VALIDITY");
                    parameter.putOpt("Value", mValidity);
                    // As with SCORE, this is declared INT but sent as the raw string from
                    // setValidity. An unset value is sent as "".
                    parameter.putOpt("Type", "INT");

                    extraParams.put(parameter);
                }
                {
                    //Treatment Code
                    JSONObject parameter = new JSONObject();
                    parameter.putOpt("Name", "TREATMENT_CODE");
                    parameter.putOpt("Value", mTreatmentCode);
                    parameter.putOpt("Type", "string");

                    extraParams.put(parameter);
                }
                {
                    //Event Name
                    JSONObject parameter = new JSONObject();
                    parameter.putOpt("Name", "EventName");
                    parameter.putOpt("Value", "INTEREST_P");
                    parameter.putOpt("Type", "string");

                    extraParams.put(parameter);
                }

                //Put Extra Params
                contextualValues.putOpt(KEY_PARAMETERS, extraParams);

                //Put Extra Data
                json.putOpt(KEY_EXTRA_DATA, contextualValues);
            }
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Generates the signature of this request. In order to do that, creates a sha256 string based in
     * the filters used for this object and its JSON body.
     *
     * @return {@link String} Signature from this object. From the filters and the body it sends
     */
    public String getSignature() {
        String defaultSignature = "default_redeem_coupon_request" + toJson();
        // A null or empty filters map yields the hash of this fixed string and the JSON body, so
        // requests without filters differ by what they send.
        if (mFilters == null || mFilters.size() <= 0) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] hash = digest.digest(defaultSignature.getBytes("UTF-8"));
                return Base64.encodeToString(hash, Base64.NO_WRAP);
            } catch (NullPointerException exception) {
                exception.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // This is reached only if hashing fails. It returns the plain text string, not a
            // digest.
            return defaultSignature;
        }
        // The digest input is the decimal text of the map's hash code, for example "-1234567",
        // followed by the JSON body. Different maps with the same hash code and body therefore
        // produce the same signature.
        String hashKey = String.valueOf(mFilters.hashCode()) + toJson();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(hashKey.getBytes("UTF-8"));
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (NullPointerException exception) {
            exception.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // As in the branch above, the fallback returns the unhashed hash-code text.
        return hashKey;
    }
}
