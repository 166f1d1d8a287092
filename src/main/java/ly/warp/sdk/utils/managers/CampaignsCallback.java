/*
 * Handles the result of a campaigns request. It appends the received campaigns to the list shared
 * on WarplyManager and sorts that list by sorting value. It then filters a copy for the caller and
 * stores the unfiltered list through WarplyManagerHelper. A 401 failure starts a token refresh,
 * and CampaignsRefreshCallback reads this object's request and receiver to retry; any other
 * failure goes straight to the receiver.
 */
package ly.warp.sdk.utils.managers;

import java.util.Collections;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.request.WarplyGetCampaignsRequest;
import ly.warp.sdk.io.request.WarplyRefreshTokenRequest;
import ly.warp.sdk.utils.WarpJSONParser;
import ly.warp.sdk.utils.WarplyManagerHelper;

import org.json.JSONObject;

class CampaignsCallback implements CallbackReceiver<CampaignList> {
    
    /**
     * Caller's callback: it gets the filtered list on success, or the status code on failure,
     * including a failed retry.
     */
    final CallbackReceiver receiver;
    /**
     * Kept so the refresh callback can resend the same request once a new token is obtained.
     */
    final WarplyGetCampaignsRequest request;
    
CampaignsCallback(CallbackReceiver receiver, WarplyGetCampaignsRequest request) {
    this.receiver = receiver;
    this.request = request;
}
    
        @Override
    public void onSuccess(CampaignList data) {
        // Adds to the static list rather than replacing it, so the sort and filter below cover
        // whatever it already held plus this response.
        WarplyManager.mNewCampaignList.addAll(data);
        
        // Sorts ascending by sorting value. Integer.compare avoids the overflow a subtraction
        // could give, and the stable sort keeps the received order for equal values.
        Collections.sort(WarplyManager.mNewCampaignList, (lhs, rhs) -> Integer.compare(lhs.getSorting(), rhs.getSorting()));
        
        CampaignList filteredCampaignList = new CampaignList();
        
        for (Campaign campaign : WarplyManager.mNewCampaignList) {
            
            if (campaign.getOfferCategory().equals("questionnaire"))
            {
                // With no consumer, questionnaires pass through the same extra-fields test as
                // other campaigns.
                if (WarplyManagerHelper.getConsumerInternal() == null)
                {
                    try {
                        JSONObject campaign_data_object = WarpJSONParser.getJSONFromString(campaign.getExtraFields());
                        // This keep rule is used in every branch. The extra fields must parse to a
                        // non-null object that is empty or has neither "ccms_offer" nor "type":
                        // {"type":"x"} is dropped, {} is kept, and a null parse result drops the
                        // campaign.
                        if (campaign_data_object != null && (campaign_data_object.length() == 0 || (!campaign_data_object.has("ccms_offer") && !campaign_data_object.has("type")))) {
                            filteredCampaignList.add(campaign);
                        }
                    } catch (Exception e) {
                        // A parse that throws keeps the campaign.
                        filteredCampaignList.add(campaign);
                    }
                }
                else
                {
                    JSONObject metadata = WarpJSONParser.getJSONFromString(WarplyManagerHelper.getConsumerInternal().getProfileMetadata());
                    
                    // If the consumer's profile metadata does not parse, it is treated like having
                    // no consumer.
                    if (metadata == null)
                    {
                        try {
                            JSONObject campaign_data_object = WarpJSONParser.getJSONFromString(campaign.getExtraFields());
                            if (campaign_data_object != null && (campaign_data_object.length() == 0 || (!campaign_data_object.has("ccms_offer") && !campaign_data_object.has("type")))) {
                                filteredCampaignList.add(campaign);
                            }
                        } catch (Exception e) {
                            filteredCampaignList.add(campaign);
                        }
                    }
                    else
                    {
                        // Questionnaires already answered by the consumer are left out
                        if (!metadata.has("answered")) {
                            try {
                                JSONObject campaign_data_object = WarpJSONParser.getJSONFromString(campaign.getExtraFields());
                                if (campaign_data_object != null && (campaign_data_object.length() == 0 || (!campaign_data_object.has("ccms_offer") && !campaign_data_object.has("type")))) {
                                    filteredCampaignList.add(campaign);
                                }
                            } catch (Exception e) {
                                filteredCampaignList.add(campaign);
                            }
                        }
                    }
                }
            }
            else
            {
                try {
                    JSONObject campaign_data_object = WarpJSONParser.getJSONFromString(campaign.getExtraFields());
                    if (campaign_data_object != null && (campaign_data_object.length() == 0 || (!campaign_data_object.has("ccms_offer") && !campaign_data_object.has("type")))) {
                        filteredCampaignList.add(campaign);
                    }
                } catch (Exception e) {
                    filteredCampaignList.add(campaign);
                }
            }
            
        }
        
        // The stored list is the full sorted one, not the filtered copy handed to the receiver.
        WarplyManagerHelper.setCampaignList(WarplyManager.mNewCampaignList);
        
        receiver.onSuccess(filteredCampaignList);
    }
    
        @Override
    public void onFailure(int status) {
        if (status == 401) {
            WarplyManager.refreshToken(new WarplyRefreshTokenRequest(), new CampaignsRefreshCallback(this));
        } else {
            receiver.onFailure(status);
        }
    }
}
