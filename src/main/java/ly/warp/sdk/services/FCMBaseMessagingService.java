/*
 * Receives Firebase Cloud Messaging pushes and turns those carrying a "loyalty-action" key into
 * system notifications on the "warply_channel" channel. A campaign push with action 0 and no
 * actions goes to the static showCampaignNotification, which opens the campaign view by session
 * UUID. Any other such push goes through showDefaultNotification, which opens the app's launch
 * activity via showNotification. Both builders choose a style from the push, download images with
 * loadDrawable, and post with the session UUID as the tag. New device tokens are saved as they
 * arrive, and setUpPushEvents schedules a delayed, network-bound PushEventsWorkerService job.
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

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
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

public class FCMBaseMessagingService extends FirebaseMessagingService {

    private String mSenderId;

    /**
     * Bundle key whose value, when present, is a JSON string that getPayload parses.
     */
    private static final String KEY_PAYLOAD = "payload";
    private static final String KEY_TITLE = "alert";
    private static final String KEY_SUBTITLE = "subtitle";
    private static final String KEY_MESSAGE = "message";
    /**
     * Title and ticker read the same "alert" key, so getNotificationTitle and
     * getNotificationTicker return the same value.
     */
    private static final String KEY_TICKER = "alert";

    public FCMBaseMessagingService() {
    }

    public FCMBaseMessagingService(@NonNull String senderId) {
        mSenderId = senderId;
    }

    /**
     * The SDK is initialized before the receipt is logged. The one-time worker is enqueued last
     * and waits both for a connected network and for a random 20–60 minute delay, so devices that
     * get the same push do not all start the job at once.
     */
    private void setUpPushEvents(@NonNull final PushCampaign push) {
        Warply.getInitializer(FCMBaseMessagingService.this).init();
        WarplyAnalyticsManager.logUserReceivedPush(push);
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest simpleRequest = new OneTimeWorkRequest.Builder(PushEventsWorkerService.class)
                .setConstraints(constraints)
                .setInitialDelay(defineRandomStart(), TimeUnit.MINUTES)
                .build();
        WorkManager.getInstance(this).enqueue(simpleRequest);
    }

    /**
     * Both branches return whole minutes from 20 to 60 inclusive. nextInt(20, 61) excludes its
     * upper bound, and nextInt(41) gives 0..40, which plus 20 is 20..60. ThreadLocalRandom's
     * ranged nextInt needs API 21, so older devices fall back to SecureRandom.
     */
    private int defineRandomStart(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return ThreadLocalRandom.current().nextInt(20, 60 + 1);
        } else {
            return new SecureRandom().nextInt(61-20) + 20;
        }
    }

    /**
     * The shorter overloads pass null for actions and for the custom layout, which the full method
     * treats as none.
     */
    public static void showCampaignNotification(Context context, PushCampaign push) {
        showCampaignNotification(context, push, null);
    }

    public static void showCampaignNotification(Context context, PushCampaign push, List<NotificationCompat.Action> actions) {
        showCampaignNotification(context, push, actions, null);
    }

    public static void showCampaignNotification(Context context, PushCampaign push, List<NotificationCompat.Action> actions, RemoteViews customNotificationLayout) {
        WarpUtils.log("Showing campaign with session UUID: " + push.getSessionUUID());
        // nextInt(1000) gives 0..999. The id is also the request code of the content pending
        // intent.
        int notificationId = new SecureRandom().nextInt(1000);

        //Use UUID as notification tag if passed -> Replace notification
        if (!TextUtils.isEmpty(push.getSessionUUID())) {
            // With a session UUID, the UUID is the notify tag and the id is fixed at 0, so a later
            // push for the same session replaces the earlier notification instead of adding a
            // second one.
            notificationId = 0;
        }
        Intent notificationIntent = WarpViewActivity.createIntentFromSessionUUID(context, push.getSessionUUID(), "from_notification_status");
        // A fresh action string makes this intent differ from earlier ones under
        // Intent.filterEquals, so getActivity builds a new pending intent rather than reusing one
        // that carries older extras.
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "warply_channel");

        // Style matching ignores case, so "BIG_TEXT" also matches. A style needs its content:
        // "big_picture" with an empty picture URL, or "big_text" with empty text, falls through
        // and gives a plain notification.
        if (push.getNotificationStyle().equalsIgnoreCase("big_picture") && !TextUtils.isEmpty(push.getBigPictureUrl())) {
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            style.bigPicture(FCMBaseMessagingService.loadDrawable(push.getBigPictureUrl()));

            if (!TextUtils.isEmpty(push.getSubtitle())) {
                style.setSummaryText(push.getSubtitle());
            }

            builder.setStyle(style);
        } else if (push.getNotificationStyle().equalsIgnoreCase("big_text") && !TextUtils.isEmpty(push.getBigText())) {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(push.getBigText());

            if (!TextUtils.isEmpty(push.getSummaryText())) {
                style.setSummaryText(push.getSummaryText());
            }

            builder.setStyle(style);
        } else if (push.getNotificationStyle().equalsIgnoreCase("inbox_style")) {
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();

            for (int i = 0; i < push.getInboxLines().size(); i++) {
                String line = push.getInboxLines().get(i);
                style.addLine(line);
            }

            if (!TextUtils.isEmpty(push.getSummaryText())) {
                style.setSummaryText(push.getSummaryText());
            }

            builder.setStyle(style);
        }

        builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        builder.setTicker(push.getTicker());
        builder.setChannelId("warply_channel");
        builder.setContentTitle(push.getTitle());
        builder.setContentText(push.getSubtitle());

        builder.setSubText(push.getContent());

        // API 31 and later require an explicit mutability flag on a PendingIntent. FLAG_ONE_SHOT
        // lets the pending intent fire only once.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            builder.setContentIntent(PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE));
        }else{
            builder.setContentIntent(PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_ONE_SHOT));
        }

        builder.setAutoCancel(true);
        builder.setOngoing(true);
        builder.setAutoCancel(true);
        builder.setSmallIcon(WarplyProperty.getPushIconResId(context));
        // loadDrawable blocks on the download. A null bitmap, from an empty URL or a failed fetch,
        // leaves the notification without a large icon.
        builder.setLargeIcon(FCMBaseMessagingService.loadDrawable(push.getImageUrl()));

        if (customNotificationLayout != null) {
            builder.setContent(customNotificationLayout);
        }

        // The campaign's own sound is used when it resolves to a URI; otherwise the device's
        // default notification sound plays.
        if (push.getSoundUri(context) == null) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        } else {
            builder.setSound(push.getSoundUri(context));
        }

        // The configured color is the fallback. A push color such as "#FF0000" overrides it, while
        // a string that parseColor rejects throws IllegalArgumentException and leaves the fallback
        // in place.
        int notificationColor = WarplyProperty.getPushColor(context);

        if (!TextUtils.isEmpty(push.getColor())) {
            try {
                notificationColor = Color.parseColor(push.getColor());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        builder.setColor(notificationColor);

        // Actions are added in list order; a null or empty list adds none.
        if ((actions != null) && (actions.size() > 0)) {
            for (NotificationCompat.Action action : actions) {
                builder.addAction(action);
            }
        }

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        //SETUP NOTIFICATION CHANNEL FOR ANDROID 8
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {

            // On Android 8 and later a notification is shown only on an existing channel, so the
            // channel is created before posting. Creating a channel whose id already exists does
            // not reset its importance.
            NotificationChannel channel = new NotificationChannel("warply_channel", "notification_channel",
                    NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(channel);

            builder.setChannelId("warply_channel");
            Notification notif = builder.build();
            // Plain assignment replaces every flag the builder set, including the ongoing flag.
            // The posted notification therefore carries only auto-cancel and is dismissed when
            // tapped.
            notif.flags = Notification.FLAG_AUTO_CANCEL;
            // When the push has no session UUID the tag is null, and only the id identifies the
            // notification.
            notificationManager.notify(push.getSessionUUID(), notificationId, notif);
        } else {
            Notification notif = builder.build();
            notif.flags = Notification.FLAG_AUTO_CANCEL;

            // Below Android 8 no channel is needed; if the manager is unavailable, nothing is
            // posted.
            if (notificationManager != null) {
                notificationManager.notify(push.getSessionUUID(), notificationId, notif);
            }
        }
    }

    /**
     * Downloads an image for the notification synchronously, so it must run off the main thread.
     * Returns null for an empty URL, any status other than 200, or an I/O error; the connection is
     * disconnected in every case.
     */
    private static Bitmap loadDrawable(String url) {

        if ((url == null) || (TextUtils.isEmpty(url))) {
            return null;
        }

        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream inputStream = con.getInputStream();

            if (inputStream == null) {
                con.disconnect();
                return null;
            }

            Bitmap image = BitmapFactory.decodeStream(inputStream);
            inputStream.close();

            con.disconnect();
            return image;
        } catch (IOException e) {
            return null;
        } finally {
            if (con != null)
                con.disconnect();
        }
    }

    private void getSmallIcon(Context context, PushCampaign push) {
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        // Each refreshed token is stored, so the saved device token tracks the latest one Firebase
        // issues.
        WarpUtils.setDeviceToken(this, token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        super.onMessageReceived(message);

        // The data payload arrives as extras of the message's intent. Pushes without a
        // "loyalty-action" key are ignored here.
        Bundle data = message.toIntent().getExtras();
        if (data != null && data.containsKey("loyalty-action")) {
            PushCampaign push = new PushCampaign(data);
            WarpUtils.log("Received push with action: " + push.getAction());
            // Only action 0 with no attached actions opens the campaign view. Any other action
            // value, or any push with actions, falls back to the app's launch intent.
            if (push.getAction() == 0 && !push.hasActions()) {
                FCMBaseMessagingService.showCampaignNotification(this, push);
            } else {
                showDefaultNotification(this, data);
            }
        }
    }

    @Override
    public void onSendError(@NonNull String msgId, @NonNull Exception e) {
        super.onSendError(msgId, e);
    }

    public void showDefaultNotification(Context context, Bundle data){
        getNotificationTitle(data);
        getNotificationTicker(data);
        getNotificationMessage(data);

        PushCampaign push = new PushCampaign(data);

        // The launch intent is null when the package has no launcher activity; the notification is
        // then shown with an intent for the app's package alone.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent == null)
            launchIntent = new Intent().setPackage(context.getPackageName());
        // Id 0 lets showNotification choose a random id. The null tag is used only in the log
        // line, since the posted tag is still the push's session UUID.
        showNotification(context, push, launchIntent, null, null, null, 0);
    }

    public void showNotification(Context context, PushCampaign push, final Intent intent, List<NotificationCompat.Action> actions, RemoteViews customNotificationLayout, String tag, int notificationId) {

        // A positive notificationId is used as given, so 5 stays 5. Zero or a negative value such
        // as -3 gets a random id from 0 to 999.
        int notificationRandomId = new SecureRandom().nextInt(1000);

        //Use the given notification ID if positive -> Replace notification
        if (notificationId > 0) {
            notificationRandomId = notificationId;
        }

        WarpUtils.log("Showing notification with tag: " + tag + " and id: " + notificationId);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "warply_channel");

        if (push.getNotificationStyle().equalsIgnoreCase("big_picture") && !TextUtils.isEmpty(push.getBigPictureUrl())) {
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            style.bigPicture(FCMBaseMessagingService.loadDrawable(push.getBigPictureUrl()));

            if (!TextUtils.isEmpty(push.getSubtitle())) {
                style.setSummaryText(push.getSubtitle());
            }

            builder.setStyle(style);
        } else if (push.getNotificationStyle().equalsIgnoreCase("big_text") && !TextUtils.isEmpty(push.getBigText())) {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(push.getBigText());

            if (!TextUtils.isEmpty(push.getSummaryText())) {
                style.setSummaryText(push.getSummaryText());
            }

            builder.setStyle(style);
        } else if (push.getNotificationStyle().equalsIgnoreCase("inbox_style")) {
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();

            for (int i = 0; i < push.getInboxLines().size(); i++) {
                String line = push.getInboxLines().get(i);
                style.addLine(line);
            }

            if (!TextUtils.isEmpty(push.getSummaryText())) {
                style.setSummaryText(push.getSummaryText());
            }

            builder.setStyle(style);
        }

        builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        builder.setTicker(push.getTicker());
        builder.setChannelId("warply_channel");
        builder.setContentTitle(push.getTitle());

        builder.setContentText(push.getSubtitle());

        builder.setSubText(push.getContent());

        // This content intent is built before the intent's action is stamped, and it is replaced
        // below.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            builder.setContentIntent(PendingIntent.getActivity(context, notificationRandomId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE));
        }else{
            builder.setContentIntent(PendingIntent.getActivity(context, notificationRandomId, intent, PendingIntent.FLAG_ONE_SHOT));
        }

        builder.setAutoCancel(true);
        builder.setOngoing(true);
        builder.setAutoCancel(true);
        builder.setSmallIcon(WarplyProperty.getPushIconResId(context));
        builder.setLargeIcon(FCMBaseMessagingService.loadDrawable(push.getImageUrl()));

        if (customNotificationLayout != null) {
            builder.setContent(customNotificationLayout);
        }

        if (push.getSoundUri(context) == null) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        } else {
            builder.setSound(push.getSoundUri(context));
        }

        int notificationColor = WarplyProperty.getPushColor(context);

        if (!TextUtils.isEmpty(push.getColor())) {
            try {
                notificationColor = Color.parseColor(push.getColor());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        builder.setColor(notificationColor);

        if ((actions != null) && (actions.size() > 0)) {
            for (NotificationCompat.Action action : actions) {
                builder.addAction(action);
            }
        }

        //DEFINES THE UNIQUE ACTION INTENT FOR THE NOTIFICATION BUILDER
        intent.setAction(Long.toString(System.currentTimeMillis()));
        // The action stamped just above gives the intent a unique identity, and this call replaces
        // the content intent set earlier. The caller's Intent object is modified by that stamp.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setContentIntent(PendingIntent.getActivity(context, notificationRandomId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE));
        }else{
            builder.setContentIntent(PendingIntent.getActivity(context, notificationRandomId, intent, PendingIntent.FLAG_ONE_SHOT));
        }

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        //SETUP NOTIFICATION CHANNEL FOR ANDROID 8
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {

            NotificationChannel channel = new NotificationChannel("warply_channel", "notification_channel",
                    NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(channel);

            builder.setChannelId("warply_channel");
            Notification notif = builder.build();
            // Assignment clears the ongoing flag the builder set, leaving only auto-cancel.
            notif.flags = Notification.FLAG_AUTO_CANCEL;
            // The tag is the push's session UUID even when the caller passed a different tag, so
            // pushes that share a session UUID and id replace each other.
            notificationManager.notify(push.getSessionUUID(), notificationRandomId, notif);
        } else {
            Notification notif = builder.build();
            notif.flags = Notification.FLAG_AUTO_CANCEL;

            if (notificationManager != null) {
                notificationManager.notify(push.getSessionUUID(), notificationRandomId, notif);
            }
        }
    }

    /**
     * Returns null when the payload is missing or is not valid JSON.
     */
    public JSONObject getPayload(Bundle data){
        // data must be non-null. A missing key returns null before any parsing is attempted.
        String payloadString = data.getString(KEY_PAYLOAD);
        if (payloadString == null)
            return null;
        JSONObject payload = null;
        try {
            payload = new JSONObject(payloadString);
        } catch (JSONException e) {
            WarpUtils.log("Error with payload", e);
        }
        return payload;
    }

    /**
     * Each getter returns the raw bundle string, or null when the key is absent.
     */
    public String getNotificationTitle(Bundle data){
        return data.getString(KEY_TITLE);
    }

    public String getNotificationMessage(Bundle data){
        return data.getString(KEY_MESSAGE);
    }

    public String getNotificationTicker(Bundle data){
        return data.getString(KEY_TICKER);
    }

    public String getNotificationSubtitle(Bundle data){
        return data.getString(KEY_SUBTITLE);
    }
}
