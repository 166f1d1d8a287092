/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (com.google.firebase.messaging),
 * a library not served here, and for the push service that delivers to it, which no machine here
 * has. A push reaches the Service as the OS would hand it over: a start with action
 * com.google.firebase.MESSAGING_EVENT whose extras are the push data (onMessageReceived), or with
 * action com.google.firebase.messaging.NEW_TOKEN and the extra "token" (onNewToken). Each start is
 * handled in turn on one background thread, off the main thread like the real service.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
                    Bundle extras = intent.getExtras();
                    onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
                } else if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction())) {
                    onNewToken(intent.getStringExtra("token"));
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

    public void onMessageReceived(@NonNull RemoteMessage message) {
    }

    public void onNewToken(@NonNull String token) {
    }

    /**
     * Never called by this stub; the real service calls it when an upstream message fails to send.
     */
    public void onSendError(@NonNull String msgId, @NonNull Exception exception) {
    }
}
