/*
 * Parses a response of the newer campaign format and converts each entry into the older Campaign
 * model, so listeners expecting a CampaignList receive familiar objects. A status of 1 leads to
 * conversion, and any other status, or 2 when the key is missing, is reported as a failure.
 * Transport failures pass straight through, and a null listener drops everything.
 */
package ly.warp.sdk.io.callbacks;

import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.models.NewCampaign;
import ly.warp.sdk.io.models.NewCampaignList;

import org.json.JSONObject;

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
                // The whole response is given to NewCampaignList. Unlike the address and coupon
                // hooks, no result array is checked here, so an empty parse yields an empty
                // CampaignList passed to onSuccess.
                NewCampaignList newCampaignList = new NewCampaignList(object, mRequestSignature);
                CampaignList campaignList = new CampaignList();
                // convert each new campaign to a campaign
                for(NewCampaign newCampaign:newCampaignList){
                    Campaign campaign = new Campaign();
                    campaign.setIndexUrl(newCampaign.getIndexUrl());
                    campaign.setLogoUrl(newCampaign.getLogoUrl());
                    campaign.setMessage(newCampaign.getMessage());
                    // Some fields change names between the models: communication category becomes
                    // offer category, communication UUID becomes the session UUID, and campaign
                    // type becomes type.
                    campaign.setOfferCategory(newCampaign.getCommunicationCategory());
                    campaign.setSessionUUID(newCampaign.getCommunicationUUID());
                    campaign.setTitle(newCampaign.getTitle());
                    campaign.setSubtitle(newCampaign.getSubtitle());
                    campaign.setSorting(newCampaign.getSorting());
                    campaign.setNew(newCampaign.getIsNew());
                    campaign.setType(newCampaign.getCampaignType());
                    // When getExtraFields returns null, toString throws a NullPointerException,
                    // and the catch stores an empty string instead. The same pattern applies to
                    // settings below.
                    try{
                        campaign.setExtraFields(newCampaign.getExtraFields().toString());
                    }catch(NullPointerException e){
                        campaign.setExtraFields("");
                        e.printStackTrace();
                    }
                    try{
                        campaign.setCampaignTypeSettings(newCampaign.getSettings().toString());
                    }catch(NullPointerException e){
                        campaign.setCampaignTypeSettings("");
                        e.printStackTrace();
                    }
                    campaignList.add(campaign);
                }
                // The listener receives one converted list per response.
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
