/*
 * Stand-in for AltBeacon's BeaconConsumer (org.altbeacon.beacon), a library not served here: a
 * component that binds to the BeaconManager and is told when ranging can start.
 */
package org.altbeacon.beacon;

/**
 * AltBeacon's interface also declares context and service-binding methods; this stub declares
 * none.
 */
public interface BeaconConsumer {
    void onBeaconServiceConnect();
}
