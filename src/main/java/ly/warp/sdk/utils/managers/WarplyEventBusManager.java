package ly.warp.sdk.utils.managers;

import java.util.ArrayList;

import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.models.LoyaltyContextualOfferModel;

/**
 * The one type posted on EventBus by the SDK: it carries an event model for host subscribers, or
 * tells the gifts and more screens that WarplyManagerHelper holds new CCMS offers or campaigns.
 */
public class WarplyEventBusManager<T> {

    private T mEvent;
    private ArrayList<LoyaltyContextualOfferModel> mCcmsAdded;
    private CampaignList mCampaignsAdded;

    /**
     * The overload is picked by the argument's static type. A CampaignList or an offer list goes
     * to its own field and anything else to mEvent. The other two getters return null.
     */
    public WarplyEventBusManager(T event) {
        mEvent = event;
    }

    public WarplyEventBusManager(ArrayList<LoyaltyContextualOfferModel> ccmsAdded) {
        mCcmsAdded = ccmsAdded;
    }

    public WarplyEventBusManager(CampaignList campaignsAdded) {
        mCampaignsAdded = campaignsAdded;
    }

    public T getEvent() {
        return mEvent;
    }

    public ArrayList<LoyaltyContextualOfferModel> getCcmsAdded() {
        return mCcmsAdded;
    }

    public CampaignList getCampaignsAdded() {
        return mCampaignsAdded;
    }
}
