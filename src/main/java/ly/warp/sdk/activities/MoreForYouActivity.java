/*
 * Shows a vertical list of "more_for_you" loyalty campaigns followed by standalone CCMS offers,
 * and opens the matching screen when a row is tapped. onCreate filters the shared campaign list
 * from WarplyManagerHelper into mValuesList, collects CCMS offers that have no linked loyalty
 * campaign into mContextualList, and merges both into mData as MergedMore rows of type 1 or 2.
 * Only after that does initViews bind the adapter. From onStart to onStop the activity is
 * registered on the default EventBus, and onMessageEvent reruns the same steps and replaces the
 * adapter when campaigns or offers arrive. On a click, the campaign's extra-fields JSON decides
 * between the telco screen, a CCMS web view and the plain campaign web view.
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

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.LoyaltyContextualOfferModel;
import ly.warp.sdk.io.models.LoyaltySDKFirebaseEventModel;
import ly.warp.sdk.io.models.MergedMore;
import ly.warp.sdk.utils.WarpJSONParser;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.managers.WarplyEventBusManager;
import ly.warp.sdk.views.adapters.MergedMoreAdapter;
import ly.warp.sdk.views.adapters.MoreCampaignAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that the back icon and the popup-close icon share one
 * onClick.
 */
public class MoreForYouActivity extends Activity implements View.OnClickListener{

    /**
     * Campaigns kept by filterItems, which clears and refills this list on each call;
     * mergeDatasets turns each one into a type 1 row.
     */
    private ArrayList<Campaign> mValuesList = new ArrayList<>();
    /**
     * Offers shown as their own type 2 rows: only those whose loyalty campaign id is empty or "NA"
     * and whose zone matches the more-for-you zone string.
     */
    private ArrayList<LoyaltyContextualOfferModel> mContextualList = new ArrayList<>();
    private MoreCampaignAdapter mAdapterMore;

    private ImageView mIvBack;
    private TextView mTvTitle;
    private RecyclerView mRecyclerMore;
    private LinearLayout mLlMorePopup;
    private ImageView mIvPopupClose;
    /**
     * Rows in display order, with all campaigns first and then all contextual offers; this list is
     * passed to the adapter.
     */
    private ArrayList<MergedMore> mData = new ArrayList<>();
    private MergedMoreAdapter mAdapterMergedMore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_for_you);

        mIvBack = findViewById(R.id.iv_list_close);
        mTvTitle = findViewById(R.id.textView3);
        mIvPopupClose = findViewById(R.id.iv_popup_more_close);
        mLlMorePopup = findViewById(R.id.ll_more_popup);

        mRecyclerMore = findViewById(R.id.rv_more_items);

        // filterItems has to run before mergeDatasets, which reads mValuesList, and initViews has
        // to run last because it reads the merged mData.
        filterItems();

        // The offer list is rebuilt only when the shared CCMS list is non-empty. An offer with a
        // real linked id such as "abc" is skipped here, because it appears through its linked
        // campaign row instead.
        if((WarplyManagerHelper.getCCMSLoyaltyCampaigns() != null) && (WarplyManagerHelper.getCCMSLoyaltyCampaigns().size() > 0)) {
            mContextualList.clear();
            for (LoyaltyContextualOfferModel ccmsItem : WarplyManagerHelper.getCCMSLoyaltyCampaigns()) {
                // TextUtils.isEmpty is checked first, so a null id short-circuits before
                // equals("NA") is called on it.
                if ((TextUtils.isEmpty(ccmsItem.getLoyaltyCampaignId()) || ccmsItem.getLoyaltyCampaignId().equals("NA")) &&
                        ccmsItem.getZone().equals("COSMOTE_APP_MORE4U")) {
                    mContextualList.add(ccmsItem);
                }
            }
        }

        mergeDatasets(mValuesList,mContextualList);

        initViews();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop, so each start is matched by
        // exactly one unregister; updates posted while the activity is stopped are not received.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    private void initViews(){

        mIvBack.setOnClickListener(this);
        mIvPopupClose.setOnClickListener(this);


        // When mData is empty here, no layout manager or adapter is set; onMessageEvent sets both
        // later if rows arrive.
        if(mData != null && mData.size()>0){
            mRecyclerMore.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL, false));
            mAdapterMergedMore =  new MergedMoreAdapter(this,mData);
            mRecyclerMore.setAdapter(mAdapterMergedMore);
            // Clicks arrive through the adapter's observable. doOnNext routes each row, doOnError
            // discards errors, and subscribe starts delivery. Type 1 means a campaign and type 2
            // means a CCMS offer, as set in mergeDatasets.
            mAdapterMergedMore.getPositionClicks().doOnNext(more -> {
                if(more.getDataType() == 1){
                    WarpUtils.log("MFY_CLICK "+more.getCampaign().toString());
                    EventBus.getDefault().post(new WarplyEventBusManager(new LoyaltySDKFirebaseEventModel()));
                    try {
                        JSONObject extraFields = WarpJSONParser.getJSONFromString(more.getCampaign().getExtraFields());
                        if(extraFields != null){
                            // The "type" of "telco" check comes before "ccms_offer". In both of
                            // these branches, a campaign whose session UUID matches no offer's
                            // loyalty campaign id ends the loop without starting any activity.
                            if(extraFields.has("type") && extraFields.optString("type").equals("telco")){ // Telco template
                                for(LoyaltyContextualOfferModel ccms : WarplyManagerHelper.getCCMSLoyaltyCampaigns()) {
                                    // The match key is the same one filterItems uses: the offer's
                                    // loyalty campaign id equals the campaign's session UUID.
                                    if (ccms.getLoyaltyCampaignId().equals(more.getCampaign().getSessionUUID())) {
                                        Intent campaignIntent = new Intent(this, TelcoActivity.class);
                                        campaignIntent.putExtra("ccms", ccms);
                                        campaignIntent.putExtra("loyalty", more.getCampaign());
                                        startActivity(campaignIntent);
                                        return;
                                    }
                                }
                            }else if(extraFields.has("ccms_offer") && extraFields.optString("ccms_offer").equals("true")){ // CCMS
                                for(LoyaltyContextualOfferModel ccms : WarplyManagerHelper.getCCMSLoyaltyCampaigns()) {
                                    if (ccms.getLoyaltyCampaignId().equals(more.getCampaign().getSessionUUID())) {
                                        WarpUtils.log("CCMS_CLICK "+ccms.toString());
                                        startActivity(WarpViewActivity.createIntentFromURL(this, WarplyManagerHelper.constructCcmsUrl(more.getCampaign(), ccms)));
                                        return;
                                    }
                                }
                            }else{
                                startActivity(WarpViewActivity.createIntentFromURL(this, WarplyManagerHelper.constructCampaignUrl(more.getCampaign())));
                            }
                        }
                    } catch (Exception e) {
                        startActivity(WarpViewActivity.createIntentFromURL(this, WarplyManagerHelper.constructCampaignUrl(more.getCampaign())));
                        return;
                    }
                }else if(more.getDataType() == 2){
                    Intent contextIntent = new Intent(this, ContextualActivity.class);
                    contextIntent.putExtra("ccms", more.getCCMS());
                    startActivity(contextIntent);

                }
            }).doOnError(throwable -> {
            }).subscribe();

            mAdapterMergedMore.notifyDataSetChanged();
        }else {
            // With nothing to show, the list is hidden until onMessageEvent brings rows.
            mRecyclerMore.setVisibility(View.GONE);
        }


    }

    /**
     * Clears mData, then appends campaigns as type 1 and offers as type 2 with a null campaign.
     * For example, 3 campaigns and 2 offers give 5 rows: campaigns at positions 0 to 2 and offers
     * at 3 and 4. A null or empty input adds nothing.
     */
    private void mergeDatasets(ArrayList<Campaign> campaignList, ArrayList<LoyaltyContextualOfferModel> contextualList){
        mData.clear();
        if(campaignList != null && campaignList.size() > 0){
            Log.v("MORE_FOR_YOU",String.valueOf(campaignList.size()));
            for(Campaign campaign : campaignList){
                MergedMore more = new MergedMore();
                more.setCampaign(campaign);
                more.setDataType(1);
                mData.add(more);
            }
        }
        if(contextualList != null && contextualList.size() >0){
            Log.v("CCMS",String.valueOf(contextualList.size()));
            for(LoyaltyContextualOfferModel ccmsObject : contextualList){
                MergedMore more = new MergedMore();
                more.setCampaign(null);
                more.setCCMS(ccmsObject);
                more.setDataType(2);
                mData.add(more);

            }

        }
    }

    /**
     * Keeps only campaigns whose offer category is "more_for_you", using different rules depending
     * on whether CCMS offers are loaded. With offers loaded, a campaign flagged ccms_offer "true"
     * is kept only if some offer links to it, and other campaigns are kept. With no offers, a
     * campaign whose extra fields contain a "ccms_offer" or "type" key is dropped; these are the
     * rows whose click routing needs an offer.
     */
    private void filterItems(){
        mValuesList.clear();
        // Results are collected in a local list and appended at the end, so mValuesList stays
        // empty when the shared campaign list is null or empty.
        ArrayList<Campaign> valuesList = new ArrayList<>();

        if(WarplyManagerHelper.getCampaignListAll() != null && WarplyManagerHelper.getCampaignListAll().size()>0) {
            Log.v("Got L:{"+String.valueOf(WarplyManagerHelper.getCampaignListAll().size()) +"}", " LOYALTY campaigns");

            if((WarplyManagerHelper.getCCMSLoyaltyCampaigns() != null) && (WarplyManagerHelper.getCCMSLoyaltyCampaigns().size() != 0)){

                Log.v("Got C:{"+String.valueOf(WarplyManagerHelper.getCCMSLoyaltyCampaigns().size()) +"}", " CCMS campaigns");
                // Counts only the ccms-linked campaigns that are kept, and is used just for the
                // log line below.
                int matchedCount = 0;
                for(Campaign campaign : WarplyManagerHelper.getCampaignListAll()){
                    if(campaign.getOfferCategory().equals("more_for_you")){
                        try {
                            JSONObject extraFields = WarpJSONParser.getJSONFromString(campaign.getExtraFields());
                            // In both branches, a campaign whose extra fields parse to null is not
                            // added.
                            if(extraFields != null) {
                                // A ccms_offer value other than "true", such as "false", takes the
                                // else branch and is kept. A telco-type campaign is also kept here
                                // without any matching.
                                if (extraFields.has("ccms_offer") && extraFields.optString("ccms_offer").equals("true")) {
                                    boolean isContextual = false;
                                    for (LoyaltyContextualOfferModel ccms : WarplyManagerHelper.getCCMSLoyaltyCampaigns()) {
                                        if (ccms.getLoyaltyCampaignId().equals(campaign.getSessionUUID())) {
                                            isContextual = true;
                                            break;
                                        }
                                    }
                                    if (isContextual) {
                                        valuesList.add(campaign);
                                        matchedCount++;
                                    }
                                } else {
                                    valuesList.add(campaign);
                                }
                            }
                        }catch (Exception e){
                            // A campaign whose extra fields fail to parse is still listed; when
                            // tapped, the click handler's catch opens its plain campaign URL.
                            valuesList.add(campaign);
                        }
                    }
                }
                Log.v("Got M:{"+String.valueOf(matchedCount) +"}", " Matched campaigns");
            }else {
                Log.v("Got C:{0}", " CCMS campaigns");
                for(Campaign campaign : WarplyManagerHelper.getCampaignListAll()){
                    if(campaign.getOfferCategory().equals("more_for_you")){
                        try {
                            JSONObject extraFields = WarpJSONParser.getJSONFromString(campaign.getExtraFields());
                            if(extraFields != null) {
                                // An empty object {} skips the key checks, so the campaign is
                                // kept.
                                if (extraFields.length() != 0) {
                                    if (extraFields.has("ccms_offer")) {
                                        continue;
                                    }if (extraFields.has("type")) {
                                        continue;
                                    }
                                }
                                valuesList.add(campaign);
                            }
                        }catch (Exception e){
                            valuesList.add(campaign);
                        }
                    }
                }
            }
            mValuesList.addAll(valuesList);
        }
    }


    @Override
    public void onClick(View view) {
        // The back icon simply defers to onBackPressed. The popup close hides the popup and
        // records the choice through WarpUtils.setMorePopup.
        if(view.getId() == R.id.iv_list_close){
            onBackPressed();
        }else if(view.getId() == R.id.iv_popup_more_close){
            mLlMorePopup.setVisibility(View.GONE);
            WarpUtils.setMorePopup(this,false);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context makes view inflation in this activity pass through ViewPump's
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Runs when campaigns or CCMS offers have been added, repeating the same filtering and merging
     * as onCreate, on the UI thread that the list reads on. Other events are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WarplyEventBusManager event) {

        // Either getter being non-null is enough to rebuild both the campaign rows and the offer
        // rows.
        if(event.getCcmsAdded() != null || event.getCampaignsAdded() != null){

            filterItems();

            // If the shared CCMS list is now empty, mContextualList keeps the entries from the
            // previous pass, and they are merged again.
            if((WarplyManagerHelper.getCCMSLoyaltyCampaigns() != null) && (WarplyManagerHelper.getCCMSLoyaltyCampaigns().size() > 0)) {
                mContextualList.clear();
                for (LoyaltyContextualOfferModel ccmsItem : WarplyManagerHelper.getCCMSLoyaltyCampaigns()) {
                    if ((TextUtils.isEmpty(ccmsItem.getLoyaltyCampaignId()) || ccmsItem.getLoyaltyCampaignId().equals("NA")) &&
                            ccmsItem.getZone().equals("COSMOTE_APP_MORE4U")) {
                        mContextualList.add(ccmsItem);
                    }
                }
            }

            mergeDatasets(mValuesList,mContextualList);

            // The event is delivered on the UI thread, so runOnUiThread runs the adapter swap and
            // visibility changes at once, right after mData is rebuilt.
            runOnUiThread(() -> {
                // Unlike initViews, this path sets the list VISIBLE, which undoes the GONE set
                // when the screen opened empty. Each qualifying event creates a fresh adapter and
                // a fresh click subscription.
                if(mData != null && mData.size()>0){
                    mAdapterMergedMore =  new MergedMoreAdapter(this,mData);
                    mRecyclerMore.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL, false));
                    mRecyclerMore.setVisibility(View.VISIBLE);
                    mRecyclerMore.setAdapter(mAdapterMergedMore);
                    mAdapterMergedMore.getPositionClicks().doOnNext(more -> {
                        if(more.getDataType() == 1){
                            WarpUtils.log("MFY_CLICK "+more.getCampaign().toString());
                            EventBus.getDefault().post(new WarplyEventBusManager(new LoyaltySDKFirebaseEventModel()));
                            try {
                                JSONObject extraFields = WarpJSONParser.getJSONFromString(more.getCampaign().getExtraFields());
                                if(extraFields != null){
                                    if(extraFields.has("type") && extraFields.optString("type").equals("telco")){ // Telco template
                                        for(LoyaltyContextualOfferModel ccms : WarplyManagerHelper.getCCMSLoyaltyCampaigns()) {
                                            if (ccms.getLoyaltyCampaignId().equals(more.getCampaign().getSessionUUID())) {
                                                Intent campaignIntent = new Intent(this, TelcoActivity.class);
                                                campaignIntent.putExtra("ccms", ccms);
                                                campaignIntent.putExtra("loyalty", more.getCampaign());
                                                startActivity(campaignIntent);
                                                return;
                                            }
                                        }
                                    }else if(extraFields.has("ccms_offer") && extraFields.optString("ccms_offer").equals("true")){ // CCMS
                                        for(LoyaltyContextualOfferModel ccms : WarplyManagerHelper.getCCMSLoyaltyCampaigns()) {
                                            if (ccms.getLoyaltyCampaignId().equals(more.getCampaign().getSessionUUID())) {
                                                WarpUtils.log("CCMS_CLICK "+ccms.toString());
                                                startActivity(WarpViewActivity.createIntentFromURL(this, WarplyManagerHelper.constructCcmsUrl(more.getCampaign(), ccms)));
                                                return;
                                            }
                                        }
                                    }else{
                                        startActivity(WarpViewActivity.createIntentFromURL(this, WarplyManagerHelper.constructCampaignUrl(more.getCampaign())));
                                    }
                                }
                            } catch (Exception e) {
                                startActivity(WarpViewActivity.createIntentFromURL(this, WarplyManagerHelper.constructCampaignUrl(more.getCampaign())));
                                return;
                            }
                        }else if(more.getDataType() == 2){
                            Intent contextIntent = new Intent(this, ContextualActivity.class);
                            contextIntent.putExtra("ccms", more.getCCMS());
                            startActivity(contextIntent);

                        }
                    }).doOnError(throwable -> {
                    }).subscribe();

                    mAdapterMergedMore.notifyDataSetChanged();
                }else {
                    // Hides the list again when the rebuilt data has no rows.
                    mRecyclerMore.setVisibility(View.GONE);
                }

            });
        }
    }
}
