/*
 * Maps the consumer-integration response for the caller. Only a body "status" of 1 is success and
 * passes the JSON on. Any other value, with a missing status read as 2, becomes a failure with
 * that number. A failure status of 401 starts a token refresh, and IntegrationRefreshCallback
 * retries with the same request.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.request.WarplyIntegrationRequest;
import ly.warp.sdk.io.request.WarplyRefreshTokenRequest;

import org.json.JSONObject;

class IntegrationCallback implements CallbackReceiver<JSONObject> {
    
    final CallbackReceiver receiver;
    final WarplyIntegrationRequest request;
    
    IntegrationCallback(CallbackReceiver receiver, WarplyIntegrationRequest request) {
        this.receiver = receiver;
        this.request = request;
    }
    
    @Override
    public void onSuccess(JSONObject data) {
        int status = data.optInt("status", 2);
        if (status == 1) {
            receiver.onSuccess(data);
        } else {
            receiver.onFailure(status);
        }
    }
    
    @Override
    public void onFailure(int status) {
        if (status == 401) {
            WarplyManager.refreshToken(new WarplyRefreshTokenRequest(), new IntegrationRefreshCallback(this));
        } else {
            receiver.onFailure(status);
        }
    }
}
