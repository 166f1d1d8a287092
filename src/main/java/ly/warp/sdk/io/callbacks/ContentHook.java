/*
 * Wraps every raw JSON response in a ContentList tagged with the request signature and forwards
 * it, or forwards the error code. No status field is checked here.
 */
package ly.warp.sdk.io.callbacks;

import ly.warp.sdk.io.models.ContentList;

import org.json.JSONObject;

public class ContentHook implements CallbackReceiver<JSONObject> {

    private final CallbackReceiver<ContentList> mListener;
    private final String mRequestSignature;

    public ContentHook(CallbackReceiver<ContentList> listener, String requestSignature) {
        mListener = listener;
        mRequestSignature = requestSignature;
    }

    @Override
    public void onSuccess(JSONObject object) {
        if (mListener != null) {
            // The whole response goes to ContentList, so any status handling is left to that
            // class.
            mListener.onSuccess(new ContentList(object, mRequestSignature));
        }
    }

    @Override
    public void onFailure(int errorCode) {
        if (mListener != null) {
            mListener.onFailure(errorCode);
        }
    }

}
