/*
 * Runs as a started service that logs a push receipt for the session UUID in the KEY_SESSION_UUID
 * extra, then stops itself at once.
 */
package ly.warp.sdk.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import ly.warp.sdk.utils.WarpJSONParser;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;

public class PushAnalyticsService extends Service {

    private static final String KEY_SESSION_UUID = "KEY_SESSION_UUID";

    public PushAnalyticsService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final Bundle bundle = intent.getExtras();
        if (bundle != null) {
            WarpUtils.log("push analytics service started");
            final String sessionUuid = bundle.getString(KEY_SESSION_UUID);
            WarplyAnalyticsManager.logUserReceivedPush(WarpJSONParser.createJSONObjectFromString("session_uuid", sessionUuid));
        }

        stopSelf();

        // START_NOT_STICKY stops the system from restarting the service after it is killed, so
        // each intent here comes from an explicit start.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so it returns null.
        return null;
    }
}
