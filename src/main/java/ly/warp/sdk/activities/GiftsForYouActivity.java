/*
 * Shows one scrolling list that merges three kinds of gift rows, read from WarplyManagerHelper's
 * shared state: filtered loyalty campaigns, de-duplicated seasonal packages and contextual offer
 * models. onCreate first filters campaigns and builds the seasonal and contextual lists, then
 * merges them into mData through mergeDatasets, and only then finds the views and calls initViews
 * to attach an adapter and subscribe to its click stream. While started, the activity is
 * registered on EventBus, and onMessageEvent reruns the same rebuild and swaps in a new adapter
 * when campaigns or CCMS models are reported as added. Clicks are dispatched on each row's data
 * type: campaign rows open a couponset, telco or web view screen, seasonal rows post a click
 * event, and contextual rows open ContextualActivity.
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.models.Couponset;
import ly.warp.sdk.io.models.LoyaltyContextualOfferModel;
import ly.warp.sdk.io.models.LoyaltyGiftsForYouOfferClickEvent;
import ly.warp.sdk.io.models.LoyaltyGiftsForYouPackage;
import ly.warp.sdk.io.models.MergedGifts;
import ly.warp.sdk.utils.WarpJSONParser;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.managers.WarplyEventBusManager;
import ly.warp.sdk.views.adapters.MergedGiftsAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

// Custom gifts-for-you screen
public class GiftsForYouActivity extends Activity implements View.OnClickListener {

    /**
     * The back arrow and the popup close icon both route to onClick, which tells them apart by
     * view id.
     */
    private ImageView mIvBack, mIvPopupClose;
    private TextView mTvTitle;
    /**
     * Popup container; the popup close icon is the only code here that changes its visibility.
     */
    private LinearLayout mLlGiftsPopup;
    /**
     * Rows shown by the list. mergeDatasets clears and refills this same object rather than
     * replacing it, and each row's data type (1, 2 or 3) decides how a click on it is handled.
     */
    private ArrayList<MergedGifts> mData = new ArrayList<>();
    private RecyclerView mRecyclerMergedGifts;
    private MergedGiftsAdapter mAdapterMergedGifts;
    /**
     * Gifts-for-you campaigns kept by filterItems, which clears this list at the start of each
     * pass.
     */
    private ArrayList<Campaign> mValuesList = new ArrayList<>();
    /**
     * Seasonal packages copied out of mHashSetSeasonalList, so their order follows the set's
     * iteration order rather than the helper's list order.
     */
    private ArrayList<LoyaltyGiftsForYouPackage> mSeasonalList = new ArrayList<>();
    /**
     * Collapses repeated seasonal packages into one entry each, judged by the package type's own
     * equals and hashCode.
     */
    private HashSet<LoyaltyGiftsForYouPackage> mHashSetSeasonalList = new HashSet<>();
    private HashMap<String, CampaignList> mUniqueGiftsList = new HashMap<>();
    /**
     * Contextual offer models that are not tied to a loyalty campaign, picked out by the id and
     * zone filter in onCreate and onMessageEvent.
     */
    private ArrayList<LoyaltyContextualOfferModel> mContextualList = new ArrayList<>();

    /**
     * Needs onCreate to have found the views and built mData first, because it dereferences the
     * views straight away and reads mData to decide whether to attach an adapter.
     */
    private void initViews() {

        mIvBack.setOnClickListener(this);
        mIvPopupClose.setOnClickListener(this);

        // With no rows at all, no adapter or layout manager is set here; onMessageEvent sets both
        // once rows arrive.
        if (mData != null && mData.size() > 0 ) {
            mRecyclerMergedGifts.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            mAdapterMergedGifts = new MergedGiftsAdapter(this, mData);
            mRecyclerMergedGifts.setAdapter(mAdapterMergedGifts);

            // Each emitted row is dispatched on its data type: 1 for a campaign, 2 for a seasonal
            // package, 3 for a contextual offer, matching the types mergeDatasets assigns.
            mAdapterMergedGifts.getPositionClicks().doOnNext(mergedGiftSet -> {

                if (mergedGiftSet.getDataType() == 1) {

                    // Campaign clicks log the campaign and post a click event with no title,
                    // package id or image set, unlike the seasonal branch, which fills those three
                    // fields.
                    WarpUtils.log("GFY_CLICK " + mergedGiftSet.getCampaign().toString());

                    EventBus.getDefault().post(new WarplyEventBusManager(new LoyaltyGiftsForYouOfferClickEvent()));

                    JSONObject jsonObjectExtraFields, jsonObject;

                    // Couponset case
                    if (mergedGiftSet.getCampaign().getType().equals("coupon")) {
                        // Coupon campaigns first look for a CCMS model whose loyalty campaign id
                        // equals the campaign's session UUID; with a match that model is passed on
                        // as an extra, without one control falls through to the plain coupon
                        // handling below.
                        if (WarplyManagerHelper.getCCMSLoyaltyCampaigns() != null && WarplyManagerHelper.getCCMSLoyaltyCampaigns().size() > 0) {

                            LoyaltyContextualOfferModel CCMS = null;

                            for (LoyaltyContextualOfferModel model : WarplyManagerHelper.getCCMSLoyaltyCampaigns()) {
                                if (model.getLoyaltyCampaignId().equals(mergedGiftSet.getCampaign().getSessionUUID())) {
                                    CCMS = model;
                                    break;
                                }
                            }

                            if (CCMS != null) {
                                try {

                                    // The campaign type settings JSON names the couponset uuid;
                                    // for example, settings holding couponset "abc" open
                                    // CouponsetInfoActivity only for the helper's couponset whose
                                    // uuid is "abc".
                                    jsonObject = WarpJSONParser.getJSONFromString(mergedGiftSet.getCampaign().getCampaignTypeSettings());

                                    if (jsonObject != null) {
                                        if (jsonObject.has("couponset")) {
                                            // Open couponset activity with the couponset uuid
                                            String couponsetUuid = jsonObject.optString("couponset");
                                            for (Couponset couponset : WarplyManagerHelper.getCouponsets()) {
                                                if (couponset.getUuid().equals(couponsetUuid)) {
                                                    Intent intent = new Intent(this, CouponsetInfoActivity.class);
                                                    intent.putExtra("couponset", couponset);

                                                    intent.putExtra("loyalty", mergedGiftSet.getCampaign());
                                                    intent.putExtra("ccms", CCMS);
                                                    startActivity(intent);
                                                    return;
                                                }
                                            }

                                        } else {
                                            // Settings without a couponset key fall back to the
                                            // campaign's web URL, opened in WarpViewActivity.
                                            startActivity(WarpViewActivity.createIntentFromURL(GiftsForYouActivity.this, WarplyManagerHelper.constructCampaignUrl(mergedGiftSet.getCampaign())));
                                        }
                                    }

                                } catch (Exception e) {
                                    // A parse or launch failure is only printed; the return below
                                    // still ends the click, so a campaign with a matched CCMS
                                    // model never reaches the plain coupon path.
                                    e.printStackTrace();
                                }
                                return;
                            }

                        }

                        // Same couponset lookup without a CCMS extra, reached when the CCMS list
                        // is null or empty or no model matches the session UUID.
                        try {

                            jsonObject = WarpJSONParser.getJSONFromString(mergedGiftSet.getCampaign().getCampaignTypeSettings());

                            if (jsonObject != null) {
                                if (jsonObject.has("couponset")) {
                                    // Open couponset activity with the couponset uuid
                                    String couponsetUuid = jsonObject.optString("couponset");
                                    for (Couponset couponset : WarplyManagerHelper.getCouponsets()) {
                                        if (couponset.getUuid().equals(couponsetUuid)) {
                                            Intent intent = new Intent(this, CouponsetInfoActivity.class);
                                            intent.putExtra("couponset", couponset);
                                            intent.putExtra("loyalty", mergedGiftSet.getCampaign());
                                            startActivity(intent);
                                            return;
                                        }
                                    }

                                } else {
                                    startActivity(WarpViewActivity.createIntentFromURL(GiftsForYouActivity.this, WarplyManagerHelper.constructCampaignUrl(mergedGiftSet.getCampaign())));
                                }
                            }

                        } catch (Exception e) {
                            // Failures here are printed and the click ends; unlike the non-coupon
                            // branch, there is no web view fallback in the catch.
                            e.printStackTrace();
                        }
                        // early return
                        return;
                    }

                    // Non-coupon campaigns are routed by their extra fields JSON, checked in this
                    // order: type telco, then ccms_offer true, then everything else. A null parse
                    // result opens nothing.
                    try {
                        jsonObjectExtraFields = WarpJSONParser.getJSONFromString(mergedGiftSet.getCampaign().getExtraFields());

                        if (jsonObjectExtraFields != null) {
                            if (jsonObjectExtraFields.has("type") && jsonObjectExtraFields.optString("type").equals("telco")) {
                                // Oppen TELCO Activity with CCMS and loyalty models
                                LoyaltyContextualOfferModel CCMS = null;
                                // Telco campaigns open TelcoActivity only when a CCMS model's
                                // loyalty campaign id matches the campaign's session UUID; without
                                // a match the click does nothing beyond the event posted above.
                                for (LoyaltyContextualOfferModel model : WarplyManagerHelper.getCCMSLoyaltyCampaigns()) {
                                    if (model.getLoyaltyCampaignId().equals(mergedGiftSet.getCampaign().getSessionUUID())) {
                                        CCMS = model;
                                        break;
                                    }
                                }

                                if (CCMS != null) {
                                    Intent intent = new Intent(this, TelcoActivity.class);
                                    intent.putExtra("ccms", CCMS);
                                    intent.putExtra("loyalty", mergedGiftSet.getCampaign());
                                    startActivity(intent);
                                }

                            } else if (jsonObjectExtraFields.has("ccms_offer") && jsonObjectExtraFields.optString("ccms_offer").equals("true")) {
                                // Open Link - add CCMS url and add CCMS offer flag in extra fields
                                LoyaltyContextualOfferModel CCMS = null;
                                // CCMS offers need the matching model because constructCcmsUrl
                                // builds the URL from both the campaign and that model; without a
                                // match nothing opens.
                                for (LoyaltyContextualOfferModel model : WarplyManagerHelper.getCCMSLoyaltyCampaigns()) {
                                    if (model.getLoyaltyCampaignId().equals(mergedGiftSet.getCampaign().getSessionUUID())) {
                                        CCMS = model;
                                        break;
                                    }
                                }

                                if (CCMS != null) {
                                    startActivity(WarpViewActivity.createIntentFromURL(GiftsForYouActivity.this, WarplyManagerHelper.constructCcmsUrl(mergedGiftSet.getCampaign(), CCMS)));
                                }

                            } else {
                                startActivity(WarpViewActivity.createIntentFromURL(GiftsForYouActivity.this, WarplyManagerHelper.constructCampaignUrl(mergedGiftSet.getCampaign())));
                            }
                        }

                    } catch (Exception e) {
                        // An exception while parsing or routing falls back to the plain campaign
                        // URL, so a malformed extra fields string still opens the campaign page.
                        startActivity(WarpViewActivity.createIntentFromURL(GiftsForYouActivity.this, WarplyManagerHelper.constructCampaignUrl(mergedGiftSet.getCampaign())));
                    }
                } else if (mergedGiftSet.getDataType() == 2) {

                    // Send event from Seasonal
                    LoyaltyGiftsForYouOfferClickEvent mModel = new LoyaltyGiftsForYouOfferClickEvent();
                    // Seasonal rows only post an event carrying the package's title, loyalty
                    // package id and image URL; no activity is started here.
                    mModel.setTitle(mergedGiftSet.getSeasonalList().getTitle());
                    mModel.setLoyaltyPackageId(mergedGiftSet.getSeasonalList().getLoyaltyPackageId());
                    mModel.setImageUrl(mergedGiftSet.getSeasonalList().getImageUrl());
                    EventBus.getDefault().post(new WarplyEventBusManager(mModel));

                } else if (mergedGiftSet.getDataType() == 3) {

                    // Open Contextual activity
                    Intent intent = new Intent(this, ContextualActivity.class);
                    // The row's CCMS model is the only extra ContextualActivity receives.
                    intent.putExtra("ccms", mergedGiftSet.getCCMS());
                    startActivity(intent);

                }

            }).doOnError(throwable -> {

            }).subscribe();
        }
    }

    // Merge CCMS, Campaigns & Seasonal datasets together for displaying them within this
    // same RecyclerView
    private void mergeDatasets(ArrayList<Campaign> offers, ArrayList<LoyaltyGiftsForYouPackage> seasonal,
                               ArrayList<LoyaltyContextualOfferModel> contextual) {

        // Clearing first makes each call a full rebuild. Rows come out in a fixed order of
        // campaigns, then seasonal packages, then contextual offers; for example, 3 campaigns, 2
        // packages and 1 offer give 6 rows, positions 0 to 2 of type 1, 3 to 4 of type 2 and 5 of
        // type 3.
        mData.clear();

        // Null or empty inputs add no rows, so mData can end up empty, a case that both initViews
        // and onMessageEvent check before building an adapter.
        if (offers != null && offers.size() > 0) {
            Log.v("GIFTS_FOR_YOU", String.valueOf(offers.size()));
            for (Campaign campaign : offers) {
                MergedGifts mergedGifts = new MergedGifts();
                // Type 1 rows carry only the campaign, which the click handler reads through
                // getCampaign.
                mergedGifts.setCampaign(campaign);
                mergedGifts.setSeasonalList(null);
                mergedGifts.setDataType(1);
                mData.add(mergedGifts);
            }
        }

        if (seasonal != null && seasonal.size() > 0) {
            Log.v("SEASONAL", String.valueOf(seasonal.size()));
            for (LoyaltyGiftsForYouPackage packageGfy : seasonal) {
                MergedGifts mergedGifts = new MergedGifts();
                mergedGifts.setCampaign(null);
                // Type 2 rows carry only the package, which the click handler reads through
                // getSeasonalList.
                mergedGifts.setSeasonalList(packageGfy);
                mergedGifts.setDataType(2);
                mData.add(mergedGifts);
            }
        }

        if (contextual != null && contextual.size() > 0) {
            Log.v("CCMS", String.valueOf(contextual.size()));
            for (LoyaltyContextualOfferModel model : contextual) {
                MergedGifts mergedGifts = new MergedGifts();
                mergedGifts.setCampaign(null);
                mergedGifts.setSeasonalList(null);
                // Type 3 rows leave campaign and package null and carry the CCMS model, which the
                // click handler reads back through getCCMS.
                mergedGifts.setCCMS(model);
                mergedGifts.setDataType(3);
                mData.add(mergedGifts);
            }
        }

    }

    // Filter all campaign list items for Gifts for you category
    private void filterItems() {

            // Using a unique ArrayList to store campaign objects
            mValuesList.clear();

            // Candidates gathered here reach mValuesList only when the helper's campaign list is
            // non-empty; otherwise mValuesList stays empty after the clear above.
            ArrayList<Campaign> unique_campaigns = new ArrayList<Campaign>();

            if (WarplyManagerHelper.getCampaignListAll() != null && WarplyManagerHelper.getCampaignListAll().size() > 0) {

                Log.v("Got L:{" + String.valueOf(WarplyManagerHelper.getCampaignListAll().size()) + "}", " LOYALTY campaigns");

                // One of two filtering rules is chosen by whether any CCMS models are loaded; both
                // keep only campaigns in the gifts_for_you offer category.
                if (WarplyManagerHelper.getCCMSLoyaltyCampaigns() != null && WarplyManagerHelper.getCCMSLoyaltyCampaigns().size() != 0) {
                    Log.v("Got C:{" + String.valueOf(WarplyManagerHelper.getCCMSLoyaltyCampaigns().size()) + "}", " CCMS campaigns");

                    int ccmsCountMatched = 0;

                    for (Campaign campaign : WarplyManagerHelper.getCampaignListAll()) {

                        if (campaign.getOfferCategory().equals("gifts_for_you")) {

                            try {

                                JSONObject jsonObject = WarpJSONParser.getJSONFromString(campaign.getExtraFields());

                                // A null parse result drops the campaign, while an exception
                                // thrown during parsing keeps it through the catch below.
                                if (jsonObject != null) {

                                    // A campaign flagged ccms_offer true is kept only when some
                                    // model's loyalty campaign id equals its session UUID, and
                                    // each kept one is counted for the log. For example, flagged
                                    // campaigns with session UUIDs A and B against models for A
                                    // only keep A and log one match.
                                    if (jsonObject.has("ccms_offer") && jsonObject.optString("ccms_offer").equals("true")) {

                                        for (LoyaltyContextualOfferModel model : WarplyManagerHelper.getCCMSLoyaltyCampaigns()) {

                                            if (model.getLoyaltyCampaignId().equals(campaign.getSessionUUID())) {
                                                unique_campaigns.add(campaign);
                                                ccmsCountMatched++;
                                                break;
                                            }

                                        }

                                    } else {
                                        // Campaigns without the flag are kept as they are,
                                        // whatever else their extra fields hold.
                                        unique_campaigns.add(campaign);
                                    }
                                }

                            } catch (Exception e) {
                                unique_campaigns.add(campaign);
                            }
                        }

                    }

                    Log.v("Got M:{" + String.valueOf(ccmsCountMatched) + "}", " Matched campaigns");

                } else {

                    // With no CCMS models, campaigns whose extra fields carry a ccms_offer or type
                    // key are skipped, which leaves out campaigns whose telco or CCMS-offer click
                    // routes could find no matching model.
                    Log.v("Got C:{0}", " CCMS campaigns");

                    for (Campaign campaign : WarplyManagerHelper.getCampaignListAll()) {

                        if (campaign.getOfferCategory().equals("gifts_for_you")) {

                            try {

                                JSONObject jsonObject = WarpJSONParser.getJSONFromString(campaign.getExtraFields());

                                if (jsonObject != null) {

                                    // has checks only the key, so any ccms_offer or type value
                                    // skips the campaign. For example, {} is kept, while
                                    // {"type":"telco"} and {"ccms_offer":"false"} are both
                                    // skipped.
                                    if (jsonObject.length() != 0) {

                                        if (jsonObject.has("ccms_offer")) {
                                            continue;
                                        }

                                        if (jsonObject.has("type")) {
                                            continue;
                                        }

                                    }

                                    unique_campaigns.add(campaign);

                                }

                            } catch (Exception e) {

                                // As in the other branch, a parse exception keeps the campaign
                                // rather than dropping it.
                                unique_campaigns.add(campaign);
                            }
                        }

                    }
                }
                // Both rules build unique_campaigns in the helper's list order, and that order
                // becomes the order of the type 1 rows.
                mValuesList.addAll(unique_campaigns);
            }
    }

    // Init layout
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gifts_for_you);

        // The data is built before any view is looked up. filterItems must run before
        // mergeDatasets, which reads the mValuesList it fills.
        filterItems();

        // Setup Seasonal items(Unique) to be added as Single row for the dynamic
        // Gifts for you list to be rendered
        if (WarplyManagerHelper.getSeasonalList() != null && WarplyManagerHelper.getSeasonalList().size() > 0) {
            // Passing the packages through the set means a package repeated in the helper's list
            // yields a single row.
            mHashSetSeasonalList.addAll(WarplyManagerHelper.getSeasonalList());
            mSeasonalList.clear();
            mSeasonalList.addAll(mHashSetSeasonalList);
        }

        // Setup CCMS Offers list
        if (WarplyManagerHelper.getCCMSLoyaltyCampaigns() != null && WarplyManagerHelper.getCCMSLoyaltyCampaigns().size() > 0) {
            mContextualList.clear();
            for (LoyaltyContextualOfferModel model : WarplyManagerHelper.getCCMSLoyaltyCampaigns()) {

                // Only models with no loyalty campaign id (empty, or the literal NA) and the gifts
                // zone become contextual rows; models that carry an id are instead matched to
                // campaigns by session UUID.
                if (TextUtils.isEmpty(model.getLoyaltyCampaignId()) || model.getLoyaltyCampaignId().equals("NA")) {
                    if (model.getZone().equals("COSMOTE_APP_GIFTS4U")) {
                        mContextualList.add(model);
                    }
                }
            }

        }

        // Merge Offers && Seasonal items to be loaded together
        mergeDatasets(mValuesList, mSeasonalList, mContextualList);


        // These lookups must come before initViews, which sets listeners on the close icons and
        // attaches the adapter to the recycler.
        mIvBack = findViewById(R.id.iv_list_close);
        mTvTitle = findViewById(R.id.textView3);

        mIvPopupClose = findViewById(R.id.iv_popup_gifts_close);
        mLlGiftsPopup = findViewById(R.id.ll_gifts_popup);

        mRecyclerMergedGifts = findViewById(R.id.rv_merged_gifts);

        // Init views
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop keeps each register matched with one
        // unregister, so events posted while the screen is stopped are not delivered to
        // onMessageEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View view) {
        // Handle close buttons
        if (view.getId() == R.id.iv_list_close) {
            // The back arrow goes through normal back handling, which finishes this activity by
            // default.
            onBackPressed();
        } else if (view.getId() == R.id.iv_popup_gifts_close) {
            mLlGiftsPopup.setVisibility(View.GONE);
            // Besides hiding the popup, reports the close to WarpUtils.setGiftsPopup with false.
            WarpUtils.setGiftsPopup(GiftsForYouActivity.this, false);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with ViewPump routes this activity's view inflation through
        // ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * This reacts only to events that report added CCMS models or campaigns. All three lists and
     * mData are rebuilt from the helper's current state, on the UI thread that the list reads on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WarplyEventBusManager event) {
        // Events carrying neither payload are ignored; the payloads are not read and serve only as
        // a trigger for a rebuild from the helper.
        if (event.getCcmsAdded() != null || event.getCampaignsAdded() != null) {

            // Same rebuild sequence as onCreate, in the same order, since mergeDatasets reads the
            // lists filled just before it.
            filterItems();

            if (WarplyManagerHelper.getSeasonalList() != null && WarplyManagerHelper.getSeasonalList().size() > 0) {
                // The set keeps the packages gathered so far, and mSeasonalList is refilled from
                // the whole set each time.
                mHashSetSeasonalList.addAll(WarplyManagerHelper.getSeasonalList());
                mSeasonalList.clear();
                mSeasonalList.addAll(mHashSetSeasonalList);
            }

            if (WarplyManagerHelper.getCCMSLoyaltyCampaigns() != null && WarplyManagerHelper.getCCMSLoyaltyCampaigns().size() > 0) {
                mContextualList.clear();
                // Same contextual filter as in onCreate: no loyalty campaign id and the gifts
                // zone.
                for (LoyaltyContextualOfferModel model : WarplyManagerHelper.getCCMSLoyaltyCampaigns()) {
                    if (TextUtils.isEmpty(model.getLoyaltyCampaignId()) || model.getLoyaltyCampaignId().equals("NA")) {
                        if (model.getZone().equals("COSMOTE_APP_GIFTS4U")) {
                            mContextualList.add(model);
                        }
                    }
                }

            }

            mergeDatasets(mValuesList, mSeasonalList, mContextualList);

            // The event is delivered on the UI thread, so runOnUiThread runs the adapter swap at
            // once.
            runOnUiThread(() -> {

                // When the rebuilt data is empty, the previous adapter stays attached and is told
                // that its rows are gone.
                if (mData != null && mData.size() > 0) {

                    // Every qualifying event replaces the adapter and layout manager, and the new
                    // adapter's click stream gets its own subscription with the same dispatch as
                    // initViews.
                    mAdapterMergedGifts = new MergedGiftsAdapter(this, mData);
                    mRecyclerMergedGifts.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
                    mRecyclerMergedGifts.setAdapter(mAdapterMergedGifts);

                    mAdapterMergedGifts.getPositionClicks().doOnNext(mergedGiftSet -> {

                        if (mergedGiftSet.getDataType() == 1) {

                            WarpUtils.log("GFY_CLICK " + mergedGiftSet.getCampaign().toString());

                            EventBus.getDefault().post(new WarplyEventBusManager(new LoyaltyGiftsForYouOfferClickEvent()));

                            JSONObject jsonObjectExtraFields, jsonObject;

                            //couponset case
                            if (mergedGiftSet.getCampaign().getType().equals("coupon")) {
                                // Same coupon routing as in initViews: a CCMS model matched by
                                // session UUID adds the ccms extra, and the return after it keeps
                                // the plain path below from running.
                                if (WarplyManagerHelper.getCCMSLoyaltyCampaigns() != null && WarplyManagerHelper.getCCMSLoyaltyCampaigns().size() > 0) {

                                    LoyaltyContextualOfferModel CCMS = null;

                                    for (LoyaltyContextualOfferModel model : WarplyManagerHelper.getCCMSLoyaltyCampaigns()) {
                                        if (model.getLoyaltyCampaignId().equals(mergedGiftSet.getCampaign().getSessionUUID())) {
                                            CCMS = model;
                                            break;
                                        }
                                    }

                                    if (CCMS != null) {
                                        try {

                                            jsonObject = WarpJSONParser.getJSONFromString(mergedGiftSet.getCampaign().getCampaignTypeSettings());

                                            if (jsonObject != null) {
                                                if (jsonObject.has("couponset")) {
                                                    // Open couponset activity with the couponset uuid
                                                    String couponsetUuid = jsonObject.optString("couponset");
                                                    // The couponset list from the helper is searched by
                                                    // uuid; the first couponset whose uuid matches
                                                    // starts CouponsetInfoActivity and ends the click.
                                                    for (Couponset couponset : WarplyManagerHelper.getCouponsets()) {
                                                        if (couponset.getUuid().equals(couponsetUuid)) {
                                                            Intent intent = new Intent(this, CouponsetInfoActivity.class);
                                                            intent.putExtra("couponset", couponset);
                                                            intent.putExtra("loyalty", mergedGiftSet.getCampaign());
                                                            intent.putExtra("ccms", CCMS);
                                                            startActivity(intent);
                                                            return;
                                                        }
                                                    }

                                                } else {
                                                    startActivity(WarpViewActivity.createIntentFromURL(GiftsForYouActivity.this,
                                                            WarplyManagerHelper.constructCampaignUrl(mergedGiftSet.getCampaign())));
                                                }
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // early return
                                        return;
                                    }

                                }

                                try {

                                    // Reached when no CCMS model matched or none are loaded; the
                                    // couponset screen opens with only the couponset and the
                                    // loyalty campaign.
                                    jsonObject = WarpJSONParser.getJSONFromString(mergedGiftSet.getCampaign().getCampaignTypeSettings());

                                    if (jsonObject != null) {
                                        if (jsonObject.has("couponset")) {
                                            // Open couponset activity with the couponset uuid
                                            String couponsetUuid = jsonObject.optString("couponset");
                                            for (Couponset couponset : WarplyManagerHelper.getCouponsets()) {
                                                if (couponset.getUuid().equals(couponsetUuid)) {
                                                    Intent intent = new Intent(this, CouponsetInfoActivity.class);
                                                    intent.putExtra("couponset", couponset);
                                                    intent.putExtra("loyalty", mergedGiftSet.getCampaign());
                                                    startActivity(intent);
                                                    return;
                                                }
                                            }

                                        } else {
                                            startActivity(WarpViewActivity.createIntentFromURL(GiftsForYouActivity.this,
                                                    WarplyManagerHelper.constructCampaignUrl(mergedGiftSet.getCampaign())));
                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // early return
                                return;
                            }


                            try {
                                // Non-coupon routing is the same as in initViews: telco first,
                                // then ccms_offer true, then the plain campaign URL.
                                jsonObjectExtraFields = WarpJSONParser.getJSONFromString(mergedGiftSet.getCampaign().getExtraFields());

                                if (jsonObjectExtraFields != null) {
                                    if (jsonObjectExtraFields.has("type") && jsonObjectExtraFields.optString("type").equals("telco")) {
                                        // Oppen TELCO Activity with CCMS and loyalty models
                                        LoyaltyContextualOfferModel CCMS = null;
                                        for (LoyaltyContextualOfferModel model : WarplyManagerHelper.getCCMSLoyaltyCampaigns()) {
                                            if (model.getLoyaltyCampaignId().equals(mergedGiftSet.getCampaign().getSessionUUID())) {
                                                CCMS = model;
                                                break;
                                            }
                                        }

                                        if (CCMS != null) {
                                            Intent intent = new Intent(this, TelcoActivity.class);
                                            intent.putExtra("ccms", CCMS);
                                            intent.putExtra("loyalty", mergedGiftSet.getCampaign());
                                            startActivity(intent);
                                        }

                                    } else if (jsonObjectExtraFields.has("ccms_offer") && jsonObjectExtraFields.optString("ccms_offer").equals("true")) {
                                        // Open Link - add CCMS url and add CCMS offer flag in extra fields
                                        LoyaltyContextualOfferModel CCMS = null;
                                        for (LoyaltyContextualOfferModel model : WarplyManagerHelper.getCCMSLoyaltyCampaigns()) {
                                            if (model.getLoyaltyCampaignId().equals(mergedGiftSet.getCampaign().getSessionUUID())) {
                                                CCMS = model;
                                                break;
                                            }
                                        }

                                        if (CCMS != null) {
                                            // Unlike the initViews handler, this branch also logs
                                            // the matched CCMS model before opening the CCMS URL.
                                            WarpUtils.log("CCMS_CLICK " + CCMS.toString());
                                            startActivity(WarpViewActivity.createIntentFromURL(GiftsForYouActivity.this, WarplyManagerHelper.constructCcmsUrl(mergedGiftSet.getCampaign(), CCMS)));
                                        }

                                    } else {
                                        startActivity(WarpViewActivity.createIntentFromURL(GiftsForYouActivity.this, WarplyManagerHelper.constructCampaignUrl(mergedGiftSet.getCampaign())));
                                    }
                                }

                            } catch (Exception e) {
                                // As in initViews, any exception falls back to the plain campaign
                                // URL.
                                startActivity(WarpViewActivity.createIntentFromURL(GiftsForYouActivity.this, WarplyManagerHelper.constructCampaignUrl(mergedGiftSet.getCampaign())));
                            }
                        } else if (mergedGiftSet.getDataType() == 2) {

                            // Send event from Seasonal
                            LoyaltyGiftsForYouOfferClickEvent mModel = new LoyaltyGiftsForYouOfferClickEvent();
                            // Seasonal clicks post the package's title, id and image, exactly as
                            // in initViews.
                            mModel.setTitle(mergedGiftSet.getSeasonalList().getTitle());
                            mModel.setLoyaltyPackageId(mergedGiftSet.getSeasonalList().getLoyaltyPackageId());
                            mModel.setImageUrl(mergedGiftSet.getSeasonalList().getImageUrl());
                            EventBus.getDefault().post(new WarplyEventBusManager(mModel));

                        } else if (mergedGiftSet.getDataType() == 3) {

                            // Open Contextual activity
                            Intent intent = new Intent(this, ContextualActivity.class);
                            // Contextual rows hand their CCMS model to ContextualActivity, as in
                            // initViews.
                            intent.putExtra("ccms", mergedGiftSet.getCCMS());
                            startActivity(intent);
                        }

                    }).doOnError(throwable -> {

                    }).subscribe();

                    // The refresh runs after setAdapter, so the list draws the rebuilt rows.
                    mAdapterMergedGifts.notifyDataSetChanged();

                } else if (mAdapterMergedGifts != null) {
                    // Reached only when the rebuild left mData empty and an adapter from an
                    // earlier build exists; with no adapter yet, nothing is refreshed.
                    mAdapterMergedGifts.notifyDataSetChanged();
                }

            });
        }
    }

}
