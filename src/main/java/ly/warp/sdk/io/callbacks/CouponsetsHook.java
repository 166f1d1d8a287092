package ly.warp.sdk.io.callbacks;

import ly.warp.sdk.io.models.CouponsetsList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Success requires status 1, a "context" object and a MAPP_COUPON array in it; the list is built
 * from the context object, not the whole response.
 */
public class CouponsetsHook implements CallbackReceiver<JSONObject> {

    private final CallbackReceiver<CouponsetsList> mListener;
    private final String mRequestSignature;
    
    private final String JSON_KEY_MAPP = "MAPP_COUPON";
    private final String JSON_KEY_CONTEXT = "context";

    public CouponsetsHook(CallbackReceiver<CouponsetsList> listener, String requestSignature) {
        mListener = listener;
        mRequestSignature = requestSignature;
    }

    @Override
    public void onSuccess(JSONObject object) {
        if (mListener != null) {
            // get the status code from the backend
            int statusCode = object.optInt("status", 2);
            // return results if the status code is correct
            if (statusCode == 1) {
                JSONObject context = object.optJSONObject(JSON_KEY_CONTEXT);
                // When status is 1 but "context" is missing, it is reported as code 2 as well.
                if(context != null){
                    // check if the context contains the couponsets array
                    JSONArray couponsets = context.optJSONArray(JSON_KEY_MAPP);
                    if (couponsets == null) {
                        // A context with no MAPP_COUPON array is reported as code 2.
                        mListener.onFailure(2);
                    } else {
                        mListener.onSuccess(new CouponsetsList(context, mRequestSignature));
                    }   
                } else {
                    mListener.onFailure(2);
                }
            } else {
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
