/*
 * Stand-in for Play services' LocationServices (com.google.android.gms.location), which only runs
 * with the Play services app that no machine here has: hands out the fused location client.
 */
package com.google.android.gms.location;

import android.content.Context;

import androidx.annotation.NonNull;

public final class LocationServices {

    private LocationServices() {
    }

    @NonNull
    public static FusedLocationProviderClient getFusedLocationProviderClient(@NonNull Context context) {
        return new FusedLocationProviderClient(context);
    }
}
