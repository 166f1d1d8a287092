/*
 * Builds InboxStats from every raw response and forwards it, or forwards the error code. No status
 * field is checked.
 */
package ly.warp.sdk.io.callbacks;

import ly.warp.sdk.io.models.InboxStats;

import org.json.JSONObject;

public class InboxStatsHook implements CallbackReceiver<JSONObject> {

    /**
     * Both callbacks call this receiver without a null check, so it must be non-null.
     */
    private final CallbackReceiver<InboxStats> mReceiver;

    public InboxStatsHook(CallbackReceiver<InboxStats> receiver) {
        mReceiver = receiver;
    }

    @Override
    public void onSuccess(JSONObject object) {
        mReceiver.onSuccess(new InboxStats(object));
    }

    @Override
    public void onFailure(int errorCode) {
        mReceiver.onFailure(errorCode);
    }
}
