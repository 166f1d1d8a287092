/*
 * Checks the SDK's web campaign features end to end against the local test server: campaign pages,
 * their JS bridge, step counting, overlays, inbox lists and campaigns mixed into host lists. Every
 * test starts from a freshly reset seed and a registered device. It then drives an activity,
 * adapter or bridge and waits through TestServer.await, which idles the paused main looper until
 * the SDK's answer arrives. Assertions read what a WarpView was told to load, what the server last
 * received, or what the views show. One test fills the global coupon cache in WarplyManagerHelper
 * and empties it again in a finally block, so later tests never see those coupons.
 */
package ly.warp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import ly.warp.sdk.activities.LoyaltyAnalysisActivity;
import ly.warp.sdk.activities.LoyaltyWallet;
import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.models.PacingDetails;
import ly.warp.sdk.io.request.PacingDetailsRequest;
import ly.warp.sdk.io.request.WarplyGetCampaignsRequest;
import ly.warp.sdk.io.request.WarplyInboxRequest;
import ly.warp.sdk.services.WarplyHealthService;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.managers.WarplyHealthManager;
import ly.warp.sdk.utils.managers.WarplyManager;
import ly.warp.sdk.views.CampaignItemWebHolder;
import ly.warp.sdk.views.CampaignViewLoader;
import ly.warp.sdk.views.WarpView;
import ly.warp.sdk.views.adapters.CampaignsArrayAdapter;
import ly.warp.sdk.views.adapters.mix.CampaignsMixListAdapter;
import ly.warp.sdk.views.adapters.mix.CampaignsMixRecyclerAdapter;

/**
 * The web campaign jobs (11 step counter and pacing, 17 campaign page and its JS bridge, 18 overlay,
 * 19 inbox list, 20 campaigns mixed into a host list) and the wallet's questionnaire and gifts banner,
 * against the stand-in server. Robolectric's WebView loads no page and runs no script: the tests
 * read the address a WarpView was given and call its JS interface ("Cosmote") as the page would.
 */
@RunWith(RobolectricTestRunner.class)
public class WebJobsTest {

    /**
     * The Robolectric application, fetched again for each test in setUp.
     */
    private Application app;
    /**
     * BaseURL from the test properties; every expected page address is built as base +
     * "/api/session/" + a session UUID.
     */
    private String base;

    @Before
    public void setUp() {
        // Resetting first means init below registers against the seed, not against state left by
        // an earlier test.
        TestServer.server().reset();
        app = RuntimeEnvironment.getApplication();
        base = WarplyProperty.getBaseUrl(app);
        // Registration runs asynchronously, so init only starts it.
        Warply.getInitializer(app).init();
        // Tests assume a registered device; this blocks until WarpUtils reports registration, or
        // fails after TestServer's timeout.
        TestServer.await(() -> WarpUtils.isRegisteredWarply(app));
    }

    /**
     * Opens one campaign by session UUID and checks the address and header it loads, its link
     * handling, its bridge messages, its certificate errors and its location prompts.
     */
    @Test
    public void campaignPageLoadsTheSessionAndAnswersThroughItsBridge() throws Exception {
        // setup() runs the activity through create, start and resume, so the WarpView has been
        // given its address before the next line.
        WarpViewActivity activity = Robolectric.buildActivity(WarpViewActivity.class,
                WarpViewActivity.createIntentFromSessionUUID(app, "cmp-home-0001")).setup().get();
        // The page is searched for in the whole window because the activity exposes no direct
        // reference to it.
        WarpView page = findWarpView(activity.getWindow().getDecorView());
        ShadowWebView web = shadowOf(page);

        assertEquals(base + "/api/session/cmp-home-0001", web.getLastLoadedUrl());
        // The web id header sent with the load must match the one WarpUtils stores for this app.
        String webId = web.getLastAdditionalHttpHeaders().get("loyalty-web-id");
        assertEquals(WarpUtils.getWebId(app), webId);
        // what the WebView would get at that address
        HttpURLConnection connection = (HttpURLConnection) new URL(web.getLastLoadedUrl()).openConnection();
        connection.setRequestProperty("loyalty-web-id", webId);
        assertEquals(200, connection.getResponseCode());
        assertTrue(read(connection.getInputStream()).contains("Welcome to your rewards"));

        // the page's links and messages
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(page, "sms://6900000000?body=Hi"));
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("sms:6900000000", sms.getDataString());
        assertEquals("Hi", sms.getStringExtra("sms_body"));
        // The mailto query is percent-decoded: body "50%25%20off" arrives as "50% off".
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(page, "mailto:info@example.com?subject=Hi&body=50%25%20off"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("50% off", mail.getStringExtra(Intent.EXTRA_TEXT));
        // The recipient travels as a one-element String array, hence the Arrays.toString form.
        assertEquals("[info@example.com]", Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        // The bare "event" and "event:steps" must not fail; only the third message,
        // "event:addUserTag:runner", leaves a trace: its last part is stored as the user tag.
        bridge(page).sendMessage("event");
        bridge(page).sendMessage("event:steps");
        bridge(page).sendMessage("event:addUserTag:runner");
        assertEquals("runner", WarpUtils.getUserTag(app));

        // a bad certificate is never let through; only the server's own pages get the location, and not for good
        AtomicReference<String> answer = new AtomicReference<>();
        // This handler only records which of its two methods the client finally called.
        web.getWebViewClient().onReceivedSslError(page, new SslErrorHandler() {
            @Override
            public void proceed() {
                answer.set("proceed");
            }

            @Override
            public void cancel() {
                answer.set("cancel");
            }
        }, new SslError(SslError.SSL_EXPIRED, new SslCertificate("page", "issuer", "", ""), base));
        // The positive button of the dialog the client raised is clicked; idling the looper then
        // lets any work the click posted run before the answer is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel", answer.get());
        // Each prompt's answer is recorded per origin as "allow/retain".
        Map<String, String> located = new HashMap<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> located.put(origin, allow + "/" + retain);
        // The server's own origin is base + "/"; the second origin stands for any other site.
        web.getWebChromeClient().onGeolocationPermissionsShowPrompt(base + "/", callback);
        web.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://elsewhere.example/", callback);
        assertEquals("true/false", located.get(base + "/"));
        assertEquals("false/false", located.get("https://elsewhere.example/"));
    }

    /**
     * Turns the steps shortcut on through the bridge, feeds three accelerometer jolts, turns it
     * off, and checks that the count reaches the server and comes back in the pacing meters.
     */
    @Test
    public void stepsCountedWhileTheShortcutIsOnReachThePacingMeters() {
        TestServer.signIn();
        // the counter is first taken without a callback, before the service gives its own
        WarplyHealthManager counter = WarplyHealthManager.getInstance(app);
        // A WarpView built on the application context serves only to reach its bridge; no page is
        // loaded.
        WarpView.JSInterface bridge = bridge(new WarpView(app));
        // "shortcutEnabled" starts WarplyHealthService, read back from the application's started
        // services.
        bridge.sendMessage("event:steps:shortcutEnabled");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WarplyHealthService.class.getName(), started.getComponent().getClassName());
        // The service is created from the intent that was started; the samples below go straight
        // to the manager rather than through a real sensor.
        ServiceController<WarplyHealthService> service = Robolectric.buildService(WarplyHealthService.class, started).create();

        // three steps: a rest to find gravity, then three jolts half a second apart
        long time = 1000000000L;
        // 125 samples 20 ms apart (20,000,000 ns) cover 2.5 s; samples 0 to 49 are a one-second
        // rest at 9.81, then samples 50, 75 and 100 jump to 50, one jolt every 25 samples, that is
        // every half second.
        for (int sample = 0; sample < 125; sample++, time += 20000000L) {
            boolean jolt = sample >= 50 && (sample - 50) % 25 == 0;
            counter.onSensorChanged(accelerometer(time, jolt ? 50f : 9.81f));
        }

        // "shortcutDisabled" stops the service; destroying it afterwards ends its lifecycle in the
        // test.
        bridge.sendMessage("event:steps:shortcutDisabled");
        assertEquals(WarplyHealthService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // The count is sent to the server's "context" endpoint; the wait holds until a body there
        // contains "counter":3.
        TestServer.await(() -> TestServer.server().lastReceived("context") != null
                && TestServer.server().lastReceived("context").toString().contains("\"counter\":3"));

        AtomicReference<PacingDetails> pacing = new AtomicReference<>();
        // Pacing is fetched only after the count arrived, so the month meters include these steps.
        WarplyManager.getPacingDetails(app, new PacingDetailsRequest(), new SimpleCallbackReceiver<PacingDetails>() {
            @Override
            public void onSuccess(PacingDetails result) {
                pacing.set(result);
            }
        });
        // With delta 0, the following assertion needs the month value to be exactly 2 for the 2.25
        // m walked.
        TestServer.await(() -> pacing.get() != null);
        // 3 steps of 0.75 m
        assertEquals(2, pacing.get().getMeters().getMonth().getValue(), 0);
    }

    /**
     * Displays the homescreen inbox as an overlay on a bare FragmentActivity and checks which
     * campaign the overlay shows.
     */
    @Test
    public void overlayShowsTheFirstCampaignOfTheInbox() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The loader is bound to the host so it can add its fragment to the host's fragment
        // manager.
        CampaignViewLoader loader = new CampaignViewLoader(host);
        AtomicReference<CampaignList> found = new AtomicReference<>();
        loader.setCampaignsListener(new SimpleCallbackReceiver<CampaignList>() {
            @Override
            public void onSuccess(CampaignList result) {
                found.set(result);
            }
        });
        // The homescreen filter narrows the seed inbox; the listener above fires once the
        // campaigns are found.
        loader.DisplayBuilder().setUseProgress(true).display(host, new WarplyInboxRequest().addOfferCategoryFilter("homescreen"));
        TestServer.await(() -> found.get() != null);

        // The filtered inbox holds one campaign, the one the overlay shows.
        assertEquals(1, found.get().size());
        // The overlay is found by the tag "WarpViewFragment" and sits in the activity's content
        // container.
        Fragment overlay = host.getSupportFragmentManager().findFragmentByTag("WarpViewFragment");
        assertNotNull(overlay);
        assertEquals(android.R.id.content, overlay.getId());
        assertEquals(base + "/api/session/cmp-home-0001", shadowOf(findWarpView(overlay.getView())).getLastLoadedUrl());
    }

    /**
     * Asks for the in-app inbox with a category filter, then checks the request body the server
     * received.
     */
    @Test
    public void inAppInboxWithAFilterStillAsksForInAppCampaigns() throws Exception {
        CampaignList inApp = TestServer.call(r -> Warply.getInboxInApp(new WarplyInboxRequest().addOfferCategoryFilter("more_for_you"), r));
        assertEquals("cmp-inapp-0001", inApp.get(0).getSessionUUID());
        // the filter array takes the top-level "filter" key, so it carries the in-app pair too
        JSONObject marker = TestServer.server().lastReceived("campaigning").getJSONArray("filter").getJSONObject(0);
        // Index 0 of "filter" holds the delivery method pair, so the category filter did not
        // replace it.
        assertEquals("delivery_method", marker.getString("filter"));
        assertEquals("inapp", marker.getString("value"));
    }

    /**
     * Builds an inbox list adapter and checks that each of its rows is a web view of one campaign.
     */
    @Test
    public void inboxListHasOneWebRowPerCampaign() {
        ListView list = new ListView(app);
        // No fetch is called here; the wait for a count of 3 relies on the adapter fetching the
        // unfiltered seed inbox by itself.
        CampaignsArrayAdapter<?> adapter = new CampaignsArrayAdapter<>(app, new WarplyInboxRequest());
        list.setAdapter(adapter);
        TestServer.await(() -> adapter.getCount() == 3);

        // A null convertView makes the adapter build a fresh row for position 2.
        View row = adapter.getView(2, null, list);
        assertEquals(base + "/api/session/" + adapter.getItem(2).getSessionUUID(),
                shadowOf(findWarpView(row)).getLastLoadedUrl());
    }

    /**
     * Mixes campaigns into a ten-row host list, checks where they land, and then swaps in a
     * narrower request.
     */
    @Test
    public void campaignsAreMixedIntoTheHostList() {
        ListView list = new ListView(app);
        ArrayAdapter<String> user = new ArrayAdapter<>(app, android.R.layout.simple_list_item_1,
                Arrays.asList("u0", "u1", "u2", "u3", "u4", "u5", "u6", "u7", "u8", "u9"));
        // The mixed adapter wraps the host adapter and fetches campaigns with the given request.
        CampaignsMixListAdapter mixed = new CampaignsMixListAdapter.Builder<>(list, new WarplyInboxRequest(), user).adapt();
        AtomicReference<CampaignList> inbox = new AtomicReference<>();
        mixed.setCampaignsListener(new SimpleCallbackReceiver<CampaignList>() {
            @Override
            public void onSuccess(CampaignList result) {
                inbox.set(result);
            }
        });
        // asking for the rows fetches the inbox, then places campaigns in their slots
        for (int position = 0; position < mixed.getCount(); position++) mixed.getItemViewType(position);
        TestServer.await(() -> inbox.get() != null);
        for (int position = 0; position < mixed.getCount(); position++) mixed.getItemViewType(position);

        assertEquals(3, inbox.get().size());
        // Ten host rows plus two placed campaigns give 12; only two of the three campaigns fit in
        // this length.
        assertEquals(12, mixed.getCount());
        // The highest view type is the campaign row type; the lower ones belong to the host
        // adapter.
        int campaignType = mixed.getViewTypeCount() - 1;
        assertEquals(campaignType, mixed.getItemViewType(1));
        assertEquals(campaignType, mixed.getItemViewType(7));
        // With campaigns at 1 and 7, positions 2 to 6 hold u1 to u5, 8 holds u6, and 9 holds u7.
        assertEquals("u7", mixed.getItem(9));
        // Slot 7 shows the inbox's second campaign.
        assertEquals(base + "/api/session/" + inbox.get().get(1).getSessionUUID(),
                shadowOf(findWarpView(mixed.getView(7, null, list))).getLastLoadedUrl());

        // a new request, once the list has refreshed, is sent and its one campaign takes the first slot
        mixed.updateCampaigns(new WarplyInboxRequest().addOfferCategoryFilter("homescreen"));
        // Advancing the looper clock by 250 ms runs the delayed work queued by the update before
        // the rows are asked for again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        for (int position = 0; position < mixed.getCount(); position++) mixed.getItemViewType(position);
        TestServer.await(() -> mixed.getCampaigns() != null);
        for (int position = 0; position < mixed.getCount(); position++) mixed.getItemViewType(position);
        // The homescreen request brings one campaign: 10 host rows plus 1 give 11.
        assertEquals(11, mixed.getCount());
        assertEquals(base + "/api/session/cmp-home-0001", shadowOf(findWarpView(mixed.getView(1, null, list))).getLastLoadedUrl());
    }

    /**
     * Gives the mixed list a holder class without a usable constructor and checks the error raised
     * when a campaign row is built.
     */
    @Test
    public void mixedListNamesTheHolderItCannotCreate() {
        ListView list = new ListView(app);
        ArrayAdapter<String> user = new ArrayAdapter<>(app, android.R.layout.simple_list_item_1, Arrays.asList("u0", "u1"));
        // This Builder overload takes the holder class to create campaign rows with.
        CampaignsMixListAdapter mixed = new CampaignsMixListAdapter.Builder<>(list, new WarplyInboxRequest(), SizedWebHolder.class, user).adapt();
        mixed.getItemViewType(1);
        TestServer.await(() -> mixed.getCampaigns() != null);
        // Position 1 is still a campaign slot, so getView there must create the custom holder.
        assertEquals(mixed.getViewTypeCount() - 1, mixed.getItemViewType(1));
        // the holder lacks the (ViewGroup) constructor that any holder but the web one needs
        IllegalStateException error = assertThrows(IllegalStateException.class, () -> mixed.getView(1, null, list));
        // The IllegalStateException wraps the NoSuchMethodException from the failed constructor
        // lookup.
        assertEquals(NoSuchMethodException.class, error.getCause().getClass());
    }

    /**
     * Checks that the mixed RecyclerView adapter follows a range removal in the host adapter.
     */
    @Test
    public void mixedRecyclerFollowsTheHostListsChanges() {
        RecyclerView recycler = new RecyclerView(app);
        List<String> items = new ArrayList<>(Arrays.asList("u0", "u1", "u2", "u3", "u4", "u5", "u6", "u7", "u8", "u9"));
        // The host adapter reads the mutable items list, so clearing part of it and notifying
        // mimics a real host change.
        RecyclerView.Adapter<RecyclerView.ViewHolder> user = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(items.get(position));
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };
        CampaignsMixRecyclerAdapter mixed = new CampaignsMixRecyclerAdapter.Builder<>(recycler, new WarplyInboxRequest(), user).adapt();
        // As with the list adapter, one pass triggers the fetch and the pass after the wait places
        // the campaigns.
        for (int position = 0; position < mixed.getItemCount(); position++) mixed.getItemViewType(position);
        TestServer.await(() -> mixed.getCampaigns() != null);
        for (int position = 0; position < mixed.getItemCount(); position++) mixed.getItemViewType(position);
        // Ten host rows plus two campaigns, at the same slots as in the list test.
        assertEquals(12, mixed.getItemCount());
        AtomicInteger refreshed = new AtomicInteger();
        // Counts full data-change notices sent by the mixed adapter from here on.
        mixed.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                refreshed.incrementAndGet();
            }
        });

        // the host removes its last five rows: the campaign placed among them goes too, and the list is told
        items.subList(5, 10).clear();
        // After u5 to u9 are gone, u0 to u4 remain with the campaign at slot 1, six rows; the
        // mixed adapter reports the change as a single onChanged.
        user.notifyItemRangeRemoved(5, 5);
        assertEquals(6, mixed.getItemCount());
        assertEquals(1, refreshed.get());
    }

    /** A host's web holder, built with the web holder's sizes. */
    public static class SizedWebHolder extends CampaignItemWebHolder {
        /**
         * Only a (ViewGroup, int, int) constructor exists, so a lookup for a (ViewGroup)
         * constructor fails.
         */
        public SizedWebHolder(ViewGroup parent, int width, int height) {
            super(parent, width, height);
        }
    }

    /**
     * Opens the wallet's questionnaire, answers it through the bridge, and checks that the
     * returned result shows the user's type.
     */
    @Test
    public void walletQuestionnaireEndsWithTheUserTagShown() {
        // The wallet needs a signed-in user and fetched campaigns to find the questionnaire
        // campaign, so both come before it is built.
        TestServer.signIn();
        AtomicBoolean fetched = new AtomicBoolean();
        WarplyManager.getCampaigns(new WarplyGetCampaignsRequest().setLanguage("en"), new SimpleCallbackReceiver<CampaignList>() {
            @Override
            public void onSuccess(CampaignList result) {
                fetched.set(true);
            }
        });
        TestServer.await(fetched::get);

        LoyaltyWallet wallet = Robolectric.buildActivity(LoyaltyWallet.class).setup().get();
        wallet.findViewById(R.id.ll_user_questionnaire).performClick();
        // The questionnaire is started for a result with request code 1000.
        ShadowActivity.IntentForResult forResult = shadowOf(wallet).getNextStartedActivityForResult();
        assertEquals(1000, forResult.requestCode);
        // The started intent is launched by hand because Robolectric does not start the next
        // activity itself.
        WarpViewActivity questionnaire = Robolectric.buildActivity(WarpViewActivity.class, forResult.intent).setup().get();
        WarpView page = findWarpView(questionnaire.getWindow().getDecorView());
        assertEquals(base + "/api/session/cmp-quiz-0001", shadowOf(page).getLastLoadedUrl());

        // "userAnswered" carries the answer; "closeArtwork" then finishes the page with RESULT_OK.
        bridge(page).sendMessage("event:userAnswered:explorer");
        bridge(page).sendMessage("event:closeArtwork");
        assertTrue(questionnaire.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(questionnaire).getResultCode());

        // The questionnaire's result is handed back to the wallet, which then shows the badge and
        // hides the questionnaire row.
        shadowOf(wallet).receiveResult(forResult.intent, shadowOf(questionnaire).getResultCode(), shadowOf(questionnaire).getResultIntent());
        assertEquals("explorer", ((TextView) wallet.findViewById(R.id.tv_type)).getText().toString());
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.ll_user_badge).getVisibility());
        assertEquals(View.GONE, wallet.findViewById(R.id.ll_user_questionnaire).getVisibility());
    }

    /**
     * Fills the coupon cache with one used and one active coupon, then follows the wallet's gifts
     * banner to the analysis screen.
     */
    @Test
    public void walletGiftsBannerOpensTheAnalysisOfTheUsedCoupons() throws Exception {
        // Status 0 marks the used coupon with discount 5; status 1 marks the active one, which
        // must not count.
        WarplyManagerHelper.setCouponList(new CouponList(new JSONObject("{\"result\":["
                + "{\"coupon\":\"USED00001\",\"status\":0,\"discount\":\"5\",\"merchant_uuid\":\"mer-cafe-0001\",\"created\":\"2024-01-10 10:00\"},"
                + "{\"coupon\":\"ACTIVE0001\",\"status\":1,\"discount\":\"10\",\"merchant_uuid\":\"mer-books-0001\",\"expiration\":\"2030-12-31 23:59\"}]}"), "test"));
        try {
            LoyaltyWallet wallet = Robolectric.buildActivity(LoyaltyWallet.class).setup().get();
            View banner = wallet.findViewById(R.id.cl_deals_win);
            assertEquals(View.VISIBLE, banner.getVisibility());
            banner.performClick();
            Intent next = shadowOf(wallet).getNextStartedActivity();
            assertEquals(LoyaltyAnalysisActivity.class.getName(), next.getComponent().getClassName());

            LoyaltyAnalysisActivity analysis = Robolectric.buildActivity(LoyaltyAnalysisActivity.class, next).setup().get();
            String won = ((TextView) analysis.findViewById(R.id.tv_gifts_value_all)).getText().toString();
            // Only the used coupon counts, so its discount "5" appears formatted as "5.0" in the
            // cos_value string.
            assertTrue(won, won.contains(String.format(analysis.getString(R.string.cos_value), "5.0")));
            RecyclerView used = analysis.findViewById(R.id.rv_used_coupons);
            assertEquals(1, used.getAdapter().getItemCount());
        } finally {
            // The coupon cache is global, so it is emptied even when an assertion fails.
            WarplyManagerHelper.setCouponList(new CouponList());
        }
    }

    /**
     * The bridge is the object the WarpView registered under the JS name "Cosmote"; calling it
     * stands in for the page's script.
     */
    private static WarpView.JSInterface bridge(WarpView page) {
        return (WarpView.JSInterface) shadowOf(page).getJavascriptInterface("Cosmote");
    }

    /**
     * Builds an accelerometer event with x and y at 0 and the given z; timestamps are in
     * nanoseconds.
     */
    private static SensorEvent accelerometer(long timestamp, float z) {
        return SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), new float[]{0f, 0f, z})
                .setTimestamp(timestamp).build();
    }

    /**
     * Depth-first search in child order; returns the first WarpView found, or null when the tree
     * has none.
     */
    private static WarpView findWarpView(View view) {
        if (view instanceof WarpView) return (WarpView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WarpView found = findWarpView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String read(InputStream in) {
        // The \A delimiter makes the whole stream one token; an empty stream yields "", and
        // closing the scanner also closes the stream.
        try (Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }
}
