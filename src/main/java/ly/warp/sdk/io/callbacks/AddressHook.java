/*
 * Turns a raw JSON response into an AddressList for the caller's receiver. A status other than 1,
 * or a missing result array, becomes a failure code, and transport failures pass straight through.
 */
package ly.warp.sdk.io.callbacks;

import ly.warp.sdk.io.models.AddressList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressHook implements CallbackReceiver<JSONObject> {

    private final CallbackReceiver<AddressList> mListener;
    private final String mRequestSignature;

    public AddressHook(CallbackReceiver<AddressList> listener, String requestSignature) {
        mListener = listener;
        mRequestSignature = requestSignature;
    }

    @Override
    public void onSuccess(JSONObject object) {
        // With a null listener, both success and failure are dropped silently.
        if (mListener != null) {
            // get the status code from the backend
            int statusCode = object.optInt("status", 2);
            // return results if the status code is correct
            if (statusCode == 1) {
                // check if the returned object contains a result array
                JSONArray jsonAddressWrapper = object.optJSONArray("result");
                // A status of 1 without a result array is reported as code 2, the same code used
                // when the status is missing.
                if (jsonAddressWrapper == null) {
                    mListener.onFailure(2);
                } else {
                    mListener.onSuccess(new AddressList(object, mRequestSignature));
                }
            } else {
                // Any other status, for example 0, reaches the listener unchanged as the error
                // code.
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
