package ly.warp.sdk.io.models;

/**
 * Posted on the EventBus when the campaign web view reports that a coupon was retrieved.
 */
public class CouponEventModel {
}
