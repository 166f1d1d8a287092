package ly.warp.sdk.io.models;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List of inbox campaigns parsed from the context.MAPP_CAMPAIGNING array of a response.
 */
public class CampaignList extends ArrayList<Campaign> {

    private static final long serialVersionUID = 2174362918302185341L;
    private static final String JSON_KEY_MAPP = "MAPP_CAMPAIGNING";
    private static final String JSON_KEY_CONTEXT = "context";

    private String mRequestSignature = "";

    /**
     * Only the parsing constructor uses this, to keep the request signature.
     */
    private CampaignList(String requestSignature) {
        mRequestSignature = requestSignature;
    }

    public CampaignList() {
        super();
    }

    /**
     * CampaignsHook hands over any answer without a status check, so a missing context or
     * MAPP_CAMPAIGNING array leaves the list empty, but a null jsonObject throws.
     */
    public CampaignList(JSONObject jsonObject, String requestSignature) {
        this(requestSignature);
        // jsonObject must not be null here; optJSONObject on it dereferences it.
        final JSONObject context = jsonObject.optJSONObject(JSON_KEY_CONTEXT);
        if (context == null) {
            return;
        }
        final JSONArray campaigns = context.optJSONArray(JSON_KEY_MAPP);
        if (campaigns != null) {
            final int len = campaigns.length();
            for (int i = 0; i < len; i++) {
                // A non-object element gives null, which Campaign turns into a default campaign,
                // so there is one entry for each array element.
                add(new Campaign(campaigns.optJSONObject(i)));
            }
        }
    }

    /**
     * Tells whether a campaign of this list has the given session uuid.
     */
    public boolean containsUuid(String sessionUuid) {
        for (Campaign campaign : this) {
            // A null argument throws here; a campaign's own uuid is never null after parsing,
            // since optString returns "" for a missing key.
            if (sessionUuid.equals(campaign.getSessionUUID())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the campaigns still marked as new, that is not opened yet.
     */
    public int getUnreadCampaignsCount() {
        int count = 0;
        for (Campaign campaign : this) {
            if (campaign.getIsNew()) {
                count++;
            }
        }
        return count;
    }

    @NonNull
    public String getRequestSignature() {
        // Empty for a list made with the no-argument constructor.
        return mRequestSignature;
    }

}
