/*
 * Stand-in for AltBeacon's Beacon (org.altbeacon.beacon), a library not served here: a beacon that
 * a test or the example puts in range of the stand-in radio (BeaconManager.setBeaconsInRange),
 * with its three identifiers and the distance the radio estimates for it.
 */
package org.altbeacon.beacon;

public class Beacon {

    private final Identifier mId1;
    private final Identifier mId2;
    private final Identifier mId3;
    private final double mDistance;

    public Beacon(Identifier id1, Identifier id2, Identifier id3, double distance) {
        mId1 = id1;
        mId2 = id2;
        mId3 = id3;
        mDistance = distance;
    }

    public Identifier getId1() {
        return mId1;
    }

    public Identifier getId2() {
        return mId2;
    }

    public Identifier getId3() {
        return mId3;
    }

    /** The estimated distance to the beacon in meters. */
    public double getDistance() {
        // Fixed here; real Beacons estimate it from signal strength.
        return mDistance;
    }
}
