/*
 * Maps the retrieve-sharing response for the caller. Only a body "status" of 1 counts as success
 * and hands the JSON on. Any other value, with a missing status read as 2, becomes a failure
 * carrying that number. A failure status of 401 starts a token refresh, and
 * CosmoteRetrieveSharingRefreshCallback then repeats the request.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.request.CosmoteRetrieveSharingRequest;
import ly.warp.sdk.io.request.WarplyRefreshTokenRequest;

import org.json.JSONObject;

class CosmoteRetrieveSharingCallback implements CallbackReceiver<JSONObject> {
    
    final CallbackReceiver receiver;
    final CosmoteRetrieveSharingRequest request;
    
    CosmoteRetrieveSharingCallback(CallbackReceiver receiver, CosmoteRetrieveSharingRequest request) {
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
            WarplyManager.refreshToken(new WarplyRefreshTokenRequest(), new CosmoteRetrieveSharingRefreshCallback(this));
        } else {
            receiver.onFailure(status);
        }
    }
}
