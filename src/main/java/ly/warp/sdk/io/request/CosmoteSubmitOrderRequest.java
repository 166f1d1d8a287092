/*
 * Builds the JSON body for the wallet "add_product" action, plus a cache signature. Chained
 * setters each store one string and return this. toJson then copies those strings, together with
 * fixed constants, into a nested wallet object that holds extra_data and an ordered parameters
 * array. The cache interval is kept apart from the body. mFilters alone drives equals, hashCode
 * and getSignature, and no method here adds to it, so the set strings never affect equality or the
 * signature.
 */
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

public class CosmoteSubmitOrderRequest {

    private final String KEY_MAPP = "wallet";

    private final String KEY_ACTION = "action";
    private final String KEY_ACTION_VALUE = "add_product";
    private final String KEY_PRODUCT_UUID = "product_uuid";
    /**
     * No setter changes this value, so toJson writes the same product_uuid on every call.
     */
    private final String KEY_PRODUCT_UUID_VALUE = "011d21908d984e3cbecbdfd2920a5d3b";
    private final String KEY_COMMUNICATION_UUID = "communication_uuid";

    private final String KEY_EXTRA_DATA = "extra_data";
    private final String KEY_USER_MSISDN = "user_msisdn";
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
    private final String KEY_PARAMETERS = "parameters";

    /**
     * Only the no-argument constructor creates this map, and nothing here puts entries in it. It
     * stays empty unless the copy constructor shares another instance's map.
     */
    private HashMap<String, String> mFilters;
    /**
     * The value is in milliseconds; setUseCache's default of 600000 is ten minutes. Zero means
     * caching is off.
     */
    private long mCacheUpdateInterval = 0;

    /**
     * Each field starts as an empty string, so an unset field is sent as "". A setter given null
     * stores null, and putOpt then leaves that key out of the JSON instead of writing it.
     */
    private String mCommunicationUuid = "";
    private String mUserMsisdn = "";
    private String mBusinessService = "";
    private String mOfferName = "";
    private String mProductType = "";
    private String mProvDuration = "";
    private String mNoOfRecurrance = "";
    private String mPrice = "";
    private String mDiscount = "";
    private String mVoiceCategory = "";
    private String mDataCategory = "";
    private String mMinsValue = "";
    private String mDataValue = "";
    private String mProvStepValueMins = "";

    /**
     * These fields feed the extra_data keys from InteractiveChannel onward and the parameters
     * array. mZone is written three times: as InteractionPoint, ZONE and APPLICATIONNAME.
     */
    private String mOfferAudienceLevel = "";
    private String mUACIOfferTrackingCode = "";
    private String mOfferCode1 = "";
    private String mScore = "";
    private String mZone = "";
    private String mWave = "";
    private String mValidity = "";
    private String mTreatmentCode = "";

    public CosmoteSubmitOrderRequest() {
        mFilters = new HashMap<>();
    }

    /**
     * Only the filter map and the interval come across, and the map is shared rather than
     * duplicated. Every string field keeps its empty default, so toJson on a copy sends empty
     * values. A null source leaves mFilters null, and hashCode on that copy then throws.
     */
    public CosmoteSubmitOrderRequest(CosmoteSubmitOrderRequest request) {
        if (request != null) {
            mFilters = request.mFilters;
            mCacheUpdateInterval = request.mCacheUpdateInterval;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CosmoteSubmitOrderRequest) {
            CosmoteSubmitOrderRequest request = (CosmoteSubmitOrderRequest) obj;
            // Because && binds tighter than ||, this reads as: same object, or same map reference,
            // or a non-null map equal to the other's. None of the order fields take part, so two
            // requests for different offers that both have empty maps compare equal.
            return (request == this) || (mFilters == request.mFilters) || mFilters != null && mFilters.equals(request.mFilters);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The hash depends on the map alone, which keeps it consistent with equals. It throws if
        // mFilters is null.
        return mFilters.hashCode();
    }

    public CosmoteSubmitOrderRequest setCommunicationUuid(String communicationUuid) {
        mCommunicationUuid = communicationUuid;
        return this;
    }

    public CosmoteSubmitOrderRequest setUserMsisdn(String userMsisdn) {
        mUserMsisdn = userMsisdn;
        return this;
    }

    public CosmoteSubmitOrderRequest setBusinessService(String businessService) {
        mBusinessService = businessService;
        return this;
    }

    public CosmoteSubmitOrderRequest setOfferName(String offerName) {
        mOfferName = offerName;
        return this;
    }

    public CosmoteSubmitOrderRequest setProductType(String productType) {
        mProductType = productType;
        return this;
    }

    public CosmoteSubmitOrderRequest setProvDuration(String provDuration) {
        mProvDuration = provDuration;
        return this;
    }

    public CosmoteSubmitOrderRequest setNoOfRecurrance(String noOfRecurrance) {
        mNoOfRecurrance = noOfRecurrance;
        return this;
    }

    public CosmoteSubmitOrderRequest setPrice(String price) {
        mPrice = price;
        return this;
    }

    public CosmoteSubmitOrderRequest setDiscount(String discount) {
        mDiscount = discount;
        return this;
    }

    public CosmoteSubmitOrderRequest setVoiceCategory(String voiceCategory) {
        mVoiceCategory = voiceCategory;
        return this;
    }

    public CosmoteSubmitOrderRequest setDataCategory(String dataCategory) {
        mDataCategory = dataCategory;
        return this;
    }

    public CosmoteSubmitOrderRequest setMinsValue(String minsValue) {
        mMinsValue = minsValue;
        return this;
    }

    public CosmoteSubmitOrderRequest setDataValue(String dataValue) {
        mDataValue = dataValue;
        return this;
    }

    public CosmoteSubmitOrderRequest setProvStepValueMins(String provStepValueMins) {
        mProvStepValueMins = provStepValueMins;
        return this;
    }

    public CosmoteSubmitOrderRequest setOfferAudienceLevel(String offerAudienceLevel) {
        mOfferAudienceLevel = offerAudienceLevel;
        return this;
    }

    public CosmoteSubmitOrderRequest setUACIOfferTrackingCode(String uaciOfferTrackingCode) {
        mUACIOfferTrackingCode = uaciOfferTrackingCode;
        return this;
    }

    public CosmoteSubmitOrderRequest setOfferCode1(String offerCode1) {
        mOfferCode1 = offerCode1;
        return this;
    }

    public CosmoteSubmitOrderRequest setScore(String score) {
        mScore = score;
        return this;
    }

    public CosmoteSubmitOrderRequest setZone(String zone) {
        mZone = zone;
        return this;
    }

    public CosmoteSubmitOrderRequest setWave(String wave) {
        mWave = wave;
        return this;
    }

    public CosmoteSubmitOrderRequest setValidity(String validity) {
        mValidity = validity;
        return this;
    }

    public CosmoteSubmitOrderRequest setTreatmentCode(String treatmentCode) {
        mTreatmentCode = treatmentCode;
        return this;
    }

    public long getCacheUpdateInterval() {
        return mCacheUpdateInterval;
    }

    public CosmoteSubmitOrderRequest setCacheUpdateInterval(long cacheUpdateInterval) {
        mCacheUpdateInterval = cacheUpdateInterval;
        // A negative interval is clamped to 0, which isUseCache reads as caching off.
        if (mCacheUpdateInterval < 0) {
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    public boolean isUseCache() {
        return mCacheUpdateInterval > 0;
    }

    /**
     * Turning caching on keeps an interval that is already positive. For example, 30000 stays
     * 30000, while 0 becomes 600000. Turning it off clears the interval to 0.
     */
    public CosmoteSubmitOrderRequest setUseCache(boolean use) {
        if (use) {
            // Default to ten minutes when no interval has been set
            mCacheUpdateInterval = mCacheUpdateInterval > 0 ? mCacheUpdateInterval : 600000L;
        } else {
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    /**
     * The result has the shape {"wallet": {action, product_uuid, communication_uuid, extra_data:
     * {..., parameters: [...]}}}. The inner object is attached to data only at the end, so a
     * JSONException thrown earlier yields an empty {}.
     */
    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        try {
            JSONObject object = new JSONObject();
            object.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
            object.putOpt(KEY_PRODUCT_UUID, KEY_PRODUCT_UUID_VALUE);
            object.putOpt(KEY_COMMUNICATION_UUID, mCommunicationUuid);

            JSONObject extraData = new JSONObject();
            extraData.putOpt(KEY_USER_MSISDN, mUserMsisdn);
            extraData.putOpt(KEY_BUSINESS_SERVICE, mBusinessService);
            extraData.putOpt(KEY_OFFER_NAME, mOfferName);
            extraData.putOpt(KEY_PRODUCT_TYPE, mProductType);
            extraData.putOpt(KEY_PROV_DURATION, mProvDuration);
            extraData.putOpt(KEY_NO_OF_RECURRANCE, mNoOfRecurrance);
            extraData.putOpt(KEY_PRICE, mPrice);
            extraData.putOpt(KEY_DISCOUNT, mDiscount);
            extraData.putOpt(KEY_VOICE_CATEGORY, mVoiceCategory);
            extraData.putOpt(KEY_DATA_CATEGORY, mDataCategory);
            extraData.putOpt(KEY_MINS_VALUE, mMinsValue);
            extraData.putOpt(KEY_DATA_VALUE, mDataValue);
            extraData.putOpt(KEY_PROV_STEP_VALUE_MINS, mProvStepValueMins);
            // InteractiveChannel is fixed. The next two keys reuse values already sent: mZone as
            // InteractionPoint and the communication uuid as Session_ID.
            extraData.putOpt("InteractiveChannel", "COSMOTE_OMNI");
            extraData.putOpt("InteractionPoint", mZone);
            extraData.putOpt("Session_ID", mCommunicationUuid);
            extraData.putOpt("OfferAudienceLevel", mOfferAudienceLevel);
            // This top-level MSISDN carries the user number only when the audience level is
            // exactly "msisdn" (the match is case-sensitive); otherwise it is an empty string. The
            // MSISDN entry in the parameters array always carries mUserMsisdn, whatever the
            // audience level.
            extraData.putOpt("MSISDN", mOfferAudienceLevel.equals("msisdn") ? mUserMsisdn : "");
            extraData.putOpt("GUID", "");

            // Each entry is a Name/Value/Type object, appended in the order written here, for
            // eighteen entries in all. Several values are constants: PREDICATE "0", CAMPAIGN_CODE,
            // CAMPAIGN_TYPE, UACIResponseTypeCode, CHANNEL, RESPONSECHANNEL and EventName.
            JSONArray parameters = new JSONArray();
            JSONObject parameter = new JSONObject();
            parameter.putOpt("Name", "UACIOfferTrackingCode");
            parameter.putOpt("Value", mUACIOfferTrackingCode);
            parameter.putOpt("Type", "string");
            parameters.put(parameter);

            // A fresh object is needed before each entry, because JSONArray.put stores the
            // reference. Reusing one object would make every array slot point to the last
            // Name/Value/Type written.
            parameter = new JSONObject();
            parameter.putOpt("Name", "UACICustomLoggerTableName");
            parameter.putOpt("Value", "VW_WHITELIST");
            parameter.putOpt("Type", "string");
            parameters.put(parameter);

            parameter = new JSONObject();
            parameter.putOpt("Name", "MSISDN");
            parameter.putOpt("Value", mUserMsisdn);
            parameter.putOpt("Type", "string");
            parameters.put(parameter);

            parameter = new JSONObject();
            parameter.putOpt("Name", "OFFERCODE1");
            parameter.putOpt("Value", mOfferCode1);
            parameter.putOpt("Type", "string");
            parameters.put(parameter);

            parameter = new JSONObject();
            parameter.putOpt("Name", "SCORE");
            parameter.putOpt("Value", mScore);
            // The Type is "INT", but the Value stays the string passed to setScore. Nothing here
            // converts it to a number.
            parameter.putOpt("Type", "INT");
            parameters.put(parameter);

            parameter = new JSONObject();
            parameter.putOpt("Name", "PREDICATE");
            parameter.putOpt("Value", "0");
            parameter.putOpt("Type", "string");
            parameters.put(parameter);

            parameter = new JSONObject();
            parameter.putOpt("Name", "ZONE");
            parameter.putOpt("Value", mZone);
            parameter.putOpt("Type", "string");
            parameters.put(parameter);

            parameter = new JSONObject();
            parameter.putOpt("Name", "APPLICATIONNAME");
            parameter.putOpt("Value", mZone);
            parameter.putOpt("Type", "string");
            parameters.put(parameter);

            parameter = new JSONObject();
            parameter.putOpt("Name", "Session_ID");
            parameter.putOpt("Value", mCommunicationUuid);
            parameter.putOpt("Type", "string");
            parameters.put(parameter);

            parameter = new JSONObject();
            parameter.putOpt("Name", "CAMPAIGN_CODE");
            parameter.putOpt("Value", "MCC_00006");
            parameter.putOpt("Type", "string");
            parameters.put(parameter);

            parameter = new JSONObject();
            parameter.putOpt("Name", "CAMPAIGN_TYPE");
            parameter.putOpt("Value", "Inbound");
            parameter.putOpt("Type", "string");
            parameters.put(parameter);

            parameter = new JSONObject();
            parameter.putOpt("Name", "UACIResponseTypeCode");
            parameter.putOpt("Value", "CON");
            parameter.putOpt("Type", "string");
            parameters.put(parameter);

            parameter = new JSONObject();
            parameter.putOpt("Name", "CHANNEL");
            parameter.putOpt("Value", "ONE_APP");
            parameter.putOpt("Type", "string");
            parameters.put(parameter);

            parameter = new JSONObject();
            parameter.putOpt("Name", "WAVE");
            parameter.putOpt("Value", mWave);
            parameter.putOpt("Type", "string");
            parameters.put(parameter);

            parameter = new JSONObject();
            parameter.putOpt("Name", "RESPONSECHANNEL");
            parameter.putOpt("Value", "ONE_APP");
            parameter.putOpt("Type", "string");
            parameters.put(parameter);

            parameter = new JSONObject();
            parameter.putOpt("Name", "VALIDITY");
            parameter.putOpt("Value", mValidity);
            // As with SCORE, VALIDITY is labelled "INT" but is sent as the stored string.
            parameter.putOpt("Type", "INT");
            parameters.put(parameter);

            parameter = new JSONObject();
            parameter.putOpt("Name", "TREATMENT_CODE");
            parameter.putOpt("Value", mTreatmentCode);
            parameter.putOpt("Type", "string");
            parameters.put(parameter);

            parameter = new JSONObject();
            parameter.putOpt("Name", "EventName");
            parameter.putOpt("Value", "INTEREST_P");
            parameter.putOpt("Type", "string");
            parameters.put(parameter);

            // The parameters array sits inside extra_data, not beside it in the action object.
            extraData.putOpt(KEY_PARAMETERS, parameters);

            object.putOpt(KEY_EXTRA_DATA, extraData);
            data.putOpt(KEY_MAPP, object);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * The signature is built from the filter map alone; no order field is included. With the map
     * empty, every instance digests the same constant text, so all such requests share one
     * signature.
     */
    public String getSignature() {
        String filters = "default_cosmote_submit_order_request";
        if (mFilters != null && mFilters.size() > 0) {
            // With a non-empty map, the map's hash code in decimal replaces the default text
            // before hashing, so maps with equal contents give equal signatures.
            filters = String.valueOf(mFilters.hashCode());
        }
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            // The text is hashed with SHA-256 over its UTF-8 bytes, then Base64-encoded without
            // line breaks, giving a 44-character string for the 32-byte digest.
            byte[] signatureBytes = messageDigest.digest(filters.getBytes("UTF-8"));
            return Base64.encodeToString(signatureBytes, Base64.NO_WRAP);
        } catch (NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
            // On failure the plain, undigested text is returned instead of a Base64 digest, so
            // callers may get either form.
            return filters;
        }
    }
}
