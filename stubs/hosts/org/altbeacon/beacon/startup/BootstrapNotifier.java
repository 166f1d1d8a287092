/*
 * Stand-in for AltBeacon's BootstrapNotifier (org.altbeacon.beacon.startup), a library not served
 * here: told when beacons of a monitored region come into range or all leave it. The Application
 * that implements it gives the context the RegionBootstrap works in.
 */
package org.altbeacon.beacon.startup;

import android.content.Context;

import org.altbeacon.beacon.Region;

public interface BootstrapNotifier {
    Context getApplicationContext();

    void didEnterRegion(Region region);

    void didExitRegion(Region region);

    void didDetermineStateForRegion(int state, Region region);
}
