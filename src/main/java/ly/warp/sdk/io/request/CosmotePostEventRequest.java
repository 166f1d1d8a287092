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
 * This class contains all the required data needed for inserting COSMOTE UACI interactions.
 *
 * Example UACI Request body:
 * <pre>
 * {
 * "consumer_data": {
 *      "action": "integration",
 *      "method": "postEvent",
 *      "data": {
 *          "InteractiveChannel": "COSMOTE_OMNI",
 *          "InteractionPoint": "INTEREST_P",
 *          "Session_ID": "661fcd83-4aeb-4c7b-882a-655dad82ce62",
 *          "OfferAudienceLevel": "msisdn",
 *          "MSISDN": "69XXXXXXXX",
 *          "GUID": "",
 *          "parameters": [
 *              {
 *                  "Name": "UACIOfferTrackingCode",
 *                  "Value": "15032_0_172527",
 *                  "Type": "string"
 *              },
 *              {
 *                  "Name": "UACICustomLoggerTableName",
 *                  "Value": "VW_WHITELIST",
 *                  "Type": "string"
 *              },
 *              {
 *                  "Name": "MSISDN",
 *                  "Value": "69XXXXXXXX",
 *                  "Type": "string"
 *              },
 *              {
 *                  "Name": "OFFERCODE1",
 *                  "Value": "15032_0_172527,15137_0_177310,15041_1_172559,15032_1_172561,15032_2_172565",
 *                  "Type": "string"
 *              },
 *              {
 *                  "Name": "SCORE",
 *                  "Value": "2000",
 *                  "Type": "INT"
 *              },
 *              {
 *                  "Name": "PREDICATE",
 *                  "Value": "0",
 *                  "Type": "string"
 *              },
 *              {
 *                  "Name": "ZONE",
 *                  "Value": "INTEREST_P",
 *                  "Type": "string"
 *              },
 *              {
 *                  "Name": "APPLICATIONNAME",
 *                  "Value": "INTEREST_P",
 *                  "Type": "string"
 *              },
 *              {
 *                  "Name": "Session_ID",
 *                  "Value": "661fcd83-4aeb-4c7b-882a-655dad82ce62",
 *                  "Type": "string"
 *              },
 *              {
 *                  "Name": "CAMPAIGN_CODE",
 *                  "Value": "MCC_00006",
 *                  "Type": "string"
 *              },
 *              {
 *                  "Name": "CAMPAIGN_TYPE",
 *                  "Value": "Inbound",
 *                  "Type": "string"
 *              },
 *              {
 *                  "Name": "UACIResponseTypeCode",
 *                  "Value": "CON",
 *                  "Type": "string"
 *              },
 *              {
 *                  "Name": "CHANNEL",
 *                  "Value": "ONE_APP",
 *                  "Type": "string"
 *              },
 *              {
 *                  "Name": "WAVE",
 *                  "Value": "195BMS",
 *                  "Type": "string"
 *              },
 *              {
 *                  "Name": "RESPONSECHANNEL",
 *                  "Value": "ONE_APP",
 *                  "Type": "string"
 *              },
 *              {
 *                  "Name": "VALIDITY",
 *                  "Value": "20230719",
 *                  "Type": "INT"
 *              },
 *              {
 *                  "Name": "TREATMENT_CODE",
 *                  "Value": "16019_1_200803",
 *                  "Type": "string"
 *              },
 *              {
 *                  "Name": "EventName",
 *                  "Value": "INTEREST_P",
 *                  "Type": "string"
 *              }
 *          ]
 *      }
 *   }
 * }
 * </pre>
 */

public class CosmotePostEventRequest {

    /**
     * Top-level key that wraps the whole event payload. The expected body layout is shown in the
     * class comment.
     */
    private final String KEY_MAPP = "consumer_data";

    // Actions keys
    private final String KEY_ACTION = "action";
    private final String KEY_ACTION_VALUE = "integration";
    private final String KEY_METHOD = "method";
    private final String KEY_METHOD_VALUE = "postEvent";
    private final String KEY_DATA = "data";
    private final String KEY_PARAMETERS = "parameters";

    /**
     * Only equals, hashCode and getSignature read this map, and nothing in this class adds entries
     * to it.
     */
    private HashMap<String, String> mFilters;
    private long mCacheUpdateInterval = 0;

    /**
     * Fields that are never set are sent as empty strings.
     */
    private String mUserMsisdn = "";
    private String mCommunicationUuid = "";
    /**
     * The value "msisdn" (exact case) is the only one that makes toJson put the user msisdn into
     * the top-level MSISDN field. Any other value sends "" there.
     */
    private String mOfferAudienceLevel = "";
    private String mUACIOfferTrackingCode = "";
    private String mOfferCode1 = "";
    private String mScore = "";
    private String mZone = "";
    private String mWave = "";
    private String mValidity = "";
    private String mTreatmentCode = "";

    /**
     * Constructor
     */
    public CosmotePostEventRequest() {
        mFilters = new HashMap<>();
    }

    /**
     * Constructor for copying another request
     */
    public CosmotePostEventRequest(CosmotePostEventRequest request) {
        if (request != null) {
            // The copy shares the source's filter map object and interval. None of the event
            // fields are copied, so they start empty. A null source leaves mFilters null.
            mFilters = request.mFilters;
            mCacheUpdateInterval = request.mCacheUpdateInterval;
        }
    }

    /**
     * Overrides equals system method, helpful for dealing with this Request in {@link java.util.Collection}/{@link java.util.Set}
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof CosmotePostEventRequest) {
            CosmotePostEventRequest request = (CosmotePostEventRequest) other;
            // Only the filter maps are compared; the event fields play no part in equality.
            return (request == this) || (mFilters == request.mFilters) || (mFilters != null && mFilters.equals(request.mFilters));
        }
        return false;
    }

    /**
     * Overrides hashCode system method, helpful for dealing with this Request in {@link java.util.Collection}/{@link java.util.Set}
     */
    @Override
    public int hashCode() {
        return mFilters.hashCode();
    }

    /**
     * Sets the communication uuid, used as the session id.
     *
     * @param generatedUuid Communication uuid.
     * @return This request object.
     */
    public CosmotePostEventRequest setCommunicationUuid(String generatedUuid) {
        mCommunicationUuid = generatedUuid;
        return this;
    }

    /**
     * Sets user msisdn.
     *
     * @param userMsisdn User Msisdn
     * @return This request object.
     */
    public CosmotePostEventRequest setUserMsisdn(String userMsisdn) {
        mUserMsisdn = userMsisdn;
        return this;
    }

    /**
     * Sets offer audience level.
     *
     * @param offerAudienceLevel Offer audience level
     * @return This request object.
     */
    public CosmotePostEventRequest setOfferAudienceLevel(String offerAudienceLevel) {
        mOfferAudienceLevel = offerAudienceLevel;
        return this;
    }

    /**
     * Sets UACI offer tracking code.
     *
     * @param offerTrackingCode Offer tracking code
     * @return This request object.
     */
    public CosmotePostEventRequest setUACIOfferTrackingCode(String offerTrackingCode) {
        mUACIOfferTrackingCode = offerTrackingCode;
        return this;
    }

    /**
     * Sets offer code.
     *
     * @param offerCode1 Offer code
     * @return This request object.
     */
    public CosmotePostEventRequest setOfferCode1(String offerCode1) {
        mOfferCode1 = offerCode1;
        return this;
    }

    /**
     * Sets score.
     *
     * @param score Score value.
     * @return This request object.
     */
    public CosmotePostEventRequest setScore(String score) {
        mScore = score;
        return this;
    }

    /**
     * Sets zone code.
     *
     * @param zone Current visible zone's code.
     * @return This request object.
     */
    public CosmotePostEventRequest setZone(String zone) {
        mZone = zone;
        return this;
    }

    /**
     * Sets wave.
     *
     * @param wave Wave value.
     * @return This request object.
     */
    public CosmotePostEventRequest setWave(String wave) {
        mWave = wave;
        return this;
    }

    /**
     * Sets validity.
     *
     * @param validity Validity value.
     * @return This request object.
     */
    public CosmotePostEventRequest setValidity(String validity) {
        mValidity = validity;
        return this;
    }

    /**
     * Sets treatment code.
     *
     * @param treatmentCode Treatment Code.
     * @return This request object.
     */
    public CosmotePostEventRequest setTreatmentCode(String treatmentCode) {
        mTreatmentCode = treatmentCode;
        return this;
    }

    public long getCacheUpdateInterval() {
        return mCacheUpdateInterval;
    }

    /**
     * Negative intervals are clamped to 0, which turns caching off.
     */
    public CosmotePostEventRequest setCacheUpdateInterval(long interval) {
        mCacheUpdateInterval = interval;
        if (mCacheUpdateInterval < 0) {
            mCacheUpdateInterval = 0L;
        }
        return this;
    }

    public boolean isUseCache() {
        return mCacheUpdateInterval > 0L;
    }

    /**
     * Turning caching on keeps an existing positive interval and only falls back to 600000 when
     * none is set.
     */
    public CosmotePostEventRequest setUseCache(boolean useCache) {
        if (useCache) {
            mCacheUpdateInterval = mCacheUpdateInterval > 0L ? mCacheUpdateInterval : 600000L;
        } else {
            mCacheUpdateInterval = 0L;
        }
        return this;
    }

    public JSONObject toJson() {
        JSONObject request = new JSONObject();
        try {
            JSONObject consumerData = new JSONObject();
            consumerData.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
            consumerData.putOpt(KEY_METHOD, KEY_METHOD_VALUE);

            // Event data section
            JSONObject data = new JSONObject();
            data.putOpt("InteractiveChannel", "COSMOTE_OMNI");
            // InteractionPoint and both Session_ID entries reuse mZone and mCommunicationUuid.
            // Setting each once keeps the top-level fields and the parameter list in agreement.
            data.putOpt("InteractionPoint", mZone);
            data.putOpt("Session_ID", mCommunicationUuid);
            data.putOpt("OfferAudienceLevel", mOfferAudienceLevel);
            // Example: with level "msisdn" and msisdn "69XXXXXXXX", that number is sent here. With
            // level "guid", "" is sent, though the MSISDN parameter below always carries the
            // number.
            data.putOpt("MSISDN", mOfferAudienceLevel.equals("msisdn") ? mUserMsisdn : "");
            data.putOpt("GUID", "");

            // The JSONArray keeps insertion order, so the parameters go out in exactly the order
            // they are added below.
            JSONArray parameters = new JSONArray();

            // UACIOfferTrackingCode
            JSONObject UACIOfferTrackingCode = new JSONObject();
            UACIOfferTrackingCode.putOpt("Name", "UACIOfferTrackingCode");
            UACIOfferTrackingCode.putOpt("Value", mUACIOfferTrackingCode);
            UACIOfferTrackingCode.putOpt("Type", "string");
            parameters.put(UACIOfferTrackingCode);

            // UACICustomLoggerTableName
            JSONObject UACICustomLoggerTableName = new JSONObject();
            UACICustomLoggerTableName.putOpt("Name", "UACICustomLoggerTableName");
            // Fixed values in this list (table name, predicate, campaign, response type, channel,
            // event name) do not depend on any setter.
            UACICustomLoggerTableName.putOpt("Value", "VW_WHITELIST");
            UACICustomLoggerTableName.putOpt("Type", "string");
            parameters.put(UACICustomLoggerTableName);

            // MSISDN
            JSONObject MSISDN = new JSONObject();
            MSISDN.putOpt("Name", "MSISDN");
            MSISDN.putOpt("Value", mUserMsisdn);
            MSISDN.putOpt("Type", "string");
            parameters.put(MSISDN);

            // OFFERCODE1
            JSONObject OFFERCODE1 = new JSONObject();
            OFFERCODE1.putOpt("Name", "OFFERCODE1");
            OFFERCODE1.putOpt("Value", mOfferCode1);
            OFFERCODE1.putOpt("Type", "string");
            parameters.put(OFFERCODE1);

            // SCORE
            JSONObject SCORE = new JSONObject();
            SCORE.putOpt("Name", "SCORE");
            SCORE.putOpt("Value", mScore);
            // The declared type is "INT", but the value is still the string given to setScore; no
            // conversion happens here.
            SCORE.putOpt("Type", "INT");
            parameters.put(SCORE);

            // PREDICATE
            JSONObject PREDICATE = new JSONObject();
            PREDICATE.putOpt("Name", "PREDICATE");
            PREDICATE.putOpt("Value", "0");
            PREDICATE.putOpt("Type", "string");
            parameters.put(PREDICATE);

            // ZONE
            JSONObject ZONE = new JSONObject();
            ZONE.putOpt("Name", "ZONE");
            ZONE.putOpt("Value", mZone);
            ZONE.putOpt("Type", "string");
            parameters.put(ZONE);

            // APPLICATIONNAME
            JSONObject APPLICATIONNAME = new JSONObject();
            APPLICATIONNAME.putOpt("Name", "APPLICATIONNAME");
            // APPLICATIONNAME carries the zone code, not a separate application value.
            APPLICATIONNAME.putOpt("Value", mZone);
            APPLICATIONNAME.putOpt("Type", "string");
            parameters.put(APPLICATIONNAME);

            // Session_ID
            JSONObject Session_ID = new JSONObject();
            Session_ID.putOpt("Name", "Session_ID");
            Session_ID.putOpt("Value", mCommunicationUuid);
            Session_ID.putOpt("Type", "string");
            parameters.put(Session_ID);

            // CAMPAIGN_CODE
            JSONObject CAMPAIGN_CODE = new JSONObject();
            CAMPAIGN_CODE.putOpt("Name", "CAMPAIGN_CODE");
            CAMPAIGN_CODE.putOpt("Value", "MCC_00006");
            CAMPAIGN_CODE.putOpt("Type", "string");
            parameters.put(CAMPAIGN_CODE);

            // CAMPAIGN_TYPE
            JSONObject CAMPAIGN_TYPE = new JSONObject();
            CAMPAIGN_TYPE.putOpt("Name", "CAMPAIGN_TYPE");
            CAMPAIGN_TYPE.putOpt("Value", "Inbound");
            CAMPAIGN_TYPE.putOpt("Type", "string");
            parameters.put(CAMPAIGN_TYPE);

            // UACIResponseTypeCode
            JSONObject UACIResponseTypeCode = new JSONObject();
            UACIResponseTypeCode.putOpt("Name", "UACIResponseTypeCode");
            UACIResponseTypeCode.putOpt("Value", "CON");
            UACIResponseTypeCode.putOpt("Type", "string");
            parameters.put(UACIResponseTypeCode);

            // CHANNEL
            JSONObject CHANNEL = new JSONObject();
            CHANNEL.putOpt("Name", "CHANNEL");
            CHANNEL.putOpt("Value", "ONE_APP");
            CHANNEL.putOpt("Type", "string");
            parameters.put(CHANNEL);

            // WAVE
            JSONObject WAVE = new JSONObject();
            WAVE.putOpt("Name", "WAVE");
            WAVE.putOpt("Value", mWave);
            WAVE.putOpt("Type", "string");
            parameters.put(WAVE);

            // RESPONSECHANNEL
            JSONObject RESPONSECHANNEL = new JSONObject();
            RESPONSECHANNEL.putOpt("Name", "RESPONSECHANNEL");
            RESPONSECHANNEL.putOpt("Value", "ONE_APP");
            RESPONSECHANNEL.putOpt("Type", "string");
            parameters.put(RESPONSECHANNEL);

            // VALIDITY
            JSONObject VALIDITY = new JSONObject();
            VALIDITY.putOpt("Name", "VALIDITY");
            VALIDITY.putOpt("Value", mValidity);
            // Same as SCORE: typed "INT", yet sent as the raw string from setValidity.
            VALIDITY.putOpt("Type", "INT");
            parameters.put(VALIDITY);

            // TREATMENT_CODE
            JSONObject TREATMENT_CODE = new JSONObject();
            TREATMENT_CODE.putOpt("Name", "TREATMENT_CODE");
            TREATMENT_CODE.putOpt("Value", mTreatmentCode);
            TREATMENT_CODE.putOpt("Type", "string");
            parameters.put(TREATMENT_CODE);

            // EventName
            JSONObject EventName = new JSONObject();
            EventName.putOpt("Name", "EventName");
            EventName.putOpt("Value", "INTEREST_P");
            EventName.putOpt("Type", "string");
            parameters.put(EventName);


            data.putOpt(KEY_PARAMETERS, parameters);

            consumerData.putOpt(KEY_DATA, data);
            // This is attached last. If a JSONException is thrown earlier, the returned object
            // stays empty ({}) rather than partly filled.
            request.putOpt(KEY_MAPP, consumerData);
        } catch (JSONException jsonException) {
            if (WarpConstants.DEBUG) {
                jsonException.printStackTrace();
            }
        }
        return request;
    }

    /**
     * Returns the signature of this request, that will work as token for each API response.
     * (this differs from a session token)
     *
     * @return The Base64 encoded SHA-256 hash of the filters' hash code or of the default key.
     */
    public String getSignature() {
        String signature;
        // A null or empty filter map falls back to a fixed key for this class, so all such
        // requests share one signature.
        if (mFilters != null && mFilters.size() > 0) {
            signature = String.valueOf(mFilters.hashCode());
        } else {
            signature = "default_cosmote_post_event_request";
        }

        try {
            MessageDigest messageDigestSHA256 = MessageDigest.getInstance("SHA-256");
            byte[] messageDigestArray = messageDigestSHA256.digest(signature.getBytes("UTF-8"));
            // The 32-byte digest becomes a 44-character Base64 string on one line.
            signature = Base64.encodeToString(messageDigestArray, Base64.NO_WRAP);
        } catch (NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException ex) {
            // If hashing fails, the plain key is returned unhashed.
            ex.printStackTrace();
        }
        return signature;
    }

}
