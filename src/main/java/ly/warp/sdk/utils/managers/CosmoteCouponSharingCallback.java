/*
 * Turns the coupon-sharing response into success or failure for the caller. A body "status" of 1,
 * 3 or 4 passes the whole JSON on. Any other value, including a missing status read as 2, is
 * reported as a failure with that number. A failure status of 401 instead starts a token refresh
 * that retries through CosmoteCouponSharingRefreshCallback.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.request.CosmoteCouponSharingRequest;
import ly.warp.sdk.io.request.WarplyRefreshTokenRequest;

import org.json.JSONObject;

class CosmoteCouponSharingCallback implements CallbackReceiver<JSONObject> {
    
    final CallbackReceiver receiver;
    final CosmoteCouponSharingRequest request;
    
    CosmoteCouponSharingCallback(CallbackReceiver receiver, CosmoteCouponSharingRequest request) {
        this.receiver = receiver;
        this.request = request;
    }
    
    @Override
    public void onSuccess(JSONObject data) {
        int status = data.optInt("status", 2);
        if (status == 1 || status == 3 || status == 4) {
            receiver.onSuccess(data);
        } else {
            receiver.onFailure(status);
        }
    }
    
    @Override
    public void onFailure(int status) {
        if (status == 401) {
            WarplyManager.refreshToken(new WarplyRefreshTokenRequest(), new CosmoteCouponSharingRefreshCallback(this));
        } else {
            receiver.onFailure(status);
        }
    }
}
