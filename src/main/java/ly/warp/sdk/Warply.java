package ly.warp.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.callbacks.CampaignsHook;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.request.WarplyInboxRequest;
import ly.warp.sdk.io.request.WarplyJsonObjectRequest;
import ly.warp.sdk.utils.WarpJSONParser;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyDeviceInfoCollector;
import ly.warp.sdk.utils.WarplyPreferences;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.constants.WarpConstants;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;
import ly.warp.sdk.utils.managers.WarplyServerPreferencesManager;
import ly.warp.sdk.views.dialogs.InAppDialog;

/**
 * The SDK's entry point and transport. {@link #getInitializer(Context)} keeps the application
 * context, {@link #init()} registers the device with the server until WarpUtils holds its web id and
 * api key (utils/WarplyInitializer calls it until then), and the static calls exchange micro-app data
 * with the server over Volley. Every callback reaches the caller on the main thread.
 */
public class Warply {

    /**
     * The one instance. The private constructor keeps it that way.
     */
    public static final Warply INSTANCE = new Warply();

    /**
     * Location settings from the server's application_data (utils/managers/WarplyServerPreferencesManager).
     */
    public static Map<WarpConstants.LocationSetting, Integer> LOCATION_SETTINGS_MAP = new HashMap<>();

    /**
     * The in-app campaigns that showInAppCampaign picks from.
     */
    public CampaignList mInAppCampaigns;

    private CampaignList mLastReceivedCampaigns;
    private String mLastInboxSignature;

    private static Context sContext;
    private static RequestQueue sRequestQueue;
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    /**
     * sRegistering lets only one registration run at a time. sStartPending records an
     * onApplicationStarted that came before registration finished.
     */
    private static final AtomicBoolean sRegistering = new AtomicBoolean(false);
    private static final AtomicBoolean sStartPending = new AtomicBoolean(false);

    /**
     * Each request gets one attempt of up to 15 s.
     */
    private static final int TIMEOUT_MS = 15000;
    private static final String KEY_INBOX_MAPP = "campaigning";

    private Warply() {
    }

    //region Start and registration

    /**
     * Keeps the application context of the given one; cheap, so every screen and receiver calls it.
     * Another application (a test's new one) gets its own request queue and registration.
     */
    public static synchronized Warply getInitializer(Context context) {
        // Falls back to the given context when it has no application context. Otherwise the
        // application context is kept, so no activity is held.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Compared by identity. A new application stops the old queue and clears both flags. The
        // stored registration itself stays with WarpUtils. DEBUG is read again only here.
        if (appContext != sContext) {
            if (sRequestQueue != null)
                sRequestQueue.stop();
            sRequestQueue = null;
            sRegistering.set(false);
            sStartPending.set(false);
            sContext = appContext;
            WarpConstants.DEBUG = WarplyProperty.isDebugMode(appContext);
        }
        return INSTANCE;
    }

    public static Context getWarplyContext() {
        return sContext;
    }

    /**
     * @return true once a context is kept and the device is registered
     */
    public static boolean isInitialized() {
        return sContext != null && WarpUtils.isRegisteredWarply(sContext);
    }

    /**
     * Registers the device unless it is registered or a registration is on its way; a failed one is
     * tried again by the next call.
     */
    public void init() {
        // Taken once so the answer is stored for the context that registered, even if
        // getInitializer switches contexts meanwhile.
        final Context context = sContext;
        // compareAndSet comes last, so the flag is taken only when a registration really goes out.
        // An early return never leaves the flag set.
        if (context == null || WarpUtils.isRegisteredWarply(context) || !sRegistering.compareAndSet(false, true))
            return;
        String url = WarplyProperty.getBaseUrl(context) + "/api/mobile/v2/" + WarplyProperty.getAppUuid(context) + "/register/";
        // Sent without a token. Registration comes before any sign-in.
        send(Request.Method.POST, url, new WarplyDeviceInfoCollector(context).getDeviceInfo(), false,
                new CallbackReceiver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        JSONObject registration = WarpJSONParser.getJObjectFromJSON(result, "context");
                        String webId = WarpJSONParser.getStringFromJSON(registration, "web_id", null);
                        String apiKey = WarpJSONParser.getStringFromJSON(registration, "api_key", null);
                        // Stored only with status 1 and both values present. Otherwise the device
                        // stays unregistered and the next init tries again.
                        if (result.optInt("status") == 1 && webId != null && apiKey != null)
                            WarpUtils.setRegistration(context, webId, apiKey);
                        else
                            WarpUtils.log("registration refused: " + result);
                        // Cleared before the pending start runs. getAndSet runs that start once. A
                        // refused registration leaves it pending for a later success.
                        sRegistering.set(false);
                        if (isInitialized() && sStartPending.getAndSet(false))
                            onApplicationStarted();
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        WarpUtils.log("registration failed with " + errorCode);
                        // Clearing lets the next init retry. A pending start stays pending.
                        sRegistering.set(false);
                    }
                });
    }
    //endregion

    //region Application lifecycle (utils/managers/WarplySessionManager)

    /**
     * Fetches the server's settings, then reports the session start; before the device is
     * registered, this waits for init()'s registration.
     */
    public static void onApplicationStarted() {
        // Any number of calls before registration ends up as a single start once init's
        // registration succeeds.
        if (!isInitialized()) {
            sStartPending.set(true);
            return;
        }
        WarplyServerPreferencesManager.checkServerPreferences(
                new WarplyServerPreferencesManager.ServerPreferencesReceivedListener() {
                    @Override
                    public void onServerPreferencesReceived() {
                        WarplyAnalyticsManager.logAppLifeCycleEvent();
                    }
                });
    }

    public static void onApplicationEnterForeground() {
        new WarplyPreferences(sContext).saveAppStatus("foreground");
    }

    public static void onApplicationEnterBackground() {
        new WarplyPreferences(sContext).saveAppStatus("background");
    }
    //endregion

    //region What the server says it lacks (device_status)

    /**
     * Sends the application info again.
     */
    public static void resetApplicationInfo() {
        postMicroappData("application_info", new WarplyDeviceInfoCollector(sContext).getApplicationInfo(), true);
    }

    /**
     * Sends the device info again.
     */
    public static void resetDeviceInfo() {
        postMicroappData("device_info", new WarplyDeviceInfoCollector(sContext).getDeviceInfo(), true);
    }

    /**
     * Forgets the registration the server does not know, so the next init registers again.
     */
    public static void resetIsWarped() {
        WarpUtils.setRegistration(sContext, null, null);
    }
    //endregion

    //region Micro-app data

    /**
     * Posts {mapp: data} to the context route. Urgency only matters to a batching transport: every
     * post goes out at once.
     */
    public static void postMicroappData(String mapp, JSONObject data, boolean urgent) {
        // urgent is ignored, and with a null receiver the answer is dropped.
        postReceiveMicroappData(mapp, data, null);
    }

    public static void postMicroappData(String mapp, JSONObject data) {
        postMicroappData(mapp, data, false);
    }

    /**
     * Posts a push-received event, as postMicroappData.
     */
    public static void postMicroappPush(String mapp, JSONObject data, boolean urgent) {
        postMicroappData(mapp, data, urgent);
    }

    /**
     * Posts a push-engaged event, as postMicroappData.
     */
    public static void postMicroappPushAck(String mapp, JSONObject data, boolean urgent) {
        postMicroappData(mapp, data, urgent);
    }

    /**
     * Posts {mapp: data} to the context route and hands the answer to the receiver (may be null).
     */
    public static void postReceiveMicroappData(String mapp, JSONObject data, CallbackReceiver<JSONObject> receiver) {
        send(Request.Method.POST, contextUrl(), wrap(mapp, data), false, receiver);
    }

    /**
     * Posts {mapp: data} (data itself when mapp is null) to {BaseURL}/oauth/{Uuid}/{endpoint}, with
     * the stored access token when auth is true; HTTP 401 reaches receiver.onFailure(401).
     */
    public static void postReceiveMicroappData(String mapp, boolean auth, String endpoint, JSONObject data,
                                               CallbackReceiver<JSONObject> receiver) {
        String url = WarplyProperty.getBaseUrl(sContext) + "/oauth/" + WarplyProperty.getAppUuid(sContext) + "/" + endpoint;
        // With a null mapp, data goes out as the whole body, unwrapped.
        send(Request.Method.POST, url, mapp != null ? wrap(mapp, data) : data, auth, receiver);
    }

    /**
     * Gets the whole context ({"context":{mapp: …, …}}); the receiver reads its micro-app's part.
     */
    public static void getMicroappData(String mapp, CallbackReceiver<JSONObject> receiver) {
        // mapp plays no part in the request. Every caller gets the same whole context.
        send(Request.Method.GET, contextUrl(), null, false, receiver);
    }

    public static void getContext(CallbackReceiver<JSONObject> receiver) {
        getMicroappData(null, receiver);
    }
    //endregion

    //region Campaigns

    /**
     * Gets the inbox campaigns; a request that uses the cache gets the last list again while it is
     * younger than the request's cache interval.
     */
    public static void getInbox(WarplyInboxRequest request, final CallbackReceiver<CampaignList> receiver) {
        final String signature = request.getSignature();
        final WarplyPreferences preferences = new WarplyPreferences(sContext);
        final CampaignList cached = INSTANCE.mLastReceivedCampaigns;
        // All four must hold: the request uses the cache, a list is kept, its signature matches
        // the last one, and its stored timestamp is within the interval. With a 60000 ms interval,
        // a list kept 45 s ago is served and one kept 61 s ago is fetched again. Only one list is
        // kept, so a new signature replaces it.
        if (request.isUseCache() && cached != null && signature.equals(INSTANCE.mLastInboxSignature)
                && System.currentTimeMillis() - preferences.getInboxLastCachedTimeStamp(signature) < request.getCacheUpdateInterval()) {
            // Posted rather than called directly, so a cached answer arrives later on the main
            // thread, as a server answer would.
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    receiver.onSuccess(cached);
                }
            });
            return;
        }
        postReceiveMicroappData(KEY_INBOX_MAPP, request.toJson(), new CampaignsHook(new CallbackReceiver<CampaignList>() {
            @Override
            public void onSuccess(CampaignList result) {
                // Kept only on success. A failure leaves the previous list and timestamp in place.
                INSTANCE.mLastReceivedCampaigns = result;
                INSTANCE.mLastInboxSignature = signature;
                preferences.saveInboxLastCachedTimeStamp(signature, System.currentTimeMillis());
                receiver.onSuccess(result);
            }

            @Override
            public void onFailure(int errorCode) {
                receiver.onFailure(errorCode);
            }
        }, signature));
    }

    /**
     * Gets the in-app campaigns (delivery method "inapp").
     */
    public static void getInboxInApp(WarplyInboxRequest request, CallbackReceiver<CampaignList> receiver) {
        // Not cached, and mInAppCampaigns is not set here.
        postReceiveMicroappData(KEY_INBOX_MAPP, request.toJsonInApp(), new CampaignsHook(receiver, request.getSignature()));
    }

    public CampaignList getLastReceivedCampaigns() {
        return mLastReceivedCampaigns;
    }

    /**
     * Shows the first in-app campaign whose extra_fields name the event (key "event_id").
     */
    public static void showInAppCampaign(Context context, String eventId) {
        CampaignList campaigns = INSTANCE.mInAppCampaigns;
        if (campaigns == null)
            return;
        for (Campaign campaign : campaigns) {
            JSONObject extraFields = WarpJSONParser.getJSONFromString(campaign.getExtraFields());
            // A null eventId becomes the text "null" and matches only that value.
            if (extraFields != null && String.valueOf(eventId).equals(extraFields.optString("event_id"))) {
                InAppDialog.showDefaultInAppDialog(context, campaign, true, R.layout.layout_inapp_alert_dialog_default);
                return;
            }
        }
    }
    //endregion

    //region Transport

    private static String contextUrl() {
        return WarplyProperty.getBaseUrl(sContext) + "/api/mobile/v2/" + WarplyProperty.getAppUuid(sContext) + "/context/";
    }

    private static JSONObject wrap(String mapp, JSONObject data) {
        JSONObject body = new JSONObject();
        try {
            // null data is sent as {}.
            body.put(mapp, data != null ? data : new JSONObject());
        } catch (JSONException e) {
            // On failure the body goes out without the mapp entry.
            WarpUtils.log("JSON Exception while wrapping " + mapp, e);
        }
        return body;
    }

    /**
     * Created on first use, for the context kept at that time. Synchronized with the reset in
     * getInitializer.
     */
    private static synchronized RequestQueue getRequestQueue() {
        if (sRequestQueue == null)
            sRequestQueue = Volley.newRequestQueue(sContext);
        return sRequestQueue;
    }

    /**
     * Sends one request with the SDK's headers (io/request/WarplyJsonObjectRequest), and the bearer
     * token when auth is true. The receiver gets the body, or the HTTP status (-1 without an answer).
     */
    private static void send(int method, String url, JSONObject body, final boolean auth,
                             final CallbackReceiver<JSONObject> receiver) {
        // Nothing is sent without a context. The receiver still gets onFailure(-1), posted to the
        // main thread.
        if (sContext == null) {
            WarpUtils.log("Warply.getInitializer was not called; nothing sent to " + url);
            if (receiver != null)
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        receiver.onFailure(-1);
                    }
                });
            return;
        }
        final Context context = sContext;
        WarplyJsonObjectRequest request = new WarplyJsonObjectRequest(method, url, body,
                response -> {
                    if (receiver != null)
                        receiver.onSuccess(response);
                },
                error -> {
                    // A time-out or a missing connection has no networkResponse, so the code is
                    // -1.
                    int code = error.networkResponse != null ? error.networkResponse.statusCode : -1;
                    WarpUtils.log("request to " + url + " failed with " + code);
                    if (receiver != null)
                        receiver.onFailure(code);
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                // The token is read each time headers are built. Without auth, or with no stored
                // token, no Authorization header is sent.
                String accessToken = auth ? WarplyDBHelper.getInstance(context).getAuthValue("access_token") : null;
                if (accessToken != null)
                    headers.put("Authorization", "Bearer " + accessToken);
                return headers;
            }
        };
        // No retries: a POST must not go out twice, and a 401 must reach the receiver.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1f));
        // Volley's cache is off, so every call, including context GETs, reaches the server.
        request.setShouldCache(false);
        getRequestQueue().add(request);
    }
    //endregion
}
