/*
 * Stand-in for AltBeacon's BeaconParser (org.altbeacon.beacon), a library not served here: holds
 * the layout of one kind of beacon advertisement. The stand-in radio hands over beacons already
 * parsed, so the layout is only kept.
 */
package org.altbeacon.beacon;

public class BeaconParser {

    private String mLayout;

    public BeaconParser setBeaconLayout(String beaconLayout) {
        mLayout = beaconLayout;
        return this;
    }
}
