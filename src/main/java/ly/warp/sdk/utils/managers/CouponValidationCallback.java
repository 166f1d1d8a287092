/*
 * Relays a coupon-validation result to the caller. Unlike the sharing callbacks, the success body
 * goes on without checking its "status" field. A failure status of 401 starts a token refresh, and
 * CouponValidationRefreshCallback resends the saved request; other failure codes reach the
 * receiver unchanged.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.request.WarplyRefreshTokenRequest;
import ly.warp.sdk.io.request.WarplyValidateCouponRequest;

import org.json.JSONObject;

class CouponValidationCallback implements CallbackReceiver<JSONObject> {
    
    final CallbackReceiver receiver;
    final WarplyValidateCouponRequest request;
    
    CouponValidationCallback(CallbackReceiver receiver, WarplyValidateCouponRequest request) {
        this.receiver = receiver;
        this.request = request;
    }
    
    @Override
    public void onSuccess(JSONObject data) {
        receiver.onSuccess(data);
    }
    
    @Override
    public void onFailure(int status) {
        if (status == 401) {
            WarplyManager.refreshToken(new WarplyRefreshTokenRequest(), new CouponValidationRefreshCallback(this));
        } else {
            receiver.onFailure(status);
        }
    }
}
