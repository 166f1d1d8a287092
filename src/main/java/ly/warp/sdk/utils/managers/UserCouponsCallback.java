/*
 * Opens the user-coupons chain. On a merchant list it stores the merchants through
 * WarplyManagerHelper, then asks for couponsets. UserCouponsetsCallback and
 * UserCouponsMergeCallback carry the result onward, and they reach back to this object's request
 * and receiver. A failure here goes straight to the receiver, with no token refresh.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.Warply;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.MerchantList;
import ly.warp.sdk.io.request.WarplyGetCouponsetsRequest;
import ly.warp.sdk.io.request.WarplyUserCouponsRequest;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.WarplyProperty;

class UserCouponsCallback implements CallbackReceiver<MerchantList> {
    
    final WarplyUserCouponsRequest request;
    final CallbackReceiver receiver;
    
UserCouponsCallback(WarplyUserCouponsRequest request, CallbackReceiver receiver) {
    this.request = request;
    this.receiver = receiver;
}

        @Override
    public void onSuccess(MerchantList data) {
        WarplyManagerHelper.setMerchantList(data);
        
        // Couponsets are requested in the language stored for the SDK context. The callback wraps
        // this object so later stages can reach the original request and receiver.
        WarplyManager.getCouponsets(new WarplyGetCouponsetsRequest().setLanguage(WarplyProperty.getLanguage(Warply.getWarplyContext())), new UserCouponsetsCallback(this));
    }
    
        @Override
    public void onFailure(int status) {
        receiver.onFailure(status);
    }
}
