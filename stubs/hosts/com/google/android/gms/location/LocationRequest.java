/*
 * Stand-in for Play services' LocationRequest (com.google.android.gms.location), which only runs
 * with the Play services app that no machine here has: the priorities a location can be asked with.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private LocationRequest() {
    }
}
