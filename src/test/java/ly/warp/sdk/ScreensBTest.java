/*
 * Robolectric tests that drive the offer screens, their list adapters and the routing helpers
 * against a test server, checking shown views, started intents, dialogs and the orders the server
 * recorded. Each test starts with the server reset, the device registered and the seed account
 * signed in, and with the static campaign and offer caches of WarplyManagerHelper emptied. A test
 * usually fills the caches with fetchUserData, then hands offers in through WarplyManagerHelper
 * and opens screens through open, which records every controller so tearDown can stop it. Screens
 * update asynchronously, so assertions on them wait with TestServer.await before reading views or
 * server state.
 */
package ly.warp.sdk;

import static ly.warp.sdk.TestServer.call;
import static ly.warp.sdk.TestServer.fetchUserData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Observable;
import ly.warp.sdk.activities.ContextualActivity;
import ly.warp.sdk.activities.CouponsetInfoActivity;
import ly.warp.sdk.activities.GiftsForYouActivity;
import ly.warp.sdk.activities.MoreForYouActivity;
import ly.warp.sdk.activities.TelcoActivity;
import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.Couponset;
import ly.warp.sdk.io.models.LoyaltyContextualOfferModel;
import ly.warp.sdk.io.models.MergedActiveGifts;
import ly.warp.sdk.io.models.MergedGifts;
import ly.warp.sdk.io.models.SharingList;
import ly.warp.sdk.io.request.WarplyRedeemCouponRequest;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.managers.WarplyEventBusManager;
import ly.warp.sdk.utils.managers.WarplyManager;
import ly.warp.sdk.views.adapters.ActiveRewardAdapter;
import ly.warp.sdk.views.adapters.CouponsetsAdapter;
import ly.warp.sdk.views.adapters.HomeCouponAdapter;
import ly.warp.sdk.views.adapters.MergedActiveGiftsAdapter;
import ly.warp.sdk.views.adapters.MergedGiftsAdapter;
import ly.warp.sdk.views.adapters.MoreCampaignAdapter;
import ly.warp.sdk.views.adapters.SharedCouponAdapter;

/**
 * The offer screens and routing (jobs 28-32, 34, 41) against the stand-in server: the device registers
 * through Warply, the seed account signs in and its campaigns, couponsets and consumer are fetched through
 * WarplyManager; the CCMS offers come from the host app through WarplyManagerHelper.setCCMSLoyaltyCampaigns.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensBTest {

    private Application app;
    /**
     * Expected page addresses are built from this as base + "/api/session/" + the campaign's
     * session uuid.
     */
    private String base;
    /**
     * Filled by open and by the contextual test; tearDown walks it, so a screen built any other
     * way is never stopped and can still receive later posts on the shared default EventBus.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        // The reset comes before init so the registration below starts from an empty server state.
        TestServer.server().reset();
        app = RuntimeEnvironment.getApplication();
        base = WarplyProperty.getBaseUrl(app);
        Warply.getInitializer(app).init();
        // Sign-in runs only once registration is seen, so the account is bound to a registered
        // device.
        TestServer.await(() -> WarpUtils.isRegisteredWarply(app));
        TestServer.signIn();
        try {
            // WorkManager.getInstance throws IllegalStateException while WorkManager is not
            // initialised; setting up the androidx.startup InitializationProvider runs the app's
            // startup initialisers, which then make it available.
            WorkManager.getInstance(app);
        } catch (IllegalStateException notYet) {
            Robolectric.setupContentProvider(InitializationProvider.class);
        }
        // the helper's caches are static: each test starts from none
        WarplyManagerHelper.setCampaignList(new CampaignList());
        // The getter hands back the live list, so clearing it in place also empties what the
        // screens read.
        WarplyManagerHelper.getCCMSLoyaltyCampaigns().clear();
    }

    @After
    public void tearDown() {
        // stopped screens leave the EventBus
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
    }

    // Job 28: the gifts list fills when the host app's offers arrive; a gift opens its couponset, an offer its screen.
    @Test
    public void giftsForYouListsTheGiftsAndRoutesThem() {
        // open runs the full create/start/resume cycle, so the screen has subscribed and drawn its
        // empty state before any data arrives.
        GiftsForYouActivity gifts = open(GiftsForYouActivity.class, new Intent(app, GiftsForYouActivity.class));
        RecyclerView list = gifts.findViewById(R.id.rv_merged_gifts);
        // No adapter is set until offers arrive, so null marks the empty screen.
        assertNull(list.getAdapter());

        fetchUserData();
        // Offer "NA" with the gifts zone adds one row to the one seed gift fetched above, which
        // gives the two items checked below.
        WarplyManagerHelper.setCCMSLoyaltyCampaigns(new ArrayList<>(Arrays.asList(offer("NA", "COSMOTE_APP_GIFTS4U", "Double data"))));
        // Setting the offers only triggers the update; the adapter appears later, so the test
        // polls rather than asserting at once.
        TestServer.await(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getItemCount());
        // Without a measure and layout pass the RecyclerView creates no child rows and getChildAt
        // returns null.
        layOut(list);
        View gift = list.getChildAt(0);
        View contextual = list.getChildAt(1);
        assertEquals("A coffee on us", text(gift.findViewById(R.id.tv_campaign_title)));
        assertEquals("Double data", text(contextual.findViewById(R.id.tv_campaign_title)));

        gift.performClick();
        // getNextStartedActivity takes the intent off the queue, so the next call returns the one
        // started by the following click.
        Intent couponset = shadowOf(gifts).getNextStartedActivity();
        assertEquals(CouponsetInfoActivity.class.getName(), couponset.getComponent().getClassName());
        // The gift row passes its couponset and its campaign under the "couponset" and "loyalty"
        // extras.
        assertEquals("cs-coffee-0001", ((Couponset) couponset.getSerializableExtra("couponset")).getUuid());
        assertEquals("cmp-gift-0001", ((Campaign) couponset.getSerializableExtra("loyalty")).getSessionUUID());
        contextual.performClick();
        Intent offer = shadowOf(gifts).getNextStartedActivity();
        assertEquals(ContextualActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("Double data", ((LoyaltyContextualOfferModel) offer.getSerializableExtra("ccms")).getTitle());
    }

    // Job 29: the list is hidden while there is nothing to show, then shows the campaigns and offers that arrive.
    @Test
    public void moreForYouShowsTheOffersOnceTheyArrive() {
        MoreForYouActivity more = open(MoreForYouActivity.class, new Intent(app, MoreForYouActivity.class));
        RecyclerView list = more.findViewById(R.id.rv_more_items);
        // Hidden rather than left empty while neither campaigns nor offers exist.
        assertEquals(View.GONE, list.getVisibility());

        fetchUserData();
        // An offer with an empty loyalty campaign id in the more zone is shown as a plain
        // contextual row after the fetched campaign.
        WarplyManagerHelper.setCCMSLoyaltyCampaigns(new ArrayList<>(Arrays.asList(offer("", "COSMOTE_APP_MORE4U", "Weekend minutes"))));
        TestServer.await(() -> list.getAdapter() != null);
        assertEquals(View.VISIBLE, list.getVisibility());
        layOut(list);
        View campaign = list.getChildAt(0);
        View contextual = list.getChildAt(1);
        assertEquals("Books week", text(campaign.findViewById(R.id.tv_campaign_title)));
        assertEquals("Ten euro off your next book.", text(campaign.findViewById(R.id.tv_campaign_message)));
        assertEquals("Weekend minutes", text(contextual.findViewById(R.id.tv_campaign_title)));

        campaign.performClick();
        Intent page = shadowOf(more).getNextStartedActivity();
        assertEquals(WarpViewActivity.class.getName(), page.getComponent().getClassName());
        // The campaign row opens the web view on the campaign's session page, e.g. base +
        // "/api/session/cmp-more-0001".
        assertEquals(base + "/api/session/cmp-more-0001", page.getStringExtra("url"));
        contextual.performClick();
        assertEquals(ContextualActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
    }

    // Jobs 28 and 29: offers posted from a worker thread, as the SDK's workers post them, change the shown
    // lists only on the UI thread.
    @Test
    public void listsTakeTheOffersOnTheUiThread() throws Exception {
        // Fetching before opening means both screens find cached data on creation and start with
        // one row each.
        fetchUserData();
        RecyclerView gifts = open(GiftsForYouActivity.class, new Intent(app, GiftsForYouActivity.class)).findViewById(R.id.rv_merged_gifts);
        RecyclerView more = open(MoreForYouActivity.class, new Intent(app, MoreForYouActivity.class)).findViewById(R.id.rv_more_items);
        assertEquals(1, gifts.getAdapter().getItemCount());
        assertEquals(1, more.getAdapter().getItemCount());

        // Adding to the live list posts nothing, so the screens see the offers only when the
        // worker posts the event.
        WarplyManagerHelper.getCCMSLoyaltyCampaigns().addAll(Arrays.asList(offer("NA", "COSMOTE_APP_GIFTS4U", "Double data"),
                offer("", "COSMOTE_APP_MORE4U", "Weekend minutes")));
        Thread worker = new Thread(() -> EventBus.getDefault().post(new WarplyEventBusManager(WarplyManagerHelper.getCCMSLoyaltyCampaigns())));
        worker.start();
        // join makes the post finish before the asserts, so the unchanged counts show that the
        // handlers did not change the lists on the worker thread.
        worker.join();
        assertEquals(1, gifts.getAdapter().getItemCount());
        assertEquals(1, more.getAdapter().getItemCount());
        // The lists reach two rows only once the work handed to the UI thread has run, which the
        // polling waits for.
        TestServer.await(() -> gifts.getAdapter().getItemCount() == 2 && more.getAdapter().getItemCount() == 2);
    }

    // Job 30: a campaign's telco gift is ordered for the number the user picks; with no offer for it nothing opens.
    @Test
    public void telcoGiftIsOrderedForTheChosenNumber() throws Exception {
        fetchUserData();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Campaign books = campaign("cmp-more-0001");
        // No offer has this campaign's session uuid as its loyalty campaign id, so nothing starts.
        WarplyManagerHelper.openTelco(host, books);
        assertNull(shadowOf(host).getNextStartedActivity());

        // The loyalty campaign id matches the campaign's session uuid, which is how openTelco
        // finds the offer.
        LoyaltyContextualOfferModel gift = offer("cmp-more-0001", "COSMOTE_APP_MORE4U", "Books and data");
        gift.setTitleOffer("1 GB for you");
        gift.setGiftValue("1 GB");
        gift.setOfferName("DATA_1GB");
        gift.setOfferAudienceLevel("msisdn");
        WarplyManagerHelper.setCCMSLoyaltyCampaigns(new ArrayList<>(Arrays.asList(gift)));
        WarplyManagerHelper.openTelco(host, books);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(TelcoActivity.class.getName(), started.getComponent().getClassName());
        // The screen fetches the consumer when it opens; waiting for a new consumer object means
        // the user's numbers are loaded before activation.
        Object consumerBefore = WarplyManagerHelper.getConsumer();
        TelcoActivity telco = open(TelcoActivity.class, started);
        TestServer.await(() -> WarplyManagerHelper.getConsumer() != consumerBefore);
        assertEquals("1 GB for you", text(telco.findViewById(R.id.tv_telco_header_title)));
        assertEquals("1 GB", text(telco.findViewById(R.id.tv_telco_gift_value)));

        // Picks the first of the two numbers the sheet offers; activate returns the dialog shown
        // with the answer.
        Dialog done = activate(telco, "6900000001");
        assertEquals(telco.getString(R.string.cos_dlg_activate_success_subtitle), text(done.findViewById(android.R.id.message)));
        // Orders are read back from the server state as the first order of the first account.
        JSONObject order = TestServer.server().state().optJSONArray("accounts").optJSONObject(0).optJSONArray("orders").optJSONObject(0);
        // The product uuid the server recorded for the order, checked as given.
        assertEquals("011d21908d984e3cbecbdfd2920a5d3b", order.optString("product_uuid"));
        assertEquals("cmp-more-0001", order.optString("communication_uuid"));
        JSONObject extra = order.optJSONObject("extra_data");
        assertEquals("6900000001", extra.optString("user_msisdn"));
        // The chosen number is sent under both keys of the extra data.
        assertEquals("6900000001", extra.optString("MSISDN"));
        assertEquals("DATA_1GB", extra.optString("offerName"));
        assertEquals("COSMOTE_APP_MORE4U", extra.optString("InteractionPoint"));
    }

    // Job 31: with the numbers not loaded (signed out) the sheet offers none; once loaded, the offer is ordered.
    @Test
    public void contextualOfferIsOrderedOnceTheNumbersAreLoaded() {
        LoyaltyContextualOfferModel offer = offer("NA", "COSMOTE_APP_GIFTS4U", "Double data");
        offer.setSubtitle("For one week");
        // signed out: the server forgets the tokens (and the device, which registers again)
        TestServer.server().reset();
        // Clears the SDK's registered flag so init registers the device again.
        Warply.resetIsWarped();
        Warply.getInitializer(app).init();
        TestServer.await(() -> WarpUtils.isRegisteredWarply(app));
        // Built directly, not through open, because the controller is needed below to pause and
        // resume; it is still added to screens for tearDown.
        ActivityController<ContextualActivity> controller = Robolectric.buildActivity(ContextualActivity.class,
                new Intent(app, ContextualActivity.class).putExtra("ccms", offer)).setup();
        screens.add(controller);
        ContextualActivity screen = controller.get();
        assertEquals("Double data", text(screen.findViewById(R.id.textView13)));
        assertEquals("For one week", text(screen.findViewById(R.id.textView14)));
        screen.findViewById(R.id.ll_activate_button).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Signed out, the consumer has no numbers, so the sheet has no rows.
        assertEquals(0, ((LinearLayout) sheet.findViewById(R.id.ll_share_dialog_view_inner)).getChildCount());
        sheet.dismiss();

        TestServer.signIn();
        Object consumerBefore = WarplyManagerHelper.getConsumer();
        // Pausing and resuming makes the screen load the consumer again, now with the new tokens.
        controller.pause().resume();
        TestServer.await(() -> WarplyManagerHelper.getConsumer() != consumerBefore);
        Dialog done = activate(screen, "6900000002");
        assertEquals(screen.getString(R.string.cos_dlg_activate_success_subtitle), text(done.findViewById(android.R.id.message)));
        JSONObject order = TestServer.server().state().optJSONArray("accounts").optJSONObject(0).optJSONArray("orders").optJSONObject(0);
        // For an offer whose loyalty campaign id is "NA" the order carries an empty communication
        // uuid.
        assertEquals("", order.optString("communication_uuid"));
        assertEquals("6900000002", order.optJSONObject("extra_data").optString("user_msisdn"));
        assertEquals("COSMOTE_APP_GIFTS4U", order.optJSONObject("extra_data").optString("InteractionPoint"));
    }

    // Jobs 30 and 31: an order's answer that comes after the user has left the screen shows no dialog on it.
    @Test
    public void orderAnsweredAfterTheScreenIsLeftShowsNoDialog() {
        fetchUserData();
        LoyaltyContextualOfferModel gift = offer("cmp-more-0001", "COSMOTE_APP_MORE4U", "Books and data");
        // The same leave-early flow is checked for both screens that can order.
        for (Class<? extends Activity> type : Arrays.asList(ContextualActivity.class, TelcoActivity.class)) {
            // Read per pass, since each screen replaces the consumer when it opens and the wait
            // below compares against the previous one.
            Object consumerBefore = WarplyManagerHelper.getConsumer();
            // Both extras are given so either screen type finds the data it reads.
            Activity screen = open(type, new Intent(app, type).putExtra("ccms", gift).putExtra("loyalty", campaign("cmp-more-0001")));
            TestServer.await(() -> WarplyManagerHelper.getConsumer() != consumerBefore);
            // The count before the order lets the wait below detect exactly one new order.
            int ordered = orders();
            screen.findViewById(R.id.ll_activate_button).performClick();
            ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.ll_share_dialog_view_inner)).getChildAt(0).findViewById(R.id.tv_phone_share).performClick();
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            // Confirming sends the order; the screen is finished before the server answers.
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            screen.finish();
            TestServer.await(() -> orders() == ordered + 1);
            // answers to later calls come after the order's
            fetchUserData();
            // The latest dialog is still the confirmation, so no answer dialog was created for the
            // finished screen.
            assertSame(ask, ShadowDialog.getLatestDialog());
        }
    }

    private static int orders() {
        // Counts the first account's orders in the server state.
        return TestServer.server().state().optJSONArray("accounts").optJSONObject(0).optJSONArray("orders").length();
    }

    // Job 32: an offer tied to a CCMS campaign opens that campaign's page with the offer's fields, and its
    // address is found from the offer alone; an offer of no cached campaign opens nothing.
    @Test
    public void contextualOfferOpensItsCampaignPage() throws Exception {
        fetchUserData();
        // the seed has no CCMS-backed campaign: the fetched "more for you" one is cached again as one
        campaign("cmp-more-0001").setExtraFields("{\"ccms_offer\":\"true\"}");
        CampaignList all = new CampaignList();
        all.addAll(WarplyManagerHelper.getCampaignListAll());
        // Re-setting the list copies all campaigns, now including the marked one, into the cache
        // the helper searches.
        WarplyManagerHelper.setCampaignList(all);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        LoyaltyContextualOfferModel stray = offer("cmp-none-0001", "COSMOTE_APP_MORE4U", "No campaign");
        // Its loyalty campaign id matches no cached campaign, so no activity is started and no
        // address can be built.
        WarplyManagerHelper.handleContextualCampaigns(host, stray);
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals("", WarplyManagerHelper.constructCcmsUrl(stray));

        LoyaltyContextualOfferModel offer = offer("cmp-more-0001", "COSMOTE_APP_MORE4U", "Books and data");
        offer.setOfferName("BOOKS_DATA");
        offer.setEligibleAssets(new ArrayList<>(Arrays.asList("6900000001", "6900000002")));
        WarplyManagerHelper.setCCMSLoyaltyCampaigns(new ArrayList<>(Arrays.asList(offer)));
        WarplyManagerHelper.handleContextualCampaigns(host, offer);
        Intent page = shadowOf(host).getNextStartedActivity();
        assertEquals(WarpViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(base + "/api/session/cmp-more-0001", page.getStringExtra("url"));
        JSONObject params = new JSONObject(WarpUtils.getWebviewParams(app));
        // Eligible assets are joined by commas: ["6900000001", "6900000002"] becomes
        // "6900000001,6900000002".
        assertEquals("6900000001,6900000002", params.optString("ASSETS"));
        assertEquals("BOOKS_DATA", params.optString("offerName"));
        assertEquals("COSMOTE_APP_MORE4U", params.optString("ZONE"));
        // The web page gets the current access token from the SDK's database.
        assertEquals(WarplyDBHelper.getInstance(app).getAuthValue("access_token"), params.optString("access_token"));

        // Clearing the params first shows that constructCcmsUrl alone writes the session uuid
        // again.
        WarpUtils.setWebviewParams(app, null);
        assertEquals(base + "/api/session/cmp-more-0001", WarplyManagerHelper.constructCcmsUrl(offer));
        assertEquals("cmp-more-0001", new JSONObject(WarpUtils.getWebviewParams(app)).optString("session_uuid"));
    }

    // Job 34: the questionnaire and pacing pages are the cached campaigns' pages, with the session handed to them.
    @Test
    public void questionnaireAndPacingPagesAreTheCachedCampaigns() throws Exception {
        // With the campaign cache empty the questionnaire has no page and the result is an empty
        // string.
        assertEquals("", WarplyManagerHelper.openQuestionnaire());
        fetchUserData();

        // Each call returns the page address and also stores the web view params for that
        // campaign's session.
        assertEquals(base + "/api/session/cmp-quiz-0001", WarplyManagerHelper.openQuestionnaire());
        JSONObject params = new JSONObject(WarpUtils.getWebviewParams(app));
        assertEquals("cmp-quiz-0001", params.optString("session_uuid"));
        assertEquals(WarpUtils.getWebId(app), params.optString("web_id"));
        assertEquals(WarplyDBHelper.getInstance(app).getAuthValue("refresh_token"), params.optString("refresh_token"));
        assertEquals(base + "/api/session/cmp-pace-0001", WarplyManagerHelper.openPacing());
        // The pacing call overwrites the params the questionnaire call stored.
        assertEquals("cmp-pace-0001", new JSONObject(WarpUtils.getWebviewParams(app)).optString("session_uuid"));
    }

    // Job 41: the lists that no screen here uses report the tapped row's item.
    @Test
    public void listAdaptersReportTheTappedRow() {
        // The coupon is redeemed before the fetch so the fetched coupon list contains it; status 1
        // marks success.
        JSONObject redeemed = call(r -> WarplyManager.redeemCoupon(new WarplyRedeemCouponRequest()
                .setCouponsetUuid("cs-coffee-0001").setCommunicationUuid("cmp-gift-0001"), r));
        assertEquals(1, redeemed.optInt("status"));
        fetchUserData();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        // Each adapter is built on the cached list it is meant for, and the tapped item is
        // compared with that list's first entry or with the redeemed coupon.
        CouponsetsAdapter couponsets = new CouponsetsAdapter(host, WarplyManagerHelper.getCouponsets());
        Couponset set = tapFirst(host, couponsets, couponsets.getPositionClicks(), R.id.tv_active_coupons_title);
        assertEquals(WarplyManagerHelper.getCouponsets().get(0).getUuid(), set.getUuid());
        ActiveRewardAdapter rewards = new ActiveRewardAdapter(host, WarplyManagerHelper.getCouponList());
        Coupon reward = tapFirst(host, rewards, rewards.getPositionClicks(), R.id.tv_active_reward_title);
        assertEquals(redeemed.optJSONObject("result").optString("coupon"), reward.getCoupon());
        // The true flag builds the coupon adapter in its other mode; the same redeemed coupon must
        // still be reported.
        HomeCouponAdapter burnt = new HomeCouponAdapter(host, WarplyManagerHelper.getCouponList(), true);
        assertEquals(reward.getCoupon(), tapFirst(host, burnt, burnt.getPositionClicks(), R.id.tv_coupon_subtitle).getCoupon());
        MoreCampaignAdapter campaigns = new MoreCampaignAdapter(host, WarplyManagerHelper.getCampaignList());
        Campaign campaign = tapFirst(host, campaigns, campaigns.getPositionClicks(), R.id.tv_campaign_title);
        assertEquals(WarplyManagerHelper.getCampaignList().get(0).getSessionUUID(), campaign.getSessionUUID());
    }

    // Jobs 28 and 41: a row that a scrolled list binds again for another item shows only that item.
    @Test
    public void reboundRowsShowOnlyTheirNewItem() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Campaign books = new Campaign();
        books.setTitle("Books week");
        Campaign telco = new Campaign();
        telco.setSessionUUID("cmp-telco-0001");
        // The telco type in the extra fields, with no offer for this campaign, is what makes the
        // second row empty and untappable.
        telco.setExtraFields("{\"type\":\"telco\"}");
        ArrayList<MergedGifts> gifts = new ArrayList<>();
        for (Campaign campaign : Arrays.asList(books, telco)) {
            MergedGifts gift = new MergedGifts();
            // Data type 1 marks a campaign row; 2 below marks a coupon row.
            gift.setDataType(1);
            gift.setCampaign(campaign);
            gifts.add(gift);
        }
        MergedGiftsAdapter giftsAdapter = new MergedGiftsAdapter(host, gifts);
        AtomicReference<MergedGifts> tapped = new AtomicReference<>();
        // Subscribed before binding so any click the rebound row emits is caught.
        giftsAdapter.getPositionClicks().subscribe(tapped::set);
        // The books gift is bound first, then the telco gift into the same row, so any leftover
        // title would come from the books gift.
        View giftRow = rebound(host, giftsAdapter);
        // a telco gift with no offer for it keeps nothing of the gift before and reports no tap
        assertEquals("", text(giftRow.findViewById(R.id.tv_campaign_title)));
        giftRow.performClick();
        assertNull(tapped.get());

        MergedActiveGifts coupon = new MergedActiveGifts();
        coupon.setDataType(2);
        coupon.setCoupon(new Coupon(new JSONObject("{\"name\":\"Coffee coupon\",\"description\":\"5 euro off coffee\","
                + "\"expiration\":\"2030-12-31 23:59\",\"discount\":\"5\"}")));
        MergedActiveGifts campaign = new MergedActiveGifts();
        campaign.setDataType(1);
        campaign.setCampaign(books);
        // The coupon fills description, date and value first; the campaign rebound into that row
        // must clear all three.
        View activeRow = rebound(host, new MergedActiveGiftsAdapter(host, new ArrayList<>(Arrays.asList(coupon, campaign))));
        assertEquals("Books week", text(activeRow.findViewById(R.id.tv_active_coupons_title)));
        // Joining the three texts checks that all of them are empty with one comparison.
        assertEquals("", text(activeRow.findViewById(R.id.tv_active_coupons_description))
                + text(activeRow.findViewById(R.id.tv_active_coupons_date)) + text(activeRow.findViewById(R.id.tv_active_coupons_value)));

        // The first entry is sent with a receiver number, the second is received with empty
        // metadata, so the rebound row must drop the number.
        SharingList shared = new SharingList(new JSONObject("{\"result\":["
                + "{\"sharing_type\":\"sent\",\"transaction_metadata\":{\"receiver_msisdn\":\"6900000001\"},\"date\":\"2024-01-10 10:00\",\"discount\":\"5\"},"
                + "{\"sharing_type\":\"received\",\"transaction_metadata\":{},\"date\":\"2024-01-11 10:00\",\"discount\":\"5\"}]}"), "test");
        View sharedRow = rebound(host, new SharedCouponAdapter(host, shared));
        // The received entry shows the sender label and no phone, although the row was first bound
        // for a sent coupon.
        assertEquals(host.getString(R.string.cos_shared_coupon_sender), text(sharedRow.findViewById(R.id.tv_shared_coupons_label)));
        assertEquals("", text(sharedRow.findViewById(R.id.tv_shared_coupons_phone)));
    }

    /** Binds the adapter's first row, then its second into the same holder, as a scrolled list reuses a row. */
    private static <VH extends RecyclerView.ViewHolder> View rebound(Activity host, RecyclerView.Adapter<VH> adapter) {
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        // View type 0 is passed for both items, and one holder serves both binds.
        VH holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, 0);
        adapter.bindViewHolder(holder, 1);
        return holder.itemView;
    }

    /**
     * Shows the adapter's rows, taps the first one and returns the item its click stream reported; the row's
     * title must be shown in the view of the given id.
     */
    private static <T> T tapFirst(Activity host, RecyclerView.Adapter<?> adapter, Observable<T> clicks, int titleId) {
        AtomicReference<T> tapped = new AtomicReference<>();
        // The click stream is subscribed before the rows exist, so the tap below is caught; if
        // nothing is emitted the result is null.
        clicks.subscribe(tapped::set);
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(adapter);
        layOut(list);
        View row = list.getChildAt(0);
        // A non-empty title shows the row was bound before it is tapped.
        assertTrue(text(row.findViewById(titleId)).length() > 0);
        row.performClick();
        return tapped.get();
    }

    /** Chooses the number in the activation sheet and confirms, as the user does; returns the answer's dialog. */
    private static Dialog activate(Activity screen, String number) {
        screen.findViewById(R.id.ll_activate_button).performClick();
        LinearLayout numbers = ShadowDialog.getLatestDialog().findViewById(R.id.ll_share_dialog_view_inner);
        // The signed-in seed consumer offers exactly two numbers.
        assertEquals(2, numbers.getChildCount());
        for (int i = 0; i < numbers.getChildCount(); i++) {
            TextView phone = numbers.getChildAt(i).findViewById(R.id.tv_phone_share);
            // Only the row whose text equals the requested number is tapped, which opens the
            // confirmation dialog.
            if (text(phone).equals(number)) phone.performClick();
        }
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the server's answer replaces the confirmation as the latest dialog.
        TestServer.await(() -> ShadowDialog.getLatestDialog() != ask);
        return ShadowDialog.getLatestDialog();
    }

    private <A extends Activity> A open(Class<A> screen, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    private static LoyaltyContextualOfferModel offer(String loyaltyCampaignId, String zone, String title) {
        LoyaltyContextualOfferModel offer = new LoyaltyContextualOfferModel();
        // The id is derived from the title's hash code, so offers with the same title share an id.
        offer.setId("ccms-" + title.hashCode());
        offer.setLoyaltyCampaignId(loyaltyCampaignId);
        offer.setZone(zone);
        offer.setTitle(title);
        return offer;
    }

    private static Campaign campaign(String sessionUuid) {
        // Looks only in the all-campaigns cache, so fetchUserData must have run first; an unknown
        // uuid fails the test.
        for (Campaign c : WarplyManagerHelper.getCampaignListAll()) if (c.getSessionUUID().equals(sessionUuid)) return c;
        throw new AssertionError("no campaign " + sessionUuid);
    }

    /** Lays the list out on a phone-sized area. */
    private static void layOut(RecyclerView list) {
        // EXACTLY specs fix the list at 1080 by 1920 pixels, enough room to lay out the first
        // rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    private static String text(View view) {
        // Throws ClassCastException if the found view is not a TextView.
        return ((TextView) view).getText().toString();
    }
}
