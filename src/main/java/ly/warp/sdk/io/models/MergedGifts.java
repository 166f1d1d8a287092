/*
 * A plain holder: a caller sets dataType and whichever of the seasonal list, campaign or
 * contextual offer applies, and readers get them back unchanged. Nothing here checks that dataType
 * matches the payload set. dataType starts at 0 and each payload at null.
 */
package ly.warp.sdk.io.models;

/**
 * Holds one item of merged gifts and campaigns data
 * */
public class MergedGifts {
    private int dataType = 0;

    private LoyaltyGiftsForYouPackage seasonalList;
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

    public LoyaltyGiftsForYouPackage getSeasonalList() {
        return seasonalList;
    }

    public void setSeasonalList(LoyaltyGiftsForYouPackage seasonalList) {
        this.seasonalList = seasonalList;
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
