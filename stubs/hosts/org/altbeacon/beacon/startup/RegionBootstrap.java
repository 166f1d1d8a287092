/*
 * Stand-in for AltBeacon's RegionBootstrap (org.altbeacon.beacon.startup), a library not served
 * here: starts monitoring a region for its notifier as soon as it is made, until disable().
 */
package org.altbeacon.beacon.startup;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;

public class RegionBootstrap {

    private final BeaconManager mBeaconManager;
    private final BootstrapNotifier mNotifier;

    public RegionBootstrap(BootstrapNotifier notifier, Region region) {
        mNotifier = notifier;
        mBeaconManager = BeaconManager.getInstanceForApplication(notifier.getApplicationContext());
        // This stub starts monitoring at once without binding, so isAnyConsumerBound stays false,
        // while AltBeacon's bootstrap binds first.
        mBeaconManager.startMonitoring(notifier, region);
    }

    public void disable() {
        mBeaconManager.stopMonitoring(mNotifier);
    }
}
