package ly.warp.sdk.io.models;

/**
 * Holds one item of merged active gifts: a campaign or a coupon
 * */
public class MergedActiveGifts {
    /**
     * 1 when this item carries a campaign, 2 when it carries a coupon; 0 until it is set.
     */
    private int dataType = 0;

    /**
     * Both are null until set, and dataType says which one is carried.
     */
    private Campaign campaign;
    private Coupon coupon;

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public int getDataType() {
        return dataType;
    }

    public void setCampaign(Campaign campaign) {
        this.campaign = campaign;
    }

    public Campaign getCampaign() {
        return campaign;
    }

    public void setCoupon(Coupon coupon) {
        this.coupon = coupon;
    }

    public Coupon getCoupon() {
        return coupon;
    }

}
