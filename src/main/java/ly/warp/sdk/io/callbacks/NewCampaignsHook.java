package ly.warp.sdk.io.callbacks;

import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.models.NewCampaign;
import ly.warp.sdk.io.models.NewCampaignList;

import org.json.JSONObject;

/**
 * Parses the new campaign format and converts it to Campaign objects so listeners keep receiving a
 * CampaignList.
 */
public class NewCampaignsHook implements CallbackReceiver<JSONObject> {

    private final CallbackReceiver<CampaignList> mListener;
    private final String mRequestSignature;

    public NewCampaignsHook(CallbackReceiver<CampaignList> listener, String requestSignature) {
        mListener = listener;
        mRequestSignature = requestSignature;
    }

    @Override
    public void onSuccess(JSONObject object) {
        if (mListener != null) {
            // get the status code from the backend
            int statusCode = object.optInt("status", 2);
            // return results if the status code is correct
            if (statusCode == 1) {
                NewCampaignList newCampaignList = new NewCampaignList(object, mRequestSignature);
                // An empty source list still yields a success with an empty CampaignList.
                CampaignList campaignList = new CampaignList();
                // convert each new campaign to a campaign
                for(NewCampaign campaign:newCampaignList){
                    Campaign c = new Campaign();
                    c.setIndexUrl(campaign.getIndexUrl());
                    c.setLogoUrl(campaign.getLogoUrl());
                    c.setMessage(campaign.getMessage());
                    c.setOfferCategory(campaign.getCommunicationCategory());
                    c.setSessionUUID(campaign.getCommunicationUUID());
                    c.setTitle(campaign.getTitle());
                    c.setSubtitle(campaign.getSubtitle());
                    c.setSorting(campaign.getSorting());
                    c.setNew(campaign.getIsNew());
                    c.setType(campaign.getCampaignType());
                    // A missing extra-fields object becomes an empty string instead of aborting
                    // the whole conversion.
                    try{
                        c.setExtraFields(campaign.getExtraFields().toString());
                    }catch(NullPointerException e){
                        c.setExtraFields("");
                        e.printStackTrace();
                    }
                    // Missing settings likewise become an empty string.
                    try{
                        c.setCampaignTypeSettings(campaign.getSettings().toString());
                    }catch(NullPointerException e){
                        c.setCampaignTypeSettings("");
                        e.printStackTrace();
                    }
                    campaignList.add(c);
                }
                mListener.onSuccess(campaignList);
            } else {
                mListener.onFailure(statusCode);
            }
        }
    }

    @Override
    public void onFailure(int errorCode) {
        if (mListener != null) {
            mListener.onFailure(errorCode);
        }
    }
}
