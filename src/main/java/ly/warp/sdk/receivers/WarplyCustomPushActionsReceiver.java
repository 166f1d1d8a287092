/*
 * Base broadcast receiver for custom push actions: onReceive does nothing, and subclasses add
 * NotificationCompat actions through addAction and hand them out through getActions.
 */
package ly.warp.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import java.util.List;

public class WarplyCustomPushActionsReceiver extends BroadcastReceiver {

    protected List<NotificationCompat.Action> mActions;

    @Override
    public void onReceive(Context context, Intent intent) {
        //execute your custom actions here
    }

    protected void addAction(NotificationCompat.Action action){
        mActions.add(action);
    }

    /**
     * Returns the same list as the no-argument overload; actionUrisList is not read.
     */
    public List<NotificationCompat.Action> getActions(List<String>actionUrisList) {
        return mActions;
    }

    public List<NotificationCompat.Action> getActions() {
        return mActions;
    }
}
