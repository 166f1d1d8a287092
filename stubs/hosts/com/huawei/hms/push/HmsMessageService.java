/*
 * Stand-in for Huawei Push Kit's HmsMessageService (com.huawei.hms.push), a library not served
 * here, and for the push service that delivers to it, which no machine here has. A push reaches
 * the Service as the OS would hand it over: a start with action
 * com.huawei.push.action.MESSAGING_EVENT whose extras are the push data (onMessageReceived), or
 * with this stand-in's action com.huawei.push.action.NEW_TOKEN and the extra "token" (onNewToken,
 * the other extras as its Bundle). Each start is handled in turn on one background thread, off the
 * main thread like the real service.
 */
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HmsMessageService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.huawei.push.action.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.huawei.push.action.NEW_TOKEN";

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bundle extras = intent != null && intent.getExtras() != null ? intent.getExtras() : new Bundle();
                if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
                    onMessageReceived(new RemoteMessage(extras));
                } else if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction())) {
                    String token = extras.getString("token");
                    extras.remove("token");
                    onNewToken(token, extras);
                }
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token, Bundle bundle) {
    }

    /**
     * Never called by this stub; the real service calls it when an upstream message fails to send.
     */
    public void onSendError(String msgId, Exception exception) {
    }
}
