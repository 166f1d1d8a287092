/*
 * Builds the loyalty screen: a greeting, a rewards-wallet card, and two horizontal carousels that
 * split the shared campaign list by offer category into gifts_for_you and more_for_you. Each
 * carousel is filled once in onViewCreated. Each forwards taps through its adapter's click stream
 * to a router that opens a telco flow, a couponset, or a WarpViewActivity page, depending on the
 * campaign's extra fields and type. Taps on the wallet card and on the second and third more icons
 * start their own activities through onClick.
 */
package ly.warp.sdk.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ly.warp.sdk.R;
import ly.warp.sdk.activities.GiftsForYouActivity;
import ly.warp.sdk.activities.LoyaltyWallet;
import ly.warp.sdk.activities.MoreForYouActivity;
import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.utils.WarpJSONParser;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.views.adapters.ProfileCampaignAdapter;

import org.json.JSONObject;

public class LoyaltyFragment extends Fragment implements View.OnClickListener {

    private RecyclerView mRecyclerDeals;
    private RecyclerView mRecyclerGifts;
    private RecyclerView mRecyclerMore;
    private ProfileCampaignAdapter mAdapterDeals;
    private ProfileCampaignAdapter mAdapterGifts;
    private ProfileCampaignAdapter mAdapterMore;
    private ImageView mIvMoreDeals;
    private ImageView mIvMoreGifts;
    private ImageView mIvMore;
    private ConstraintLayout mClRewardsWallet;
    private ConstraintLayout mClDealsOuter;
    private ConstraintLayout mClGiftsOuter;
    private ConstraintLayout mClMoreOuter;
    private TextView mTvUsername;

    public static Fragment newInstance() {
        return new LoyaltyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_loyalty, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mClRewardsWallet = view.findViewById(R.id.cl_rewards_wallet);
        mClRewardsWallet.setOnClickListener(this);

        mTvUsername = view.findViewById(R.id.tv_name);
        // The name is shown only when a consumer exists, joined as first name, space, last name
        // into the cos_profile_name format.
        if(WarplyManagerHelper.getConsumer() != null)
        mTvUsername.setText(String.format(getResources().getString(R.string.cos_profile_name),
                WarplyManagerHelper.getConsumer().getFirstName() + " "
                        + WarplyManagerHelper.getConsumer().getLastName()));

        mIvMoreDeals = view.findViewById(R.id.iv_more);
        mIvMoreDeals.setOnClickListener(this);

        mIvMoreGifts = view.findViewById(R.id.iv_more2);
        mIvMoreGifts.setOnClickListener(this);

        mIvMore = view.findViewById(R.id.iv_more3);
        mIvMore.setOnClickListener(this);

        //  Show Gifts for You only if there are any campaigns.
        mClGiftsOuter = view.findViewById(R.id.cl_recycler_inner2);
        mRecyclerGifts = view.findViewById(R.id.rv_gifts);
        // The section is hidden only when the whole campaign list is null or empty; if campaigns
        // exist but none match the category, the carousel stays visible with an empty adapter.
        if(WarplyManagerHelper.getCampaignList() != null && WarplyManagerHelper.getCampaignList().size() > 0) {
            String offerCategory = "gifts_for_you";
            CampaignList campaignList = new CampaignList();
            for (Campaign campaign : WarplyManagerHelper.getCampaignList()) {
                // The match is exact and case-sensitive, and every campaign needs a non-null offer
                // category for equals to be called on it.
                if(campaign.getOfferCategory().equals(offerCategory)) {
                    campaignList.add(campaign);
                }
            }
            mRecyclerGifts.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            mAdapterGifts = new ProfileCampaignAdapter(getContext(), campaignList);
            mRecyclerGifts.setAdapter(mAdapterGifts);
            // Routing order: a telco type in the extra fields wins, then a coupon campaign type
            // opens its couponset, and anything else opens the campaign URL in WarpViewActivity.
            // For example, extra fields {"type":"telco"} open the telco flow even when the
            // campaign type is coupon.
            mAdapterGifts.getPositionClicks().doOnNext(item -> {
                try {
                    JSONObject extraFields = WarpJSONParser.getJSONFromString(item.getExtraFields());
                    // A null parse result skips the telco check and falls through to the campaign
                    // type test.
                    if(extraFields != null) {
                        if(extraFields.has("type")) {
                            if (extraFields.optString("type").equals("telco")) {
                                WarplyManagerHelper.openTelco(getContext(), item);
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    startActivity(WarpViewActivity.createIntentFromURL(getContext(), WarplyManagerHelper.constructCampaignUrl(item)));
                    return;
                }
                // Reached when no telco type was found and nothing threw.
                if(item.getType().equals("coupon")) {
                    WarplyManagerHelper.openCouponset(getContext(), item);
                }
                else {
                    startActivity(WarpViewActivity.createIntentFromURL(getContext(), WarplyManagerHelper.constructCampaignUrl(item)));
                }
            }).doOnError(throwable -> {
            }).subscribe();
        }
        else {
            // GONE is used so the empty section takes no space in the layout.
            mClGiftsOuter.setVisibility(View.GONE);
        }

        //  Show More for You only if there are any campaigns.
        mClMoreOuter = view.findViewById(R.id.cl_recycler_inner3);
        mRecyclerMore = view.findViewById(R.id.rv_more);
        // Same gate and filter as the gifts section, applied to the more_for_you category; the
        // campaign list is read again rather than shared.
        if(WarplyManagerHelper.getCampaignList() != null && WarplyManagerHelper.getCampaignList().size() > 0) {
            String offerCategory = "more_for_you";
            CampaignList campaignList = new CampaignList();
            for (Campaign campaign : WarplyManagerHelper.getCampaignList()) {
                if(campaign.getOfferCategory().equals(offerCategory)) {
                    campaignList.add(campaign);
                }
            }
            mRecyclerMore.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            mAdapterMore = new ProfileCampaignAdapter(getContext(), campaignList);
            mRecyclerMore.setAdapter(mAdapterMore);
            // Uses the same telco, coupon and web-view routing as the gifts carousel, so a change
            // to one router should be mirrored in the other.
            mAdapterMore.getPositionClicks().doOnNext(item -> {
                try {
                    JSONObject extraFields = WarpJSONParser.getJSONFromString(item.getExtraFields());
                    if(extraFields != null) {
                        if(extraFields.has("type")) {
                            if (extraFields.optString("type").equals("telco")) {
                                WarplyManagerHelper.openTelco(getContext(), item);
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    startActivity(WarpViewActivity.createIntentFromURL(getContext(), WarplyManagerHelper.constructCampaignUrl(item)));
                    return;
                }
                if(item.getType().equals("coupon")) {
                    WarplyManagerHelper.openCouponset(getContext(), item);
                }
                else {
                    startActivity(WarpViewActivity.createIntentFromURL(getContext(), WarplyManagerHelper.constructCampaignUrl(item)));
                }
            }).doOnError(throwable -> {
            }).subscribe();
        }
        else {
            mClMoreOuter.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // Each branch maps a header view id to one activity started with no extras.
        if(view.getId() == R.id.cl_rewards_wallet) {
            startActivity(new Intent(getContext(), LoyaltyWallet.class));
        }
        else if(view.getId() == R.id.iv_more2) {
            startActivity(new Intent(getContext(), GiftsForYouActivity.class));
        }
        else if(view.getId() == R.id.iv_more3) {
            startActivity(new Intent(getContext(), MoreForYouActivity.class));
        }
    }
}
