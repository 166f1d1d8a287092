/*
 * Stand-in for AltBeacon's Region (org.altbeacon.beacon), a library not served here: a named set of
 * beacons; a null identifier matches any value, so a region of three nulls matches every beacon.
 */
package org.altbeacon.beacon;

public class Region {

    private final Identifier mId1;
    private final Identifier mId2;
    private final Identifier mId3;

    /**
     * This stub drops uniqueId, so regions compare by identity, while AltBeacon keeps it, rejects
     * null and treats regions as equal by it.
     */
    public Region(String uniqueId, Identifier id1, Identifier id2, Identifier id3) {
        mId1 = id1;
        mId2 = id2;
        mId3 = id3;
    }

    /** Whether the beacon belongs to this region. */
    public boolean matchesBeacon(Beacon beacon) {
        return (mId1 == null || mId1.equals(beacon.getId1()))
                && (mId2 == null || mId2.equals(beacon.getId2()))
                && (mId3 == null || mId3.equals(beacon.getId3()));
    }
}
