/*
 * Stand-in for AltBeacon's BeaconParser (org.altbeacon.beacon), a library not served here: holds
 * the layout of one kind of beacon advertisement. The stand-in radio hands over beacons already
 * parsed, so the layout is not read.
 */
package org.altbeacon.beacon;

public class BeaconParser {

    /**
     * This stub accepts and ignores any layout, while AltBeacon parses it and throws on a
     * malformed one.
     */
    public BeaconParser setBeaconLayout(String beaconLayout) {
        return this;
    }
}
