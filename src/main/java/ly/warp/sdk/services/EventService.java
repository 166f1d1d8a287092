package ly.warp.sdk.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.greenrobot.eventbus.EventBus;

import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.managers.WarplyEventBusManager;

/**
 * Enqueued by WarplyManagerHelper.setCCMSLoyaltyCampaigns: tells the EventBus subscribers (the
 * gifts and more screens) that new CCMS offers are held.
 */
public class EventService extends Worker {
    public EventService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // The constructor is picked by the argument's static type. Only the ArrayList overload
        // fills getCcmsAdded. Subscribers get the post on the worker's thread unless their
        // ThreadMode says otherwise.
        EventBus.getDefault().post(new WarplyEventBusManager(WarplyManagerHelper.getCCMSLoyaltyCampaigns()));
        return Result.success();
    }
}
