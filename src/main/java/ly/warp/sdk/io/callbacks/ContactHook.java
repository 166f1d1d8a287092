/*
 * Forwards the raw JSON response and any error code unchanged to the wrapped receiver, and does
 * nothing when that receiver is null.
 */
package ly.warp.sdk.io.callbacks;

import org.json.JSONObject;

public class ContactHook implements CallbackReceiver<JSONObject> {

    private final CallbackReceiver<JSONObject> mListener;
    private final String mRequestSignature;

    public ContactHook(CallbackReceiver<JSONObject> listener, String requestSignature) {
        mListener = listener;
        mRequestSignature = requestSignature;
    }

    @Override
    public void onSuccess(JSONObject object) {
        if (mListener != null) {
            // The object is handed over as received, with no status check.
            mListener.onSuccess(object);
        }
    }

    @Override
    public void onFailure(int errorCode) {
        if (mListener != null) {
            mListener.onFailure(errorCode);
        }
    }
}
