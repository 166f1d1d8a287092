/*
 * Forwards an in-app notification broadcast to WarpInAppNotificationService, copying its uid,
 * title, subtitle and heads_up extras into the service intent.
 */
package ly.warp.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ly.warp.sdk.services.WarpInAppNotificationService;

public class WarplyInAppNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing extras become uid 0, null strings and heads_up false.
        Intent serviceIntent = new Intent(context, WarpInAppNotificationService.class)
                .putExtra("uid", intent.getIntExtra("uid", 0))
                .putExtra("title", intent.getStringExtra("title"))
                .putExtra("subtitle", intent.getStringExtra("subtitle"))
                .putExtra("heads_up", intent.getBooleanExtra("heads_up", false));

        context.startService(serviceIntent);
    }
}
