package ly.warp.sdk.io.models;

/**
 * The wallet badge: how many coupons the user has used and the sum of their discounts.
 */
public class LoyaltyBadgeModel {

    private int couponCount = 0;
    /**
     * Both start at zero, the badge for a user with no used coupons.
     */
    private float value = 0f;

    public LoyaltyBadgeModel() {
    }

    public int getCouponCount() {
        return couponCount;
    }

    public void setCouponCount(int couponCount) {
        this.couponCount = couponCount;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

}
