/*
 * Builds the home screen: three fixed option tiles, a greeting, an active-coupon counter and a
 * horizontal carousel of campaigns, all read from WarplyManagerHelper when the view is created.
 * Campaign taps arrive through the adapter's click stream and open WarpViewActivity on a URL built
 * for that campaign. A tap on the coupon card opens ActiveCouponsActivity with the current coupon
 * list. Nothing is refreshed after onViewCreated, so the counter and carousel show the data as it
 * stood at that moment.
 */
package ly.warp.sdk.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ly.warp.sdk.R;
import ly.warp.sdk.activities.ActiveCouponsActivity;
import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.views.adapters.HomeCampaignAdapter;

public class HomeFragment extends Fragment implements View.OnClickListener{

    private RecyclerView mRecyclerCampaigns;
    private HomeCampaignAdapter mAdapterCampaigns;
    private LinearLayout mLlBillPayment;
    private TextView mTvUsername;
    private TextView mTvActiveCoupons;
    private RelativeLayout mOptionOne;
    private RelativeLayout mOptionTwo;
    private RelativeLayout mOptionThree;
    private ConstraintLayout mClActiveCoupons;
    private ImageView mIvSettings;

    /**
     * Takes no arguments; all content comes from WarplyManagerHelper once the view exists.
     */
    public static Fragment newInstance() {
        return new HomeFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mOptionOne = view.findViewById(R.id.info_button);
        // Each tile reuses the same child ids, so lookups are scoped to the tile view rather than
        // to the fragment root.
        TextView tvOptionOne = mOptionOne.findViewById(R.id.option_text);
        ImageView ivOptionOne = mOptionOne.findViewById(R.id.option_icon);
        // Tile counts and icons are fixed values here, not derived from any data.
        tvOptionOne.setText("2");
        ivOptionOne.setImageResource(R.drawable.mobile_option);

        mOptionTwo = view.findViewById(R.id.info_button2);
        TextView tvOptionTwo = mOptionTwo.findViewById(R.id.option_text);
        ImageView ivOptionTwo = mOptionTwo.findViewById(R.id.option_icon);
        tvOptionTwo.setText("1");
        ivOptionTwo.setImageResource(R.drawable.phone_option);

        mOptionThree = view.findViewById(R.id.info_button3);
        TextView tvOptionThree = mOptionThree.findViewById(R.id.option_text);
        ImageView ivOptionThree = mOptionThree.findViewById(R.id.option_icon);
        tvOptionThree.setText("1");
        ivOptionThree.setImageResource(R.drawable.tv_option);

        mClActiveCoupons = view.findViewById(R.id.cl_coupon);
        mTvActiveCoupons = mClActiveCoupons.findViewById(R.id.tv_active_coupons);
        // The counter is the coupon list size formatted into the string resource, so three coupons
        // give "3"; the list must already be non-null at this point.
        mTvActiveCoupons.setText(String.format(getResources().getString(R.string.cos_active_coupons),
                String.valueOf(WarplyManagerHelper.getCouponList().size())));
        mClActiveCoupons.setOnClickListener(this);

        mLlBillPayment = view.findViewById(R.id.ll_bill_payment);
        mLlBillPayment.setOnClickListener(this);

        mIvSettings = view.findViewById(R.id.iv_settings);
        mIvSettings.setOnClickListener(this);


        mTvUsername = view.findViewById(R.id.welcome_user_txt);
        // Without a consumer the greeting keeps the text from the layout; otherwise first and last
        // name are joined by a single space.
        if(WarplyManagerHelper.getConsumer() != null)
        mTvUsername.setText(String.format(getResources().getString(R.string.welcome_user),
                WarplyManagerHelper.getConsumer().getFirstName() + " "
                        + WarplyManagerHelper.getConsumer().getLastName()));


        mRecyclerCampaigns = view.findViewById(R.id.rv_home_campaigns);
        mRecyclerCampaigns.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Only campaigns stored under the homescreen key of the unique campaign map are shown.
        mAdapterCampaigns = new HomeCampaignAdapter(getContext(), WarplyManagerHelper.getUniqueCampaignList().get("homescreen"));
        mRecyclerCampaigns.setAdapter(mAdapterCampaigns);
        // Every emitted campaign opens WarpViewActivity on the URL that constructCampaignUrl
        // builds for it.
        mAdapterCampaigns.getPositionClicks().doOnNext(item -> {
            startActivity(WarpViewActivity.createIntentFromURL(getContext(), WarplyManagerHelper.constructCampaignUrl(item)));
        }).doOnError(throwable -> {
        }).subscribe();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.cl_coupon) {
            Intent intent = new Intent(getContext(), ActiveCouponsActivity.class);
            // The list travels under the extra key couponlist, which the receiving activity must
            // read under the same name.
            intent.putExtra("couponlist", WarplyManagerHelper.getCouponList());
            startActivity(intent);
        }
    }
}
