package ly.warp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.huawei.hms.push.HmsMessageService;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import ly.warp.sdk.activities.ShopsActivity;
import ly.warp.sdk.io.models.Couponset;
import ly.warp.sdk.receivers.LocationChangedReceiver;
import ly.warp.sdk.receivers.WarplyBeaconsApplication;
import ly.warp.sdk.receivers.WarplyReferrerReceiver;
import ly.warp.sdk.services.FCMBaseMessagingService;
import ly.warp.sdk.services.HMSBaseMessagingService;
import ly.warp.sdk.services.PushAnalyticsService;
import ly.warp.sdk.services.UpdateUserLocationService;
import ly.warp.sdk.services.WarpInAppNotificationService;
import ly.warp.sdk.services.WarplyBeaconsRangingService;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyPreferences;
import ly.warp.sdk.utils.managers.WarplyServerPreferencesManager;

/**
 * The jobs that the OS, a push service, a beacon radio or a map start in the SDK, each through the
 * SDK's own classes, the stand-ins of stubs/hosts and the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class HostJobsTest {

    private Application mApp;

    /**
     * Once for the class: each test's application registers a device of its own, and
     * WarplyBeaconsApplication does so as it is created, before a per-test reset could run.
     */
    @BeforeClass
    public static void resetServer() {
        // Runs per class, not per test. State changed by one test stays for the next, so a test
        // that changes settings must put them back.
        TestServer.server().reset();
    }

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
    }

    /** Registers the device with the stand-in server, as the SDK does at start. */
    private void register() {
        Warply.getInitializer(mApp).init();
        TestServer.await(() -> WarpUtils.isRegisteredWarply(mApp));
    }

    /** What the stand-in server keeps for this device. */
    private JSONObject deviceContext() {
        // Fails with a NullPointerException when the device is not registered; callers call
        // register() first.
        return TestServer.server().state().optJSONObject("devices")
                .optJSONObject(WarpUtils.getWebId(mApp)).optJSONObject("context");
    }

    private int listSize(String key) {
        JSONArray list = deviceContext().optJSONArray(key);
        // A list the server has not created yet counts as empty.
        return list == null ? 0 : list.length();
    }

    private NotificationManager notifications() {
        return (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // job 10: a location from the OS schedules the location worker, which applies the server's
    // location settings and, with geofencing on, fetches the fences for the fresh fix it asks for;
    // a disabled provider is told to the app
    @Test
    public void locationChangeRunsTheLocationWorker() throws Exception {
        register();
        // The androidx.startup provider initialises WorkManager, which WorkManager.getInstance
        // below relies on.
        Robolectric.setupContentProvider(InitializationProvider.class);
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        new WarplyPreferences(mApp).saveAppStatus("foreground");
        LocationManager lm = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.9838);
        fix.setLongitude(23.7275);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());

        // One broadcast carries both a fix and the provider state. The false provider state must
        // be passed on to the app as its own broadcast.
        mApp.sendBroadcast(new Intent(mApp, LocationChangedReceiver.class)
                .putExtra(LocationManager.KEY_LOCATION_CHANGED, fix)
                .putExtra(LocationManager.KEY_PROVIDER_ENABLED, false));
        // Delivers the broadcast, so the receiver has run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(mApp).getBroadcastIntents().stream()
                .anyMatch(i -> "ACTIVE_LOCATION_UPDATE_PROVIDER_DISABLED".equals(i.getAction())));
        // Unique work: the location change leaves exactly one entry under this tag.
        assertEquals(1, WorkManager.getInstance(mApp).getWorkInfosForUniqueWork(UpdateUserLocationService.TAG).get().size());

        // the seed's settings turn both reporting modes off
        ComponentName receiver = new ComponentName(mApp, LocationChangedReceiver.class);
        TestServer.await(() -> mApp.getPackageManager().getComponentEnabledSetting(receiver)
                == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        // Answers the fix request of the worker that the receiver scheduled.
        shadowOf(lm).simulateLocation(fix);
        TestServer.await(() -> TestServer.server().lastReceived("geofencing") != null);
        assertEquals("get_pois", TestServer.server().lastReceived("geofencing").optString("action"));

        // the next run is a new worker: settings with reporting on and no minimum times report every
        // minute, and a fresh fix inside a fence that the first run fetched is sent
        TestServer.server().setApplicationData("LOCATION_FOREGROUND_MODE", 3);
        TestServer.server().setApplicationData("LOCATION_BACKGROUND_MODE", 3);
        TestServer.server().setApplicationData("FOREGROUND_MIN_TIME", null);
        TestServer.server().setApplicationData("BACKGROUND_MIN_TIME", null);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // Waits until the cancel is done, so that scheduleWork starts a new worker instead of
        // finding the old one.
        WorkManager.getInstance(mApp).cancelUniqueWork(UpdateUserLocationService.TAG).getResult().get();
        UpdateUserLocationService.scheduleWork(mApp, Collections.emptyMap());
        TestServer.await(() -> !shadowOf(lm).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).isEmpty());
        // the seed's settings again, for the other tests
        TestServer.server().setApplicationData("LOCATION_FOREGROUND_MODE", 0);
        TestServer.server().setApplicationData("LOCATION_BACKGROUND_MODE", 0);
        TestServer.server().setApplicationData("FOREGROUND_MIN_TIME", 60);
        TestServer.server().setApplicationData("BACKGROUND_MIN_TIME", 300);
        // With no minimum times set, updates are asked for every 60000 ms, which is one minute.
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).stream().anyMatch(r -> r.getIntervalMillis() == 60000));
        Location inside = new Location(LocationManager.GPS_PROVIDER);
        inside.setLatitude(37.9755);
        inside.setLongitude(23.7348);
        inside.setTime(System.currentTimeMillis());
        inside.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(inside);
        // The action changes from get_pois to tracking once a fix falls inside a fence fetched
        // earlier.
        TestServer.await(() -> "tracking".equals(TestServer.server().lastReceived("geofencing").optString("action")));
    }

    // job 12: a beacon in range starts the ranging service, whose post brings back the campaign
    // shown as a notification
    @Test
    @Config(application = WarplyBeaconsApplication.class)
    public void beaconInRangeShowsTheServersCampaign() {
        WarplyBeaconsApplication app = (WarplyBeaconsApplication) mApp;
        // the device has been on for a while: the ranging service's resend interval counts from boot
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        register();
        AtomicReference<Boolean> received = new AtomicReference<>(false);
        // The server's settings are loaded before beacons are enabled.
        WarplyServerPreferencesManager.checkServerPreferences(() -> received.set(true));
        TestServer.await(received::get);
        app.enable();
        assertTrue(app.isEnabled());

        // the OS side: the service that the region's entry starts and binds
        ServiceController<WarplyBeaconsRangingService> ranging = Robolectric.buildService(WarplyBeaconsRangingService.class);
        // Binding to the ranging service hands back this controller's binder, so the region's bind
        // connects to the instance driven below.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WarplyBeaconsRangingService.class), ranging.get().onBind(null));

        // A single beacon at a distance of 3.0. The same distance has to reach the server's beacon
        // list.
        BeaconManager.getInstanceForApplication(app).setBeaconsInRange(Collections.singletonList(new Beacon(
                Identifier.parse("f7826da6-4fa2-4e98-8024-bc5b71e0893e"), Identifier.fromInt(100), Identifier.fromInt(1), 3.0)));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WarplyBeaconsRangingService.class.getName(), started.getComponent().getClassName());
        // The service is run with the very intent the region's entry started.
        ranging.withIntent(started).create().startCommand(0, 1);
        // the radio reports what it heard at the end of a scan period
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WarplyBeaconsApplication.getBeaconScanPeriod()));

        // The notification is tagged with the campaign id the server sent, with id 0.
        TestServer.await(() -> shadowOf(notifications()).getNotification("cmp-beacon-0001", 0) != null);
        Notification shown = shadowOf(notifications()).getNotification("cmp-beacon-0001", 0);
        assertEquals("You are near Syntagma Cafe", shown.extras.getString(Notification.EXTRA_TITLE));
        // Exactly FLAG_AUTO_CANCEL, so no other flag may be set.
        assertEquals(Notification.FLAG_AUTO_CANCEL, shown.flags);
        assertEquals(3.0, deviceContext().optJSONArray("beacons").optJSONObject(0).optDouble("distance"), 1e-9);

        // the device leaves the region, then the host turns beacons off: the service is unbound once
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        BeaconManager.getInstanceForApplication(app).setBeaconsInRange(Collections.emptyList());
        shadowOf(Looper.getMainLooper()).idle();
        app.disable();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    // job 13: a data push with loyalty-action 0 reaches either push service and is shown as the
    // campaign's notification, tagged with its session
    @Test
    public void remotePushIsShownByBothPushServices() {
        // The session ids differ, so the two notifications get distinct tags and neither replaces
        // the other.
        Intent fcm = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("loyalty-action", "0").putExtra("session_uuid", "s1")
                .putExtra("alert", "Coffee offer").putExtra("subtitle", "Today only");
        Robolectric.buildService(FCMBaseMessagingService.class, fcm).create().startCommand(0, 1);
        Intent hms = new Intent(HmsMessageService.ACTION_MESSAGING_EVENT)
                .putExtra("loyalty-action", "0").putExtra("session_uuid", "s2")
                .putExtra("alert", "Book offer").putExtra("subtitle", "This week");
        Robolectric.buildService(HMSBaseMessagingService.class, hms).create().startCommand(0, 1);

        TestServer.await(() -> shadowOf(notifications()).size() == 2);
        assertEquals("Coffee offer", shadowOf(notifications()).getNotification("s1", 0).extras.getString(Notification.EXTRA_TITLE));
        // The subtitle is shown as the text line.
        assertEquals("This week", shadowOf(notifications()).getNotification("s2", 0).extras.getString(Notification.EXTRA_TEXT));
    }

    // job 13: in an app with no launcher activity, a push of another action is still shown by both
    // push services and the SDK's base service, as is a local notification; a push without a
    // payload has none
    @Test
    public void notificationsAreShownInAnAppWithoutLauncher() {
        Intent fcm = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("loyalty-action", "1").putExtra("alert", "Coffee offer");
        FCMBaseMessagingService fcmService = Robolectric.buildService(FCMBaseMessagingService.class, fcm).create().startCommand(0, 1).get();
        Intent hms = new Intent(HmsMessageService.ACTION_MESSAGING_EVENT)
                .putExtra("loyalty-action", "1").putExtra("alert", "Book offer");
        HMSBaseMessagingService hmsService = Robolectric.buildService(HMSBaseMessagingService.class, hms).create().startCommand(0, 1).get();
        // The base service is driven by direct calls: create() alone handles no intent.
        WarpInAppNotificationService base = Robolectric.buildIntentService(WarpInAppNotificationService.class).create().get();
        Intent cake = new Intent().putExtra("loyalty-action", "1").putExtra("alert", "Cake offer");
        base.showDefaultNotification(mApp, cake.getExtras());
        base.onHandleIntent(new Intent().putExtra("uid", 8).putExtra("title", "Come back"));

        // Four notifications: two pushes, one local notification and one handled intent.
        TestServer.await(() -> shadowOf(notifications()).size() == 4);
        // Sorted, so the order in which the services post does not matter.
        assertEquals(Arrays.asList("Book offer", "Cake offer", "Coffee offer", "Come back"), shadowOf(notifications()).getAllNotifications()
                .stream().map(n -> n.extras.getString(Notification.EXTRA_TITLE)).sorted().collect(Collectors.toList()));
        // None of these extras carries a payload, so getPayload answers null for all three.
        assertNull(fcmService.getPayload(fcm.getExtras()));
        assertNull(hmsService.getPayload(hms.getExtras()));
        assertNull(base.getPayload(cake.getExtras()));
    }

    // job 14: the push-received report reaches the server's analytics
    @Test
    public void pushReceivedIsReportedToAnalytics() {
        register();
        Robolectric.buildService(PushAnalyticsService.class,
                new Intent(mApp, PushAnalyticsService.class).putExtra("KEY_SESSION_UUID", "s1")).create().startCommand(0, 1);

        // The list must hold exactly one event, so the report is sent only once.
        TestServer.await(() -> listSize("inapp_analytics") == 1);
        JSONObject event = deviceContext().optJSONArray("inapp_analytics").optJSONObject(0);
        assertEquals("NB_PushReceived", event.optString("event_id"));
        assertEquals("s1", event.optJSONObject("action_metadata").optString("session_uuid"));
    }

    // job 15: a scheduled local notification repeats through the alarm, its receiver and service,
    // until cancelled
    @Test
    public void scheduledLocalNotificationIsShownUntilCancelled() throws Exception {
        // the host app's launcher activity, which the notification opens
        ComponentName launcher = new ComponentName(mApp, "ly.warp.sdk.HostActivity");
        // The notification opens the launcher activity, which has to resolve in the package
        // manager.
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(launcher, main);
        WarpInAppNotificationService.createInAppNotificationAlarm(mApp, 7, AlarmManager.INTERVAL_HOUR, "Hi", "Come back", true);
        assertTrue(WarpInAppNotificationService.checkIfAlarmIsActive(mApp, 7));
        AlarmManager alarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        assertEquals(AlarmManager.INTERVAL_HOUR, shadowOf(alarms).peekNextScheduledAlarm().getIntervalMs());

        // Fires the alarm by hand. Idling the looper then lets its receiver start the service.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(mApp).getNextStartedService();
        WarpInAppNotificationService service = Robolectric.buildIntentService(WarpInAppNotificationService.class, started).create().get();
        // create() on an intent service handles no intent, so the started intent is handled
        // directly.
        service.onHandleIntent(started);
        // The notification uses the alarm's id 7 under the tag "notification".
        Notification shown = shadowOf(notifications()).getNotification("notification", 7);
        assertEquals("Come back", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("warply_channel", shown.getChannelId());
        assertNotNull(notifications().getNotificationChannel("warply_channel"));

        WarpInAppNotificationService.cancelInAppNotificationAlarm(mApp, 7);
        assertFalse(WarpInAppNotificationService.checkIfAlarmIsActive(mApp, 7));
    }

    // job 16: the install referrer's values are logged
    @Test
    public void installReferrerValuesAreLogged() {
        mApp.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setClass(mApp, WarplyReferrerReceiver.class).putExtra("referrer", "utm_source=a&utm_medium=b"));
        shadowOf(Looper.getMainLooper()).idle();

        // One log line per referrer value, in the order they appear.
        List<ShadowLog.LogItem> parts = ShadowLog.getLogsForTag("parts is");
        assertEquals(2, parts.size());
        assertEquals("a", parts.get(0).msg);
        assertEquals("b", parts.get(1).msg);
    }

    // job 33: the shops map pins the couponset's merchants from the server and a pin's click opens
    // its sheet
    @Test
    public void shopsMapPinsTheMerchantsAndOpensAPinsSheet() throws Exception {
        register();
        Couponset couponset = new Couponset(new JSONObject().put("uuid", "cs-coffee-0001").put("merchant_uuid", "mer-cafe-0001"));
        ActivityController<ShopsActivity> controller = Robolectric.buildActivity(ShopsActivity.class,
                new Intent(mApp, ShopsActivity.class).putExtra("couponset", couponset)).setup().visible();
        SupportMapFragment fragment = (SupportMapFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.mv_shops);
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        // The map comes back through a callback, so the test waits on the reference.
        fragment.getMapAsync(map::set);

        TestServer.await(() -> map.get() != null && !map.get().getMarkers().isEmpty());
        Marker pin = map.get().getMarkers().get(0);
        assertEquals("mer-cafe-0001", pin.getSnippet());
        assertEquals(37.9838, pin.getPosition().latitude, 1e-6);

        map.get().clickMarker(pin);
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertNotNull(sheet);
        assertTrue(sheet.isShowing());
        assertEquals("Syntagma Cafe", ((TextView) sheet.findViewById(R.id.tv_pin_name)).getText().toString());
        // with no maps app on the device, directions open nothing and the sheet stays
        shadowOf(mApp).checkActivities(true);
        sheet.findViewById(R.id.ll_directions).performClick();
        // Turned off again so the check does not outlast this step.
        shadowOf(mApp).checkActivities(false);
        assertTrue(sheet.isShowing());
    }
}
