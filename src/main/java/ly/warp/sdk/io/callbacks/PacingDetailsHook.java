/*
 * Builds PacingDetails from a response whose status is 1, and reports any other status, or 2 when
 * the key is missing, as the error code. Transport failures pass straight through.
 */
package ly.warp.sdk.io.callbacks;

import ly.warp.sdk.io.models.PacingDetails;

import org.json.JSONObject;

public class PacingDetailsHook implements CallbackReceiver<JSONObject> {

    private final CallbackReceiver<PacingDetails> mListener;
    private final String mRequestSignature;

    public PacingDetailsHook(CallbackReceiver<PacingDetails> listener, String requestSignature) {
        mListener = listener;
        mRequestSignature = requestSignature;
    }

    @Override
    public void onSuccess(JSONObject object) {
        // A null listener silently drops both outcomes.
        if (mListener != null) {
            // get the status code from the backend
            int statusCode = object.optInt("status", 2);
            // return results if the status code is correct
            if (statusCode == 1) {
                // The request signature is not passed to PacingDetails, unlike in the
                // list-building hooks.
                mListener.onSuccess(new PacingDetails(object));
            } else {
                // The backend status is forwarded unchanged as the error code.
                mListener.onFailure(statusCode);
            }
        }
    }

    @Override
    public void onFailure(int errorCode) {
        if (mListener != null) {
            mListener.onFailure(errorCode);
        }
    }
}
