/*
 * Receives a referrer broadcast, logs the referrer string, and splits it into the values of its
 * key=value pairs for logging.
 */
package ly.warp.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class WarplyReferrerReceiver extends BroadcastReceiver
{
    private String[] mreferrer_parts;
    private String mreferrer;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        mreferrer =intent.getStringExtra("referrer");

        Log.e("url is ",mreferrer);

        referrer_spliter();
    }

    public void referrer_spliter() {

        // For example, a=1&b=2 splits on '=' into a, 1&b and 2; cutting each at '&' gives a, 1 and
        // 2.
        mreferrer_parts = mreferrer.split("=");

        for (int i = 0; i < mreferrer_parts.length; i++) {

            mreferrer_parts[i] = mreferrer_parts[i].split("&")[0];

        }


        // Index 0 holds only the first key, so logging starts at 1 and prints the values 1 and 2
        // in the example above.
        for(int i=1;i<mreferrer_parts.length;i++){
            Log.e("parts is",mreferrer_parts[i]);
        }

    }


}
