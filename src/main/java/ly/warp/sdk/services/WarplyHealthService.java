package ly.warp.sdk.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.callbacks.WarplyHealthCallback;
import ly.warp.sdk.io.request.PacingCalculateRequest;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.managers.WarplyHealthManager;
import ly.warp.sdk.utils.managers.WarplyManager;

/**
 * Counts steps while the pacing shortcut is on: views/WarpView starts it on the page's
 * "event:steps:shortcutEnabled" and stops it on "shortcutDisabled". The steps counted in between
 * are then added to the user's step meters (WarplyManager.pacingCalculate).
 */
public class WarplyHealthService extends Service {

    // WarplyHealthManager is one instance for the whole process and tells its steps to the last
    // callback given to it, so the running count lives here and not in one service instance.
    private static long sStepsCounted = 0;
    /**
     * The callback is static, so each new service instance hands the manager the same callback and
     * the count keeps going across instances.
     */
    private static final WarplyHealthCallback STEP_CALLBACK = new WarplyHealthCallback() {
        @Override
        public void onStepCount(long steps) {
            sStepsCounted = steps;
        }
    };

    private long mStepsAtStart;

    @Override
    public void onCreate() {
        super.onCreate();
        // This is the baseline. The steps sent at destroy are the running total minus this value.
        mStepsAtStart = sStepsCounted;
        WarplyHealthManager.getInstance(this, STEP_CALLBACK).registerStepSensor();
    }

    @Override
    public void onDestroy() {
        WarplyHealthManager.getInstance(this).unregisterStepSensor();
        // The difference of two running totals. For example, 1200 at start and 1850 at destroy
        // sends 650. A zero or negative difference sends nothing.
        int steps = (int) (sStepsCounted - mStepsAtStart);
        if (steps > 0) {
            PacingCalculateRequest request = new PacingCalculateRequest()
                    .setCounter(steps)
                    .setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
            // The send is only logged. Steps from a failed send are not kept or sent again.
            WarplyManager.pacingCalculate(request, new CallbackReceiver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject result) {
                    WarpUtils.log("STEPS_SENT " + steps);
                }

                @Override
                public void onFailure(int errorCode) {
                    WarpUtils.log("STEPS_ERROR " + errorCode);
                }
            });
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started and stopped, never bound.
        return null;
    }
}
