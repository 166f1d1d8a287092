/*
 * A plain holder of a dataType number, starting at 0, and an optional campaign or contextual
 * offer, each null until its setter is called; nothing here ties dataType to the payload set.
 */
package ly.warp.sdk.io.models;

/**
 * Holds one item of merged more screen and campaigns data
 * */
public class MergedMore {
    private int dataType = 0;

    private Campaign campaign;
    private LoyaltyContextualOfferModel ccms;

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public void setCampaign(Campaign campaign) {
        this.campaign = campaign;
    }

    public int getDataType() {
        return dataType;
    }

    public Campaign getCampaign() {
        return campaign;
    }

    public void setCCMS(LoyaltyContextualOfferModel ccms) {
        this.ccms = ccms;
    }

    public LoyaltyContextualOfferModel getCCMS() {
        return ccms;
    }

}
