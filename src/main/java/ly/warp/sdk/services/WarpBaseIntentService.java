package ly.warp.sdk.services;

import android.app.IntentService;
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

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.List;

import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.io.models.PushCampaign;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyProperty;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Supports customization of title, subtitle, ticker, message and other notification characteristics
 * Also shows notification
 */
public abstract class WarpBaseIntentService extends IntentService {
    private static final String KEY_PAYLOAD = "payload";
    private static final String KEY_SUBTITLE = "subtitle";
    private static final String KEY_TITLE = "alert";
    private static final String KEY_TICKER = "alert";
    private static final String KEY_MESSAGE = "message";

    /**
     * Function to show standard notification using the action of the click on the notification and the style customized on WarplyProperty
     *
     * @param context  app context
     * @param campaign standard campaign
     */
    public static void showCampaignNotification(Context context, PushCampaign campaign) {
        showCampaignNotification(context, campaign, null);
    }

    /**
     * Function to show standard notification using the action of the click on the notification and the style customized on WarplyProperty
     *
     * @param context      app context
     * @param campaign     standard campaign
     * @param actions      actions to be added as a list
     */
    public static void showCampaignNotification(Context context, PushCampaign campaign, List<NotificationCompat.Action> actions) {
        showCampaignNotification(context, campaign, actions, null);
    }

    /**
     * Function to show standard notification using the action of the click on the notification and the style customized on WarplyProperty
     *
     * @param context      app context
     * @param campaign     standard campaign
     * @param actions      actions to be added as a list
     * @param views        view of the notification
     */
    public static void showCampaignNotification(Context context, PushCampaign campaign, List<NotificationCompat.Action> actions, RemoteViews views) {
        WarpUtils.log("Showing campaign with session UUID: " + campaign.getSessionUUID());

        // Ids run from 0 to 999, so two campaigns without a session UUID can collide and the later
        // one replaces the earlier.
        int id = new SecureRandom().nextInt(1000);
        // A campaign with a session UUID always gets id 0; the UUID is the notify tag, so
        // campaigns with different UUIDs still stay apart while a repeat of one UUID replaces its
        // earlier notification.
        if (!TextUtils.isEmpty(campaign.getSessionUUID())) {
            id = 0;
        }
        Intent intent = WarpViewActivity
                .createIntentFromSessionUUID(context, campaign.getSessionUUID(), "from_notification_status");
        // A unique action keeps this intent from matching an earlier one in the PendingIntent
        // cache, so each notification gets its own extras even when the request code is the same.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "warply_channel");
        // The style value is read without a null check, so a campaign must always carry a
        // notification style; an unknown value leaves the default layout.
        if (campaign.getNotificationStyle().equalsIgnoreCase("big_picture")
                && !TextUtils.isEmpty(campaign.getBigPictureUrl())) {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            // This download runs on the calling thread, so this method must not be called on the
            // main thread; a failed download gives a null picture.
            bigPictureStyle.bigPicture(loadDrawable(campaign.getBigPictureUrl()));

            if (!TextUtils.isEmpty(campaign.getSubtitle())) {
                bigPictureStyle.setSummaryText(campaign.getSubtitle());
            }
            builder.setStyle(bigPictureStyle);
        } else if (campaign.getNotificationStyle().equalsIgnoreCase("big_text") &&
                !TextUtils.isEmpty(campaign.getBigText())) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(campaign.getBigText());

            if (!TextUtils.isEmpty(campaign.getSummaryText())) {
                bigTextStyle.setSummaryText(campaign.getSummaryText());
            }
            builder.setStyle(bigTextStyle);
        } else if (campaign.getNotificationStyle().equalsIgnoreCase("inbox_style")) {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            for (int i = 0; i < campaign.getInboxLines().size(); i++) {
                inboxStyle.addLine(campaign.getInboxLines().get(i));
            }

            if (!TextUtils.isEmpty(campaign.getSummaryText())) {
                inboxStyle.setSummaryText(campaign.getSummaryText());
            }
            builder.setStyle(inboxStyle);
        }
        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        builder.setTicker(campaign.getTicker());
        builder.setContentTitle(campaign.getTitle());
        builder.setContentText(campaign.getSubtitle());
        builder.setSubText(campaign.getContent());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 a PendingIntent must state its mutability; FLAG_ONE_SHOT lets the
            // tap fire only once.
            builder.setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE));
        } else
            builder.setContentIntent(PendingIntent
                    .getActivity(context, id, intent,
                            PendingIntent.FLAG_ONE_SHOT));
        builder.setAutoCancel(true);
        // The flags set on the posted notification below replace these, leaving only auto cancel.
        builder.setOngoing(true);
        builder.setAutoCancel(true);
        builder.setSmallIcon(WarplyProperty.getPushIconResId(context));
        // The large icon is fetched over the network on this thread; a null or empty URL skips the
        // fetch.
        builder.setLargeIcon(loadDrawable(campaign.getImageUrl()));
        if (views != null) {
            builder.setContent(views);
        }

        // With no campaign sound the system default notification sound is used.
        if (campaign.getSoundUri(context) == null) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        } else builder.setSound(campaign.getSoundUri(context));
        int color = WarplyProperty.getPushColor(context);

        // An unparsable campaign color is ignored and the configured push color stays.
        if (!TextUtils.isEmpty(campaign.getColor()))
            try {
                color = Color.parseColor(campaign.getColor());
            } catch (IllegalArgumentException ignored) {

            }
        builder.setColor(color);
        if (actions != null && actions.size() > 0) {
            for (NotificationCompat.Action action : actions) {
                builder.addAction(action);
            }
        }
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android 8 and above the channel must exist before notify, and the id here must match
        // the builder's "warply_channel"; creating an existing channel again is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotificationManager != null) {
            NotificationChannel notificationChannel = new NotificationChannel("warply_channel", "notification_channel", NotificationManager.IMPORTANCE_DEFAULT);

            mNotificationManager.createNotificationChannel(notificationChannel);
            Notification posted = builder.build();
            posted.flags = Notification.FLAG_AUTO_CANCEL;
            mNotificationManager.notify(campaign.getSessionUUID(), id, posted);
        } else {
            Notification posted = builder.build();
            posted.flags = Notification.FLAG_AUTO_CANCEL;
            mNotificationManager.notify(campaign.getSessionUUID(), id, posted);
        }
    }

    /**
     * Downloads an image and decodes it to a Bitmap, returning null for an empty URL, a status
     * other than 200, no body, a stream error or undecodable data.
     */
    private static Bitmap loadDrawable(String url) {
        if (url == null || TextUtils.isEmpty(url)) {
            return null;
        }

        DefaultHttpClient client = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);
        try {
            HttpResponse response = client.execute(httpGet);
            StatusLine status = response.getStatusLine();
            int statusCode = status.getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                return null;
            }

            HttpEntity entity = response.getEntity();
            if (entity == null) {
                return null;
            }

            InputStream inputStream = entity.getContent();
            if (inputStream == null) {
                // The entity is released before returning so the connection is not left open.
                entity.consumeContent();
                return null;
            }

            Bitmap img = BitmapFactory.decodeStream(inputStream);
            // The stream is closed and the entity consumed here on success; on an IOException the
            // client's shutdown below releases them.
            inputStream.close();
            entity.consumeContent();
            WarpUtils.log("Notification Large Icon Loading: success" + url);
            return img;
        } catch (IOException e) {
            WarpUtils.log("Notification Large Icon Loading: ", e);
            return null;
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    public WarpBaseIntentService() {
        super("WarpBaseIntentService");
    }

    private void getSmallIcon(Context context, PushCampaign campaign) {
    }

    /**
     * Shows the default notification built from the push data, opening the app's launch activity
     *
     * @param context App context
     * @param data    push data bundle
     */
    public void showDefaultNotification(Context context, Bundle data) {
        // These return values are discarded; the notification text comes from the PushCampaign
        // built from the same bundle.
        getNotificationTitle(data);
        getNotificationTicker(data);
        getNotificationMessage(data);
        PushCampaign campaign = new PushCampaign(data);

        // This is null when the package has no launcher activity; the notification is then shown
        // with an intent for the app's package alone.
        Intent launchIntent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent == null)
            launchIntent = new Intent().setPackage(context.getPackageName());

        // Passing 0 makes showNotification pick a random id from 0 to 999.
        showNotification(context, campaign, launchIntent, null, null, null, 0);

    }

    /**
     * Shows a notification for the given campaign
     *
     * @param context      application context
     * @param campaign     push campaign data
     * @param intent       Intent to be triggered from the notification
     * @param actionList   List of actions to be included on the notification (buttons)
     * @param remoteViews  layout for customized notification
     * @param tag          tag to identify the notification
     * @param notificationId ID if needed to manage the notification
     */
    public void showNotification(Context context, PushCampaign campaign, Intent intent, List<NotificationCompat.Action> actionList, RemoteViews remoteViews, String tag, int notificationId) {
        // A caller id above zero is used as given; zero or a negative value gets a random id from
        // 0 to 999.
        int id = new SecureRandom().nextInt(1000);
        if (notificationId > 0) {
            id = notificationId;
        }
        // The tag is only logged; the notification is posted under the campaign's session UUID.
        WarpUtils.log("Showing notification with tag: " + tag + " and id: " + notificationId);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "warply_channel");
        if (campaign.getNotificationStyle().equalsIgnoreCase("big_picture")
                && !TextUtils.isEmpty(campaign.getBigPictureUrl())) {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.bigPicture(loadDrawable(campaign.getBigPictureUrl()));

            if (!TextUtils.isEmpty(campaign.getSubtitle())) {
                bigPictureStyle.setSummaryText(campaign.getSubtitle());
            }
            builder.setStyle(bigPictureStyle);
        } else if (campaign.getNotificationStyle().equalsIgnoreCase("big_text") &&
                !TextUtils.isEmpty(campaign.getBigText())) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(campaign.getBigText());

            if (!TextUtils.isEmpty(campaign.getSummaryText())) {
                bigTextStyle.setSummaryText(campaign.getSummaryText());
            }
            builder.setStyle(bigTextStyle);
        } else if (campaign.getNotificationStyle().equalsIgnoreCase("inbox_style")) {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            for (int i = 0; i < campaign.getInboxLines().size(); i++) {
                inboxStyle.addLine(campaign.getInboxLines().get(i));
            }

            if (!TextUtils.isEmpty(campaign.getSummaryText())) {
                inboxStyle.setSummaryText(campaign.getSummaryText());
            }
            builder.setStyle(inboxStyle);
        }
        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        builder.setTicker(campaign.getTicker());
        builder.setContentTitle(campaign.getTitle());
        builder.setContentText(campaign.getSubtitle());
        builder.setSubText(campaign.getContent());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE));
        } else
            builder.setContentIntent(PendingIntent
                    .getActivity(context, id, intent,
                            PendingIntent.FLAG_ONE_SHOT));
        builder.setAutoCancel(true);
        builder.setOngoing(true);
        builder.setAutoCancel(true);
        builder.setSmallIcon(WarplyProperty.getPushIconResId(context));
        builder.setLargeIcon(loadDrawable(campaign.getImageUrl()));
        if (remoteViews != null) {
            builder.setContent(remoteViews);
        }

        if (campaign.getSoundUri(context) == null) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        } else builder.setSound(campaign.getSoundUri(context));
        int color = WarplyProperty.getPushColor(context);

        if (!TextUtils.isEmpty(campaign.getColor()))
            try {
                color = Color.parseColor(campaign.getColor());
            } catch (IllegalArgumentException ignored) {

            }
        builder.setColor(color);
        if (actionList != null && actionList.size() > 0) {
            for (NotificationCompat.Action action : actionList) {
                builder.addAction(action);
            }
        }

        // The action is made unique before the final PendingIntent, so this intent does not share
        // a cached PendingIntent with an earlier notification.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        PendingIntent launchIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                PendingIntent
                        .getActivity(context, id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE) :
                PendingIntent
                        .getActivity(context, id, intent, PendingIntent.FLAG_ONE_SHOT);

        // This replaces the content intent set above, and it is the one that takes effect.
        builder.setContentIntent(launchIntent);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotificationManager != null) {
            NotificationChannel notificationChannel = new NotificationChannel("warply_channel", "notification_channel", NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(notificationChannel);
            Notification posted = builder.build();
            posted.flags = Notification.FLAG_AUTO_CANCEL;
            mNotificationManager.notify(campaign.getSessionUUID(), id, posted);
        } else {
            Notification posted = builder.build();
            posted.flags = Notification.FLAG_AUTO_CANCEL;
            mNotificationManager.notify(campaign.getSessionUUID(), id, posted);
        }
    }

    /**
     * Returns the payload of the push data
     *
     * @param data data bundle
     * @return parsed JSON object
     */
    public JSONObject getPayload(Bundle data) {
        // A missing payload gives null; one that is not JSON is logged and gives null too.
        String payload = data.getString(KEY_PAYLOAD);
        if (payload == null)
            return null;
        try {
            return new JSONObject(payload);
        } catch (JSONException e) {
            WarpUtils.log("Error with payload", e);
        }
        return null;
    }

    /**
     * Returns the title of the push data
     *
     * @param data push data bundle
     * @return title default
     */
    public String getNotificationTitle(final Bundle data) {
        // The title and the ticker are both read from the "alert" key, so they are always the same
        // text.
        return data.getString(KEY_TITLE);
    }

    /**
     * Returns the message text of the push data
     *
     * @param data push data bundle
     * @return message default
     */
    public String getNotificationMessage(final Bundle data) {
        return data.getString(KEY_MESSAGE);
    }

    /**
     * Returns the ticker text of the push data
     *
     * @param data push data bundle
     * @return ticker default
     */
    public String getNotificationTicker(final Bundle data) {
        return data.getString(KEY_TICKER);
    }

    /**
     * Returns the subtitle text of the push data
     *
     * @param data push data bundle
     * @return Subtitle default
     */
    public String getNotificationSubtitle(final Bundle data) {
        return data.getString(KEY_SUBTITLE);
    }
}
