package ly.warp.sdk.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ly.warp.sdk.Warply;

/**
 * Enqueued by FCMBaseMessagingService / HMSBaseMessagingService 20 to 60 minutes after a push is
 * received, once the network is connected, to get the push's analytics events sent. Warply posts
 * each event as it is logged and keeps no queue, so starting the SDK is all that is left to do.
 */
public class PushEventsWorkerService extends Worker {
    public PushEventsWorkerService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Starts the SDK with the application context. Success is returned whatever init does, so
        // WorkManager does not retry this work.
        Warply.getInitializer(getApplicationContext()).init();
        return Result.success();
    }
}
