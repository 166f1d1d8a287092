/*
 * Maps the sharing response for the caller. A body "status" of 1, 4 or 5 passes the full JSON on
 * as success. Other values, and a missing status read as 2, are reported as failures with that
 * number. A failure status of 401 starts a token refresh that retries through
 * CosmoteSharingRefreshCallback.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.request.CosmoteSharingRequest;
import ly.warp.sdk.io.request.WarplyRefreshTokenRequest;

import org.json.JSONObject;

class CosmoteSharingCallback implements CallbackReceiver<JSONObject> {
    
    final CallbackReceiver receiver;
    final CosmoteSharingRequest request;
    
    CosmoteSharingCallback(CallbackReceiver receiver, CosmoteSharingRequest request) {
        this.receiver = receiver;
        this.request = request;
    }
    
    @Override
    public void onSuccess(JSONObject data) {
        int status = data.optInt("status", 2);
        
        if (status == 1 || status == 4 || status == 5) {
            receiver.onSuccess(data);
        } else {
            receiver.onFailure(status);
        }
    }
    
    @Override
    public void onFailure(int status) {
        if (status == 401) {
            WarplyManager.refreshToken(new WarplyRefreshTokenRequest(), new CosmoteSharingRefreshCallback(this));
        } else {
            receiver.onFailure(status);
        }
    }
}
