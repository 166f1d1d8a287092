/*
 * Retries order submission after a token refresh. A refresh "status" of 1 calls submitOrder again
 * with the request and receiver held by the SubmitOrderCallback. Any other status, a missing one
 * (read as 2) or a refresh failure goes to that receiver.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;

import org.json.JSONObject;

class SubmitOrderRefreshCallback implements CallbackReceiver<JSONObject> {
    
    final SubmitOrderCallback outer;
    
SubmitOrderRefreshCallback(SubmitOrderCallback outer) {
    this.outer = outer;
}
    
        @Override
    public void onSuccess(JSONObject data) {
        int status = data.optInt("status", 2);
        if (status == 1)
        {
            WarplyManager.submitOrder(outer.request, outer.receiver);
        }
        else
        {
            outer.receiver.onFailure(status);
        }
    }
    
        @Override
    public void onFailure(int status) {
        outer.receiver.onFailure(status);
    }
}
