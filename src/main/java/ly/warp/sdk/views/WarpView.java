/*
 * Hosts web content from the SDK's server inside an Android WebView, with JavaScript, DOM storage
 * and a JavaScript bridge enabled. A page is loaded by session UUID or URL with a web-id header,
 * and after each page finishes, SDK parameters are pushed into it through a passParams call. Link
 * taps are routed first to an optional handler class named in configuration, then to a handler set
 * by the host app, then to built-in tel, sms, rsms, mailto, store and deep-link actions. Most of
 * these actions log a tracking event carrying the last loaded session UUID. Messages the page
 * sends through the bridge are turned into user tags, EventBus posts or start and stop requests
 * for the step-counting service.
 */
package ly.warp.sdk.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import ly.warp.sdk.Warply;
import ly.warp.sdk.io.models.CouponEventModel;
import ly.warp.sdk.io.models.QuestionnaireEventModel;
import ly.warp.sdk.io.models.WarplyPacingEventModel;
import ly.warp.sdk.services.WarplyHealthService;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.WarplyUrlHandler;
import ly.warp.sdk.utils.constants.WarpConstants;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;
import ly.warp.sdk.utils.managers.WarplyEventBusManager;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WarpView extends WebView {

    /**
     * URL schemes matched by shouldOverrideUrlLoading. tel, sms, rsms and mailto are compared
     * ignoring case, but market is compared exactly.
     */
    private static final String URL_ACTION_TEL = "tel";
    private static final String URL_ACTION_SMS = "sms";
    private static final String URL_ACTION_RSMS = "rsms";
    private static final String URL_ACTION_MAIL = "mailto";

    private static final String URL_ACTION_MARKET = "market";
    /**
     * Host of web store links: any URL with this authority goes to actionMarket, whatever its
     * scheme.
     */
    private static final String URL_ACTION_MARKET_AUTHORITY = "play.google.com";
    private static final String TAG_STEPS_WORKER = "ly.warp.sdk.services.WarplyHealthService";

    /**
     * The listener interface for receiving progressChange events.
     * The class that is interested in processing a progressChange
     * event implements this interface, and the object created
     * with that class is registered with a component using the
     * component's setProgressChangeListener method. When
     * the progressChange event occurs, that object's appropriate
     * method is invoked.
     *
     */
    public interface ProgressChangeListener {

        /**
         * Call when page loading progress is changed.
         *
         * @param webView the web view
         * @param progress the progress value
         */
        void onProgressChanged(WebView webView, int progress);
    }
    /**
     * Receives every progress update forwarded by WarplyWebChromeClient; null means updates are
     * dropped.
     */
    private ProgressChangeListener mProgressListener;
    /**
     * Set by setWarplyUrlHandler and consulted second in shouldOverrideUrlLoading, after the
     * external handler.
     */
    private WarplyUrlHandler mInternalUrlHandler;
    /**
     * Built by reflection in initCustomActionHandler; it stays null when no class is configured or
     * the class cannot be created.
     */
    private WarplyUrlHandler mExternalUrlHandler;

    // the last session uuid loaded in the web view
    private String sessionUUID;

    public WarpView(Context context) {
        this(context, null);
    }

    public WarpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both styled constructors run the same setup, so the view behaves the same whether it is
        // built in code or inflated from XML.
        init();
    }

    public WarpView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Initializes the web view with Warply specific settings.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        setFadingEdgeLength(0);

        WebSettings webSettings = getSettings();

        // Web storage is kept on so pages can store data between loads, and the geolocation
        // database lives in the app cache directory.
        webSettings.setAppCacheEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationDatabasePath(getContext().getCacheDir().getAbsolutePath());
        webSettings.setGeolocationEnabled(true);

        webSettings.setBuiltInZoomControls(false);

        // Exposes JSInterface to page scripts as a global object, so every page loaded here can
        // call sendMessage.
        addJavascriptInterface(new JSInterface(), "Cosmote");

        // Transparent background lets the host layout show through until the page paints.
        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        setWebViewClient(new WarplyWebViewClient());
        setWebChromeClient(new WarplyWebChromeClient());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The ApplicationInfo is copied before masking so that the app's own flags are not
            // changed. After the AND, flags is non-zero only if FLAG_DEBUGGABLE was set, which
            // enables remote debugging of web content in debuggable builds only.
            ApplicationInfo applicationInfo = new ApplicationInfo(getContext().getApplicationInfo());
            applicationInfo.flags &= ApplicationInfo.FLAG_DEBUGGABLE;
            if (0 != applicationInfo.flags) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        initCustomActionHandler();
    }

    private void initCustomActionHandler() {
        // The class name comes from the SDK configuration; a missing or empty value leaves the
        // external handler unset.
        String actionHandlerClassName = WarplyProperty.getWebActionListenerClassName(getContext());
        if (TextUtils.isEmpty(actionHandlerClassName)) {
            return;
        }

        if (actionHandlerClassName.startsWith(".")) {
            // A relative name is joined to the app package name, so ".web.Handler" becomes the
            // package name followed by ".web.Handler".
            actionHandlerClassName = getContext().getPackageName() + actionHandlerClassName;
        }

        try {
            // newInstance needs an accessible no-argument constructor. Each failure below only
            // logs a warning, so the view still works with its internal and built-in routing.
            mExternalUrlHandler = (WarplyUrlHandler) Class.forName(actionHandlerClassName).newInstance();
        }
        catch (ClassNotFoundException e) {
            WarpUtils.warn("Warply action handler class was not found", e);
        }
        catch (ClassCastException e) {
            WarpUtils.warn("Warply action handler does not implement the correct interface", e);
        }
        catch (InstantiationException e) {
            WarpUtils.warn("Warply action handler could not be instantiated, maybe missing default constructor", e);
        }
        catch (IllegalAccessException e) {
            WarpUtils.warn("Warply action handler could not be accessed", e);
        }
    }

    private void actionTel(Uri uri) {
        try {
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
            // The tracking event below is sent only if an activity was found.
            getContext().startActivity(new Intent(Intent.ACTION_DIAL).setData(uri));
            try {
                JSONObject jsTrkResult = new JSONObject();
                jsTrkResult.putOpt("session_uuid", sessionUUID);
                JSONArray resultsForTRK = new JSONArray("[\"call_clicked\"]");
                jsTrkResult.putOpt("result", resultsForTRK);

                WarplyAnalyticsManager.logUrgentEvent("TEL","NB_CUSTOM_ACTION",jsTrkResult);
            }
            catch (JSONException e) {
                if (WarpConstants.DEBUG) e.printStackTrace();
            }

        }
        catch (ActivityNotFoundException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
    }

    private void actionRSMS(Uri uri) {

        // rsms links are only logged; no intent is started and no event is sent.
        WarpUtils.log(uri.toString());
    }

    private void actionSMS(Uri uri) {

        // The recipient number is read from the URI host, and the message text comes from the
        // "body" query parameter; either falls back to an empty string.
        String number = uri.getHost() != null ? uri.getHost() : "";
        Map<String,String> suffixMap = splitQuery(uri);
        String body = suffixMap.get("body") != null ? suffixMap.get("body") : "";

        try {
            Intent sms = new Intent(Intent.ACTION_VIEW);
            sms.setData(Uri.parse("sms:"+number));
            // "sms_body" is the extra most messaging apps read to prefill the message text.
            sms.putExtra("sms_body",body);

            getContext().startActivity(sms);

            try {
                JSONObject jsTrkResult = new JSONObject();
                jsTrkResult.putOpt("session_uuid", sessionUUID);
                JSONArray resultsForTRK = new JSONArray("[\"sms_prompt_clicked\"]");
                jsTrkResult.putOpt("result", resultsForTRK);

                WarpUtils.log(jsTrkResult.toString());

                WarplyAnalyticsManager.logUrgentEvent("SMS","NB_CUSTOM_ACTION",jsTrkResult);
            }
            catch (JSONException e) {
                WarpUtils.log(e.toString());
            }
        }
        catch (ActivityNotFoundException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
    }

    private void actionMail(Uri uri) {

        Map<String,String> suffixMap = splitQuery(uri);
        String subject = suffixMap.get("subject") != null ? suffixMap.get("subject") : "";
        String body = suffixMap.get("body") != null ? suffixMap.get("body") : "";
        // Recipients are the part between "mailto:" and "?". A value holding "a,b" is split into
        // two addresses for EXTRA_EMAIL.
        String recipients = uri.getSchemeSpecificPart().split("\\?")[0];

        try {
            Intent mail = new Intent(Intent.ACTION_SEND);
            mail.putExtra(Intent.EXTRA_SUBJECT,subject);
            mail.putExtra(Intent.EXTRA_TEXT,body);
            mail.putExtra(Intent.EXTRA_EMAIL, TextUtils.split(recipients, ","));
            // text/plain with ACTION_SEND lets the user pick any app that sends text, not only
            // mail clients.
            mail.setType("text/plain");

            getContext().startActivity(mail);

            try {
                JSONObject jsTrkResult = new JSONObject();
                jsTrkResult.putOpt("session_uuid", sessionUUID);
                JSONArray resultsForTRK = new JSONArray("[\"mailto_prompt_clicked\"]");
                jsTrkResult.putOpt("result", resultsForTRK);

                WarpUtils.log(jsTrkResult.toString());

                WarplyAnalyticsManager.logUrgentEvent("MAIL_TO","NB_CUSTOM_ACTION",jsTrkResult);
            }
            catch (JSONException e) {
                WarpUtils.log(e.toString());
            }
        }
        catch (ActivityNotFoundException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
    }

    /**
     * Serves both market-scheme links and web store links, handing the URI to whichever app can
     * view it. The tracking payload also records the full URL.
     */
    private void actionMarket(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            getContext().startActivity(intent);

            try {
                JSONObject jsTrkResult = new JSONObject();
                JSONArray resultsForTRK = new JSONArray("[\"PLAYSTORE\"]");

                jsTrkResult.putOpt("result",resultsForTRK);
                jsTrkResult.putOpt("session_uuid",sessionUUID);
                jsTrkResult.putOpt("url",uri.toString());

                WarplyAnalyticsManager.logUrgentEvent("APP_DOWNLOAD","NB_CUSTOM_ACTION", jsTrkResult);
            }
            catch (JSONException e) {
                if (WarpConstants.DEBUG) e.printStackTrace();
            }
        }
        catch (ActivityNotFoundException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
    }

    /**
     * Builds a map of decoded query parameters in their original order. Empty pairs and pairs
     * without "=" are skipped, and a repeated key keeps its last value. For example,
     * "body=hi%20there&x&body=yo" gives {body: "yo"}, and "a=1+2" gives {a: "1 2"} because
     * URLDecoder turns "+" into a space.
     */
    private Map<String, String> splitQuery(Uri uri) {
        Map<String, String> query_pairs = new LinkedHashMap<>();
        String query = uri.getEncodedQuery();
        if (query == null) {
            // A URI with no query yields an empty, modifiable map, so callers can use get without
            // null checks on the map.
            return query_pairs;
        }
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            if (TextUtils.isEmpty(pair)){
                continue;
            }
            int idx = pair.indexOf("=");
            try {
                if (idx == -1){
                    continue;
                }
                // The raw encoded query is split before decoding, so an encoded "&" or "=" inside
                // a value does not break the pair apart.
                query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1),"UTF-8"));
            } catch (UnsupportedEncodingException e) {
                if (WarpConstants.DEBUG) e.printStackTrace();
            }
        }
        return query_pairs;
    }


    /**
     * Sets the progress change listener.
     *
     * @param progressListener the progress change listener
     */
    public void setProgressChangeListener(ProgressChangeListener progressListener) {
        this.mProgressListener = progressListener;
    }

    /**
     * Sets the Warply url handler. When set, every url it can handle
     * is passed to it before the built-in actions.
     *
     * @param internalUrlHandler the new Warply url handler
     */
    public void setWarplyUrlHandler(WarplyUrlHandler internalUrlHandler) {
        mInternalUrlHandler = internalUrlHandler;
    }

    /**
     * Load WARP url by session UUID.
     *
     * @param sessionUUID the session uuid
     */
    public void loadWarpSessionUUID(String sessionUUID) {
        // Empty or null UUIDs are ignored and the previous session UUID is kept. Otherwise the
        // UUID is stored before loading, so any action tracked from that page carries it.
        if (!TextUtils.isEmpty(sessionUUID)) {
            this.sessionUUID = sessionUUID;

            String baseUrl = WarplyProperty.getBaseUrl(getContext());
            // Builds the session page URL under the configured base URL.
            loadWarpUrl(baseUrl + "/api/session/" + sessionUUID);
        }
    }

    public void loadWarpUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            WarpUtils.log("URL Loading: "+url);
            WarpUtils.log("Header: loyalty-web-id:"+WarpUtils.getWebId(getContext()));

            Map<String, String> headers = new HashMap<>();
            // Every load through this method sends the user's web id as the loyalty-web-id header.
            headers.put("loyalty-web-id", WarpUtils.getWebId(getContext()));
            loadUrl(url, headers);
        }
    }

    /**
     * Returns last loaded session uuid.
     *
     * @return the last session uuid
     */
    public String getLastSessionUUID() {
        return sessionUUID;
    }

    /**
     * The Class WarplyWebChromeClient.
     */
    private class WarplyWebChromeClient extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // only the SDK's own server gets the location, and the grant is not kept
            Uri asking = Uri.parse(origin);
            String page = asking.getScheme() + "://" + asking.getAuthority() + "/";
            String server = WarplyProperty.getBaseUrl(getContext()) + "/";
            // The last argument false means the grant is not kept, so every later geolocation
            // request from the page asks again.
            callback.invoke(origin, server.regionMatches(true, 0, page, 0, page.length()), false);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The superclass call comes first, and the host listener then gets the same view and a
            // progress value from 0 to 100.
            super.onProgressChanged(view, newProgress);
            if (mProgressListener != null) {
                mProgressListener.onProgressChanged(view, newProgress);
            }
        }
    }


    /**
     * The Class WarplyWebViewClient.
     */
    private class WarplyWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            WarpUtils.log("Error " + errorCode + " loading url " + failingUrl);
            WarpUtils.log("Error description " + description);
            // On newer platforms the failed page is replaced by about:blank, which onPageFinished
            // then clears from history. On older platforms clearView is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                loadUrl("about:blank");
            } else {
                clearView();
            }
            // The platform's error description is shown to the user as a short toast.
            Toast.makeText(getContext(), description, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            AlertDialog.Builder sslErrorDialog = new AlertDialog.Builder(getContext());
            sslErrorDialog.setTitle("\u0395\u03b9\u03b4\u03bf\u03c0\u03bf\u03af\u03b7\u03c3\u03b7");

            String errorMessage = "\u0398\u03b1 \u03b1\u03bd\u03b1\u03ba\u03b1\u03c4\u03b5\u03c5\u03b8\u03c5\u03bd\u03b8\u03b5\u03af\u03c2 \u03c3\u03b5 \u03c3\u03b5\u03bb\u03af\u03b4\u03b1 \u03c7\u03c9\u03c1\u03af\u03c2 \u03ad\u03b3\u03ba\u03c5\u03c1\u03bf \u03c0\u03b9\u03c3\u03c4\u03bf\u03c0\u03bf\u03b9\u03b7\u03c4\u03b9\u03ba\u03cc";
            sslErrorDialog.setMessage(errorMessage);

            String proceed = "\u03a3\u03c5\u03bc\u03c6\u03c9\u03bd\u03ce";
            // Both buttons call handler.cancel(), so a page with a certificate error is never
            // loaded whichever button the user picks. The dialog only informs the user.
            sslErrorDialog.setPositiveButton(proceed, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            String cancel = "\u0386\u03ba\u03c5\u03c1\u03bf";
            sslErrorDialog.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });

            sslErrorDialog.create().show();
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            // After every page finishes, including the blank error page, the SDK parameters are
            // passed as a JSON literal to the page's passParams function. The empty callback
            // discards the script's result.
            String domToJSON = WarpUtils.getWebviewParams(getContext());

            view.evaluateJavascript("passParams("+domToJSON+");", value -> {});

            // keep the blank error page out of the history
            if(url.contains("about:blank")) {
                clearHistory();
            }

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The configured external handler has first say; returning true stops the WebView from
            // loading the URL.
            if (mExternalUrlHandler != null && mExternalUrlHandler.canHandleUrl(url)) {
                mExternalUrlHandler.handleUrl(getContext(), url);
                return true;
            }

            if (mInternalUrlHandler != null && mInternalUrlHandler.canHandleUrl(url)) {
                mInternalUrlHandler.handleUrl(getContext(), url);
                return true;
            }

            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String authority = uri.getAuthority();

            // A URL without a scheme cannot match any built-in action, so the WebView loads it
            // normally.
            if (scheme == null) return false;

            if (scheme.equalsIgnoreCase(URL_ACTION_TEL)) {
                actionTel(uri);
                return true;
            } else if (scheme.equalsIgnoreCase(URL_ACTION_RSMS)) {
                actionRSMS(uri);
                return true;
            } else if (scheme.equalsIgnoreCase(URL_ACTION_SMS)){
                actionSMS(uri);
                return true;
            } else if (scheme.equalsIgnoreCase(URL_ACTION_MAIL)){
                actionMail(uri);
                return true;
            } else if (scheme.equals(URL_ACTION_MARKET)) {
                actionMarket(uri);
                return true;
            } else if (authority != null && authority.equalsIgnoreCase(URL_ACTION_MARKET_AUTHORITY)) {
                actionMarket(uri);
                return true;
            } else if(scheme.equals(WarplyProperty.getDlUrlScheme(Warply.getWarplyContext()))) {

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getContext().startActivity(intent);

                return true;
            }

                // Everything else, such as ordinary http and https pages, is loaded inside this
                // WebView.
                return false;
        }
    }


    /**
     * The Class JSInterface, a bridge between javascript and java.
     */
    public class JSInterface {

        /**
         * Send message to SDK. The string will contain some tags and a parameter.
         *
         * @param message the colon separated message
         */
        @JavascriptInterface
        public void sendMessage(String message) {
            // The check looks for "event" anywhere in the message, not only at the start. The
            // message is then split on ":" into tag, event name and an optional parameter;
            // "event:addUserTag:gold" gives ["event", "addUserTag", "gold"].
            if (message.contains("event")) {
                String[] stringArray = message.split(":");
                // A message without a second field has no event name, so it is dropped.
                if (stringArray.length < 2) {
                    return;
                }

                // Closing the questionnaire artwork is only announced on the EventBus; no user tag
                // is changed.
                if (stringArray[1].equals("closeArtwork")) {

                    QuestionnaireEventModel event = new QuestionnaireEventModel();
                    event.setName(stringArray[1]);
                    EventBus.getDefault().post(new WarplyEventBusManager(event));
                }
                else if (stringArray[1].equals("userAnswered")) {
                    try {
                        // With no third field, as in "event:userAnswered", indexing [2] throws and
                        // the user tag is set to an empty string instead.
                        WarpUtils.setUserTag(Warply.getWarplyContext(), stringArray[2]);
                    } catch (IndexOutOfBoundsException e) {
                        WarpUtils.setUserTag(Warply.getWarplyContext(), "");
                    }
                }
                else if (stringArray[1].equals("addUserTag")) {
                    // Like userAnswered, but the tag is also posted as the event parameter. When
                    // the third field is missing, the parameter and tag are both empty.
                    QuestionnaireEventModel event = new QuestionnaireEventModel();
                    try {
                        event.setName(stringArray[1]);
                        event.setParameter(stringArray[2]);
                        WarpUtils.setUserTag(Warply.getWarplyContext(), stringArray[2]);
                        EventBus.getDefault().post(new WarplyEventBusManager(event));
                    }
                    catch(IndexOutOfBoundsException e) {
                        event.setName(stringArray[1]);
                        event.setParameter("");
                        WarpUtils.setUserTag(Warply.getWarplyContext(), "");
                        EventBus.getDefault().post(new WarplyEventBusManager(event));
                    }
                }
                else if (stringArray[1].equals("couponRetrieved")) {
                    // A coupon retrieval posts an empty CouponEventModel; subscribers learn only
                    // that it happened.
                    CouponEventModel event = new CouponEventModel();
                    EventBus.getDefault().post(new WarplyEventBusManager(event));
                }
                else if (stringArray[1].equals("couponShared")) {
                    // ignored
                }
                else if(stringArray[1].equals("steps") && stringArray.length > 2 && stringArray[2].equals("shortcutEnabled")){
                    Intent startIntent = new Intent(Warply.getWarplyContext(), WarplyHealthService.class);
                    Warply.getWarplyContext().startService(startIntent);

                    WarplyPacingEventModel event = new WarplyPacingEventModel();
                    event.setVisible(true);
                    EventBus.getDefault().post(new WarplyEventBusManager(event));
                }
                else if(stringArray[1].equals("steps") && stringArray.length > 2 && stringArray[2].equals("shortcutDisabled")){
                    // The disable case mirrors enable: it stops the service and posts a hidden
                    // pacing event.
                    Intent stopIntent = new Intent(Warply.getWarplyContext(), WarplyHealthService.class);
                    Warply.getWarplyContext().stopService(stopIntent);

                    WarplyPacingEventModel event = new WarplyPacingEventModel();
                    event.setVisible(false);
                    EventBus.getDefault().post(new WarplyEventBusManager(event));
                }
                else if (stringArray[1].equals("request") || stringArray[1].equals("response")){
                    WarpUtils.log("**************** WARPLY Webview Log START *****************");
                    WarpUtils.log(message);
                    WarpUtils.log("**************** WARPLY Webview Log END *****************");
                }
            }

        }

    }

}
