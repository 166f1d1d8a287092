/*
 * Retries pacing details after a token refresh. A refresh "status" of 1 calls getPacingDetails
 * again with the saved context, request and receiver. Any other status, a missing one (read as 2)
 * or a refresh failure goes to the original receiver.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;

import org.json.JSONObject;

class PacingDetailsRefreshCallback implements CallbackReceiver<JSONObject> {
    
    final PacingDetailsCallback outer;
    
PacingDetailsRefreshCallback(PacingDetailsCallback outer) {
    this.outer = outer;
}
    
    @Override
    public void onSuccess(JSONObject data) {
        int status = data.optInt("status", 2);
        if (status == 1)
        {
            WarplyManager.getPacingDetails(outer.context, outer.request, outer.receiver);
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
