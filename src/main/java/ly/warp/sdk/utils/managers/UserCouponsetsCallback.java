/*
 * Middle stage of the user-coupons chain. With the couponsets in hand, it posts the original
 * request's JSON as "coupon" microapp data, signed with the request's signature. The response is
 * routed through CouponsHook to a UserCouponsMergeCallback that holds this stage and the
 * couponsets. A couponsets failure is passed to the first stage's receiver.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.Warply;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.callbacks.CouponsHook;
import ly.warp.sdk.io.models.CouponsetsList;

class UserCouponsetsCallback implements CallbackReceiver<CouponsetsList>  {
    
    final UserCouponsCallback outer;
    
UserCouponsetsCallback(UserCouponsCallback outer) {
    this.outer = outer;
}
    
    @Override
    public void onSuccess(CouponsetsList data) {
        Warply.postReceiveMicroappData("coupon", true, "context", outer.request.toJson(), new CouponsHook(new UserCouponsMergeCallback(this, data), outer.request.getSignature()));
    }
    
    @Override
    public void onFailure(int status) {
        outer.receiver.onFailure(status);
    }
}
