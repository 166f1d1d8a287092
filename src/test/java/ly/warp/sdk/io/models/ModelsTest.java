/*
 * Feeds hand-written JSON answers through the SDK's response hooks and model constructors, then
 * checks what the models expose. It covers values copied through, missing keys turned into empty
 * text or zero, non-object list entries dropped, and the count and lookup helpers of the lists.
 * Each hook is called directly with a parsed JSONObject and writes its outcome into a Capture, so
 * no network or thread is involved and assertions follow at once. The last two tests push models
 * through a Parcel and through Java object streams and check that the JSON-backed fields survive
 * both.
 */
package ly.warp.sdk.io.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ly.warp.sdk.io.callbacks.AddressHook;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.callbacks.CampaignsHook;
import ly.warp.sdk.io.callbacks.CouponsHook;
import ly.warp.sdk.io.callbacks.CouponsetsHook;
import ly.warp.sdk.io.callbacks.NewCampaignsHook;
import ly.warp.sdk.io.callbacks.PacingDetailsHook;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The models against the shapes the server sends, handed over by the SDK's own hooks, and the
 * Intent extras that carry the Serializable models between screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    /** Keeps what a hook hands to its listener. */
    private static final class Capture<T> implements CallbackReceiver<T> {
        /**
         * Set by onSuccess and null until a hook succeeds; a reused Capture keeps the previous
         * answer until the next success overwrites it.
         */
        T result;
        /**
         * Boxed so that null means no failure was reported, unlike an int whose default 0 could be
         * a real error code.
         */
        Integer failure;

        @Override
        public void onSuccess(T result) {
            this.result = result;
        }

        @Override
        public void onFailure(int errorCode) {
            failure = errorCode;
        }
    }

    /**
     * Lets the tests write JSON with single quotes inside Java strings: every ' becomes ", so
     * {'status':1} parses as {"status":1}, and a value can therefore never hold a literal
     * apostrophe.
     */
    private static JSONObject json(String text) throws JSONException {
        return new JSONObject(text.replace('\'', '"'));
    }

    @Test
    public void couponsResultKeepsDiscountAsTextAndMissingKeysEmpty() throws JSONException {
        Capture<CouponList> c = new Capture<>();
        // The hook gets the answer body as the network layer would hand it over; the second coupon
        // carries only coupon and status, to show how absent keys come back.
        new CouponsHook(c, "sig").onSuccess(json("{'status':1,'result':["
                + "{'coupon':'C1','couponset_uuid':'cs1','status':1,'discount':5.5,'expiration':'2030-01-31 10:00'},"
                + "{'coupon':'C2','status':0}]}"));

        assertEquals(2, c.result.size());
        Coupon first = c.result.get(0);
        assertEquals("C1", first.getCoupon());
        assertEquals(1, first.getStatus());
        // The number 5.5 in the JSON comes back as text, so it is parsed back to a float and
        // compared with zero tolerance.
        assertEquals(5.5f, Float.parseFloat(first.getDiscount()), 0f);
        assertEquals("2030-01-31 10:00", first.getExpiration());
        // UserCouponsMergeCallback calls equals on the couponset uuid without a null check.
        assertEquals("", c.result.get(1).getCouponsetUuid());
        // The list keeps the signature string that was passed to the hook's constructor.
        assertEquals("sig", c.result.getRequestSignature());
    }

    @Test
    public void couponsetsComeFromTheContextsMappCoupon() throws JSONException {
        Capture<CouponsetsList> c = new Capture<>();
        // Couponsets are read from context.MAPP_COUPON, not from result as coupons are.
        new CouponsetsHook(c, "sig").onSuccess(json("{'status':1,'context':{'MAPP_COUPON':["
                + "{'uuid':'cs1','name':'Coffee','discount':10,'img_preview':'http://img','merchant_uuid':'m1'}]}}"));

        Couponset set = c.result.get(0);
        assertEquals("cs1", set.getUuid());
        // The integer 10 comes back as the text "10", since getDiscount returns a String here too.
        assertEquals("10", set.getDiscount());
        assertEquals("m1", set.getMerchantUuid());
    }

    @Test
    public void newCampaignsBecomeCampaignsAndMissingJsonBecomesEmptyText() throws JSONException {
        Capture<CampaignList> c = new Capture<>();
        // The second campaign has only its uuid, so it shows the defaults for every other field
        // read below.
        new NewCampaignsHook(c, "sig").onSuccess(json("{'status':1,'context':{'MAPP_CAMPAIGNING':{'campaigns':["
                + "{'communication_uuid':'u1','communication_category':'gifts_for_you','campaign_type':'coupon',"
                + "'sorting':2,'is_new':true,'index_url':'http://c/1','extra_fields':{'ccms_offer':'true'},"
                + "'settings':{'couponset':'cs1'}},"
                + "{'communication_uuid':'u2'}]}}}"));

        Campaign full = c.result.get(0);
        // communication_uuid of this answer shape is read back through getSessionUUID, the same
        // getter the inbox shape fills from session_uuid.
        assertEquals("u1", full.getSessionUUID());
        assertEquals("gifts_for_you", full.getOfferCategory());
        assertEquals("coupon", full.getType());
        assertEquals(2, full.getSorting());
        assertTrue(full.getIsNew());
        // extra_fields and settings are kept as JSON text and re-parsed here; settings is what
        // getCampaignTypeSettings returns.
        assertEquals("true", new JSONObject(full.getExtraFields()).getString("ccms_offer"));
        assertEquals("cs1", new JSONObject(full.getCampaignTypeSettings()).getString("couponset"));
        Campaign bare = c.result.get(1);
        // Absent objects come back as empty strings, which new JSONObject rejects, so a caller
        // must check for empty text before parsing.
        assertEquals("", bare.getOfferCategory());
        assertEquals("", bare.getType());
        assertEquals("", bare.getExtraFields());
        assertEquals("", bare.getCampaignTypeSettings());
    }

    @Test
    public void inboxCampaignsAreFoundByUuidAndCountedWhenUnread() throws JSONException {
        Capture<CampaignList> c = new Capture<>();
        // Here MAPP_CAMPAIGNING is itself the array, whereas NewCampaignsHook reads a campaigns
        // array inside an object.
        new CampaignsHook(c, "sig").onSuccess(json("{'status':1,'context':{'MAPP_CAMPAIGNING':["
                + "{'session_uuid':'s1','is_new':true,'offer_category':'pacing','extra_fields':{'type':'telco'}},"
                + "{'session_uuid':'s2','is_new':false}]}}"));

        assertEquals(2, c.result.size());
        assertTrue(c.result.containsUuid("s2"));
        assertFalse(c.result.containsUuid("s3"));
        // Only s1 has is_new true, so 1 of the 2 campaigns counts as unread.
        assertEquals(1, c.result.getUnreadCampaignsCount());
        assertEquals("telco", new JSONObject(c.result.get(0).getExtraFields()).getString("type"));

        // CampaignsHook checks no status, so an error answer gives an empty list.
        new CampaignsHook(c, "sig").onSuccess(json("{'status':0}"));
        // The same Capture is reused; if the second call had not delivered, the old list of 2
        // would still be there, so size 0 shows the empty list replaced it.
        assertEquals(0, c.result.size());
    }

    @Test
    public void resultListsKeepObjectEntriesAndMetadataAsText() throws JSONException {
        Capture<AddressList> c = new Capture<>();
        // The bare number 7 in result is skipped, so two entries give a list of one, whose item is
        // a JSONObject read with getString.
        new AddressHook(c, "sig").onSuccess(json("{'status':1,'result':[{'uuid':'a1','friendly_name':'Home'},7]}"));
        assertEquals(1, c.result.size());
        assertEquals("Home", c.result.get(0).getString("friendly_name"));

        // SharingList is built straight from the whole answer by its constructor, without a hook,
        // and keeps transaction_metadata as JSON text.
        SharingList sharings = new SharingList(json("{'status':1,'result':[{'sharing_type':'sent',"
                + "'date':'2024-05-01 09:30','transaction_metadata':{'receiver_msisdn':'6900000002'}}]}"), "sig");
        assertEquals("6900000002", new JSONObject(sharings.get(0).getTransactionMetadata()).getString("receiver_msisdn"));
        // An answer with status 1 and no result array gives an empty CardList rather than an
        // exception.
        assertEquals(0, new CardList(json("{'status':1}"), "sig").size());
    }

    @Test
    public void pacingReadsTheMonthAndGivesZerosForMissingLevels() throws JSONException {
        Capture<PacingDetails> c = new Capture<>();
        // meters, month, value and goal are nested objects read down to doubles: value 120.5 and
        // goal 100.
        new PacingDetailsHook(c, "sig").onSuccess(json("{'status':1,'result':{'meters':{'month':{'value':120.5,'goal':100}}}}"));
        assertEquals(120.5, c.result.getMeters().getMonth().getValue(), 0);
        assertEquals(100, c.result.getMeters().getMonth().getGoal(), 0);

        // PacingDetailsCallback reads meters and month without a null check.
        new PacingDetailsHook(c, "sig").onSuccess(json("{'status':1}"));
        // With no result at all, getMeters and getMonth still return objects, and the goal reads
        // 0.
        assertEquals(0, c.result.getMeters().getMonth().getGoal(), 0);
    }

    @Test
    public void geoFenceHoldsPointsWithinItsRadius() throws JSONException {
        WarpGeoFence fence = new WarpGeoFence(json("{'lat':37.9838,'lon':23.7275,'radius':1000}"));
        // All three probes share the center's longitude, so only the latitude moves a point away
        // from the center.
        assertTrue(fence.isInsideFence(37.9838, 23.7275));
        assertTrue(fence.isInsideFence(37.9900, 23.7275));   // about 690 m north
        assertFalse(fence.isInsideFence(38.0020, 23.7275));  // about 2 km north
        try {
            // lat and lon alone are not enough, because the constructor reads radius as required
            // and throws JSONException without it.
            new WarpGeoFence(json("{'lat':37.9838,'lon':23.7275}"));
            throw new AssertionError("a fence without a radius must throw");
        } catch (JSONException expected) {
            // UpdateUserLocationService drops the list on this exception.
        }
    }

    @Test
    public void serializableModelsSurviveTheIntentRoundTrip() throws JSONException {
        // Each model is built from the least JSON needed for the fields checked after the trip.
        Campaign campaign = new Campaign(json("{'session_uuid':'s1','extra_fields':{'ccms_offer':'true'}}"));
        Coupon coupon = new Coupon(json("{'coupon':'C1','couponset_uuid':'cs1'}"));
        Couponset couponset = new Couponset(json("{'uuid':'cs1'}"));
        LoyaltyContextualOfferModel ccms = new LoyaltyContextualOfferModel();
        ccms.setLoyaltyCampaignId("s1");
        ccms.setEligibleAssets(new ArrayList<>(Arrays.asList("asset1")));

        Intent intent = new Intent();
        intent.putExtra("loyalty", campaign);
        intent.putExtra("coupon", coupon);
        intent.putExtra("couponset", couponset);
        intent.putExtra("ccms", ccms);
        // Through a Parcel, as between two activities, so every extra is really serialized.
        Parcel parcel = Parcel.obtain();
        // writeToParcel leaves the position at the end of what it wrote, so the position is reset
        // to 0 before createFromParcel reads it back; without the reset the read would start past
        // the data.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        // The parcel goes back to the pool only after the Intent has been rebuilt from it, and it
        // must not be used afterwards.
        parcel.recycle();

        assertEquals("s1", ((Campaign) received.getSerializableExtra("loyalty")).getSessionUUID());
        assertEquals("true", new JSONObject(((Campaign) received.getSerializableExtra("loyalty")).getExtraFields())
                .getString("ccms_offer"));
        assertEquals("C1", ((Coupon) received.getSerializableExtra("coupon")).getCoupon());
        assertEquals("cs1", ((Couponset) received.getSerializableExtra("couponset")).getUuid());
        LoyaltyContextualOfferModel ccmsBack = (LoyaltyContextualOfferModel) received.getSerializableExtra("ccms");
        assertEquals("s1", ccmsBack.getLoyaltyCampaignId());
        // The zone was never set; after the round trip it reads as empty text, not null.
        assertEquals("", ccmsBack.getZone());
        assertEquals("asset1", ccmsBack.getEligibleAssets().get(0));
    }

    @Test
    public void merchantsAndCategoriesKeepTheirJsonThroughAParcelAndJavaSerialization() throws Exception {
        JSONObject shops = json("{'status':1,'context':{'MAPP_SHOPS':{'result':["
                + "{'uuid':'m1','latitude':37.98,'longitude':23.72,'tags':['coffee'],'img':['http://img/1'],"
                + "'working_hours':{'mon':'9-17'},'product':{'sku':'p1'},'extra_fields':{'type':'cafe'},"
                + "'merchant_metadata':{'floor':1}},"
                + "{'uuid':'m2','latitude':38.0,'longitude':23.8}]}}}");
        // A typed list in one Parcel, as a list extra of merchants travels.
        Parcel parcel = Parcel.obtain();
        // writeTypedList uses each Merchant's own Parcelable writer, and createTypedArrayList
        // reads the items back in order with Merchant.CREATOR, so writer and CREATOR must agree on
        // field order.
        parcel.writeTypedList(new MerchantList(shops, "sig"));
        parcel.setDataPosition(0);
        ArrayList<Merchant> parceled = parcel.createTypedArrayList(Merchant.CREATOR);
        parcel.recycle();
        // Java serialization, as a host keeps the lists in a file.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // A second MerchantList is built from the same JSON, so the Parcel and the stream work on
        // separate objects.
        out.writeObject(new MerchantList(shops, "sig"));
        // Categories are read from context.MAPP_SHOPS.result, as merchants are; this answer has no
        // status key at all.
        out.writeObject(new MerchantCategoriesList(json("{'context':{'MAPP_SHOPS':{'result':["
                + "{'uuid':'c1','name':'Food','fields':['hours'],'children':[{'uuid':'c2'}]}]}}}"), "sig"));
        out.close();
        // Objects come back in the order they were written: merchants first, then categories.
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        MerchantList serialized = (MerchantList) in.readObject();
        MerchantCategory category = ((MerchantCategoriesList) in.readObject()).get(0);

        assertEquals("Food", category.getName());
        assertEquals("hours", category.getFields().getString(0));
        assertEquals("c2", category.getChildren().getJSONObject(0).getString("uuid"));
        // The same checks run over the parcelled list and the deserialized list, so both paths
        // must keep the tags, the images and the JSON objects.
        for (List<Merchant> merchants : Arrays.asList(parceled, serialized)) {
            Merchant first = merchants.get(0);
            assertEquals("coffee", first.getTags().get(0));
            assertEquals("http://img/1", first.getImg().get(0));
            assertEquals("9-17", first.getWorkingHours().getString("mon"));
            assertEquals("p1", first.getProduct().getString("sku"));
            assertEquals("cafe", first.getExtraFields().getString("type"));
            assertEquals(1, first.getMerchantMetadata().getInt("floor"));
            // m2 has no tags or JSON objects, so it shows that a merchant with only a uuid and
            // coordinates also survives both trips, with its longitude of 23.8.
            assertEquals("m2", merchants.get(1).getUuid());
            assertEquals(23.8, merchants.get(1).getPosition().longitude, 0);
        }
    }

}
