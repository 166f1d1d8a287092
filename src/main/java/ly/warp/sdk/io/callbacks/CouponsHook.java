/*
 * Turns a raw JSON response into a CouponList for the caller's receiver. A status other than 1, or
 * a missing result array, becomes a failure code, and transport failures pass straight through.
 */
package ly.warp.sdk.io.callbacks;

import ly.warp.sdk.io.models.CouponList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouponsHook implements CallbackReceiver<JSONObject> {

    private final CallbackReceiver<CouponList> mListener;
    private final String mRequestSignature;

    public CouponsHook(CallbackReceiver<CouponList> listener, String requestSignature) {
        mListener = listener;
        mRequestSignature = requestSignature;
    }

    @Override
    public void onSuccess(JSONObject object) {
        // A null listener silently swallows both outcomes.
        if (mListener != null) {
            // get the status code from the backend
            int statusCode = object.optInt("status", 2);
            // return results if the status code is correct
            if (statusCode == 1) {
                // check if the returned object contains a result array
                JSONArray jsonCouponsWrapper = object.optJSONArray("result");
                // A status of 1 without a result array is reported as code 2, matching the default
                // used when the status key is absent.
                if (jsonCouponsWrapper == null) {
                    mListener.onFailure(2);
                } else {
                    mListener.onSuccess(new CouponList(object, mRequestSignature));
                }
            } else {
                // Any status other than 1, for example 0, becomes the error code unchanged.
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
