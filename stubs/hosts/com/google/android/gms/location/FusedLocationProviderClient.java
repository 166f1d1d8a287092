/*
 * Stand-in for Play services' FusedLocationProviderClient (com.google.android.gms.location), which
 * only runs with the Play services app that no machine here has: it answers from Android's own
 * LocationManager, taking GPS for high accuracy and the network otherwise, or any enabled provider
 * when that one is off. The Task gets a fresh fix, or null when no provider is enabled.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.core.os.CancellationSignal;
import androidx.core.util.Consumer;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnTokenCanceledListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FusedLocationProviderClient {

    private final Context mContext;

    FusedLocationProviderClient(Context context) {
        mContext = context.getApplicationContext();
    }

    /** Throws a SecurityException without a location permission, as the real client does. */
    @NonNull
    public Task<Location> getCurrentLocation(int priority, @Nullable CancellationToken token) {
        final TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        String provider = pickProvider(lm, priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);
        if (provider == null || (token != null && token.isCancellationRequested())) {
            source.trySetResult(null);
            return source.getTask();
        }
        final CancellationSignal signal = new CancellationSignal();
        if (token != null) {
            token.onCanceledRequested(new OnTokenCanceledListener() {
                @Override
                public void onCanceled() {
                    signal.cancel();
                }
            });
        }
        LocationManagerCompat.getCurrentLocation(lm, provider, signal, ContextCompat.getMainExecutor(mContext),
                new Consumer<Location>() {
                    @Override
                    public void accept(Location location) {
                        source.trySetResult(location);
                    }
                });
        return source.getTask();
    }

    @Nullable
    private static String pickProvider(LocationManager lm, String preferred) {
        if (lm == null) {
            return null;
        }
        if (lm.isProviderEnabled(preferred)) {
            return preferred;
        }
        // Takes the first enabled provider, whereas the real client fuses its sources instead of
        // choosing a single provider.
        for (String provider : lm.getProviders(true)) {
            return provider;
        }
        return null;
    }
}
