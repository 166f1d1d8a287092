/*
 * Handles a pacing-details response. When the monthly meter has reached its goal, it first shows a
 * dialog on the saved context, then passes the data on. A failure status of 401 starts a token
 * refresh, and PacingDetailsRefreshCallback reissues the request with the same context, request
 * and receiver.
 */
package ly.warp.sdk.utils.managers;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import ly.warp.sdk.R;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.PacingDetails;
import ly.warp.sdk.io.request.PacingDetailsRequest;
import ly.warp.sdk.io.request.WarplyRefreshTokenRequest;

class PacingDetailsCallback implements CallbackReceiver<PacingDetails> {
    
    /**
     * Needed both for building the dialog and for the retry after a refresh.
     */
    final Context context;
    final CallbackReceiver receiver;
    final PacingDetailsRequest request;
    
    PacingDetailsCallback(Context context, CallbackReceiver receiver, PacingDetailsRequest request) {
        this.context = context;
        this.receiver = receiver;
        this.request = request;
    }
    
    @Override
    public void onSuccess(PacingDetails data) {
        // The test is inclusive: value 10 with goal 10 shows the dialog, and value 9 does not. The
        // data is forwarded either way, and the dialog's button only dismisses it.
        if (data.getMeters().getMonth().getValue() >= data.getMeters().getMonth().getGoal()) {
            new AlertDialog.Builder(context).setTitle(R.string.cos_dlg_success_title).setMessage(R.string.cos_dlg_pacing_goal).setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, which) -> dialog.dismiss()).show();
        }
        receiver.onSuccess(data);
    }
    
    @Override
    public void onFailure(int status) {
        if (status == 401) {
            WarplyManager.refreshToken(new WarplyRefreshTokenRequest(), new PacingDetailsRefreshCallback(this));
        } else {
            receiver.onFailure(status);
        }
    }
}
