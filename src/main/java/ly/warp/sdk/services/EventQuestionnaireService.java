/*
 * Background job that refreshes the signed-in consumer and then the campaign list. It first
 * fetches the consumer and stores it. It then records the non-telco flag from the consumer's
 * profile metadata. Only after that fetch succeeds does it request campaigns in English, and it
 * logs the outcome of each request.
 */
package ly.warp.sdk.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ly.warp.sdk.Warply;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.models.Consumer;
import ly.warp.sdk.io.request.WarplyConsumerRequest;
import ly.warp.sdk.io.request.WarplyGetCampaignsRequest;
import ly.warp.sdk.utils.WarpJSONParser;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.managers.WarplyManager;

import org.json.JSONObject;

public class EventQuestionnaireService extends Worker {
    public EventQuestionnaireService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        WarplyManager.getConsumer(new WarplyConsumerRequest(), new CallbackReceiver<Consumer>() {
            @Override
            public void onSuccess(Consumer response) {
                WarplyManagerHelper.setConsumerInternal(response);

                if (response != null) {
                    JSONObject metadata = WarpJSONParser.getJSONFromString(response.getProfileMetadata());

                    // The flag is written only when the key is present and true, so a false or
                    // missing value leaves any stored setting unchanged.
                    if (metadata != null && metadata.has("nonTelco") && metadata.optBoolean("nonTelco")) {
                        WarpUtils.setUserNonTelco(Warply.getWarplyContext(), metadata.optBoolean("nonTelco"));
                    }
                }

                // The campaign request is nested in the consumer success callback, so a failed
                // consumer fetch also skips the campaign fetch.
                WarplyManager.getCampaigns(new WarplyGetCampaignsRequest().setLanguage("en"), new CallbackReceiver<CampaignList>() {
                    @Override
                    public void onSuccess(CampaignList response) {
                        WarpUtils.log("SUCCESS_QUESTIONNAIRE_EVENT");
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        WarpUtils.log("ERROR_QUESTIONNAIRE_EVENT "+errorCode);
                    }
                });
            }

            @Override
            public void onFailure(int errorCode) {
                WarpUtils.log("ERROR_QUESTIONNAIRE_CONSUMER_EVENT "+errorCode);
            }
        });

        // The result does not depend on either callback: the worker reports success even when both
        // requests fail.
        return Result.success();
    }
}
