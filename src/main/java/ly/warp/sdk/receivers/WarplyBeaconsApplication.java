/*
 * Application subclass that drives beacon monitoring through the AltBeacon library. onCreate
 * records the singleton and the preferences, initializes the SDK, then calls enable. enable
 * registers parser layouts, a wildcard region bootstrap and a background power saver, but only
 * when Bluetooth LE is available and the beacons micro app is active. While enabled, entering the
 * region starts and binds WarplyBeaconsRangingService, and exiting unbinds and stops it. Scan
 * settings come from shared preferences with built-in defaults, and addBeaconLayouts can add
 * parsers later, pausing monitoring briefly if a consumer is bound.
 */
package ly.warp.sdk.receivers;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.annotation.Nullable;

import java.util.List;

import ly.warp.sdk.Warply;
import ly.warp.sdk.services.WarplyBeaconsRangingService;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyPreferences;
import ly.warp.sdk.utils.constants.WarpConstants;
import ly.warp.sdk.utils.managers.WarplyServerPreferencesManager;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

public class WarplyBeaconsApplication extends Application implements BootstrapNotifier {

    public static final String TAG = "WarplyBeacons: ";
    public final static long DEFAULT_SCAN_PERIOD = 5000l;                       //ms
    public final static int DEFAULT_BEACON_DISTANCE_TO_SEND = 20;               //meters
    public final static long DEFAULT_BEACON_TIME_INTERVAL_TO_RESEND = 30000l;   //ms
    private static final String[] DEFAULT_BEACON_LAYOUTS = {
            "m:2-3=aabb,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25",
            "m:0-3=0215,i:4-19,i:20-21,i:22-23,p:24-24",
            "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"
    };
    /**
     * Set in onCreate; getInstance returns null before then.
     */
    private static WarplyBeaconsApplication mInstance;
    /**
     * Null until onCreate, so the preference getters below return their defaults until then.
     */
    private static WarplyPreferences mWarplyPref;
    private RegionBootstrap mBootstrap;
    private BackgroundPowerSaver mBackgroundPowerSaver;
    private Region mRegion;

    /**
     * Set only by the connection callback and cleared on disconnect or unbind, so null can mean
     * the service is bound but not yet connected.
     */
    private WarplyBeaconsRangingService mRangingService;
    /**
     * True from the bind call until stopUnBindRangingService, whether or not mRangingService has
     * been set yet.
     */
    private boolean isRangingServiceBound = false;
    /**
     * Flipped only inside enable and disable, and each checks the current value first, so repeated
     * calls do nothing.
     */
    private boolean isEnabled = false;


    //RANGING SERVICE ==================================================================================

    private ServiceConnection mBeaconsRangingServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            WarplyBeaconsRangingService.BeaconsRangingServiceBinder binder =
                    (WarplyBeaconsRangingService.BeaconsRangingServiceBinder) service;
            // Keeps the service object so initBeaconLayouts can stop and restart its listener.
            mRangingService = binder.getService();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mRangingService = null;
        }
    };

    /**
     * Registers each layout as a BeaconParser on the shared BeaconManager; null or empty input
     * does nothing. When a consumer is already bound, monitoring is paused first: the bootstrap is
     * disabled and the ranging listener is stopped. Parsers are then added only if that left no
     * consumer bound. A new bootstrap for mRegion is created before the listener restarts. If
     * mBootstrap or the instance is null in that branch, nothing is added.
     */
    private void initBeaconLayouts(String[] beaconLayouts) {
        if (beaconLayouts != null && beaconLayouts.length > 0) {
            BeaconManager beaconManager = BeaconManager.getInstanceForApplication(getInstance());

            //Check if a BeaconConsumer is already bound and already enabled in region monitoring
            if (beaconManager.isAnyConsumerBound()) {
                if (mBootstrap != null && getInstance() != null) {
                    mBootstrap.disable();
                    if (mRangingService != null)
                        mRangingService.stopBeaconListener();

                    //Add the new layouts only once no consumer is bound anymore
                    if (!beaconManager.isAnyConsumerBound()) {
                        List<BeaconParser> beaconParsers = beaconManager.getBeaconParsers();
                        for (String beaconLayout : beaconLayouts) {
                            beaconParsers.add(new BeaconParser().setBeaconLayout(beaconLayout));
                        }
                    }

                    mBootstrap = new RegionBootstrap(getInstance(), mRegion);

                    if (mRangingService != null)
                        mRangingService.startBeaconListener();
                }
            } else {
                List<BeaconParser> beaconParsers = beaconManager.getBeaconParsers();
                for (String beaconLayout : beaconLayouts) {
                    beaconParsers.add(new BeaconParser().setBeaconLayout(beaconLayout));
                }
            }
        }
    }

    private boolean checkAvailability() {
        try {
            // Check if device has Bluetooth and Bluetooth Low Energy capabilities
            return BeaconManager.getInstanceForApplication(this).checkAvailability();
        } catch (RuntimeException e) {
            // Any RuntimeException from the availability check counts as no Bluetooth LE support,
            // so enable does nothing.
            return false;
        }
    }

    private void startBindRangingService() {
        // Start and bind the ranging service
        Intent rangingServiceIntent = new Intent(this, WarplyBeaconsRangingService.class);
        // Started first so that it keeps running after unbind
        startService(rangingServiceIntent);
        // BIND_AUTO_CREATE creates the service if needed; mRangingService is filled in later by
        // onServiceConnected.
        bindService(rangingServiceIntent, mBeaconsRangingServiceConnection, Context.BIND_AUTO_CREATE);
        isRangingServiceBound = true;
    }

    /**
     * Unbinds only while bound, whether or not the service has connected yet, then stops the
     * service in either case.
     */
    private void stopUnBindRangingService() {
        if (isRangingServiceBound)
            unbindService(mBeaconsRangingServiceConnection);
        isRangingServiceBound = false;
        // Unbinding does not call onServiceDisconnected, so the unbound service is let go here.
        mRangingService = null;
        // Ends the started service, which the startService call in startBindRangingService would
        // otherwise keep alive after unbinding.
        stopService(new Intent(this, WarplyBeaconsRangingService.class));
    }

    /**
     * Returns the application instance
     *
     * @return application instance
     */
    @Nullable
    public static synchronized WarplyBeaconsApplication getInstance() {
        return mInstance;
    }

    /**
     * checks to see if BEACONS are active
     *
     * @return yes/no
     */
    public static boolean isMicroAppEnabled() {
        // False whenever the SDK is not initialized, without consulting server preferences.
        return Warply.isInitialized() && WarplyServerPreferencesManager.isMicroAppActive(WarpConstants.MicroApp.BEACONS);
    }

    //SHARED PREFERENCES ============================================================================

    public static String[] getBeaconLayouts() {
        // Each getter falls back to its default both before onCreate and when its key is absent;
        // for example, with no BEACON_MAX_DISTANCE stored this returns 20 meters.
        if (mWarplyPref == null)
            return DEFAULT_BEACON_LAYOUTS;
        return mWarplyPref.getStringArray("BEACON_LAYOUTS", DEFAULT_BEACON_LAYOUTS);
    }

    public static int getBeaconDistanceToSendWarply() {
        if (mWarplyPref == null)
            return DEFAULT_BEACON_DISTANCE_TO_SEND;
        return mWarplyPref.getInt("BEACON_MAX_DISTANCE", DEFAULT_BEACON_DISTANCE_TO_SEND);
    }

    public static long getBeaconTimeIntervalToSendWarply() {
        if (mWarplyPref == null)
            return DEFAULT_BEACON_TIME_INTERVAL_TO_RESEND;
        return mWarplyPref.getLong("BEACON_TIME_INTERVAL_TO_RESEND", DEFAULT_BEACON_TIME_INTERVAL_TO_RESEND);
    }

    public static long getBeaconScanPeriod() {
        if (mWarplyPref == null)
            return DEFAULT_SCAN_PERIOD;
        return mWarplyPref.getLong("BEACON_TIME_INTERVAL", DEFAULT_SCAN_PERIOD);
    }

    //ADDITIONAL FUNCTIONS  ========================================================================

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before SDK initialization and enable, both of which go through getInstance.
        mInstance = this;

        mWarplyPref = new WarplyPreferences(this);

        //Initialize Warply SDK always 1st
        Warply.getInitializer(getInstance()).init();

        if (getInstance() != null)
            getInstance().enable();

        WarpUtils.log(TAG + "onCreate WarplyBeaconsApplication");
    }

    @Override
    public void didEnterRegion(Region region) {
        // While disabled, a region entry is only logged.
        if (isEnabled)
            startBindRangingService();
        WarpUtils.log(TAG + "didEnterRegion");
    }

    @Override
    public void didExitRegion(Region region) {
        if (isEnabled)
            stopUnBindRangingService();
        WarpUtils.log(TAG + "didExitRegion");
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        WarpUtils.log(TAG + "didDetermineStateForRegion");
    }

    public void enable() {
        if (checkAvailability() &&
                !isEnabled &&
                isMicroAppEnabled() &&
                getInstance() != null) {
            initBeaconLayouts(getBeaconLayouts());

            //Wildcard identifier to match all beacons
            mRegion = new Region("BootStrapRegion", null, null, null);

            // Creating the bootstrap starts monitoring mRegion, and this application receives the
            // region callbacks.
            mBootstrap = new RegionBootstrap(getInstance(), mRegion);

            mBackgroundPowerSaver = new BackgroundPowerSaver(getInstance());

            // Reached only when isEnabled was false, so this sets it to true.
            isEnabled = !isEnabled;

            WarpUtils.log(TAG + "setting up beacons monitoring");

        }
    }

    /**
     * Stops the bootstrap and the ranging service, then clears isEnabled; does nothing when not
     * enabled. The power saver and the registered parsers are left as they are.
     */
    public void disable() {
        if (isEnabled) {
            if (mBootstrap != null)
                mBootstrap.disable();
            stopUnBindRangingService();

            isEnabled = !isEnabled;
        }
    }

    /**
     * Layouts passed while disabled are dropped rather than stored; a later enable uses only
     * getBeaconLayouts.
     */
    public void addBeaconLayouts(String[] beaconLayouts) {
        if (isEnabled)
            initBeaconLayouts(beaconLayouts);
    }

    public boolean isEnabled() {
        return isEnabled;
    }
}
