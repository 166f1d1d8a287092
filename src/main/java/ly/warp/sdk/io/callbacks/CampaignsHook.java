/*
 * Wraps every raw JSON response in a CampaignList tagged with the request signature and forwards
 * it, or forwards the error code. No status field is checked here.
 */
package ly.warp.sdk.io.callbacks;

import ly.warp.sdk.io.models.CampaignList;

import org.json.JSONObject;

public class CampaignsHook implements CallbackReceiver<JSONObject> {

    private final CallbackReceiver<CampaignList> mListener;
    private final String mRequestSignature;

    public CampaignsHook(CallbackReceiver<CampaignList> listener, String requestSignature) {
        mListener = listener;
        mRequestSignature = requestSignature;
    }

    @Override
    public void onSuccess(JSONObject object) {
        if (mListener != null) {
            // The whole response object is passed on, so any status handling is left to
            // CampaignList.
            mListener.onSuccess(new CampaignList(object, mRequestSignature));
        }
    }

    @Override
    public void onFailure(int errorCode) {
        if (mListener != null) {
            mListener.onFailure(errorCode);
        }
    }
}
