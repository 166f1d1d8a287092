/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase.messaging), a library
 * not served here: the data a push carries, as the Bundle of string values it arrives in.
 */
package com.google.firebase.messaging;

import android.content.Intent;
import android.os.Bundle;

public class RemoteMessage {

    private final Bundle mBundle;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle;
    }

    /** The push as the Intent it was delivered in, its data as the extras. */
    public Intent toIntent() {
        Intent intent = new Intent();
        intent.putExtras(mBundle);
        return intent;
    }
}
