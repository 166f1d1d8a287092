/*
 * Sends a JSON array as the request body but parses the reply as a single JSON object, stamping
 * every call with the SDK's identifying headers. getHeaders reads the app context from Warply, and
 * parseNetworkResponse turns the raw bytes into the JSONObject passed to the listener.
 */
package ly.warp.sdk.io.request;

import android.content.Context;
import android.text.format.DateFormat;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import ly.warp.sdk.Warply;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyDeviceInfoCollector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WarplyJsonArrayRequest extends JsonRequest<JSONObject> {

    public WarplyJsonArrayRequest(int method, String url, JSONArray jsonRequest,
                                  Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // A null array sends no body. Otherwise the array's text is the body.
        super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener, errorListener);
    }

    /**
     * Set warply headers
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        Context context = Warply.getWarplyContext();
        // The same date string goes into the loyalty-date header and into the signed text below,
        // so the two always match. The hh pattern gives a 12-hour clock with no AM/PM marker.
        String loyaltyDate = DateFormat.format("yyyy-MM-dd hh:mm:ss", System.currentTimeMillis()).toString();

        headers.put("loyalty-bundle-id", "android:" + context.getPackageName());
        headers.put("loyalty-date", loyaltyDate);
        headers.put("unique-device-id", new WarplyDeviceInfoCollector(context).getUniqueDeviceId());
        headers.put("advertising-id", new WarplyDeviceInfoCollector(context).getAdvertisementId());
        headers.put("channel", "mobile");

        // Web id and signature are added only for a registered app. The signature covers the API
        // key followed by the date, so key k and date d sign the text kd.
        if(WarpUtils.isRegisteredWarply(context)){
            String apiKey = WarpUtils.getApiKey(context);
            headers.put("loyalty-web-id", WarpUtils.getWebId(context));
            headers.put("loyalty-signature", WarpUtils.produceSignature(apiKey + loyaltyDate));
        }
        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the response headers. A reply whose top level is not an
            // object, such as an array, fails parsing and reaches the error listener as a
            // ParseError.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            return Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }
}
