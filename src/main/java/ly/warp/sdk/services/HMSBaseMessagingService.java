/*
 * Receives HMS push messages and turns those carrying a "loyalty-action" key into status-bar
 * notifications; all other messages are ignored. A payload with action 0 and no action buttons
 * goes to showCampaignNotification, which opens WarpViewActivity for the campaign's session UUID.
 * Any other payload is flattened into a Bundle and shown through showDefaultNotification, which
 * opens the app's launcher activity. Both builders fetch images through loadDrawable, which runs a
 * URLThread and reads its result from the static downloadedBitmap. New HMS tokens are stored
 * through WarpUtils.
 */
package ly.warp.sdk.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import ly.warp.sdk.Warply;
import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.io.models.PushCampaign;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;

import org.json.JSONException;
import org.json.JSONObject;

public class HMSBaseMessagingService extends HmsMessageService {

    private String mSenderId;
    /**
     * KEY_TITLE and KEY_TICKER both name "alert", so the title and the ticker read the same Bundle
     * entry.
     */
    private static final String KEY_TITLE = "alert";
    private static final String KEY_TICKER = "alert";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_SUBTITLE = "subtitle";
    private static final String KEY_PAYLOAD = "payload";

    /**
     * URLThread.run writes this field and loadDrawable reads it after join; all calls share it,
     * and only the class lock held by loadDrawable keeps two downloads apart.
     */
    private static Bitmap downloadedBitmap = null;

    public HMSBaseMessagingService() {
    }

    public HMSBaseMessagingService(String senderId){
        mSenderId = senderId;
    }

    /**
     * Initializes the SDK and logs the receipt first, then schedules PushEventsWorkerService as a
     * one-time job that waits a random 20 to 60 minutes and runs only once a network connection is
     * available.
     */
    private void setUpPushEvents(final PushCampaign pushCampaign) {
        final Warply warply = Warply.getInitializer(this);
        warply.init();

        WarplyAnalyticsManager.logUserReceivedPush(pushCampaign);

        final Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        final OneTimeWorkRequest saveRequest = new OneTimeWorkRequest.Builder(PushEventsWorkerService.class)
                .setConstraints(constraints)
                .setInitialDelay(defineRandomStart(), TimeUnit.MINUTES)
                .build();
        WorkManager.getInstance(this).enqueue(saveRequest);
    }

    /**
     * Returns a minute count from 20 to 60 inclusive on both branches: nextInt(20, 61) excludes
     * 61, and nextInt(41) + 20 maps 0 to 20 and 40 to 60.
     */
    private int defineRandomStart() {
        int r;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            r = ThreadLocalRandom.current().nextInt(20, 61);
        } else {
            r = new SecureRandom().nextInt(41) + 20;
        }
        return r;
    }

    public static void showCampaignNotification(final Context context, final PushCampaign pushCampaign) {
        showCampaignNotification(context, pushCampaign, null);
    }

    public static void showCampaignNotification(final Context context, final PushCampaign pushCampaign, final List<NotificationCompat.Action> actions) {
        showCampaignNotification(context, pushCampaign, actions, null);
    }

    /**
     * Picks an expanded style, fills in text, tap intent, icons, sound, color and action buttons,
     * then posts the notification tagged with the campaign's session UUID. The image downloads
     * happen inline, so the calling thread waits for them.
     */
    public static void showCampaignNotification(final Context context, final PushCampaign pushCampaign, final List<NotificationCompat.Action> actions, final RemoteViews views) {
        WarpUtils.log("Showing campaign with session UUID: " + pushCampaign.getSessionUUID());

        // Without a session UUID the id is random in 0..999. With one, the id is 0 and the UUID
        // becomes the notify tag, so a second push for the same campaign replaces the first
        // notification instead of stacking.
        int generatedId = new SecureRandom().nextInt(1000);
        if (!TextUtils.isEmpty(pushCampaign.getSessionUUID())) {
            generatedId = 0;
        }

        final Intent newIntent = WarpViewActivity.createIntentFromSessionUUID(context, pushCampaign.getSessionUUID(), "from_notification_status");
        // PendingIntent matching ignores extras but compares the action. A time-based action keeps
        // this intent from being merged with an earlier one that has the same request code, such
        // as id 0, which every campaign with a UUID shares.
        newIntent.setAction(Long.toString(System.currentTimeMillis()));
        final NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "warply_channel");

        // getNotificationStyle() must not be null, since equalsIgnoreCase is called on it.
        // "big_picture" needs a URL and "big_text" needs text, while "inbox_style" is always
        // applied; any other value leaves the plain layout. If the image download fails,
        // bigPicture receives null.
        if (pushCampaign.getNotificationStyle().equalsIgnoreCase("big_picture") && !TextUtils.isEmpty(pushCampaign.getBigPictureUrl())) {
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            style.bigPicture(loadDrawable(pushCampaign.getBigPictureUrl()));
            if (!TextUtils.isEmpty(pushCampaign.getSubtitle())) {
                style.setSummaryText(pushCampaign.getSubtitle());
            }
            notification.setStyle(style);
        } else if (pushCampaign.getNotificationStyle().equalsIgnoreCase("big_text") && !TextUtils.isEmpty(pushCampaign.getBigText())) {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(pushCampaign.getBigText());
            if (!TextUtils.isEmpty(pushCampaign.getSummaryText())) {
                style.setSummaryText(pushCampaign.getSummaryText());
            }
            notification.setStyle(style);
        } else if (pushCampaign.getNotificationStyle().equalsIgnoreCase("inbox_style")) {
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            // getInboxLines() must not be null; an empty list adds no lines, leaving only the
            // optional summary.
            for (int i = 0; i < pushCampaign.getInboxLines().size(); i++) {
                style.addLine(pushCampaign.getInboxLines().get(i));
            }
            if (!TextUtils.isEmpty(pushCampaign.getSummaryText())) {
                style.setSummaryText(pushCampaign.getSummaryText());
            }
            notification.setStyle(style);
        }

        notification.setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE);
        notification.setTicker(pushCampaign.getTicker());
        notification.setChannelId("warply_channel");
        notification.setContentTitle(pushCampaign.getTitle());
        notification.setContentText(pushCampaign.getSubtitle());
        notification.setSubText(pushCampaign.getContent());
        // From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added there.
        // FLAG_ONE_SHOT lets the intent be sent only once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            notification.setContentIntent(PendingIntent.getActivity(context, generatedId, newIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT));
        } else {
            notification.setContentIntent(PendingIntent.getActivity(context, generatedId, newIntent, PendingIntent.FLAG_ONE_SHOT));
        }

        notification.setAutoCancel(true);
        notification.setOngoing(true);
        notification.setAutoCancel(true);

        notification.setSmallIcon(WarplyProperty.getPushIconResId(context));
        // Blocks until the download ends; a null or empty URL or a failed download leaves the
        // large icon unset.
        notification.setLargeIcon(loadDrawable(pushCampaign.getImageUrl()));

        if (views != null) {
            notification.setContent(views);
        }

        // Uses the system default notification sound when the campaign supplies no sound URI.
        if (pushCampaign.getSoundUri(context) == null) {
            notification.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        } else {
            notification.setSound(pushCampaign.getSoundUri(context));
        }

        // The app-configured color is the default. A campaign color replaces it only when
        // Color.parseColor accepts it: "#FF0000" works, but "red1" throws
        // IllegalArgumentException, which is swallowed and keeps the default.
        int pushColor = WarplyProperty.getPushColor(context);
        if (!TextUtils.isEmpty(pushCampaign.getColor())) {
            try {
                pushColor = Color.parseColor(pushCampaign.getColor());
            } catch (IllegalArgumentException e) {
            }
        }
        notification.setColor(pushColor);

        if (actions != null && actions.size() > 0) {
            for (final NotificationCompat.Action action : actions) {
                notification.addAction(action);
            }
        }

        final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification is only shown on an existing channel, so the channel is
        // created before posting. Creating it again with the same id does not reset settings the
        // user changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotificationManager != null) {
            final NotificationChannel notificationChannel = new NotificationChannel("warply_channel",
                    "notification_channel", NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(notificationChannel);
            final Notification finalNotification = notification.setChannelId("warply_channel").build();
            // Assigning rather than OR-ing leaves FLAG_AUTO_CANCEL as the only flag, which drops
            // the ongoing flag that setOngoing(true) set. The notification can therefore be swiped
            // away and clears when tapped.
            finalNotification.flags = Notification.FLAG_AUTO_CANCEL;
            mNotificationManager.notify(pushCampaign.getSessionUUID(), generatedId, finalNotification);
        } else {
            final Notification finalNotification = notification.build();
            finalNotification.flags = Notification.FLAG_AUTO_CANCEL;
            mNotificationManager.notify(pushCampaign.getSessionUUID(), generatedId, finalNotification);
        }
    }

    // Downloads the image on a worker thread and blocks until it finishes; one download at a time,
    // so two notifications built at once do not share downloadedBitmap
    private static synchronized Bitmap loadDrawable(final String url) {
        if (url == null || TextUtils.isEmpty(url)) {
            return null;
        }
        // Runs the download on a separate thread but joins it at once, so the caller still blocks
        // until the request completes. The result comes back through the shared static downloadedBitmap,
        // which the thread writes before it ends.
        Thread thread = new URLThread(url);
        try {
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
        }
        // If the join is interrupted, this may return a bitmap left by an earlier download rather
        // than the one for this url, because downloadedBitmap is static and shared by all calls.
        return downloadedBitmap;
    }

    private void getSmallIcon(final Context context, final PushCampaign pushCampaign) {
    }

    /**
     * Copies each top-level key as a string. Android's getString coerces numbers and booleans to
     * text and nested objects or arrays to their JSON text, and JSONObject.NULL becomes "null". An
     * empty object yields an empty Bundle.
     */
    public static Bundle jsonToBundle(JSONObject json) throws JSONException {
        Bundle bundle = new Bundle();

        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = json.getString(key);
            bundle.putString(key, value);
        }

        return bundle;
    }

    @Override
    public void onNewToken(String token, Bundle bundle) {
        super.onNewToken(token, bundle);
        // Stores the new token through WarpUtils so the SDK can use the current device token.
        WarpUtils.setDeviceToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // HMS data values are strings, so every payload value is a JSON string. Messages without
        // "loyalty-action" are not handled here.
        JSONObject payload = new JSONObject(message.getDataOfMap());
        if (!payload.has("loyalty-action")) {
            // Not a Warply push notification
            return;
        }

        final PushCampaign pushCampaign = new PushCampaign(payload);
        WarpUtils.log("Received push with action: " + pushCampaign.getAction());

        // Only action 0 with no buttons counts as a plain campaign for WarpViewActivity; any other
        // action code, or any buttons, takes the default path with the payload as a Bundle.
        if (pushCampaign.getAction() == 0 && !pushCampaign.hasActions()) {
            showCampaignNotification(this, pushCampaign);
        } else {
            Bundle bundle = null;
            try {
                bundle = jsonToBundle(payload);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            showDefaultNotification(this, bundle);
        }
    }

    @Override
    public void onSendError(String msgId, Exception e) {
        super.onSendError(msgId, e);
    }

    /**
     * Builds a PushCampaign from the bundle and posts it through showNotification. Its tap target
     * is the app's launch intent, not WarpViewActivity.
     */
    public void showDefaultNotification(Context context, Bundle bundle) {
        getNotificationTitle(bundle);
        getNotificationTicker(bundle);
        getNotificationMessage(bundle);

        // Tag and actions are null and id is 0, so a random id is used and a tap opens the app's
        // launcher activity; an app without one gets an intent for its package alone.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        showNotification(context, new PushCampaign(bundle), launchIntent != null ? launchIntent : new Intent().setPackage(context.getPackageName()), null, null, null, 0);
    }

    /**
     * Works like showCampaignNotification but uses the intent the caller supplies. A positive id
     * is used as given; zero or a negative id gets a random value in 0..999. The tag parameter is
     * only logged, and notify still uses the session UUID as its tag.
     */
    public void showNotification(final Context context, final PushCampaign pushCampaign, final Intent intent, final List<NotificationCompat.Action> actions, final RemoteViews views, final String tag, final int id) {
        int generatedId = new SecureRandom().nextInt(1000);
        if (id > 0) {
            generatedId = id;
        }

        WarpUtils.log("Showing notification with tag: " + tag + " and id: " + id);

        final NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "warply_channel");

        if (pushCampaign.getNotificationStyle().equalsIgnoreCase("big_picture") && !TextUtils.isEmpty(pushCampaign.getBigPictureUrl())) {
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            style.bigPicture(loadDrawable(pushCampaign.getBigPictureUrl()));
            if (!TextUtils.isEmpty(pushCampaign.getSubtitle())) {
                style.setSummaryText(pushCampaign.getSubtitle());
            }
            notification.setStyle(style);
        } else if (pushCampaign.getNotificationStyle().equalsIgnoreCase("big_text") && !TextUtils.isEmpty(pushCampaign.getBigText())) {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(pushCampaign.getBigText());
            if (!TextUtils.isEmpty(pushCampaign.getSummaryText())) {
                style.setSummaryText(pushCampaign.getSummaryText());
            }
            notification.setStyle(style);
        } else if (pushCampaign.getNotificationStyle().equalsIgnoreCase("inbox_style")) {
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            for (int i = 0; i < pushCampaign.getInboxLines().size(); i++) {
                style.addLine(pushCampaign.getInboxLines().get(i));
            }
            if (!TextUtils.isEmpty(pushCampaign.getSummaryText())) {
                style.setSummaryText(pushCampaign.getSummaryText());
            }
            notification.setStyle(style);
        }

        notification.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        notification.setTicker(pushCampaign.getTicker());
        notification.setChannelId("warply_channel");
        notification.setContentTitle(pushCampaign.getTitle());
        notification.setContentText(pushCampaign.getSubtitle());
        notification.setSubText(pushCampaign.getContent());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            notification.setContentIntent(PendingIntent.getActivity(context, generatedId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT));
        } else {
            notification.setContentIntent(PendingIntent.getActivity(context, generatedId, intent, PendingIntent.FLAG_ONE_SHOT));
        }

        notification.setAutoCancel(true);
        notification.setOngoing(true);
        notification.setAutoCancel(true);

        notification.setSmallIcon(WarplyProperty.getPushIconResId(context));
        notification.setLargeIcon(loadDrawable(pushCampaign.getImageUrl()));

        if (views != null) {
            notification.setContent(views);
        }

        if (pushCampaign.getSoundUri(context) == null) {
            notification.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        } else {
            notification.setSound(pushCampaign.getSoundUri(context));
        }

        int pushColor = WarplyProperty.getPushColor(context);
        if (!TextUtils.isEmpty(pushCampaign.getColor())) {
            try {
                pushColor = Color.parseColor(pushCampaign.getColor());
            } catch (IllegalArgumentException e) {
            }
        }
        notification.setColor(pushColor);

        if (actions != null && actions.size() > 0) {
            for (final NotificationCompat.Action action : actions) {
                notification.addAction(action);
            }
        }

        // Setting the action changes the caller's own Intent object and makes it differ from
        // earlier PendingIntents with the same request code. The PendingIntent built from it
        // replaces the content intent set above.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        PendingIntent contentIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getActivity(context, generatedId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
        } else {
            contentIntent = PendingIntent.getActivity(context, generatedId, intent, PendingIntent.FLAG_ONE_SHOT);
        }
        notification.setContentIntent(contentIntent);

        final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotificationManager != null) {
            final NotificationChannel notificationChannel = new NotificationChannel("warply_channel",
                    "notification_channel", NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(notificationChannel);
            final Notification finalNotification = notification.setChannelId("warply_channel").build();
            finalNotification.flags = Notification.FLAG_AUTO_CANCEL;
            // The tag may be null when the payload has no session UUID; notify with a null tag
            // behaves like notify by id alone.
            mNotificationManager.notify(pushCampaign.getSessionUUID(), generatedId, finalNotification);
        } else {
            final Notification finalNotification = notification.build();
            finalNotification.flags = Notification.FLAG_AUTO_CANCEL;
            mNotificationManager.notify(pushCampaign.getSessionUUID(), generatedId, finalNotification);
        }
    }

    /**
     * Returns null when the bundle has no "payload" string. It also returns null, after logging,
     * when that string is not valid JSON.
     */
    public JSONObject getPayload(Bundle bundle) {
        String payloadStr = bundle.getString(KEY_PAYLOAD);
        if (payloadStr == null) {
            return null;
        }
        JSONObject json = null;
        try {
            json = new JSONObject(payloadStr);
        } catch (JSONException e) {
            WarpUtils.log("Error with payload", e);
        }
        return json;
    }

    public String getNotificationTitle(Bundle bundle) {
        return bundle.getString(KEY_TITLE);
    }

    public String getNotificationMessage(Bundle bundle) {
        return bundle.getString(KEY_MESSAGE);
    }

    public String getNotificationTicker(Bundle bundle) {
        return bundle.getString(KEY_TICKER);
    }


    public String getNotificationSubtitle(Bundle bundle) {
        return bundle.getString(KEY_SUBTITLE);
    }

    /**
     * Performs one HTTP GET for an image and publishes the result in downloadedBitmap. A non-200
     * status, a null stream, any exception or undecodable data all leave null there.
     */
    public static class URLThread extends Thread {

        private String urlString = "";

        public URLThread(final String url) {
            urlString = url;
        }

        @Override
        public void run() {
            HttpURLConnection urlConnection = null;
            try {
                final URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                // getResponseCode sends the request and waits for the status line, so a 404 or 500
                // ends the download here.
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    downloadedBitmap = null;
                    return;
                }
                InputStream inputStream = urlConnection.getInputStream();
                if (inputStream == null) {
                    urlConnection.disconnect();
                    downloadedBitmap = null;
                    return;
                }
                // decodeStream returns null when the bytes are not a supported image, and
                // loadDrawable then returns that null.
                Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                urlConnection.disconnect();
                downloadedBitmap = bmp;
            } catch (Exception e) {
                downloadedBitmap = null;
                e.printStackTrace();
            } finally {
                // Disconnecting also closes the stream, on the early returns and on a failure.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
    }
}
