/*
 * Wraps every raw JSON response in a MerchantList tagged with the request signature and forwards
 * it, or forwards the error code. A null listener drops both.
 */
package ly.warp.sdk.io.callbacks;

import ly.warp.sdk.io.models.MerchantList;

import org.json.JSONObject;

public class MerchantsHook implements CallbackReceiver<JSONObject> {

    private final CallbackReceiver<MerchantList> mListener;
    private final String mRequestSignature;

    public MerchantsHook(CallbackReceiver<MerchantList> listener, String requestSignature) {
        mListener = listener;
        mRequestSignature = requestSignature;
    }

    @Override
    public void onSuccess(JSONObject object) {
        if (mListener != null) {
            // The whole response object is passed on without a status check.
            mListener.onSuccess(new MerchantList(object, mRequestSignature));
        }
    }

    @Override
    public void onFailure(int errorCode) {
        if (mListener != null) {
            mListener.onFailure(errorCode);
        }
    }
}
