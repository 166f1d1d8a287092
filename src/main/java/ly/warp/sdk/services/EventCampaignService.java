package ly.warp.sdk.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.greenrobot.eventbus.EventBus;

import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.managers.WarplyEventBusManager;

/**
 * Enqueued by CouponsetInfoActivity once the campaigns are fetched again after a redeem: tells the
 * EventBus subscribers (the gifts and more screens) that new campaigns are held.
 */
public class EventCampaignService extends Worker {
    public EventCampaignService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // The constructor is picked by the argument's static type. Only the CampaignList overload
        // fills getCampaignsAdded. The post runs on WorkManager's background thread.
        EventBus.getDefault().post(new WarplyEventBusManager(WarplyManagerHelper.getCampaignList()));
        return Result.success();
    }
}
