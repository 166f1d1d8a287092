/*
 * Sends a JSON object and reads a JSON object reply, taking body and parsing from
 * JsonObjectRequest; the only addition is the SDK's identifying headers on every call.
 */
package ly.warp.sdk.io.request;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.HashMap;
import java.util.Map;

import ly.warp.sdk.Warply;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyDeviceInfoCollector;

import org.json.JSONObject;

public class WarplyJsonObjectRequest extends JsonObjectRequest {

    public WarplyJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                  Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    /**
     * Set warply headers
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        Context context = Warply.getWarplyContext();
        // One timestamp feeds both the loyalty-date header and the signed text, so both carry the
        // same second.
        String loyaltyDate = DateFormat.format("yyyy-MM-dd hh:mm:ss", System.currentTimeMillis()).toString();

        headers.put("loyalty-bundle-id", "android:" + context.getPackageName());
        headers.put("loyalty-date", loyaltyDate);
        headers.put("unique-device-id", new WarplyDeviceInfoCollector(context).getUniqueDeviceId());
        headers.put("advertising-id", new WarplyDeviceInfoCollector(context).getAdvertisementId());
        headers.put("channel", "mobile");

        // Unregistered apps send only the five basic headers. Registered ones also send the web id
        // and a signature over the API key joined to that date.
        if(WarpUtils.isRegisteredWarply(context)){
            String apiKey = WarpUtils.getApiKey(context);
            headers.put("loyalty-web-id", WarpUtils.getWebId(context));
            headers.put("loyalty-signature", WarpUtils.produceSignature(apiKey + loyaltyDate));
        }

        return headers;
    }
}
