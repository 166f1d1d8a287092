/*
 * Reads one campaign JSON object into fields once, in the constructor, and exposes them through
 * getters only. Text fields default to "", sorting to 0 and is_new to false. extra_fields and
 * settings keep the nested JSON objects themselves rather than their text.
 */
package ly.warp.sdk.io.models;

import org.json.JSONObject;

/**
 * Campaign as the campaigns call sends it, in context.MAPP_CAMPAIGNING.campaigns;
 * NewCampaignsHook copies each one into a Campaign.
 */
public class NewCampaign {

    /**
     * Keys of the campaign object; each is read once, by the constructor, into the field of the
     * same name.
     */
    private static final String INDEX_URL = "index_url";
    private static final String LOGO_URL = "logo_url";
    private static final String MESSAGE = "message";
    private static final String COMMUNICATION_CATEGORY = "communication_category";
    private static final String COMMUNICATION_UUID = "communication_uuid";
    private static final String TITLE = "title";
    private static final String SUBTITLE = "subtitle";
    private static final String SORTING = "sorting";
    private static final String IS_NEW = "is_new";
    private static final String CAMPAIGN_TYPE = "campaign_type";
    private static final String EXTRA_FIELDS = "extra_fields";
    private static final String SETTINGS = "settings";

    private String index_url = "";
    private String logo_url = "";
    private String message = "";
    private String communication_category = "";
    private String communication_uuid = "";
    private String title = "";
    private String subtitle = "";
    private int sorting = 0;
    private boolean is_new = false;
    private String campaign_type = "";
    private JSONObject extra_fields;
    private JSONObject settings;

    /**
     * A null JSON object (a non-object array element) leaves the defaults. extra_fields and
     * settings stay null when missing, which NewCampaignsHook turns into "".
     */
    public NewCampaign(JSONObject jsonObject) {
        if (jsonObject != null) {
            index_url = jsonObject.optString(INDEX_URL);
            logo_url = jsonObject.optString(LOGO_URL);
            message = jsonObject.optString(MESSAGE);
            communication_category = jsonObject.optString(COMMUNICATION_CATEGORY);
            communication_uuid = jsonObject.optString(COMMUNICATION_UUID);
            title = jsonObject.optString(TITLE);
            subtitle = jsonObject.optString(SUBTITLE);
            // optInt gives 0 when the key is missing or not a number, reads text such as "3" as 3,
            // and cuts a decimal such as 2.7 down to 2.
            sorting = jsonObject.optInt(SORTING);
            // optBoolean gives false when the key is missing, and also accepts the text "true" or
            // "false" in any letter case.
            is_new = jsonObject.optBoolean(IS_NEW);
            campaign_type = jsonObject.optString(CAMPAIGN_TYPE);
            // optJSONObject gives null both when the key is missing and when its value is not an
            // object, such as a string or an array.
            extra_fields = jsonObject.optJSONObject(EXTRA_FIELDS);
            settings = jsonObject.optJSONObject(SETTINGS);
        }
    }

    public String getIndexUrl() {
        return index_url;
    }

    public String getLogoUrl() {
        return logo_url;
    }

    public String getMessage() {
        return message;
    }

    public String getCommunicationCategory() {
        return communication_category;
    }

    public String getCommunicationUUID() {
        return communication_uuid;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getSorting() {
        return sorting;
    }

    public boolean getIsNew() {
        return is_new;
    }

    public String getCampaignType() {
        return campaign_type;
    }

    /**
     * Returns the held JSONObject itself, so changes a caller makes through it alter this
     * campaign's extra fields; the same holds for getSettings.
     */
    public JSONObject getExtraFields() {
        return extra_fields;
    }

    public JSONObject getSettings() {
        return settings;
    }

}
