package ly.warp.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicBoolean;

import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.io.callbacks.WarplyReadyCallback;
import ly.warp.sdk.stubserver.StandInServer;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyInitializer;
import ly.warp.sdk.utils.WarplyPreferences;
import ly.warp.sdk.utils.constants.WarpConstants;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;
import ly.warp.sdk.utils.managers.WarplyServerPreferencesManager;
import ly.warp.sdk.utils.managers.WarplySessionManager;
import ly.warp.sdk.utils.managers.WarplyUserManager;

/**
 * Jobs 1-8 (SDK start and registration, session tracking, server settings, profile data, tags,
 * login/logout report, push opt-in, analytics events) and the transport rules they rest on, run
 * through the SDK's own classes against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {

    /**
     * The Robolectric application, set in setUp and passed to every SDK call that needs a context.
     */
    private Application app;
    private StandInServer server;

    /** Keeps what a callback got: the result, or the failure code. */
    private static final class Result<T> extends SimpleCallbackReceiver<T> {
        /**
         * Volatile because the callback may write it on another thread while await() polls it.
         */
        volatile boolean done;
        volatile T value;
        /**
         * Stays 0 after a success, just as value stays null after a failure, so a test reads only
         * the field its outcome sets.
         */
        volatile int code;

        @Override
        public void onSuccess(T result) {
            value = result;
            // done is written last, so a poller that sees it true also sees the value, by the
            // volatile happens-before rule.
            done = true;
        }

        @Override
        public void onFailure(int errorCode) {
            code = errorCode;
            done = true;
        }

        /**
         * Blocks in TestServer.await until either callback has run, then returns this so a test
         * can chain .value or .code.
         */
        Result<T> await() {
            TestServer.await(() -> done);
            return this;
        }
    }

    @Before
    public void setUp() {
        server = TestServer.server();
        server.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** Registers the device and loads the server's settings, as a started app has. */
    private void start() {
        // init() only starts registration, so the next line polls until the web id is stored.
        Warply.getInitializer(app).init();
        TestServer.await(() -> WarpUtils.isRegisteredWarply(app));
        AtomicBoolean loaded = new AtomicBoolean();
        // The callback is a lambda, which cannot assign a local variable, so an AtomicBoolean
        // carries the flag out.
        WarplyServerPreferencesManager.checkServerPreferences(() -> loaded.set(true));
        TestServer.await(loaded::get);
    }

    /** The server's micro-app data of this device. */
    private JSONObject deviceContext() {
        // Follows devices, then this device's web id, then context in the server's state. The
        // device must be registered, or the chained call throws NullPointerException.
        return server.state().optJSONObject("devices").optJSONObject(WarpUtils.getWebId(app)).optJSONObject("context");
    }

    private boolean hasEvent(String eventId) {
        JSONArray events = deviceContext().optJSONArray("inapp_analytics");
        // The null check in the loop condition makes a device with no analytics list yield false.
        for (int i = 0; events != null && i < events.length(); i++) {
            if (eventId.equals(events.optJSONObject(i).optString("event_id"))) return true;
        }
        return false;
    }

    @Test
    public void sdkStartRegistersTheDeviceAndReportsReady() throws Exception {
        AtomicBoolean ready = new AtomicBoolean();
        WarplyInitializer initializer = new WarplyInitializer(app, new WarplyReadyCallback() {
            @Override
            public void onWarplyReady() {
                ready.set(true);
            }

            @Override
            public void onWarplyInitTimeOut() {
            }

            @Override
            public void onWarplyPermissionsDenied() {
            }
        }, context -> Warply.getInitializer(context).init());
        // The third constructor argument re-runs the SDK's own initializer with the given context.
        initializer.init();
        // started again (a host's onResume) while the first start still polls
        Thread.sleep(200);
        initializer.init();
        // Passes once the ready callback has fired, even though init() was called twice.
        TestServer.await(ready::get);

        assertTrue(server.state().optJSONObject("devices").has(WarpUtils.getWebId(app)));
        // the stored web id and api key sign the next calls
        Result<JSONObject> context = new Result<>();
        Warply.getContext(context);
        assertEquals(1, context.await().value.optInt("status"));
    }

    @Test
    public void sessionTrackingReportsTheStartAndForegroundAndBackground() {
        // a launch activity that finishes itself in onCreate never starts or stops
        ActivityController<Activity> launcher = Robolectric.buildActivity(Activity.class).create();
        WarplySessionManager.onCreateActivity(launcher.get());
        launcher.get().finish();
        launcher.destroy();
        // a first run: the device is registered by onCreateActivity, and the start waits for it
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WarplySessionManager.onCreateActivity(activity);
        WarplySessionManager.onStartActivity(activity);
        // Waits for both registration and a "session" event, since the start report is sent only
        // after registration.
        TestServer.await(() -> WarpUtils.isRegisteredWarply(app) && hasEvent("session"));
        assertEquals("foreground", new WarplyPreferences(app).getAppStatus());

        WarplySessionManager.onStopActivity(activity);
        // Asserted without waiting, because onStopActivity stores the status before it returns.
        assertEquals("background", new WarplyPreferences(app).getAppStatus());
    }

    @Test
    public void serverSettingsAreStoredAndWhatTheServerLacksIsSent() {
        start();

        WarplyPreferences preferences = new WarplyPreferences(app);
        // These values come from the server's seed settings that checkServerPreferences stored
        // during start().
        assertEquals(5000L, preferences.getLong("BEACON_TIME_INTERVAL", 0));
        assertEquals(30000L, preferences.getLong("BEACON_TIME_INTERVAL_TO_RESEND", 0));
        assertEquals(Integer.valueOf(200), Warply.LOCATION_SETTINGS_MAP.get(WarpConstants.LocationSetting.BACKGROUND_MIN_DISTANCE));
        assertTrue(WarplyServerPreferencesManager.isMicroAppActive(WarpConstants.MicroApp.USER_TAGGING));
        // the seed's device_status says the server has no device info yet
        TestServer.await(() -> server.lastReceived("device_info") != null);
        assertEquals("android", server.lastReceived("device_info").optString("platform"));
    }

    @Test
    public void profileDataSentIsReadBack() throws Exception {
        start();
        WarplyUserManager.sendName("Maria");
        WarplyUserManager.sendCustomData(new JSONObject().put("tier", "gold"));
        // Waits for both keys, since the two sends may finish in either order.
        TestServer.await(() -> deviceContext().optJSONObject("consumer_data").has("user_name")
                && deviceContext().optJSONObject("consumer_data").has("custom_data"));

        Result<String> name = new Result<>();
        WarplyUserManager.getName(name);
        assertEquals("Maria", name.await().value);
        Result<JSONObject> custom = new Result<>();
        WarplyUserManager.getCustomData(custom);
        assertEquals("gold", custom.await().value.optString("tier"));
    }

    @Test
    public void tagsAreKeptLocallyAndOnTheServer() {
        start();
        WarplyUserManager.addTags(new String[]{"gold", "vip"});
        // The add must reach the server before removeTag runs, so that a later length of 1 can
        // only mean the removal.
        TestServer.await(() -> deviceContext().optJSONArray("tags").length() == 2);
        WarplyUserManager.removeTag("gold");
        TestServer.await(() -> deviceContext().optJSONArray("tags").length() == 1);

        Result<String[]> tags = new Result<>();
        WarplyUserManager.getTags(tags);
        assertArrayEquals(new String[]{"vip"}, tags.await().value);
        // The local database must match the server and hold only the remaining tag.
        assertArrayEquals(new String[]{"vip"}, WarplyDBHelper.getInstance(app).getTags());
    }

    @Test
    public void loginOfAnUnknownSessionRegistersItAndLogoutEndsIt() {
        start();
        WarplyUserManager.sessionLogin("abc");
        // The login runs asynchronously, so the test polls until the server has an entry for the
        // session id.
        TestServer.await(() -> server.state().optJSONObject("user_sessions").has("abc"));
        assertEquals("logged_in", server.state().optJSONObject("user_sessions").optJSONObject("abc").optString("state"));

        WarplyUserManager.sessionLogout("abc");
        // Polled too, since sessionLogout also returns before the server changes the state.
        TestServer.await(() -> "logged_out".equals(
                server.state().optJSONObject("user_sessions").optJSONObject("abc").optString("state")));
    }

    @Test
    public void pushOptOutIsReadBack() {
        start();
        Result<Boolean> set = new Result<>();
        WarplyUserManager.setWarplyNotificationsEnabled(false, set);
        // The set callback hands back the stored setting, here false.
        assertEquals(Boolean.FALSE, set.await().value);

        Result<Boolean> get = new Result<>();
        WarplyUserManager.getWarplyNotificationsEnabled(get);
        assertEquals(Boolean.FALSE, get.await().value);
    }

    @Test
    public void analyticsEventReachesTheServer() throws Exception {
        start();
        WarplyAnalyticsManager.logEvent("Home", "offer_click", new JSONObject().put("id", 3));
        TestServer.await(() -> hasEvent("offer_click"));

        JSONObject event = server.lastReceived("inapp_analytics");
        assertEquals("Home", event.optString("page_id"));
        assertEquals(3, event.optJSONObject("action_metadata").optInt("id"));
        // Checks only that a timestamp was filled in above a fixed lower bound.
        assertTrue(event.optLong("time_submitted") > 1600000000L);
    }

    @Test
    public void failedRegistrationIsTriedAgainWithoutDuplicates() {
        // The server rejects the first registration, so the SDK must try again to succeed.
        server.failNextRegistrations(1);
        TestServer.await(() -> {
            // init() runs on each poll, which triggers the retry and also checks that repeated
            // starts add no second device.
            Warply.getInitializer(app).init();
            return WarpUtils.isRegisteredWarply(app);
        });
        // One device entry shows that the failed attempt and the retries left no duplicates.
        assertEquals(1, server.state().optJSONObject("devices").length());
    }

    @Test
    public void authenticatedCallWithoutTokenFailsWith401() throws Exception {
        start();
        Result<JSONObject> coupons = new Result<>();
        // No user token is stored, so this call, sent with its authenticated flag set to true,
        // must fail.
        Warply.postReceiveMicroappData("coupon", true, "context",
                new JSONObject().put("action", "get_user_coupons"), coupons);
        // The failure path sets code and leaves value null.
        assertEquals(401, coupons.await().code);
    }
}
