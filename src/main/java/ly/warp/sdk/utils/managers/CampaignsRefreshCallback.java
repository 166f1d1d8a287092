/*
 * Continues a campaigns request after a token refresh. A refresh "status" of 1 resends the
 * original request to the original receiver through getCampaignsPersonalized. Any other status, a
 * missing one (read as 2) or a refresh failure is reported to that receiver.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;

import org.json.JSONObject;

class CampaignsRefreshCallback implements CallbackReceiver<JSONObject> {
    
    final CampaignsCallback outer;
    
CampaignsRefreshCallback(CampaignsCallback outer) {
    this.outer = outer;
}

        @Override
    public void onSuccess(JSONObject data) {
        int status = data.optInt("status", 2);
        if (status == 1)
        {
            WarplyManager.getCampaignsPersonalized(outer.request, outer.receiver);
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
