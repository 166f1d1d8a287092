/*
 * Sits between a submitOrder post and the caller. A delivered answer succeeds only with status 1,
 * and any other status becomes the failure code. A 401 failure starts a token refresh instead of
 * reaching the caller.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.request.CosmoteSubmitOrderRequest;
import ly.warp.sdk.io.request.WarplyRefreshTokenRequest;

import org.json.JSONObject;

/**
 * Hands a submitted order's answer to the caller when its status is 1; a 401 refreshes the token
 * and resubmits the order.
 */
class SubmitOrderCallback implements CallbackReceiver<JSONObject> {

    final CallbackReceiver receiver;
    final CosmoteSubmitOrderRequest request;

    SubmitOrderCallback(CallbackReceiver receiver, CosmoteSubmitOrderRequest request) {
        this.receiver = receiver;
        this.request = request;
    }

    @Override
    public void onSuccess(JSONObject data) {
        // A missing status reads as 2, which is a failure.
        int status = data.optInt("status", 2);
        if (status == 1) {
            receiver.onSuccess(data);
        } else {
            receiver.onFailure(status);
        }
    }

    @Override
    public void onFailure(int status) {
        // The refresh callback gets this instance, with its receiver and request, for the
        // resubmission.
        if (status == 401) {
            WarplyManager.refreshToken(new WarplyRefreshTokenRequest(), new SubmitOrderRefreshCallback(this));
        } else {
            receiver.onFailure(status);
        }
    }
}
