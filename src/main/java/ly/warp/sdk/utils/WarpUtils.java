/*
 * Static helpers with no state of their own. Each value is read and written through a new
 * WarplyPreferences per call, keyed by the constants below. Registration counts as done only once
 * both the web id and the api key are stored and non-empty. The signature helper hashes text to
 * hex, and the view helpers build animations and draw bitmaps in code.
 */
package ly.warp.sdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * Logging, the device's registration (web id and api key), the request signature, the small
 * values the SDK keeps in WarplyPreferences, and the views' animations and generated art.
 */
public class WarpUtils {

    /**
     * Log tag shared by every message of this class.
     */
    private static final String TAG = "WarplySDK";

    /**
     * Preference keys; renaming one leaves the values stored under the old key unreachable.
     */
    private static final String KEY_WEB_ID = "web_id";
    private static final String KEY_API_KEY = "api_key";
    private static final String KEY_WEBVIEW_PARAMS = "webview_params";
    private static final String KEY_USER_TAG = "user_tag";
    private static final String KEY_USER_NON_TELCO = "user_non_telco";
    private static final String KEY_GIFTS_POPUP = "gifts_popup";
    private static final String KEY_MORE_POPUP = "more_popup";
    private static final String KEY_DEVICE_TOKEN = "device_token";

    //region Logging
    public static void log(String message) {
        // Info logs appear only in debug, and String.valueOf turns a null message into the text
        // null.
        if (WarpConstants.DEBUG)
            Log.i(TAG, String.valueOf(message));
    }

    public static void log(String message, Throwable t) {
        if (WarpConstants.DEBUG)
            Log.i(TAG, String.valueOf(message), t);
    }

    /**
     * Unlike log, warnings are written whatever the DEBUG setting.
     */
    public static void warn(String message, Throwable t) {
        Log.w(TAG, String.valueOf(message), t);
    }
    //endregion

    //region Registration and signature
    public static String getWebId(Context context) {
        // Null until setRegistration has stored a web id.
        return new WarplyPreferences(context).getString(KEY_WEB_ID, null);
    }

    public static String getApiKey(Context context) {
        return new WarplyPreferences(context).getString(KEY_API_KEY, null);
    }

    /**
     * Stores what the server's registration answer issued.
     */
    public static void setRegistration(Context context, String webId, String apiKey) {
        // Both values are written together, and a null argument is passed to saveString as it is.
        WarplyPreferences preferences = new WarplyPreferences(context);
        preferences.saveString(KEY_WEB_ID, webId);
        preferences.saveString(KEY_API_KEY, apiKey);
    }

    /**
     * @return true once registration stored a web id and an api key
     */
    public static boolean isRegisteredWarply(Context context) {
        // An empty value counts as missing, so a stored web id with an empty api key still reads
        // as unregistered.
        return !TextUtils.isEmpty(getWebId(context)) && !TextUtils.isEmpty(getApiKey(context));
    }

    /**
     * @return the lower-case hex SHA-256 of the UTF-8 text (header loyalty-signature, text = api key
     * followed by the loyalty-date header)
     */
    public static String produceSignature(String text) {
        try {
            // String.valueOf makes a null text hash the four letters null instead of throwing.
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two hex digits, and Formatter adds 256 to a negative Byte: -1
            // gives ff and 10 gives 0a. The result is always 64 characters.
            for (byte b : hash)
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            log("SHA-256 unavailable", e);
            // Without a SHA-256 provider the signature is the empty string.
            return "";
        }
    }
    //endregion

    //region Stored values
    public static void setWebviewParams(Context context, JSONObject params) {
        // A null params is saved as null, not as JSON text.
        new WarplyPreferences(context).saveString(KEY_WEBVIEW_PARAMS, params != null ? params.toString() : null);
    }

    /**
     * @return the stored parameters as JSON text, "{}" when none
     */
    public static String getWebviewParams(Context context) {
        // The fallback is an empty JSON object, so callers can parse the result either way.
        return new WarplyPreferences(context).getString(KEY_WEBVIEW_PARAMS, "{}");
    }

    public static String getUserTag(Context context) {
        // The empty string, not null, when no tag is stored.
        return new WarplyPreferences(context).getString(KEY_USER_TAG, "");
    }

    public static void setUserTag(Context context, String tag) {
        new WarplyPreferences(context).saveString(KEY_USER_TAG, tag);
    }

    public static boolean getUserNonTelco(Context context) {
        // False until setUserNonTelco stores a value.
        return new WarplyPreferences(context).getBoolean(KEY_USER_NON_TELCO, false);
    }

    public static void setUserNonTelco(Context context, boolean nonTelco) {
        new WarplyPreferences(context).saveBoolean(KEY_USER_NON_TELCO, nonTelco);
    }

    public static void setGiftsPopup(Context context, boolean show) {
        new WarplyPreferences(context).saveBoolean(KEY_GIFTS_POPUP, show);
    }

    public static void setMorePopup(Context context, boolean show) {
        new WarplyPreferences(context).saveBoolean(KEY_MORE_POPUP, show);
    }

    public static void setDeviceToken(Context context, String token) {
        new WarplyPreferences(context).saveString(KEY_DEVICE_TOKEN, token);
    }

    public static String getDeviceToken(Context context) {
        // The empty string, not null, when no token is stored.
        return new WarplyPreferences(context).getString(KEY_DEVICE_TOKEN, "");
    }

    public static boolean getIsLIFECYCLEANALYTICSENABLED(Context context) {
        return new WarplyPreferences(context).getLifeCycleAnalyticsStatus();
    }
    //endregion

    //region Views
    /**
     * @return an endless grow-and-shrink around the view's centre
     */
    public static Animation getPulseAnimation() {
        // Scales from 1 to 1.2 around the centre over 600 ms, then back through REVERSE, so one
        // full pulse lasts 1200 ms and repeats until the animation is cancelled.
        ScaleAnimation pulse = new ScaleAnimation(1f, 1.2f, 1f, 1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulse.setDuration(600);
        pulse.setRepeatMode(Animation.REVERSE);
        pulse.setRepeatCount(Animation.INFINITE);
        return pulse;
    }

    /**
     * Fades the view in (VISIBLE) or out (any other visibility), then sets the visibility.
     */
    public static void animateVisibility(View view, int visibility) {
        // No animation and no change when the view already has that visibility.
        if (view.getVisibility() == visibility)
            return;
        boolean show = visibility == View.VISIBLE;
        AlphaAnimation fade = show ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
        fade.setDuration(300);
        // The visibility is set before the fade starts.
        view.setVisibility(visibility);
        view.startAnimation(fade);
    }

    /**
     * @return a horizontal progress drawable: a light track and a bar in the given colour
     */
    public static Drawable getHorizontalProgressDrawable(int color) {
        // ClipDrawable shows a share of the bar set by its level, growing from the start edge.
        ClipDrawable bar = new ClipDrawable(new ColorDrawable(color), Gravity.START, ClipDrawable.HORIZONTAL);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{new ColorDrawable(Color.LTGRAY), bar});
        // These ids let a ProgressBar find the track and the bar in the layer list.
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.progress);
        return layers;
    }

    /**
     * @return a close button: a dark disc with a white cross
     */
    public static Bitmap getWarplyCloseBtn() {
        // Size in pixels. The disc radius is 44, leaving a 4 px margin, and the cross runs from
        // 32% to 68% of each side, about 31 px to 65 px.
        int size = 96;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - 4, paint);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(8);
        canvas.drawLine(size * 0.32f, size * 0.32f, size * 0.68f, size * 0.68f, paint);
        canvas.drawLine(size * 0.68f, size * 0.32f, size * 0.32f, size * 0.68f, paint);
        return bitmap;
    }

    /**
     * @return the placeholder logo: a solid blue disc
     */
    public static Bitmap getWarplyLogo() {
        // A radius of 64 makes the disc touch all four edges of the 128 px bitmap.
        int size = 128;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(0x1e, 0x5a, 0xa8));
        new Canvas(bitmap).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return bitmap;
    }
    //endregion
}
