/*
 * Holds one campaign's fields as strings, an int and a boolean, so the object can travel as a
 * Serializable extra. The JSON constructor reads the same keys that toString writes. While no
 * field is null, new Campaign(new JSONObject(campaign.toString())) therefore gives back the same
 * values. The setters let code that builds a campaign from other data fill it field by field.
 */
package ly.warp.sdk.io.models;

import java.io.Serializable;

import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Campaign model read from an inbox entry or filled from a NewCampaign, carried between screens
 * as the Serializable Intent extra "loyalty". It is not Parcelable, which would make putExtra
 * ambiguous, and it keeps its JSON parts as text so that it stays serializable.
 */
public class Campaign implements Serializable {

    /**
     * Fixed so that a Campaign serialized into an extra is read back by this class; a mismatch
     * makes deserialization throw.
     */
    private static final long serialVersionUID = 7512893457013465212L;
    private static final String SESSION_UUID = "session_uuid";
    private static final String TITLE = "title";
    private static final String SUBTITLE = "subtitle";
    private static final String MESSAGE = "message";
    private static final String OFFER_CATEGORY = "offer_category";
    private static final String CAMPAIGN_TYPE = "campaign_type";
    private static final String SORTING = "sorting";
    private static final String INDEX_URL = "index_url";
    private static final String LOGO_URL = "logo_url";
    private static final String IS_NEW = "is_new";
    private static final String EXTRA_FIELDS = "extra_fields";
    private static final String CAMPAIGN_TYPE_SETTINGS = "campaign_type_settings";

    // Callers compare offer_category and type with equals without a null check, so every string
    // starts as "".
    private String session_uuid = "";
    private String title = "";
    private String subtitle = "";
    private String message = "";
    private String offer_category = "";
    private String type = "";
    /**
     * A missing sorting reads as 0 through optInt, the same as this default.
     */
    private int sorting = 0;
    private String index_url = "";
    private String logo_url = "";
    /**
     * While true, the campaign counts toward CampaignList.getUnreadCampaignsCount.
     */
    private boolean is_new = false;
    private String extra_fields = "";
    private String campaign_type_settings = "";

    public Campaign() {
    }

    /**
     * A null JSON object leaves the defaults. extra_fields and campaign_type_settings are kept as
     * JSON text, whether they arrive as objects or as strings.
     */
    public Campaign(JSONObject jsonObject) {
        if (jsonObject != null) {
            // optString gives "" for a missing key, so absent fields keep the empty-string rule
            // that the defaults set.
            session_uuid = jsonObject.optString(SESSION_UUID);
            title = jsonObject.optString(TITLE);
            subtitle = jsonObject.optString(SUBTITLE);
            message = jsonObject.optString(MESSAGE);
            offer_category = jsonObject.optString(OFFER_CATEGORY);
            type = jsonObject.optString(CAMPAIGN_TYPE);
            // optInt turns a numeric string such as "3" into 3; a value it cannot parse gives 0.
            sorting = jsonObject.optInt(SORTING);
            index_url = jsonObject.optString(INDEX_URL);
            logo_url = jsonObject.optString(LOGO_URL);
            // optBoolean also accepts the strings "true" and "false" in any case; any other value
            // gives false.
            is_new = jsonObject.optBoolean(IS_NEW);
            extra_fields = jsonObject.optString(EXTRA_FIELDS);
            campaign_type_settings = jsonObject.optString(CAMPAIGN_TYPE_SETTINGS);
        }
    }

    @Override
    public String toString() {
        // Writes the same keys the JSON constructor reads, with type under "campaign_type", so the
        // text can be parsed back into an equal campaign.
        final JSONObject result = new JSONObject();
        try {
            // A field set to null makes put drop that key, and parsing the text back then yields
            // "" for it.
            result.put(SESSION_UUID, session_uuid);
            result.put(TITLE, title);
            result.put(SUBTITLE, subtitle);
            result.put(MESSAGE, message);
            result.put(OFFER_CATEGORY, offer_category);
            result.put(CAMPAIGN_TYPE, type);
            result.put(SORTING, sorting);
            result.put(INDEX_URL, index_url);
            result.put(LOGO_URL, logo_url);
            result.put(IS_NEW, is_new);
            // Both fields go out as strings that hold JSON, not as nested objects, so a parser of
            // this text gets strings back.
            result.put(EXTRA_FIELDS, extra_fields);
            result.put(CAMPAIGN_TYPE_SETTINGS, campaign_type_settings);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) {
                e.printStackTrace();
            }
        }
        // Compact JSON text; on a JSONException, whatever was put before it is still returned.
        return result.toString();
    }

    public String getSessionUUID() {
        return session_uuid;
    }

    public void setSessionUUID(String sessionUUID) {
        this.session_uuid = sessionUUID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getOfferCategory() {
        return offer_category;
    }

    public void setOfferCategory(String offerCategory) {
        this.offer_category = offerCategory;
    }

    /**
     * Stored and read under the JSON key "campaign_type".
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getSorting() {
        return sorting;
    }

    public void setSorting(int sorting) {
        this.sorting = sorting;
    }

    public String getIndexUrl() {
        return index_url;
    }

    public void setIndexUrl(String indexUrl) {
        this.index_url = indexUrl;
    }

    public String getLogoUrl() {
        return logo_url;
    }

    public void setLogoUrl(String logoUrl) {
        this.logo_url = logoUrl;
    }

    /**
     * True until the campaign is marked otherwise; CampaignList reads it for its unread count.
     */
    public boolean getIsNew() {
        return is_new;
    }

    public void setNew(boolean isNew) {
        this.is_new = isNew;
    }

    public String getExtraFields() {
        return extra_fields;
    }

    public void setExtraFields(String extraFields) {
        this.extra_fields = extraFields;
    }

    /**
     * Returns the raw JSON text, or "" when the entry had none.
     */
    public String getCampaignTypeSettings() {
        return campaign_type_settings;
    }

    public void setCampaignTypeSettings(String campaignTypeSettings) {
        this.campaign_type_settings = campaignTypeSettings;
    }

}
