/*
 * A detail screen for one couponset, passed as the "couponset" intent extra, together with a
 * loyalty campaign ("loyalty") and an optional contextual offer ("ccms"). It shows the name, the
 * HTML description, collapsible HTML terms and an image; users flagged as non-telco get a dialog
 * whose button leaves the screen. Tapping redeem sends a redeem request, either plain or, when an
 * offer is present, with every offer field and the user's number. The callback hides the spinner
 * and picks a dialog by status. On success it builds a Coupon from the result and reloads user
 * coupons and campaigns on a background thread; a successful campaign reload enqueues an
 * EventCampaignService job.
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ly.warp.sdk.R;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.models.Couponset;
import ly.warp.sdk.io.models.LoyaltyContextualOfferModel;
import ly.warp.sdk.io.request.WarplyGetCampaignsRequest;
import ly.warp.sdk.io.request.WarplyRedeemCouponRequest;
import ly.warp.sdk.io.request.WarplyUserCouponsRequest;
import ly.warp.sdk.services.EventCampaignService;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.managers.WarplyManager;

import org.json.JSONObject;

public class CouponsetInfoActivity extends Activity implements View.OnClickListener {
    private ImageView mIvBack;
    private ImageView mIvCouponsetPhoto;

    private ImageView mIvTermsArrow;

    private TextView mTvCouponsetTitle;
    private TextView mTvCouponsetSubtitle;
    private TextView mTvTerms;
    private TextView mTvTermsValue;

    private Couponset mCouponset;

    private LinearLayout mLlRedeem;
    private LinearLayout mLlTerms;

    private ProgressBar mPbLoading;

    private Coupon mCoupon;

    private boolean mIsTermsShown = false;

    private AlertDialog mAlertDialogCouponset;

    private Campaign mLoyalty;
    /**
     * Stays null when the intent has no "ccms" extra, and that decides which form of redeem
     * request onClick sends.
     */
    private LoyaltyContextualOfferModel mCcms = null;

    private AlertDialog mAlertDialogNonTelco;

    private final CallbackReceiver<JSONObject> mRedeemCouponCallback = new CallbackReceiver<JSONObject>() {
        @Override
        public void onSuccess(JSONObject jsonObject) {
            mPbLoading.setVisibility(View.GONE);
            // optInt without a default gives 0 for a missing status, which falls into the generic
            // error dialog. Status 3 and status 5 get their own messages.
            int status = jsonObject.optInt("status");
            if (status == 1) {
                // The redeemed coupon is built from the "result" object, then takes its short
                // description, preview image and name from the couponset.
                mCoupon = new Coupon(jsonObject.optJSONObject("result"));
                mCoupon.setDescription(mCouponset.getShortDescription());
                mCoupon.setImage(mCouponset.getImgPreview());
                mCoupon.setName(mCouponset.getName());

                // Both reloads are started from a single new thread, one after the other; their
                // results go to mUserCouponsReceiver and mCampaignsCallback.
                Thread thread = new Thread(() -> {
                    if (!Thread.currentThread().isInterrupted()) {
                        WarplyManager.getUserCouponsWithCouponsets(new WarplyUserCouponsRequest(), mUserCouponsReceiver);
                        WarplyManager.getCampaigns(new WarplyGetCampaignsRequest().setLanguage("en"), mCampaignsCallback);
                    }
                });
                thread.start();

                // The success dialog is shown at once, without waiting for the reloads started
                // above.
                showDialog(true, status);
            } else {
                showDialog(false, status);
            }
        }

        @Override
        public void onFailure(int errorCode) {
            mPbLoading.setVisibility(View.GONE);
            // A request failure passes its error code where a status is expected, so a code equal
            // to 3 or 5 would pick those specific messages rather than the generic one.
            showDialog(false, errorCode);
        }
    };

    private final CallbackReceiver<CouponList> mUserCouponsReceiver = new CallbackReceiver<CouponList>() {
        @Override
        public void onSuccess(CouponList couponList) {
        }

        @Override
        public void onFailure(int errorCode) {
            Thread.currentThread().interrupt();
        }
    };

    private CallbackReceiver<CampaignList> mCampaignsCallback = new CallbackReceiver<CampaignList>() {
        @Override
        public void onSuccess(CampaignList campaignList) {
            // Each successful campaign load enqueues a new one-time EventCampaignService job
            // through WorkManager; the campaign list itself is not read here.
            OneTimeWorkRequest request =
                    new OneTimeWorkRequest.Builder(EventCampaignService.class)
                            .build();


            WorkManager.getInstance(CouponsetInfoActivity.this).enqueue(request);
        }

        @Override
        public void onFailure(int errorCode) {
            Thread.currentThread().interrupt();
        }
    };

    //COUPON INFO
    private void initViews() {

        // The non-telco dialog comes first, but the views below are still filled in behind it; its
        // button then leaves the screen.
        if (WarpUtils.getUserNonTelco(CouponsetInfoActivity.this)) {
            nonTelcoDialog();
        }

        mTvCouponsetTitle.setText(mCouponset.getName());
        // Html.fromHtml turns the description's markup into styled text; the terms below are
        // handled the same way.
        mTvCouponsetSubtitle.setText(Html.fromHtml(mCouponset.getDescription()));

        mLlTerms.setOnClickListener(this);
        // The terms text is set now, but it stays hidden until the terms row is tapped.
        mTvTermsValue.setText(Html.fromHtml(mCouponset.getTerms()));
        if (!TextUtils.isEmpty(mCouponset.getImgPreview())) {
            Glide.with(this)
                    .load(mCouponset.getImgPreview())
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(mIvCouponsetPhoto);
        } else {
            Glide.with(this)
                    .load(R.drawable.ic_cosmote_logo_horizontal_grey)
                    .into(mIvCouponsetPhoto);
        }
        mIvBack.setOnClickListener(this);
        mLlRedeem.setOnClickListener(this);
    }

    private void showDialog(boolean success, int status) {
        // A reply that comes after the user has left the screen shows nothing.
        if (isFinishing() || isDestroyed()) return;
        if (success) {
            mAlertDialogCouponset = new AlertDialog.Builder(this)
                    .setTitle(R.string.cos_dlg_success_couponset_title)
                    .setMessage(R.string.cos_dlg_success_couponset_subtitle)
                    .setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, which) -> {
                        dialog.dismiss();
                        if (success) {
                            // Closing the success dialog also leaves this screen, returning the
                            // user to the one before it.
                            onBackPressed();
                        }
                    })
                    .show();
        } else if (status == 3) {
            mAlertDialogCouponset = new AlertDialog.Builder(this)
                    .setTitle(R.string.cos_dlg_error_title)
                    .setMessage(R.string.cos_dlg_error_subtitle_non_buyable)
                    .setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .show();
        } else if (status == 5) {
            mAlertDialogCouponset = new AlertDialog.Builder(this)
                    .setTitle(R.string.cos_dlg_error_title)
                    .setMessage(R.string.cos_dlg_error_subtitle_no_points)
                    .setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .show();
        } else {
            mAlertDialogCouponset = new AlertDialog.Builder(this)
                    .setTitle(R.string.cos_dlg_error_title)
                    .setMessage(R.string.cos_dlg_error_subtitle)
                    .setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .show();
        }
    }

    private void nonTelcoDialog() {
        mAlertDialogNonTelco = new AlertDialog.Builder(this)
                .setMessage(R.string.cos_dlg_non_telco)
                .setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, which) -> {
                    dialog.dismiss();
                    // Dismissing the non-telco notice always leaves the screen, so these users
                    // never reach the redeem button.
                    onBackPressed();
                })
                .show();
    }

    //LISTENERS
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_couponset_info);

        // The "couponset" and "loyalty" extras must be present: initViews reads the couponset
        // right away, and the redeem tap reads both of them.
        mCouponset = (Couponset) getIntent().getSerializableExtra("couponset");
        mLoyalty = (Campaign) getIntent().getSerializableExtra("loyalty");
        mCcms = (LoyaltyContextualOfferModel) getIntent().getSerializableExtra("ccms");

        mIvBack = findViewById(R.id.iv_couponset_info_back);
        mTvTerms = findViewById(R.id.tv_terms);
        mTvCouponsetTitle = findViewById(R.id.textView13);
        mTvCouponsetSubtitle = findViewById(R.id.textView14);
        mIvCouponsetPhoto = findViewById(R.id.imageView6);
        mLlRedeem = findViewById(R.id.ll_get_gift);
        mPbLoading = findViewById(R.id.pb_loading);
        mLlTerms = findViewById(R.id.ll_terms_inner);
        mTvTermsValue = findViewById(R.id.tv_terms_value);
        mIvTermsArrow = findViewById(R.id.iv_terms_arrow);

        initViews();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any dialog still showing so it is not left attached to the window of a destroyed
        // activity.
        if (mAlertDialogCouponset != null) mAlertDialogCouponset.dismiss();
        if (mAlertDialogNonTelco != null) mAlertDialogNonTelco.dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_couponset_info_back) {
            onBackPressed();
        } else if (v.getId() == R.id.ll_get_gift) {
            // The spinner shows until mRedeemCouponCallback hides it; a second tap meanwhile is
            // ignored, so one redeem request is in flight at a time.
            if (mPbLoading.getVisibility() == View.VISIBLE) return;
            // Showing the spinner here is what blocks repeat taps until the callback hides it
            // again.
            mPbLoading.setVisibility(View.VISIBLE);
            if (mCcms == null) {
                // A plain redeem sends only the couponset UUID, with the loyalty campaign's
                // session UUID as the communication UUID.
                WarplyManager.redeemCoupon(new WarplyRedeemCouponRequest().setCouponsetUuid(mCouponset.getUuid()).setCommunicationUuid(mLoyalty.getSessionUUID()), mRedeemCouponCallback);
            } else {
                // A contextual-offer redeem sends the same two IDs plus the offer flag and the
                // number of the consumer cached in WarplyManagerHelper. Every offer field is then
                // copied from mCcms as it stands.
                WarplyManager.redeemCoupon(new WarplyRedeemCouponRequest()
                        .setCouponsetUuid(mCouponset.getUuid())
                        .setCommunicationUuid(mLoyalty.getSessionUUID())
                        .setHasContextualOffer(true)
                        .setUserMsisdn(WarplyManagerHelper.getConsumer().getMsisdn())
                        .setBusinessService(mCcms.getBusinessService())
                        .setOfferName(mCcms.getOfferName())
                        .setProductType(mCcms.getProductType())
                        .setProvDuration(mCcms.getProvDuration())
                        .setNoOfRecurrance(mCcms.getNoOfRecurrance())
                        .setPrice(mCcms.getPrice())
                        .setDiscount(mCcms.getDiscount())
                        .setVoiceCategory(mCcms.getVoiceCategory())
                        .setDataCategory(mCcms.getDataCategory())
                        .setMinsValue(mCcms.getMinsValue())
                        .setDataValue(mCcms.getDataValue())
                        .setProvStepValueMins(mCcms.getProvStepValueMins())
                        .setOfferAudienceLevel(mCcms.getOfferAudienceLevel())
                        .setUACIOfferTrackingCode(mCcms.getUACIOfferTrackingCode())
                        .setOfferCode1(mCcms.getOfferCode1())
                        .setScore(mCcms.getScore())
                        .setZone(mCcms.getZone())
                        .setWave(mCcms.getWave())
                        .setValidity(mCcms.getValidity())
                        .setTreatmentCode(mCcms.getTreatmentCode()), mRedeemCouponCallback);
            }
        } else if (v.getId() == R.id.ll_terms_inner) {
            // The flag, the terms visibility and the arrow icon change together. The flag starts
            // false, so the first tap expands the terms and shows the up arrow.
            if (mIsTermsShown) {
                mIsTermsShown = false;
                mTvTermsValue.setVisibility(View.GONE);
                mIvTermsArrow.setImageDrawable(getDrawable(R.drawable.ic_down_dark));
            } else {
                mIsTermsShown = true;
                mTvTermsValue.setVisibility(View.VISIBLE);
                mIvTermsArrow.setImageDrawable(getDrawable(R.drawable.ic_up_dark));
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Same ViewPump wrapping as the share screen, so inflated views pass through its
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
