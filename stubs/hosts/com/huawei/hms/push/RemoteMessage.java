/*
 * Stand-in for Huawei Push Kit's RemoteMessage (com.huawei.hms.push), a library not served here:
 * the data a push carries, given as a Bundle of string values.
 */
package com.huawei.hms.push;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle mBundle;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle;
    }

    /** The push data as key-value pairs. */
    public Map<String, String> getDataOfMap() {
        Map<String, String> data = new HashMap<>();
        for (String key : mBundle.keySet()) {
            data.put(key, String.valueOf(mBundle.get(key)));
        }
        return data;
    }
}
