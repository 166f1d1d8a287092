/*
 * Stand-in for AltBeacon's RangeNotifier (org.altbeacon.beacon), a library not served here: told,
 * once each scan period, which beacons of a ranged region are in range.
 */
package org.altbeacon.beacon;

import java.util.Collection;

public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
