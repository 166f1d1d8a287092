/*
 * Every test begins in setUp, which resets the server, initializes Warply, waits for device
 * registration and signs in, in that order. Tests then fetch the account's data with
 * TestServer.fetchUserData so WarplyManagerHelper's caches hold what the screens read, build
 * activities or fragments with Robolectric, click views, and assert on shown text, the next
 * started Intent, the latest ShadowDialog and the server's state JSON. Answers that arrive
 * asynchronously are waited for with TestServer.await on a condition, often a cached object being
 * replaced by a new one.
 */
package ly.warp.sdk;

import static ly.warp.sdk.TestServer.call;
import static ly.warp.sdk.TestServer.fetchUserData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import ly.warp.sdk.activities.ActiveCouponsActivity;
import ly.warp.sdk.activities.CouponInfoActivity;
import ly.warp.sdk.activities.CouponShareActivity;
import ly.warp.sdk.activities.CouponsetInfoActivity;
import ly.warp.sdk.activities.LoyaltyWallet;
import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.fragments.HomeFragment;
import ly.warp.sdk.fragments.LoyaltyFragment;
import ly.warp.sdk.io.models.ActiveDFYCouponModel;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.models.Couponset;
import ly.warp.sdk.io.models.LoyaltyBadgeModel;
import ly.warp.sdk.io.request.WarplyRedeemCouponRequest;
import ly.warp.sdk.services.EventCampaignService;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;
import ly.warp.sdk.utils.managers.WarplyManager;
import ly.warp.sdk.views.dialogs.InAppDialog;

/**
 * The loyalty screens (jobs 9, 21-25, 27) against the stand-in server: the device registers through
 * Warply, the seed account signs in and its data is fetched through WarplyManager, so the screens read
 * the server's data from WarplyManagerHelper's caches as they do in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensATest {

    /**
     * Robolectric's application for the current test, used as the context for initialization,
     * Intents and WorkManager.
     */
    private Application app;

    @Before
    public void setUp() {
        // Resetting first gives every test the same seeded accounts, campaigns and points,
        // whatever earlier tests redeemed or shared.
        TestServer.server().reset();
        app = RuntimeEnvironment.getApplication();
        Warply.getInitializer(app).init();
        // Sign-in comes only after WarpUtils reports the device as registered; await blocks until
        // that condition holds.
        TestServer.await(() -> WarpUtils.isRegisteredWarply(app));
        TestServer.signIn();
    }

    // Job 9: an event that an in-app campaign names shows that campaign's dialog; View opens its page.
    @Test
    public void inAppCampaignOfTheEventShowsItsDialog() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Clearing the cached in-app campaigns lets the await below tell that the first event
        // fetched them afresh.
        Warply.INSTANCE.mInAppCampaigns = null;
        // An event that no in-app campaign names still loads the campaign list but must open no
        // dialog, which is checked once the list is back.
        WarplyAnalyticsManager.logEventInApp(host, "home", "NO_SUCH_EVENT", null, false);
        TestServer.await(() -> Warply.INSTANCE.mInAppCampaigns != null);
        assertNull(ShadowDialog.getLatestDialog());

        WarplyAnalyticsManager.logEventInApp(host, "home", "NB_APP", null, false);
        TestServer.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Hello again", text(dialog.findViewById(R.id.tv_inapp_title)));
        assertEquals("In-app message", text(dialog.findViewById(R.id.tv_inapp_subtitle)));
        // With the close button requested, the button row holds two children; the dialog built
        // further down without it holds one.
        assertEquals(2, ((ViewGroup) dialog.findViewById(R.id.ll_custom_buttons_view)).getChildCount());

        // The View button is found by its tag rather than an id; its click must start
        // WarpViewActivity with the campaign's session UUID and dismiss the dialog.
        dialog.findViewById(R.id.ll_custom_buttons_view).findViewWithTag("View").performClick();
        Intent page = shadowOf(host).getNextStartedActivity();
        assertEquals(WarpViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("cmp-inapp-0001", page.getStringExtra("session_uuid"));
        assertFalse(dialog.isShowing());

        // without its close button the dialog still shows, with View alone
        InAppDialog.showDefaultInAppDialog(host, Warply.INSTANCE.mInAppCampaigns.get(0), false, R.layout.layout_inapp_alert_dialog_default);
        Dialog plain = ShadowDialog.getLatestDialog();
        assertTrue(plain != dialog && plain.isShowing());
        assertEquals(1, ((ViewGroup) plain.findViewById(R.id.ll_custom_buttons_view)).getChildCount());
    }

    // Job 21: the home screen greets the user, counts the active coupons and lists the home campaigns.
    @Test
    public void homeScreenShowsTheUsersCouponsAndHomeCampaigns() {
        // Redeeming before the fetch puts exactly one coupon into the cached list, so the screen
        // counts "1" and passes a one-item list on.
        redeem("cs-coffee-0001");
        fetchUserData();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        View home = show(host, HomeFragment.newInstance());

        // Both labels are format strings, filled here with the cached name and with the coupon
        // count as text.
        assertEquals(String.format(host.getString(R.string.welcome_user), "Maria Papadopoulou"), text(home.findViewById(R.id.welcome_user_txt)));
        assertEquals(String.format(host.getString(R.string.cos_active_coupons), "1"), text(home.findViewById(R.id.tv_active_coupons)));
        RecyclerView carousel = home.findViewById(R.id.rv_home_campaigns);
        // firstRow lays the list out, which is what creates row views; the adapter count does not
        // depend on layout.
        View row = firstRow(carousel);
        assertEquals(1, carousel.getAdapter().getItemCount());
        assertTrue(texts(row).contains("Welcome to your rewards"));

        // A home campaign row opens its page by URL, which must end in the campaign's session
        // path.
        row.performClick();
        Intent page = shadowOf(host).getNextStartedActivity();
        assertEquals(WarpViewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").endsWith("/api/session/cmp-home-0001"));
        // The coupon card passes the whole cached coupon list as a serializable couponlist extra.
        home.findViewById(R.id.cl_coupon).performClick();
        Intent coupons = shadowOf(host).getNextStartedActivity();
        assertEquals(ActiveCouponsActivity.class.getName(), coupons.getComponent().getClassName());
        assertEquals(1, ((CouponList) coupons.getSerializableExtra("couponlist")).size());
    }

    // Job 22: the profile lists the gifts and more-for-you campaigns; a coupon campaign opens its couponset.
    @Test
    public void loyaltyProfileRoutesItsCampaigns() {
        // Nothing is redeemed here, so the profile's lists come from the fetched campaigns alone.
        fetchUserData();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        View profile = show(host, LoyaltyFragment.newInstance());

        assertEquals(String.format(host.getString(R.string.cos_profile_name), "Maria Papadopoulou"), text(profile.findViewById(R.id.tv_name)));
        RecyclerView gifts = profile.findViewById(R.id.rv_gifts);
        View gift = firstRow(gifts);
        assertEquals(1, gifts.getAdapter().getItemCount());
        assertTrue(texts(gift).contains("A coffee on us"));
        RecyclerView more = profile.findViewById(R.id.rv_more);
        View other = firstRow(more);
        assertEquals(1, more.getAdapter().getItemCount());
        assertTrue(texts(other).contains("Books week"));

        // A coupon campaign's click carries both its couponset and the campaign itself, under the
        // couponset and loyalty extras.
        gift.performClick();
        Intent couponset = shadowOf(host).getNextStartedActivity();
        assertEquals(CouponsetInfoActivity.class.getName(), couponset.getComponent().getClassName());
        assertEquals("cs-coffee-0001", ((Couponset) couponset.getSerializableExtra("couponset")).getUuid());
        assertEquals("cmp-gift-0001", ((Campaign) couponset.getSerializableExtra("loyalty")).getSessionUUID());
        // a campaign of another type opens its page
        other.performClick();
        assertTrue(shadowOf(host).getNextStartedActivity().getStringExtra("url").endsWith("/api/session/cmp-more-0001"));
        profile.findViewById(R.id.cl_rewards_wallet).performClick();
        assertEquals(LoyaltyWallet.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    // Job 23: the wallet is empty until a coupon is redeemed, then lists it and opens its details.
    @Test
    public void walletListsTheActiveCouponsAndOpensOne() {
        fetchUserData();
        // Before any redemption the wallet shows its empty-wallet view.
        LoyaltyWallet empty = Robolectric.buildActivity(LoyaltyWallet.class).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.ll_empty_wallet).getVisibility());

        String code = redeem("cs-coffee-0001");
        fetchUserData();
        // the host's one active deal runs out in 3 days and 18 hours; the wallet is opened in the afternoon
        TimeZone zone = TimeZone.getDefault();
        // The offset (39 - utcHour) % 24 puts the local hour at 15 whatever the UTC hour: at 10
        // UTC it is 29 % 24 = 5 hours, giving 15; at 20 UTC it is 19 hours, giving 39, that is 15
        // the next day. The expiry, now plus 90 hours, then lands at 09:00 four calendar days
        // later, and the wallet must show 3.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(new SimpleTimeZone((int) TimeUnit.HOURS.toMillis((39 - utcHour) % 24), "at 15:00"));
        ActiveDFYCouponModel deal = new ActiveDFYCouponModel();
        // SimpleDateFormat uses the default zone, so it must be formatted after setDefault; the
        // pattern keeps minutes and drops seconds.
        deal.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(3 * 24 + 18))));
        // The deal reaches the wallet only through WarplyManagerHelper's cache, read as the
        // activity is created; the cache is emptied and the zone restored right after, so later
        // code sees neither.
        WarplyManagerHelper.setActiveDFYCoupons(new ArrayList<>(Collections.singletonList(deal)));
        LoyaltyWallet wallet = Robolectric.buildActivity(LoyaltyWallet.class).setup().get();
        WarplyManagerHelper.setActiveDFYCoupons(new ArrayList<>());
        TimeZone.setDefault(zone);
        assertEquals(String.format(wallet.getString(R.string.cos_active_coupon_date), "3"), text(wallet.findViewById(R.id.tv_active_deals_date_text)));
        assertEquals(View.GONE, wallet.findViewById(R.id.ll_empty_wallet).getVisibility());
        assertEquals("Maria Papadopoulou", text(wallet.findViewById(R.id.tv_profile_name)));
        RecyclerView list = wallet.findViewById(R.id.rv_active_coupons);
        View row = firstRow(list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(texts(row).contains("Show this code at the counter."));

        // A wallet row opens CouponInfoActivity with the redeemed coupon, matched by its code.
        row.performClick();
        Intent details = shadowOf(wallet).getNextStartedActivity();
        assertEquals(CouponInfoActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(code, ((Coupon) details.getSerializableExtra("coupon")).getCoupon());
    }

    // Job 24: the coupon's details and its EAN-13 barcode; "Gift it" opens the sharing screen.
    @Test
    public void couponDetailShowsTheCodeAndBarcode() {
        String code = redeem("cs-coffee-0001");
        fetchUserData();
        // After one redemption the cached list holds only this coupon, which the screen receives
        // through its Intent.
        Coupon coupon = WarplyManagerHelper.getCouponList().get(0);
        CouponInfoActivity info = Robolectric.buildActivity(CouponInfoActivity.class,
                new Intent(app, CouponInfoActivity.class).putExtra("coupon", coupon)).setup().get();

        assertEquals(code, text(info.findViewById(R.id.textView16)));
        assertEquals("Coffee coupon", text(info.findViewById(R.id.textView13)));
        assertEquals("5 euro off coffee", text(info.findViewById(R.id.textView14)));
        assertEquals(String.format(info.getString(R.string.cos_mycoupon_date), "31/12/2030"), text(info.findViewById(R.id.textView17)));
        // The barcode container starts GONE and this click opens it, along with the barcode image.
        info.findViewById(R.id.ll_show_barcode).performClick();
        assertEquals(View.VISIBLE, info.findViewById(R.id.ll_barcode_container_items).getVisibility());
        // the code is padded with zeros to the 12 digits of an EAN-13
        assertEquals(code + "00", text(info.findViewById(R.id.tv_full_barcode)));
        ImageView barcode = info.findViewById(R.id.iv_barcode);
        assertEquals(View.VISIBLE, barcode.getVisibility());
        // The barcode is drawn as a bitmap 1024 pixels wide.
        assertEquals(1024, ((BitmapDrawable) barcode.getDrawable()).getBitmap().getWidth());
        // "Gift it" passes the same coupon on to the share screen.
        info.findViewById(R.id.ll_gift_it).performClick();
        Intent share = shadowOf(info).getNextStartedActivity();
        assertEquals(CouponShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(code, ((Coupon) share.getSerializableExtra("coupon")).getCoupon());
    }

    // Job 25: the coupon is gifted from one of the user's numbers; an empty receiver is refused by the server.
    @Test
    public void couponIsGiftedToTheTypedNumber() {
        String code = redeem("cs-coffee-0001");
        fetchUserData();
        // The share screen is expected to replace the cached consumer object as it opens; the
        // await below detects that by reference.
        Object consumerBefore = WarplyManagerHelper.getConsumer();
        CouponShareActivity share = Robolectric.buildActivity(CouponShareActivity.class,
                new Intent(app, CouponShareActivity.class).putExtra("coupon", WarplyManagerHelper.getCouponList().get(0))).setup().get();
        TestServer.await(() -> WarplyManagerHelper.getConsumer() != consumerBefore);
        assertEquals("Coffee coupon", text(share.findViewById(R.id.textView13)));

        // The share view opens a dialog listing the user's numbers as rows of tv_phone_share; a
        // click on a row's text copies that number into tv_phone.
        share.findViewById(R.id.ll_share_view).performClick();
        LinearLayout numbers = ShadowDialog.getLatestDialog().findViewById(R.id.ll_share_dialog_view_inner);
        assertEquals("6900000002", text(numbers.getChildAt(0).findViewById(R.id.tv_phone_share)));
        numbers.getChildAt(1).findViewById(R.id.tv_phone_share).performClick();
        assertEquals("6900000001", text(share.findViewById(R.id.tv_phone)));

        // et_phone is still empty, so the server refuses, and the message shows the empty number
        // as two spaces in a row.
        Dialog refused = confirmShare(share);
        assertEquals("The number  cannot receive this coupon.", text(refused.findViewById(android.R.id.message)));
        ((EditText) share.findViewById(R.id.et_phone)).setText("6900000099");
        Dialog sent = confirmShare(share);
        assertEquals(share.getString(R.string.cos_dlg_positive_coupon_text), text(sent.findViewById(android.R.id.message)));
        // Only the accepted share is stored: sharings holds one entry under a server-made key,
        // read through keys().next().
        JSONObject sharings = TestServer.server().state().optJSONObject("sharings");
        assertEquals(1, sharings.length());
        JSONObject sharing = sharings.optJSONObject(sharings.keys().next());
        assertEquals(code, sharing.optString("coupon"));
        assertEquals("6900000001", sharing.optString("sender_msisdn"));
        assertEquals("6900000099", sharing.optString("receiver_msisdn"));
    }

    // Job 27: redeeming a couponset makes a coupon on the server and closes the screen; too few points is refused.
    @Test
    public void couponsetIsRedeemedForPoints() throws Exception {
        // This flow ends by queuing WorkManager work, so WorkManager has to be initialized before
        // anything is redeemed.
        startWorkManager();
        fetchUserData();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Campaign gift = null;
        for (Campaign c : WarplyManagerHelper.getCampaignList()) if (c.getSessionUUID().equals("cmp-gift-0001")) gift = c;
        // openCouponset only starts an Intent; it is taken from the host and used to build the
        // couponset screen as the app would.
        WarplyManagerHelper.openCouponset(host, gift);
        CouponsetInfoActivity screen = Robolectric.buildActivity(CouponsetInfoActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        assertEquals("Coffee coupon", text(screen.findViewById(R.id.textView13)));
        assertEquals("A 5 euro coupon for any coffee.", text(screen.findViewById(R.id.textView14)).trim());

        screen.findViewById(R.id.ll_get_gift).performClick();
        // The progress bar shows as soon as the request goes out.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pb_loading).getVisibility());
        // a second tap before the answer redeems nothing more
        screen.findViewById(R.id.ll_get_gift).performClick();
        TestServer.await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.cos_dlg_success_couponset_subtitle), text(done.findViewById(android.R.id.message)));
        assertEquals(View.GONE, screen.findViewById(R.id.pb_loading).getVisibility());
        // The server's own record shows the points left after spending and one coupon tied to both
        // the couponset and the campaign; a single coupon also shows the second tap sent no second
        // redemption.
        JSONObject account = TestServer.server().state().optJSONArray("accounts").optJSONObject(0);
        assertEquals(400, account.optInt("points"));
        assertEquals(1, account.optJSONArray("coupons").length());
        assertEquals("cs-coffee-0001", account.optJSONArray("coupons").optJSONObject(0).optString("couponset_uuid"));
        assertEquals("cmp-gift-0001", account.optJSONArray("coupons").optJSONObject(0).optString("communication_uuid"));
        // Confirming the success dialog closes it and finishes the screen.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.await(() -> !done.isShowing());
        assertTrue(screen.isFinishing());
        // the coupons and campaigns are fetched again in the background, then the campaign worker is queued
        TestServer.await(() -> WarplyManagerHelper.getCouponList().size() == 1 && campaignWorkQueued());

        Couponset books = null;
        for (Couponset set : WarplyManagerHelper.getCouponsets()) if (set.getUuid().equals("cs-books-0001")) books = set;
        // The same campaign is paired with cs-books-0001, which the remaining points cannot pay
        // for.
        CouponsetInfoActivity expensive = Robolectric.buildActivity(CouponsetInfoActivity.class, new Intent(app, CouponsetInfoActivity.class)
                .putExtra("couponset", books).putExtra("loyalty", gift)).setup().get();
        expensive.findViewById(R.id.ll_get_gift).performClick();
        // done stays the latest dialog until the answer arrives, so a different instance marks the
        // error dialog.
        TestServer.await(() -> ShadowDialog.getLatestDialog() != done);
        assertEquals(expensive.getString(R.string.cos_dlg_error_subtitle_no_points),
                text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)));
    }

    // Jobs 25 and 27: an answer that comes after the user has left the screen shows no dialog on it.
    @Test
    public void answerAfterTheScreenIsLeftShowsNoDialog() {
        redeem("cs-coffee-0001");
        fetchUserData();
        Couponset books = null;
        for (Couponset set : WarplyManagerHelper.getCouponsets()) if (set.getUuid().equals("cs-books-0001")) books = set;
        CouponsetInfoActivity couponset = Robolectric.buildActivity(CouponsetInfoActivity.class, new Intent(app, CouponsetInfoActivity.class)
                .putExtra("couponset", books).putExtra("loyalty", WarplyManagerHelper.getCampaignList().get(0))).setup().get();
        // The screen is finished right after the request goes out; the hidden progress bar marks
        // the answer's arrival, and by then no dialog may exist at all.
        couponset.findViewById(R.id.ll_get_gift).performClick();
        couponset.finish();
        TestServer.await(() -> couponset.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
        assertNull(ShadowDialog.getLatestDialog());

        Object consumerBefore = WarplyManagerHelper.getConsumer();
        CouponShareActivity share = Robolectric.buildActivity(CouponShareActivity.class,
                new Intent(app, CouponShareActivity.class).putExtra("coupon", WarplyManagerHelper.getCouponList().get(0))).setup().get();
        TestServer.await(() -> WarplyManagerHelper.getConsumer() != consumerBefore);
        share.findViewById(R.id.ll_share_view).performClick();
        ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.ll_share_dialog_view_inner)).getChildAt(0).findViewById(R.id.tv_phone_share).performClick();
        ((EditText) share.findViewById(R.id.et_phone)).setText("6900000099");
        // The share is confirmed and the screen finished at once; the badge's replacement marks
        // the answer and the coupon refetch, after which the server holds the share and the
        // confirm dialog is still the latest one.
        LoyaltyBadgeModel couponsBefore = WarplyManagerHelper.getLoyaltyBadge();
        share.findViewById(R.id.ll_share_button).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        share.finish();
        TestServer.await(() -> WarplyManagerHelper.getLoyaltyBadge() != couponsBefore);
        assertEquals(1, TestServer.server().state().optJSONObject("sharings").length());
        assertSame(ask, ShadowDialog.getLatestDialog());
    }

    /** Confirms the share, then waits for the answer's dialog and for the coupons fetched again after it. */
    private static Dialog confirmShare(Activity screen) {
        // The badge object is replaced when the coupons are fetched again, so comparing references
        // tells when that fetch has finished.
        LoyaltyBadgeModel couponsBefore = WarplyManagerHelper.getLoyaltyBadge();
        screen.findViewById(R.id.ll_share_button).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both conditions must hold, so a following call's couponsBefore is the already refreshed
        // badge.
        TestServer.await(() -> ShadowDialog.getLatestDialog() != ask && WarplyManagerHelper.getLoyaltyBadge() != couponsBefore);
        return ShadowDialog.getLatestDialog();
    }

    /** Redeems a couponset for the signed-in user and returns the new coupon's code. */
    private static String redeem(String couponsetUuid) {
        // call turns WarplyManager's callback into a returned answer; the communication UUID is
        // always the gift campaign's, whatever couponset is passed.
        JSONObject answer = call(r -> WarplyManager.redeemCoupon(new WarplyRedeemCouponRequest()
                .setCouponsetUuid(couponsetUuid).setCommunicationUuid("cmp-gift-0001"), r));
        // status 1 marks success, and the new code is read from result.coupon.
        assertEquals(1, answer.optInt("status"));
        return answer.optJSONObject("result").optString("coupon");
    }

    private void startWorkManager() {
        // WorkManager.getInstance throws IllegalStateException until WorkManager is initialized;
        // running the androidx startup InitializationProvider runs its initializers, and when it
        // is already set up nothing more happens.
        try {
            WorkManager.getInstance(app);
        } catch (IllegalStateException notYet) {
            Robolectric.setupContentProvider(InitializationProvider.class);
        }
    }

    private boolean campaignWorkQueued() {
        try {
            // Looks for any work tagged with EventCampaignService's class name; get() blocks on
            // the future, and any failure is rethrown as an AssertionError.
            return !WorkManager.getInstance(app).getWorkInfosByTag(EventCampaignService.class.getName()).get().isEmpty();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static View show(FragmentActivity host, Fragment fragment) {
        // commitNow runs the transaction at once, so the fragment's view already exists when it is
        // returned; android.R.id.content is the activity's content frame.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.getView();
    }

    /** Lays the list out on a phone-sized area and returns its first row. */
    private static View firstRow(RecyclerView list) {
        // A RecyclerView creates no row views until it is measured and laid out; this gives it an
        // exact 1080 by 1920 area.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(0);
    }

    private static String text(View view) {
        // Casts without checking, so the view must be a TextView.
        return ((TextView) view).getText().toString();
    }

    private static String texts(View view) {
        // Gathers all text under a view depth-first, each TextView's text followed by a newline,
        // so a row with title A and subtitle B gives "A\nB\n" and contains() can match one label;
        // a view that is neither text nor a group adds nothing.
        if (view instanceof TextView) return text(view) + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
