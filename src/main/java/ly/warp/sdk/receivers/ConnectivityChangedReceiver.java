/*
 * Reacts to connectivity broadcasts by switching LocationChangedReceiver on or off at the package
 * level. It is enabled unless the broadcast reports that connectivity was lost. The Warply SDK is
 * initialized on each broadcast before either helper runs, because both helpers take their context
 * from Warply.getWarplyContext().
 */
package ly.warp.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import ly.warp.sdk.Warply;

/**
 * Enables or disables the location receiver depending on connectivity
 */
public class ConnectivityChangedReceiver extends BroadcastReceiver {

    private static void enableLocationChangedReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, LocationChangedReceiver.class);
        PackageManager pm = context.getPackageManager();

        // DONT_KILL_APP keeps the running process alive while the component state changes, and the
        // new state persists until it is set again.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    private static void disableLocationChangedReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, LocationChangedReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as false, so any broadcast without it enables the location
        // receiver.
        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

        //Initialize Warply SDK always 1st
        Warply.getInitializer(context).init();

        if (noConnectivity) disableLocationChangedReceiver(Warply.getWarplyContext());
        else enableLocationChangedReceiver(Warply.getWarplyContext());
    }
}
