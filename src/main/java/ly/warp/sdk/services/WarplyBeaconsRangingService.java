/*
 * Ranges beacons through the AltBeacon BeaconManager and reports the first beacon in each ranging
 * result that is close enough to the server. For each reported beacon, it shows a campaign
 * notification built from the server's reply. onCreate initializes Warply, binds to the beacon
 * manager and starts a handler thread. onStartCommand loads the scan period, distance limit and
 * resend interval. onBeaconServiceConnect installs the range notifier that feeds
 * sendBeaconMessageToWarplyServer. A CountDownLatch makes each new send wait until the previous
 * request's callback has run. A synchronized map of send times keeps the same beacon from being
 * posted again before the interval passes.
 */
package ly.warp.sdk.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import ly.warp.sdk.Warply;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.BeaconMessage;
import ly.warp.sdk.io.models.PushCampaign;
import ly.warp.sdk.receivers.WarplyBeaconsApplication;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONException;
import org.json.JSONObject;

public class WarplyBeaconsRangingService extends Service implements BeaconConsumer {
    private static final String KEY_STATUS = "status";
    private static final String KEY_CONTEXT = "context";
    private static final String KEY_MAPP_BEACON = "MAPP_BEACON";

    /**
     * Value of the reply's status field that showNotification takes as success; any other value
     * shows nothing.
     */
    private static final int mResponseStatusOk = 1;

    public class BeaconsRangingServiceBinder extends Binder {
        public WarplyBeaconsRangingService getService() {
            return WarplyBeaconsRangingService.this;
        }
    }

    private BeaconManager mBeaconManager;
    private final IBinder mBinder = new BeaconsRangingServiceBinder();
    /**
     * Maps each beacon message signature to the System.nanoTime of its last successful post; it is
     * read on the handler thread and written from the request callback, hence the synchronized
     * wrapper.
     */
    private Map<String, Long> mSentBeacons = Collections.synchronizedMap(new HashMap<String, Long>());
    /**
     * Stays 0 until onStartCommand runs, so before then only beacons reporting a distance of 0 or
     * less pass the check.
     */
    private int mMinDistanceToSend = 0;
    /**
     * Minimum gap in milliseconds between two posts of the same signature; compared against
     * elapsed time in SendMessageRunnable.
     */
    private long mMinTimeToSend = 0L;
    private Handler mSendMessageHandler;
    private CountDownLatch mSendMessageLatch;

    /**
     * Synchronized so that range callbacks queue up while one of them blocks in await on the
     * previous request, posting at most one new runnable at a time.
     */
    private synchronized void sendBeaconMessageToWarplyServer(Beacon beacon) {
        if (beacon != null) {
            if (beacon.getDistance() <= mMinDistanceToSend) {
                await();
                mSendMessageHandler.post(new SendMessageRunnable(beacon));
            }
        }
    }

    private class SendMessageRunnable implements Runnable {
        private Beacon mSendBeacon;

        public SendMessageRunnable(Beacon beacon) {
            mSendBeacon = beacon;
        }

        @Override
        public void run() {
            final BeaconMessage message = new BeaconMessage(mSendBeacon);
            final String messageSignature = message.getSignature();
            Long lastSentNanos = mSentBeacons.get(messageSignature);
            if (lastSentNanos == null) {
                lastSentNanos = 0L;
            }
            long nowNanos = System.nanoTime();
            // A never-sent signature counts from 0. Example: last send at 5,000,000,000 ns, now
            // 8,000,000,000 ns gives 3000 ms, which is not posted when mMinTimeToSend is 3000,
            // since the test is strictly greater.
            long elapsedMillis = (nowNanos - lastSentNanos) / 1000000;
            if (elapsedMillis > mMinTimeToSend) {
                WarpUtils.log("WarplyBeacons: RangingService : post beacon: " + messageSignature + " " +
                        mSendBeacon.getDistance());
                // The latch is armed before the request starts, so a callback that answers at once
                // still finds it and counts it down.
                lock();
                Warply.postReceiveMicroappData("beacon", message.toJson(),
                        new CallbackReceiver<JSONObject>() {
                            @Override
                            public void onSuccess(JSONObject result) {
                                showNotification(result);
                                // The time is stored only on success, so a failed post lets the
                                // same beacon be tried again on the next ranging pass.
                                mSentBeacons.put(messageSignature, System.nanoTime());
                                WarpUtils.log("WarplyBeacons: RangingService : post beacon: " + messageSignature +
                                        " (success)");
                                unlock();
                            }

                            @Override
                            public void onFailure(int errorCode) {
                                WarpUtils.log("WarplyBeacons: RangingService : post beacon: " + messageSignature +
                                        " (failure)=" + errorCode);
                                unlock();
                            }
                        });
            }
        }
    }

    /**
     * Blocks the caller until the current latch reaches zero; an interrupt ends the wait early and
     * the send proceeds anyway.
     */
    private void await() {
        if (mSendMessageLatch != null) {
            try {
                mSendMessageLatch.await();
            } catch (InterruptedException e) {
                if(WarpConstants.DEBUG) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reuses a latch that is still at 1 and only creates a fresh one once the previous one has
     * been counted down.
     */
    private void lock() {
        if (mSendMessageLatch == null || mSendMessageLatch.getCount() == 0) {
            mSendMessageLatch = new CountDownLatch(1);
        }
    }

    private void unlock() {
        if (mSendMessageLatch != null) {
            mSendMessageLatch.countDown();
        }
    }

    private void showNotification(JSONObject result) {
        if (result != null) {
            if (result.optInt(KEY_STATUS) == mResponseStatusOk) {
                final JSONObject context = result.optJSONObject(KEY_CONTEXT);
                if (context != null) {
                    String campaignStr = context.optString(KEY_MAPP_BEACON);
                    if (!TextUtils.isEmpty(campaignStr)) {
                        try {
                            // Drops the first and last characters of the MAPP_BEACON string before
                            // parsing the rest as a JSON object.
                            campaignStr = campaignStr.substring(1, campaignStr.length() - 1);
                            final JSONObject campaignJson = new JSONObject(campaignStr);
                            final PushCampaign campaign = new PushCampaign(campaignJson);
                            if (campaign.isFilled())
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        WarpBaseIntentService.showCampaignNotification(WarplyBeaconsRangingService.this, campaign);
                                    }
                                }).start();
                        } catch (JSONException e) {
                            if(WarpConstants.DEBUG) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Warply is initialized before ranging starts, so postReceiveMicroappData can be called
        // from the first range callback.
        Warply.getInitializer(this)
                .init();
        mBeaconManager = BeaconManager.getInstanceForApplication(getApplicationContext());
        startBeaconListener();
        HandlerThread thread = new HandlerThread("WarplyBeaconsRangingServiceThread");
        thread.start();
        // A single looper thread runs the SendMessageRunnables one after another, off the ranging
        // callback thread.
        mSendMessageHandler = new Handler(thread.getLooper());
        WarpUtils.log("WarplyBeacons: RangingService : onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopBeaconListener();
        // quitSafely lets runnables already due run before the thread stops, and drops later ones.
        mSendMessageHandler.getLooper().quitSafely();
        WarpUtils.log("WarplyBeacons: RangingService : onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mBeaconManager.setForegroundScanPeriod(WarplyBeaconsApplication.getBeaconScanPeriod());
        // Background mode is changed only once the service is bound; before that, only the scan
        // period and send limits are updated.
        if (mBeaconManager.isBound(this)) {
            mBeaconManager.setBackgroundMode(false);
        }
        mMinDistanceToSend = WarplyBeaconsApplication.getBeaconDistanceToSendWarply();
        mMinTimeToSend = WarplyBeaconsApplication.getBeaconTimeIntervalToSendWarply();
        WarpUtils.log("WarplyBeacons: RangingService : onStartCommand");
        // START_NOT_STICKY means the system does not recreate the service after killing it; it
        // must be started again explicitly.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onBeaconServiceConnect() {
        mBeaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(final Collection<Beacon> beacons, Region region) {
                if (beacons.size() > 0) {
                    WarpUtils.log("WarplyBeacons: RangingService : didRangeBeaconsInRegion");
                    // Takes whichever beacon the collection yields first; no distance ordering is
                    // done here.
                    final Beacon nearestBeacon = beacons.iterator().next();
                    sendBeaconMessageToWarplyServer(nearestBeacon);
                }
            }

        });
        try {
            // A region with all identifiers null matches every beacon, so all beacons in range are
            // reported.
            mBeaconManager.startRangingBeaconsInRegion(new Region("RangingRegion", null, null, null));
        } catch (RemoteException e) {
            if (WarpConstants.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    public void startBeaconListener() {
        WarpUtils.log("WarplyBeacons: RangingService : startBeaconListener");
        mBeaconManager.bind(this);
    }

    public void stopBeaconListener() {
        WarpUtils.log("WarplyBeacons: RangingService : stopBeaconListener");
        mBeaconManager.unbind(this);
    }
}
