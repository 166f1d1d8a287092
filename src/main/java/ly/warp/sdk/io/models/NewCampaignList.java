/*
 * NewCampaignList reads the campaigns of a response by walking context, then MAPP_CAMPAIGNING,
 * then campaigns, and keeps the request signature the caller passes with them. A missing level at
 * any step leaves the list empty.
 */
package ly.warp.sdk.io.models;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewCampaignList extends ArrayList<NewCampaign> {

    private static final long serialVersionUID = -188843583823948267L;
    private static final String JSON_KEY_MAPP = "MAPP_CAMPAIGNING";
    private static final String JSON_KEY_MAPP_VALUE = "campaigns";
    private static final String JSON_KEY_CONTEXT = "context";

    private String mRequestSignature = "";

    private NewCampaignList(String requestSignature) {
        mRequestSignature = requestSignature;
    }

    /**
     * Leaves the request signature as an empty string.
     */
    public NewCampaignList() {
        super();
    }

    /**
     * jsonObject must not be null; a campaigns entry that is not an object is passed to
     * NewCampaign as null.
     */
    public NewCampaignList(JSONObject jsonObject, String requestSignature) {
        this(requestSignature);
        final JSONObject context = jsonObject.optJSONObject(JSON_KEY_CONTEXT);
        if (context == null) {
            return;
        }
        final JSONObject mapp = context.optJSONObject(JSON_KEY_MAPP);
        if (mapp == null) {
            return;
        }
        final JSONArray campaigns = mapp.optJSONArray(JSON_KEY_MAPP_VALUE);
        if (campaigns != null) {
            final int len = campaigns.length();
            for (int i = 0; i < len; i++) {
                add(new NewCampaign(campaigns.optJSONObject(i)));
            }
        }
    }

    @NonNull
    public String getRequestSignature() {
        return mRequestSignature;
    }

}
