/*
 * Stand-in for AltBeacon's BeaconManager (org.altbeacon.beacon), a library not served here, and for
 * the Bluetooth radio it scans with, which no machine here has. A test or the example puts beacons
 * in range with setBeaconsInRange; the stand-in then tells each monitored region's notifier when
 * it is entered or left (on the main thread), and, at the end of each scan period while a region
 * is ranged, tells the range notifier which beacons of each ranged region are in range (on its
 * scan thread, as the radio's callbacks arrive off the main thread).
 */
package org.altbeacon.beacon;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.RemoteException;

import org.altbeacon.beacon.startup.BootstrapNotifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BeaconManager {

    private static final long DEFAULT_FOREGROUND_SCAN_PERIOD = 1100L;
    /**
     * This stub never pauses between background scans, while AltBeacon by default waits five
     * minutes between its 10 s background scans.
     */
    private static final long BACKGROUND_SCAN_PERIOD = 10000L;

    private static BeaconManager sInstance;

    private final Context mContext;
    /**
     * This list starts empty here, while AltBeacon's manager already holds its default
     * AltBeacon-layout parser.
     */
    private final List<BeaconParser> mBeaconParsers = new ArrayList<>();
    private final List<BeaconConsumer> mConsumers = new ArrayList<>();
    private final Map<BootstrapNotifier, Region> mMonitored = new LinkedHashMap<>();
    private final Set<BootstrapNotifier> mInside = new HashSet<>();
    private final List<Region> mRanged = new ArrayList<>();
    private final List<Beacon> mInRange = new ArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final HandlerThread mScanThread = new HandlerThread("BeaconScanThread");
    private final Handler mScanHandler;
    private RangeNotifier mRangeNotifier;
    private long mForegroundScanPeriod = DEFAULT_FOREGROUND_SCAN_PERIOD;
    private boolean mBackgroundMode = false;
    private boolean mScanning = false;

    private BeaconManager(Context context) {
        mContext = context;
        mScanThread.start();
        mScanHandler = new Handler(mScanThread.getLooper());
    }

    /** One manager for each application; a new application (a new process) gets a new one. */
    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        Context app = context.getApplicationContext();
        // Here a different application context replaces the manager, while AltBeacon keeps its
        // first instance.
        if (sInstance == null || sInstance.mContext != app) {
            if (sInstance != null) {
                sInstance.mScanThread.quit();
            }
            sInstance = new BeaconManager(app);
        }
        return sInstance;
    }

    /** The stand-in radio is always there. */
    public boolean checkAvailability() {
        return true;
    }

    public List<BeaconParser> getBeaconParsers() {
        return mBeaconParsers;
    }

    public synchronized boolean isAnyConsumerBound() {
        return !mConsumers.isEmpty();
    }

    public synchronized boolean isBound(BeaconConsumer consumer) {
        return mConsumers.contains(consumer);
    }

    /** Binds the consumer and tells it on the main thread that ranging can start. */
    public synchronized void bind(final BeaconConsumer consumer) {
        if (!mConsumers.contains(consumer)) {
            mConsumers.add(consumer);
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isBound(consumer)) {
                        consumer.onBeaconServiceConnect();
                    }
                }
            });
        }
    }

    /** Unbinding the last consumer stops all ranging. */
    public synchronized void unbind(BeaconConsumer consumer) {
        mConsumers.remove(consumer);
        if (mConsumers.isEmpty()) {
            mRanged.clear();
        }
    }

    public synchronized void setForegroundScanPeriod(long period) {
        mForegroundScanPeriod = period;
    }

    public synchronized void setBackgroundMode(boolean backgroundMode) {
        mBackgroundMode = backgroundMode;
    }

    public synchronized void setRangeNotifier(RangeNotifier notifier) {
        mRangeNotifier = notifier;
    }

    public synchronized void startRangingBeaconsInRegion(Region region) throws RemoteException {
        if (mConsumers.isEmpty()) {
            throw new RemoteException("The BeaconManager is not bound");
        }
        mRanged.add(region);
        if (!mScanning) {
            mScanning = true;
            mScanHandler.postDelayed(mScanCycle, scanPeriod());
        }
    }

    /** Called by RegionBootstrap: the notifier is told at once if the region is already entered. */
    public synchronized void startMonitoring(BootstrapNotifier notifier, Region region) {
        mMonitored.put(notifier, region);
        mInside.remove(notifier);
        updateMonitoring();
    }

    public synchronized void stopMonitoring(BootstrapNotifier notifier) {
        mMonitored.remove(notifier);
        mInside.remove(notifier);
    }

    /**
     * The device side: from now on the radio sees these beacons (an empty collection: none).
     */
    public synchronized void setBeaconsInRange(Collection<Beacon> beacons) {
        mInRange.clear();
        mInRange.addAll(beacons);
        updateMonitoring();
    }

    private List<Beacon> beaconsIn(Region region) {
        List<Beacon> found = new ArrayList<>();
        for (Beacon beacon : mInRange) {
            if (region.matchesBeacon(beacon)) {
                found.add(beacon);
            }
        }
        return found;
    }

    private void updateMonitoring() {
        for (final Map.Entry<BootstrapNotifier, Region> entry : mMonitored.entrySet()) {
            final boolean inside = !beaconsIn(entry.getValue()).isEmpty();
            // An exit is reported as soon as no beacon matches, while AltBeacon first waits out
            // its region exit period.
            if (inside != mInside.contains(entry.getKey())) {
                if (inside) {
                    mInside.add(entry.getKey());
                } else {
                    mInside.remove(entry.getKey());
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        entry.getKey().didDetermineStateForRegion(inside ? 1 : 0, entry.getValue());
                        if (inside) {
                            entry.getKey().didEnterRegion(entry.getValue());
                        } else {
                            entry.getKey().didExitRegion(entry.getValue());
                        }
                    }
                });
            }
        }
    }

    /** Tells the range notifier what each ranged region holds now. */
    private void rangeOnce() {
        Map<Region, List<Beacon>> ranged = new LinkedHashMap<>();
        RangeNotifier notifier;
        synchronized (this) {
            for (Region region : mRanged) {
                ranged.put(region, beaconsIn(region));
            }
            notifier = mRangeNotifier;
        }
        if (notifier != null) {
            for (Map.Entry<Region, List<Beacon>> entry : ranged.entrySet()) {
                notifier.didRangeBeaconsInRegion(entry.getValue(), entry.getKey());
            }
        }
    }

    private synchronized long scanPeriod() {
        return mBackgroundMode ? BACKGROUND_SCAN_PERIOD : mForegroundScanPeriod;
    }

    /** The end of a scan period: the beacons heard are reported, and the next period starts. */
    private final Runnable mScanCycle = new Runnable() {
        @Override
        public void run() {
            synchronized (BeaconManager.this) {
                if (mRanged.isEmpty()) {
                    mScanning = false;
                    return;
                }
            }
            rangeOnce();
            mScanHandler.postDelayed(this, scanPeriod());
        }
    };
}
