/*
 * Retries the user-coupons chain after a token refresh. It reaches through the merge and
 * couponsets stages to the first stage's request and receiver. A refresh "status" of 1 calls
 * getUserCouponsWithCouponsets again. Any other status, a missing one (read as 2) or a refresh
 * failure goes to that receiver.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;

import org.json.JSONObject;

class UserCouponsRefreshCallback implements CallbackReceiver<JSONObject> {
    
    final UserCouponsMergeCallback outer;
    
UserCouponsRefreshCallback(UserCouponsMergeCallback outer) {
    this.outer = outer;
}
    
    @Override
    public void onSuccess(JSONObject data) {
        int status = data.optInt("status", 2);
        if (status == 1)
        {
            WarplyManager.getUserCouponsWithCouponsets(outer.outer.outer.request, outer.outer.outer.receiver);
        }
        else
        {
            outer.outer.outer.receiver.onFailure(status);
        }
    }
    
    @Override
    public void onFailure(int status) {
        outer.outer.outer.receiver.onFailure(status);
    }
}
