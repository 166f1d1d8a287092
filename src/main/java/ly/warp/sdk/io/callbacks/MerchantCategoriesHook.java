/*
 * Wraps every raw JSON response in a MerchantCategoriesList tagged with the request signature and
 * forwards it, or forwards the error code. A null listener drops both.
 */
package ly.warp.sdk.io.callbacks;

import ly.warp.sdk.io.models.MerchantCategoriesList;

import org.json.JSONObject;

public class MerchantCategoriesHook implements CallbackReceiver<JSONObject> {

    private final CallbackReceiver<MerchantCategoriesList> mListener;
    private final String mRequestSignature;

    public MerchantCategoriesHook(CallbackReceiver<MerchantCategoriesList> listener, String requestSignature) {
        mListener = listener;
        mRequestSignature = requestSignature;
    }

    @Override
    public void onSuccess(JSONObject object) {
        if (mListener != null) {
            // No status field is checked here, so status handling is left to
            // MerchantCategoriesList.
            mListener.onSuccess(new MerchantCategoriesList(object, mRequestSignature));
        }
    }

    @Override
    public void onFailure(int errorCode) {
        if (mListener != null) {
            mListener.onFailure(errorCode);
        }
    }
}
