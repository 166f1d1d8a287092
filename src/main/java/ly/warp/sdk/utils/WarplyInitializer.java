package ly.warp.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import ly.warp.sdk.io.callbacks.WarplyReadyCallback;
import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * Polls registration on its own thread and reports the outcome once, posted to the main thread, as
 * ready or as timed out.
 */
public class WarplyInitializer extends Thread {

    /**
     * Initialization callback listener
     */
    public interface WarplyInitCallback {
        void onInit(Context context);
    }

    private final long INIT_TIME_OUT = 20000;  //  20 sec
    private final long INIT_ATTEMPTS = 3;      //  3 attempts

    private Context mContext;
    private WarplyReadyCallback mReadyCallback;
    private WarplyInitCallback mInitCallback;

    /**
     * Static and shared by all instances, so each constructor call resets the stop flag for any
     * initializer thread that is already running.
     */
    private static volatile Handler mMainThreadHandler;
    private static volatile AtomicBoolean stopThreadLock;

    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 3001;
    private boolean mPermissionsResultRequested = false;
    private Activity mPermissionsActivity;

    //region Class Constructor
    public WarplyInitializer(Context context, WarplyReadyCallback readyCallback, WarplyInitCallback initCallback) {
        this.mContext = context;
        this.mReadyCallback = readyCallback;
        this.mInitCallback = initCallback;

        //  init handler to post to main thread
        if(mMainThreadHandler == null) {
            mMainThreadHandler = new Handler(Looper.getMainLooper());
        }

        if(stopThreadLock == null) {
            stopThreadLock = new AtomicBoolean(true);
        }

        // Set even when the flag already exists, so a new instance stops the polling loop of an
        // earlier one.
        stopThreadLock.set(true);
    }
    //endregion

    //region Class Methods

    /**
     * Posts warply ready message to main thread.
     */
    private void notifyListener(boolean timeOut) {
        if(mReadyCallback != null) {
            // Callbacks always run on the main looper, whatever thread called notifyListener.
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(timeOut)
                        mReadyCallback.onWarplyInitTimeOut();
                    else
                        mReadyCallback.onWarplyReady();
                }
            });
        }
    }

    /**
     * Overrides start methods to wrap it inside synchronized block.
     */
    @Override
    public synchronized void start() {
        // Routes the start of the thread through init, so the init callback always fires before
        // polling begins.
        init();
    }

    /**
     * Runs thread and notify listener thread is registered or time out happens.
     * {@link #WarplyInitializer}
     */
    @Override
    public void run() {
        // Cleared only here; init and the constructor set it, and a set flag ends the loop on its
        // next check.
        stopThreadLock.set(false);

        //  continuously check warply registration status
        int attempts = 0;
        long startTime, initNeededTime;
        startTime = System.currentTimeMillis();

        // Busy loop with no sleep: it spins on isRegisteredWarply until registration, a stop
        // request, or the last attempt.
        while(!WarpUtils.isRegisteredWarply(mContext.getApplicationContext())) {
            if(stopThreadLock.get())
                return;

            initNeededTime = System.currentTimeMillis() - startTime;
            // Each window of 20000 ms without registration calls the init callback again and
            // restarts the clock.
            if(initNeededTime > INIT_TIME_OUT) {
                //  warply timeout
                mInitCallback.onInit(mContext);
                startTime = System.currentTimeMillis();

                ++attempts;
            }

            // With 3 attempts, the timeout is reported roughly 60 seconds after run starts,
            // counting only the windows that ran out in the loop.
            if(attempts >= INIT_ATTEMPTS) {
                notifyListener(true);
                return;
            }
        }

        //  warply registered
        notifyListener(false);
    }

    /**
     * Calls the init callback and starts the thread, inside a synchronized block.
     *
     * @see WarplyInitializer
     */
    public synchronized void init() {
        // Set before the first super.start so a loop still running from another instance returns
        // instead of polling alongside the new one; a repeated call leaves this loop polling.
        if(getState() == State.NEW)
            stopThreadLock.set(true);
        mInitCallback.onInit(mContext);
        try {
            // A Thread can start only once; a second call throws IllegalThreadStateException,
            // which is caught here, so repeated calls only call the init callback again.
            super.start();
        }catch(IllegalThreadStateException e) {
            if(WarpConstants.DEBUG) e.printStackTrace();
        }
    }

    /**
     * Requests the needed permissions, or starts the initialization
     * when no request is needed or one was already made
     */
    public synchronized void initWithPermissions(Activity activity) {
        PermissionsUtil requestedPermissions =
                new PermissionsUtil(activity,
                        new PermissionsUtil.PermissionCallback() {
                            @Override
                            public void onPermissionDenied(List<PermissionDeniedResponse> list) {
                                // Marking the request as done lets the next call go straight to
                                // init even if permissions were denied.
                                mPermissionsResultRequested = true;
                                if(mReadyCallback != null)
                                    mReadyCallback.onWarplyPermissionsDenied();
                            }

                            @Override
                            public void onPermissionsGranted() {
                                mPermissionsResultRequested = true;
                            }

                            @Override
                            public void onError(DexterError dexterError) {
                                // Errors are reported as a denial with a null list.
                                onPermissionDenied(null);
                            }
                        },
                        null);


        // Init runs here only when no request is needed or a result was already seen; after a
        // fresh request the caller must call again.
        if(!requestedPermissions.requestNeeded() || mPermissionsResultRequested) {
            //  no request needed or permissions already requested
            mPermissionsResultRequested = true;
            init();
            return;
        }

        requestedPermissions.requestPermissions();
    }
    //endregion

}
