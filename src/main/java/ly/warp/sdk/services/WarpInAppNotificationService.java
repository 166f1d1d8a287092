package ly.warp.sdk.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import ly.warp.sdk.receivers.WarplyInAppNotificationReceiver;
import ly.warp.sdk.utils.WarplyProperty;

/**
 * Displays the in-app notifications scheduled through repeating alarms
 */
public class WarpInAppNotificationService extends WarpBaseIntentService {

    /**
     * These keys are shared by the alarm intent, the receiver and the launch intent, so changing
     * one breaks the values read back in onHandleIntent.
     */
    public static final String KEY_UID = "uid";
    public static final String KEY_TITLE = "title";
    public static final String KEY_SUBTITLE = "subtitle";
    public static final String KEY_BUTTON = "button";
    public static final String KEY_HEADS_UP = "heads_up";
    /**
     * All in-app notifications use this tag, so their uid alone tells them apart.
     */
    private final String TAG_NOTIFICATION = "notification";

    /**
     * Creates a repeating alarm that broadcasts the in-app notification data
     * to WarplyInAppNotificationReceiver at the given interval
     *
     * @param context  App context
     * @param uid      ID of the alarm
     * @param interval Interval between the notifications
     * @param title    custom Title for notification
     * @param subTitle custom Subtitle/body of notification
     * @param headsUp  shows the heads up notification as `pop up`
     */
    public static void createInAppNotificationAlarm(Context context, @NonNull int uid, long interval, String title, String subTitle, boolean headsUp) {
        // The uid is also the PendingIntent request code; extras do not count toward PendingIntent
        // matching, so one uid always maps to one alarm.
        Intent notificationIntent = (new Intent(context, WarplyInAppNotificationReceiver.class))
                .putExtra(KEY_UID, uid)
                .putExtra(KEY_TITLE, title)
                .putExtra(KEY_SUBTITLE, subTitle)
                .putExtra(KEY_HEADS_UP, headsUp);

        PendingIntent notificationPendingIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // FLAG_UPDATE_CURRENT puts the new title and subtitle into an alarm that already
            // exists for this uid.
            notificationPendingIntent = PendingIntent.getBroadcast(context, uid, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else
            notificationPendingIntent = PendingIntent.getBroadcast(context, uid, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval, notificationPendingIntent);
    }

    /**
     * Cancels the alarm created for the notification that is defined
     *
     * @param context calls app context
     * @param uid     ID of alarm
     */
    public static void cancelInAppNotificationAlarm(Context context, @NonNull int uid) {
        // Only the uid extra is set; matching ignores extras, so this still finds the
        // PendingIntent built at creation.
        Intent alarmIntent = (new Intent(context, WarplyInAppNotificationReceiver.class))
                .putExtra(KEY_UID, uid);

        PendingIntent notificationPendingIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            notificationPendingIntent = PendingIntent.getBroadcast(context, uid, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else
            notificationPendingIntent = PendingIntent.getBroadcast(context, uid, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(notificationPendingIntent);
        // Cancelling the PendingIntent too lets checkIfAlarmIsActive report false afterwards.
        notificationPendingIntent.cancel();
    }

    /**
     * Checks whether a broadcast for the alarm with the given uid still exists
     *
     * @param context app context
     * @param uid     identifies the alarm
     * @return true in case there is an alarm active for the context with the following uid
     */
    public static boolean checkIfAlarmIsActive(Context context, int uid) {
        Intent alarmIntent = (new Intent(context, WarplyInAppNotificationReceiver.class))
                .putExtra(KEY_UID, uid);

        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so this only checks
        // and never creates one; from Android 12 it states the mutability the alarm was made with.
        PendingIntent notificationPendingIntent = PendingIntent.getBroadcast(context, uid, alarmIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_NO_CREATE);

        return notificationPendingIntent != null;
    }

    public WarpInAppNotificationService() {
        super();
    }


    /**
     * Creates the notification to be displayed to the user, opening the app when clicked
     * @param intent data is used to fetch the title, body and heads up option of the notification
     */
    @Override
    public void onHandleIntent(Intent intent) {
        // A missing uid falls back to 0, which is then both the notification id and the request
        // code.
        int uid = intent.getIntExtra(KEY_UID, 0);
        String title = intent.getStringExtra(KEY_TITLE);
        String subTitle = intent.getStringExtra(KEY_SUBTITLE);
        boolean headsUp = intent.getBooleanExtra(KEY_HEADS_UP, false);

        // On Android 8 and above the notification is posted in the SDK's channel, made below.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "warply_channel");
        PackageManager packageManager = getPackageManager();

        builder.setContentTitle(title);
        builder.setContentText(subTitle);
        builder.setSmallIcon(WarplyProperty.getPushIconResId(this));
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_ALL);
        if (headsUp) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }

        // This is null when the app has no launcher activity; an intent for the app's package
        // alone is used then.
        Intent launchIntent = packageManager.getLaunchIntentForPackage(getPackageName());
        if (launchIntent == null)
            launchIntent = new Intent().setPackage(getPackageName());
        launchIntent.putExtra(KEY_UID, uid)
                .putExtra(KEY_TITLE, title)
                .putExtra(KEY_SUBTITLE, subTitle);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Request code uid with FLAG_UPDATE_CURRENT makes repeated alarms reuse one
            // PendingIntent and refresh its extras.
            pendingIntent = PendingIntent.getActivity(this, uid, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else
            pendingIntent = PendingIntent.getActivity(this, uid, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);

        final NotificationManager notificationManager
                = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel("warply_channel", "notification_channel", NotificationManager.IMPORTANCE_DEFAULT));

        Notification notification = builder.build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // With the shared tag and the same uid, each repeat replaces the earlier notification
        // instead of stacking.
        notificationManager.notify(TAG_NOTIFICATION, uid, notification);
    }
}
