/*
 * Stand-in for AltBeacon's BackgroundPowerSaver (org.altbeacon.beacon.powersave), a library not
 * served here: on a device it slows scanning while the app is in the background; the stand-in
 * radio has no power to save, so it only exists.
 */
package org.altbeacon.beacon.powersave;

import android.content.Context;

public class BackgroundPowerSaver {

    /**
     * This stub registers nothing, so background mode never changes by itself, while AltBeacon's
     * saver follows the app's activities.
     */
    public BackgroundPowerSaver(Context context) {
    }
}
