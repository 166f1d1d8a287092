/*
 * Drives the manager's public calls end to end against TestServer and checks what reaches the
 * caller's callback and the static caches in WarplyManagerHelper. Each call answers
 * asynchronously, so every test hands it an Answer and blocks in Answer.await until onSuccess or
 * onFailure has run. setUp resets the server, initialises the SDK, waits for device registration
 * and empties the helper's caches, so each test starts without a sign-in or cached data. Most
 * tests then call TestServer.signIn before making authenticated calls. Token expiry, a refused
 * refresh, server errors and a sharing flow through real dialogs are covered as well.
 */
package ly.warp.sdk.utils.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.startup.InitializationProvider;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.Arrays;

import ly.warp.sdk.R;
import ly.warp.sdk.TestServer;
import ly.warp.sdk.Warply;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.callbacks.CouponsHook;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.models.Card;
import ly.warp.sdk.io.models.CardList;
import ly.warp.sdk.io.models.Consumer;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.models.CustomerStateModel;
import ly.warp.sdk.io.models.MerchantList;
import ly.warp.sdk.io.request.CosmoteCouponSharingRequest;
import ly.warp.sdk.io.request.WarplyAddCardRequest;
import ly.warp.sdk.io.request.WarplyConsumerRequest;
import ly.warp.sdk.io.request.WarplyDeleteCardRequest;
import ly.warp.sdk.io.request.WarplyGetCampaignsRequest;
import ly.warp.sdk.io.request.WarplyGetCardsRequest;
import ly.warp.sdk.io.request.WarplyIntegrationRequest;
import ly.warp.sdk.io.request.WarplyMerchantsRequest;
import ly.warp.sdk.io.request.WarplyRedeemCouponRequest;
import ly.warp.sdk.io.request.WarplyRegisterRequest;
import ly.warp.sdk.io.request.WarplyUserCouponsRequest;
import ly.warp.sdk.services.EventQuestionnaireService;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyManagerHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Jobs 26 and 35-40: WarplyManager's calls, their callbacks and the 401 refresh, against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagerJobsTest {

    /** Records the one answer a call gets. */
    static class Answer<T> implements CallbackReceiver<T> {
        /**
         * Null until onSuccess runs, and the await condition tests it, so a success delivered as
         * null would not end the wait through this field.
         */
        T value;
        /**
         * Boxed so that null means no failure yet; a failure with code 0 still ends the wait,
         * which refusedRefreshEndsWithItsStatus relies on.
         */
        Integer error;

        @Override
        public void onSuccess(T result) {
            value = result;
        }

        @Override
        public void onFailure(int errorCode) {
            error = errorCode;
        }

        /**
         * Blocks through TestServer.await until either field is set, then returns itself so the
         * caller can chain .value or .error; an Answer that already holds a result returns at
         * once, so each call needs a fresh one.
         */
        Answer<T> await() {
            TestServer.await(() -> value != null || error != null);
            return this;
        }
    }

    private Application mApp;

    @Before
    public void setUp() {
        // Server state is cleared first, so tokens, cards and coupons left by earlier tests are
        // gone.
        TestServer.server().reset();
        mApp = RuntimeEnvironment.getApplication();
        Warply.getInitializer(mApp).init();
        // init registers the device in the background, and the tests start only once the
        // registration is stored.
        TestServer.await(() -> WarpUtils.isRegisteredWarply(mApp));
        // The helper's caches are static and outlive a test, so they are replaced with empty
        // models; later size checks then count only what the current test loaded.
        WarplyManagerHelper.setConsumerInternal(new Consumer());
        WarplyManagerHelper.setCouponList(new CouponList());
        WarplyManagerHelper.setMerchantList(new MerchantList());
        WarplyManagerHelper.setCampaignList(new CampaignList());
    }

    /**
     * Redeems one couponset against one campaign on the server, requires status 1 and turns the
     * answer's result object into the Coupon the user now holds; later steps look for that coupon
     * in the user's list.
     */
    private Coupon redeemCoffee() throws Exception {
        Answer<JSONObject> redeem = new Answer<>();
        WarplyManager.redeemCoupon(new WarplyRedeemCouponRequest().setCouponsetUuid("cs-coffee-0001").setCommunicationUuid("cmp-gift-0001"), redeem);
        assertEquals(1, redeem.await().value.optInt("status"));
        return new Coupon(redeem.value.getJSONObject("result"));
    }

    private Answer<CouponList> userCoupons() {
        Answer<CouponList> coupons = new Answer<>();
        // The callback fires only after the whole merged chain of calls has run, so await covers
        // every step of it.
        WarplyManager.getUserCouponsWithCouponsets(new WarplyUserCouponsRequest(), coupons);
        return coupons.await();
    }

    // Job 40: a host signs in through the SDK's login call, and the authenticated calls then carry its token.
    @Test
    public void signInStoresTokensForAuthenticatedCalls() {
        // signIn leaves both an access token and the client secret in the database, where the
        // authenticated calls read them.
        TestServer.signIn();
        WarplyDBHelper db = WarplyDBHelper.getInstance(mApp);
        assertNotNull(db.getAuthValue("access_token"));
        assertNotNull(db.getClientValue("client_secret"));

        Answer<Consumer> consumer = new Answer<>();
        WarplyManager.getConsumer(new WarplyConsumerRequest(), consumer);
        // The consumer reaches both the callback and the helper's cache, so the two msisdn checks
        // look at two separate paths.
        assertEquals("6900000001", consumer.await().value.getMsisdn());
        assertEquals("6900000001", WarplyManagerHelper.getConsumer().getMsisdn());
    }

    // Job 39: an expired token is refreshed once and the call retried; the caller only sees the answer.
    @Test
    public void expiredTokenIsRefreshedAndTheCallRetried() {
        TestServer.signIn();
        String oldToken = WarplyDBHelper.getInstance(mApp).getAuthValue("access_token");
        // From here the server refuses the tokens it has issued so far, so the next authenticated
        // call must go through the refresh.
        TestServer.server().expireTokens();

        Answer<Card> added = new Answer<>();
        WarplyManager.addCard(new WarplyAddCardRequest().setCardIssuer("visa").setCardNumber("4111111111111111")
                .setCardHolder("Maria").setCardExpMonth("12").setCardExpYear("2030"), added);
        assertNotNull(added.await().value);
        // A non-null card together with a changed stored access token shows that the call
        // succeeded only after a refresh replaced the token.
        assertFalse(oldToken.equals(WarplyDBHelper.getInstance(mApp).getAuthValue("access_token")));

        Answer<CardList> cards = new Answer<>();
        WarplyManager.getCards(new WarplyGetCardsRequest(), cards);
        // getCards uses the refreshed token and finds the single card that the retried call added.
        assertEquals(1, cards.await().value.size());
    }

    // Job 39 error path: a 401 whose refresh is refused ends with the refresh's status.
    @Test
    public void refusedRefreshEndsWithItsStatus() {
        TestServer.signIn();
        // The stored auth values are overwritten with "stale", so the call gets a 401 and the
        // refresh it triggers is refused as well.
        WarplyDBHelper.getInstance(mApp).saveAuthAccess("stale", "stale");

        Answer<CardList> cards = new Answer<>();
        WarplyManager.getCards(new WarplyGetCardsRequest(), cards);
        // 0 is the refused refresh's status, passed to onFailure unchanged.
        assertEquals(Integer.valueOf(0), cards.await().error);
    }

    // The callbacks' checks: a status other than 1 and a status 1 without "result" are failures.
    @Test
    public void answersWithoutSuccessOrResultFail() throws Exception {
        TestServer.signIn();
        Answer<JSONObject> deleted = new Answer<>();
        WarplyManager.deleteCard(new WarplyDeleteCardRequest().setToken("no-such-card"), deleted);
        // The server answers the unknown token with a status other than 1, which the callback
        // reports as error 2.
        assertEquals(Integer.valueOf(2), deleted.await().error);

        Answer<Object> card = new Answer<>();
        // The callbacks are called directly here with status 1 and no result key, the second
        // failure case, and both report 2, like the server-side failure above.
        new AddCardCallback(card, new WarplyAddCardRequest()).onSuccess(new JSONObject("{\"status\":1}"));
        assertEquals(Integer.valueOf(2), card.error);
        Answer<CouponList> coupons = new Answer<>();
        new CouponsHook(coupons, "sig").onSuccess(new JSONObject("{\"status\":1}"));
        assertEquals(Integer.valueOf(2), coupons.error);
    }

    // Job 37: merchants, couponsets and the user's coupons are merged and cached.
    @Test
    public void userCouponsAreMergedWithTheirCouponsets() throws Exception {
        TestServer.signIn();
        Coupon redeemed = redeemCoffee();

        CouponList coupons = userCoupons().value;
        assertEquals(1, coupons.size());
        // The merged coupon keeps the code from the redeem answer and gains its couponset's
        // description.
        assertEquals(redeemed.getCoupon(), coupons.get(0).getCoupon());
        assertEquals("5 euro off coffee", coupons.get(0).getDescription());
        // The chain leaves coupons, merchants and couponsets in the helper's caches, which setUp
        // had emptied.
        assertEquals(1, WarplyManagerHelper.getCouponList().size());
        assertTrue(WarplyManagerHelper.getMerchantList().size() > 0);
        assertTrue(WarplyManagerHelper.getCouponsets().size() > 0);
    }

    // Job 37 error path: a failed merchants call ends the chain with its status.
    @Test
    public void userCouponsChainEndsWithTheMerchantsFailure() {
        TestServer.server().reset(); // the backend no longer knows this device: HTTP 403
        // The chain's first call is the merchants one, so the caller gets that call's HTTP status,
        // 403.
        assertEquals(Integer.valueOf(403), userCoupons().error);
    }

    // Job 37's merchants call asked around a point: the center reaches the server as a JSON array.
    @Test
    public void merchantsAroundAPointSendTheCenterAsAnArray() throws Exception {
        Answer<MerchantList> near = new Answer<>();
        // No sign-in here: this call needs only the device registration, and the center goes in as
        // a list of two doubles with a distance of 500.
        WarplyManager.getMerchantsMultilingual(new WarplyMerchantsRequest().setIsMultilingual(true).setDistance(500)
                .setCenter(new ArrayList<>(Arrays.asList(37.9755, 23.7348))), near);
        assertEquals(1, near.await().value.size());
        // lastReceived returns the body the server last got for its shops endpoint, and the exact
        // text fixes the center's form as a JSON array of the two numbers.
        assertEquals("[37.9755,23.7348]", TestServer.server().lastReceived("shops").getJSONObject("location").get("center").toString());
    }

    // A contextual offer whose audience level the host left unset is redeemed like any other.
    @Test
    public void contextualOfferWithoutAudienceLevelIsRedeemed() {
        TestServer.signIn();
        Answer<JSONObject> redeem = new Answer<>();
        WarplyManager.redeemCoupon(new WarplyRedeemCouponRequest().setCouponsetUuid("cs-coffee-0001").setCommunicationUuid("cmp-gift-0001")
                .setHasContextualOffer(true).setUserMsisdn("6900000001").setOfferAudienceLevel(null), redeem);
        assertEquals(1, redeem.await().value.optInt("status"));
    }

    // Job 37 after a 401: the merged chain starts again from merchants, so the coupons still come merged.
    @Test
    public void mergedChainRestartsAfterRefresh() throws Exception {
        TestServer.signIn();
        redeemCoffee();
        TestServer.server().expireTokens();

        CouponList coupons = userCoupons().value;
        assertEquals(1, coupons.size());
        assertEquals("Coffee coupon", coupons.get(0).getName());
        assertEquals(1, WarplyManagerHelper.getCouponList().size());
        assertTrue(WarplyManagerHelper.getMerchantList().size() > 0);
    }

    // Job 38: public and personalized campaigns are merged and sorted; answered questionnaires are left out.
    @Test
    public void campaignsAreMergedSortedAndFiltered() throws Exception {
        TestServer.signIn();
        // The cached consumer's profile_metadata marks the questionnaire as answered, which the
        // filtering checked below depends on.
        WarplyManagerHelper.setConsumerInternal(new Consumer(new JSONObject("{\"profile_metadata\":{\"answered\":true}}")));

        Answer<CampaignList> campaigns = new Answer<>();
        WarplyManager.getCampaigns(new WarplyGetCampaignsRequest().setLanguage("en"), campaigns);
        ArrayList<String> delivered = new ArrayList<>();
        for (Campaign c : campaigns.await().value) delivered.add(c.getSessionUUID());
        // Four of the five campaigns the server knows are delivered, in this fixed order, and the
        // answered questionnaire's campaign is the one left out.
        assertEquals(Arrays.asList("cmp-home-0001", "cmp-gift-0001", "cmp-more-0001", "cmp-pace-0001"), delivered);
        // The unfiltered set of all 5 campaigns is still cached in full.
        assertEquals(5, WarplyManagerHelper.getCampaignListAll().size());
    }

    // Job 35: the customer state reaches the consumer's profile through consumerIntegration.
    @Test
    public void customerStateIsSentToTheConsumerProfile() throws Exception {
        TestServer.signIn();
        CustomerStateModel state = new CustomerStateModel();
        state.setNonTelco(true);
        state.setAcceptedConsent(true);
        state.setGuid("g1");
        state.setMsisdnList(new ArrayList<>(Arrays.asList("6900000001")));
        // Cleared so that the wait below reacts only to logs written by this save.
        ShadowLog.clear();
        WarplyManagerHelper.saveCustomerState(state);
        // The wait ends on any log mentioning CUSTOMER STATE, success or not, and then the success
        // line is required, so a failure fails the test at once instead of running out the wait.
        TestServer.await(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("CUSTOMER STATE")));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("CUSTOMER STATE SUCCESS")));

        Answer<Consumer> consumer = new Answer<>();
        WarplyManager.getConsumer(new WarplyConsumerRequest(), consumer);
        // profile_metadata comes back as JSON text and is parsed here to check that guid and
        // nonTelco were stored.
        JSONObject metadata = new JSONObject(consumer.await().value.getProfileMetadata());
        assertEquals("g1", metadata.getString("guid"));
        assertTrue(metadata.getBoolean("nonTelco"));
    }

    // Job 36: the background worker refreshes the consumer (non-telco flag) and then the campaigns.
    @Test
    public void backgroundRefreshStoresNonTelcoAndCampaigns() {
        TestServer.signIn();
        Answer<JSONObject> integrated = new Answer<>();
        // Sets the non-telco flag on the server first, so the worker's consumer refresh has a
        // value to read back.
        WarplyManager.consumerIntegration(new WarplyIntegrationRequest().setIsNoTelco(true), integrated);
        assertNotNull(integrated.await().value);
        // Runs the androidx.startup initializers, which set up WorkManager so that getInstance
        // below finds an instance.
        Robolectric.setupContentProvider(InitializationProvider.class);

        WorkManager.getInstance(mApp).enqueue(OneTimeWorkRequest.from(EventQuestionnaireService.class));
        // The worker has finished the campaigns once the helper caches all 5, and by then the
        // non-telco flag must already be stored locally.
        TestServer.await(() -> WarplyManagerHelper.getCampaignListAll().size() == 5);
        assertTrue(WarpUtils.getUserNonTelco(mApp));
    }

    // Job 26: a coupon shared by one user is accepted by another through handleSharing's dialogs.
    @Test
    public void sharedCouponIsAcceptedThroughTheDialog() throws Exception {
        TestServer.signIn();
        Coupon coupon = redeemCoffee();
        Answer<JSONObject> shared = new Answer<>();
        WarplyManager.cosmoteCouponSharing(new CosmoteCouponSharingRequest().setCoupon(coupon.getCoupon())
                .setSender("6900000001").setReceiver("6912345678"), shared);
        // The sharing answer's result holds the sharing_id that handleSharing needs later.
        String sharingId = shared.await().value.getJSONObject("result").getString("sharing_id");

        Answer<JSONObject> registered = new Answer<>();
        // A second user is registered with the receiver's msisdn, to be the one who accepts the
        // share.
        WarplyManager.register(new WarplyRegisterRequest().setId("nikos@example.com").setPassword("pw")
                .setMsisdn("6912345678"), registered);
        assertEquals(1, registered.await().value.optInt("status"));

        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // AppCompat dialogs need an AppCompat theme, and it is set before setup runs onCreate.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        AppCompatActivity activity = controller.setup().get();
        WarplyManagerHelper.handleSharing(activity, sharingId);
        // The offer dialog appears only after handleSharing's request returns, so the test polls
        // for it.
        TestServer.await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // The offer dialog's message must name the coupon, Coffee coupon.
        assertTrue(((TextView) offer.findViewById(android.R.id.message)).getText().toString().contains("Coffee coupon"));

        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting replaces the offer with a second dialog, and the wait ends once the latest
        // dialog is a different one.
        TestServer.await(() -> ShadowDialog.getLatestDialog() != offer);
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.cos_dlg_positive_button_text),
                ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        // After the acceptance the user coupons call returns exactly one coupon.
        assertEquals(1, userCoupons().value.size());
    }
}
