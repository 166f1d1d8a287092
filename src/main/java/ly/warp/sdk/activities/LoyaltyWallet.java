/*
 * Builds the user's loyalty wallet screen. It shows the profile name, photo, and either a badge or
 * a questionnaire prompt, plus a deals savings banner, a gifts banner, the active DFY codes with
 * the days left, and a list of active coupons. onCreate binds every view, sorts the active DFY
 * coupons by date string and sets up a vertical RecyclerView, then calls initViews. initViews
 * reads all data from WarplyManagerHelper's static getters and shows or hides each section. Clicks
 * go through onClick, which opens other activities or posts an event on the default EventBus
 * wrapped in WarplyEventBusManager. The questionnaire opens with request code 1000, and
 * onActivityResult refreshes the badge when it returns RESULT_OK.
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;
import io.github.inflationx.calligraphy3.TypefaceUtils;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.ActiveDFYCouponEventModel;
import ly.warp.sdk.io.models.ActiveDFYCouponModel;
import ly.warp.sdk.io.models.WarplyDealsAnalysisEventModel;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.managers.WarplyEventBusManager;
import ly.warp.sdk.views.adapters.ActiveCouponAdapter;

import org.greenrobot.eventbus.EventBus;

/**
 * The activity is its own click listener: onClick dispatches by view id for the six views
 * registered at the end of initViews.
 */
public class LoyaltyWallet extends Activity implements View.OnClickListener {

    //Views
    private ImageView mIvBack;
    private ImageView mIvProfilePhoto;
    private TextView mTvUsername;

    private TextView mTvUserBadge;
    private TextView mTvGiftsValue;
    private TextView mTvGiftsValueAll;
    private TextView mTvActiveCode;
    private TextView mTvActiveDate;
    private TextView mTvActiveTitle;
    private TextView mTvActiveCouponsHeader;

    private ConstraintLayout mClDealsBanner;
    private ConstraintLayout mClDealsView;
    private ConstraintLayout mClGiftsBanner;
    private LinearLayout mLlQuestionnaire;
    private LinearLayout mLlUserBadge;
    private TextView mTvDealsValue;
    private TextView mTvDealsValueAll;
    private LinearLayout mLlEmptyWallet;

    private ImageView mIvDealsLogo;
    private float couponDfyValue = 0;
    private RecyclerView mRecyclerCoupons;
    /**
     * Set only when the coupon list is non-empty; otherwise it stays null and the RecyclerView is
     * hidden.
     */
    private ActiveCouponAdapter mAdapterCoupons;
    /**
     * Holds the dialog shown to users flagged as non-telco; its only button closes the dialog and
     * leaves the screen.
     */
    private AlertDialog mAlertDialogNonTelco;

    /**
     * Must run after onCreate has bound every view, because it dereferences each view field. The
     * empty-wallet check at its end reads the visibilities set by the earlier sections, so those
     * sections must stay above it.
     */
    private void initViews() {
        // Showing the non-telco dialog does not stop the setup below; the whole screen is still
        // filled in behind the dialog.
        if (WarpUtils.getUserNonTelco(this)) nonTelcoDialog();
        if (WarplyManagerHelper.getCouponList() != null && WarplyManagerHelper.getCouponList().size() > 0) {
            mAdapterCoupons = new ActiveCouponAdapter(this, WarplyManagerHelper.getCouponList());
            mRecyclerCoupons.setAdapter(mAdapterCoupons);
            // Each click emitted by the adapter opens CouponInfoActivity with the clicked coupon
            // passed as the "coupon" extra.
            mAdapterCoupons.getPositionClicks()
                    .doOnNext(coupon -> {
                        Intent intent = new Intent(this, CouponInfoActivity.class);
                        intent.putExtra("coupon", coupon);
                        startActivity(intent);
                    }).doOnError(throwable -> {
            }).subscribe();
        } else {
            // A null or empty coupon list hides both the list and its header; the same condition
            // later feeds the empty-wallet check.
            mRecyclerCoupons.setVisibility(View.GONE);
            mTvActiveCouponsHeader.setVisibility(View.GONE);
        }
        // The deals banner is shown only for a positive sum. A zero or negative sum hides it, and
        // the hidden banner then counts toward showing the empty-wallet view.
        if (WarplyManagerHelper.getDealsCouponsSum() > 0) {
            mTvDealsValue.setText(String.format(getString(R.string.cos_value), String.valueOf(WarplyManagerHelper.getDealsCouponsSum())));
            // Builds text1, then the formatted sum, then text2, so the sum can be drawn bold
            // between two regular runs.
            SpannableStringBuilder SS = new SpannableStringBuilder();
            SS.append(getString(R.string.cos_wallet_text1))
                    .append(String.format(getString(R.string.cos_value), String.valueOf(WarplyManagerHelper.getDealsCouponsSum())))
                    .append(getString(R.string.cos_wallet_text2));
            CalligraphyTypefaceSpan mTypefaceSpanRegular = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/pf_square_sans_pro_regular.ttf"));
            CalligraphyTypefaceSpan mTypefaceSpanBold = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/pf_square_sans_pro_bold.ttf"));
            // The first regular run covers exactly cos_wallet_text1; for example, a 10-character
            // text1 gives the range 0 to 10.
            SS.setSpan(mTypefaceSpanRegular, 0, getString(R.string.cos_wallet_text1).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The start and end here add one for the character that cos_value adds, so the tail
            // span covers exactly text2.
            SS.setSpan(mTypefaceSpanRegular, getString(R.string.cos_wallet_text1).length() + String.valueOf(WarplyManagerHelper.getDealsCouponsSum()).length() + 1,
                    getString(R.string.cos_wallet_text1).length() + String.valueOf(WarplyManagerHelper.getDealsCouponsSum()).length() + 1 + getString(R.string.cos_wallet_text2).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The bold span starts where cos_wallet_text1 ends and covers the digits plus one more
            // character, so cos_value must add exactly one character around the number. The
            // regular span above skips that extra character too, so changing cos_value breaks
            // both spans.
            SS.setSpan(mTypefaceSpanBold, getString(R.string.cos_wallet_text1).length(), getString(R.string.cos_wallet_text1).length() + String.valueOf(WarplyManagerHelper.getDealsCouponsSum()).length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // BufferType.SPANNABLE keeps the typeface spans attached when the builder is set as
            // the text.
            mTvDealsValueAll.setText(SS, TextView.BufferType.SPANNABLE);
        } else {
            mClDealsBanner.setVisibility(View.GONE);
        }

        // The gifts banner needs both a loyalty badge and a coupon count above zero; a missing
        // badge and a zero count both hide it.
        if (WarplyManagerHelper.getLoyaltyBadge() != null) {
            if (WarplyManagerHelper.getLoyaltyBadge().getCouponCount() > 0) {
                mTvGiftsValue.setText(String.format(getString(R.string.cos_value), String.valueOf(WarplyManagerHelper.getLoyaltyBadge().getValue())));
                // Builds text3, the formatted value, text4, the count formatted with cos_value2,
                // and text5, giving five runs: regular, bold, regular, bold, regular.
                SpannableStringBuilder SS = new SpannableStringBuilder();
                SS.append(getString(R.string.cos_wallet_text3))
                        .append(String.format(getString(R.string.cos_value), String.valueOf(WarplyManagerHelper.getLoyaltyBadge().getValue())))
                        .append(getString(R.string.cos_wallet_text4))
                        .append(String.format(getString(R.string.cos_value2), String.valueOf(WarplyManagerHelper.getLoyaltyBadge().getCouponCount())))
                        .append(getString(R.string.cos_wallet_text5));
                // Each range gets its own span object, so the five ranges below do not share a
                // span instance.
                CalligraphyTypefaceSpan mTypefaceSpanRegular = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/pf_square_sans_pro_regular.ttf"));
                CalligraphyTypefaceSpan mTypefaceSpanRegular2 = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/pf_square_sans_pro_regular.ttf"));
                CalligraphyTypefaceSpan mTypefaceSpanRegular3 = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/pf_square_sans_pro_regular.ttf"));
                CalligraphyTypefaceSpan mTypefaceSpanBold = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/pf_square_sans_pro_bold.ttf"));
                CalligraphyTypefaceSpan mTypefaceSpanBold2 = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/pf_square_sans_pro_bold.ttf"));
                SS.setSpan(mTypefaceSpanRegular, 0, getString(R.string.cos_wallet_text3).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Worked example: text3 of 20 characters and value 15 give "15" of length 2, so
                // the bold run covers 20 to 23, including the one extra character, and the next
                // regular run starts at 23.
                SS.setSpan(mTypefaceSpanBold, getString(R.string.cos_wallet_text3).length(),
                        getString(R.string.cos_wallet_text3).length() + String.valueOf(WarplyManagerHelper.getLoyaltyBadge().getValue()).length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                SS.setSpan(mTypefaceSpanRegular2, getString(R.string.cos_wallet_text3).length() + String.valueOf(WarplyManagerHelper.getLoyaltyBadge().getValue()).length() + 1,
                        getString(R.string.cos_wallet_text3).length() + String.valueOf(WarplyManagerHelper.getLoyaltyBadge().getValue()).length() + 1 + getString(R.string.cos_wallet_text4).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The second bold run covers only the count's digits, with no extra character.
                // Continuing the example with an 8-character text4 and count 3, it covers 31 to
                // 32, and the last regular run starts at 32 and spans text5.
                SS.setSpan(mTypefaceSpanBold2, getString(R.string.cos_wallet_text3).length() + String.valueOf(WarplyManagerHelper.getLoyaltyBadge().getValue()).length() + 1 + getString(R.string.cos_wallet_text4).length(),
                        getString(R.string.cos_wallet_text3).length() + String.valueOf(WarplyManagerHelper.getLoyaltyBadge().getValue()).length() + 1 + getString(R.string.cos_wallet_text4).length() + String.valueOf(WarplyManagerHelper.getLoyaltyBadge().getCouponCount()).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                SS.setSpan(mTypefaceSpanRegular3, getString(R.string.cos_wallet_text3).length() + String.valueOf(WarplyManagerHelper.getLoyaltyBadge().getValue()).length() + 1 + getString(R.string.cos_wallet_text4).length() + String.valueOf(WarplyManagerHelper.getLoyaltyBadge().getCouponCount()).length(),
                        getString(R.string.cos_wallet_text3).length() + String.valueOf(WarplyManagerHelper.getLoyaltyBadge().getValue()).length() + 1 + getString(R.string.cos_wallet_text4).length() + String.valueOf(WarplyManagerHelper.getLoyaltyBadge().getCouponCount()).length() + getString(R.string.cos_wallet_text5).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mTvGiftsValueAll.setText(SS, TextView.BufferType.SPANNABLE);
            } else {
                mClGiftsBanner.setVisibility(View.GONE);
            }
        } else {
            mClGiftsBanner.setVisibility(View.GONE);
        }
        // The DFY section needs a non-null, non-empty list of active coupons; otherwise both its
        // logo and its view are hidden, and the hidden view counts toward the empty-wallet check.
        if (WarplyManagerHelper.getActiveDFYCoupons() != null) {
            if (WarplyManagerHelper.getActiveDFYCoupons().size() > 0) {
                String code;
                // With exactly one coupon, the screen shows its code and the days until its date.
                // With several, it joins the codes and uses the plural title, and the date line is
                // made visible only in this single-coupon branch.
                if (WarplyManagerHelper.getActiveDFYCoupons().size() == 1) {
                    code = WarplyManagerHelper.getActiveDFYCoupons().get(0).getCode();
                    mTvActiveTitle.setText(String.format(getString(R.string.cos_active_deals), String.valueOf(1)));
                    // The current time is formatted and then parsed with the same pattern, so both
                    // dates have minute precision and the same 24-hour "HH" field.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    String dateExp = WarplyManagerHelper.getActiveDFYCoupons().get(0).getDate();
                    String currentDate = formatter.format(new Date());
                    try {
                        Date d2 = formatter.parse(currentDate);
                        Date d1 = formatter.parse(dateExp);
                        long diffInMillisec = (d1.getTime() - d2.getTime());
                        // toDays truncates toward zero. An expiry 2 days and 23 hours ahead shows
                        // 2, and an expiry earlier than now shows 0 or a negative count.
                        long mDayCount = TimeUnit.MILLISECONDS.toDays(diffInMillisec);
                        mTvActiveDate.setText(String.format(getString(R.string.cos_active_coupon_date), String.valueOf(mDayCount)));
                        mTvActiveDate.setVisibility(View.VISIBLE);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    String tempCode = "";
                    for (ActiveDFYCouponModel data : WarplyManagerHelper.getActiveDFYCoupons()) {
                        // Every code is followed by a comma, so the string always ends with one
                        // extra comma.
                        tempCode = tempCode + data.getCode() + ",";
                    }
                    // Drops that last comma: codes "A1" and "B2" become "A1,B2," and then "A1,B2".
                    // The list has at least two entries here, so the string is never empty.
                    code = tempCode.substring(0, tempCode.length() - 1);
                    mTvActiveTitle.setText(String.format(getString(R.string.cos_active_deals_plural), String.valueOf(WarplyManagerHelper.getActiveDFYCoupons().size())));
                }
                mTvActiveCode.setText(code);
            } else {
                mIvDealsLogo.setVisibility(View.GONE);
                mClDealsView.setVisibility(View.GONE);
            }
        } else {
            mIvDealsLogo.setVisibility(View.GONE);
            mClDealsView.setVisibility(View.GONE);
        }
        // Without a consumer, the name, photo, badge and questionnaire views are left as the
        // layout defines them.
        if (WarplyManagerHelper.getConsumer() != null) {
            mTvUsername.setText(String.format(getResources().getString(R.string.cos_profile_loyalty_name),
                    WarplyManagerHelper.getConsumer().getFirstName(),
                    WarplyManagerHelper.getConsumer().getLastName()));

            // An image URL is treated as missing both when it is empty and when it is the literal
            // text "null"; in both cases the default drawable is loaded.
            if (!TextUtils.isEmpty(WarplyManagerHelper.getConsumer().getImageUrl()) && !WarplyManagerHelper.getConsumer().getImageUrl().equals("null")) {
                Glide.with(this)
                        .load(WarplyManagerHelper.getConsumer().getImageUrl())
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(mIvProfilePhoto);
            } else {
                Glide.with(this)
                        .load(R.drawable.ic_default_photo)
                        .into(mIvProfilePhoto);
            }
            // A non-empty user tag shows the badge and hides the questionnaire prompt; otherwise
            // the reverse. onActivityResult repeats this same choice, so the two must be kept in
            // step.
            if (!TextUtils.isEmpty(WarplyManagerHelper.getUserTag())) {
                mTvUserBadge.setText(WarplyManagerHelper.getUserTag());
                mLlQuestionnaire.setVisibility(View.GONE);
                mLlUserBadge.setVisibility(View.VISIBLE);
            } else {
                mLlUserBadge.setVisibility(View.GONE);
                mLlQuestionnaire.setVisibility(View.VISIBLE);
            }
        }
        // The empty-wallet view appears only when both banners and the DFY view are hidden and the
        // coupon list is null or empty. This method never hides it again.
        if (mClDealsBanner.getVisibility() == View.GONE &&
                mClGiftsBanner.getVisibility() == View.GONE &&
                mClDealsView.getVisibility() == View.GONE &&
                (WarplyManagerHelper.getCouponList() == null || WarplyManagerHelper.getCouponList().size() == 0)) {
            mLlEmptyWallet.setVisibility(View.VISIBLE);
        }
        // Listeners are set even on views hidden above; a view with visibility GONE receives no
        // clicks.
        mIvBack.setOnClickListener(this);
        mLlQuestionnaire.setOnClickListener(this);
        mLlUserBadge.setOnClickListener(this);
        mClDealsBanner.setOnClickListener(this);
        mClGiftsBanner.setOnClickListener(this);
        mClDealsView.setOnClickListener(this);
    }

    /**
     * The dialog is stored in mAlertDialogNonTelco and shown at once; it is not made
     * non-cancelable here.
     */
    private void nonTelcoDialog() {
        mAlertDialogNonTelco = new AlertDialog.Builder(this)
                .setMessage(R.string.cos_dlg_non_telco)
                .setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, which) -> {
                    dialog.dismiss();
                    // Going back after dismissing closes this wallet screen, so a non-telco user
                    // cannot stay on it through the positive button.
                    onBackPressed();
                }).show();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loyalty_wallet);

        mIvBack = findViewById(R.id.iv_back);
        mTvUsername = findViewById(R.id.tv_profile_name);
        mLlQuestionnaire = findViewById(R.id.ll_user_questionnaire);

        mLlUserBadge = findViewById(R.id.ll_user_badge);
        mTvUserBadge = findViewById(R.id.tv_type);

        mTvGiftsValue = findViewById(R.id.tv_gifts_value);
        mTvGiftsValueAll = findViewById(R.id.tv_gifts_value_all);


        mClDealsBanner = findViewById(R.id.cl_deals_cos);
        mClGiftsBanner = findViewById(R.id.cl_deals_win);

        mTvDealsValue = findViewById(R.id.tv_deals_value);
        mTvDealsValueAll = findViewById(R.id.tv_deals_value_all);

        mTvActiveCode = findViewById(R.id.tv_active_deals_text);
        mTvActiveDate = findViewById(R.id.tv_active_deals_date_text);

        mIvDealsLogo = findViewById(R.id.dfy_logo);
        mClDealsView = findViewById(R.id.cl_mygifts);

        mIvProfilePhoto = findViewById(R.id.iv_profile_photo);

        mTvActiveTitle = findViewById(R.id.tv_active_gifts);

        mTvActiveCouponsHeader = findViewById(R.id.tv_active_coupons_header);
        mLlEmptyWallet = findViewById(R.id.ll_empty_wallet);

        // Sorts the list returned by getActiveDFYCoupons in place, before initViews reads it.
        // Dates are compared as strings, which matches time order for strings in the "yyyy-MM-dd
        // HH:mm" pattern used later. Every date must be non-null, or compareTo throws.
        if (WarplyManagerHelper.getActiveDFYCoupons() != null)
            Collections.sort(WarplyManagerHelper.getActiveDFYCoupons(), new Comparator<ActiveDFYCouponModel>() {
                @Override
                public int compare(ActiveDFYCouponModel one, ActiveDFYCouponModel other) {
                    return one.getDate().compareTo(other.getDate());
                }
            });

        mRecyclerCoupons = findViewById(R.id.rv_active_coupons);
        // Turning off nested scrolling stops the list from acting as a nested scrolling child, so
        // scrolling is left to its scrolling parent.
        mRecyclerCoupons.setNestedScrollingEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerCoupons.setLayoutManager(layoutManager);
        // Called last because initViews needs the RecyclerView and its layout manager already set
        // up.
        initViews();
    }

    @Override
    public void onResume() {
        // Nothing is refreshed on resume; the badge is only updated through onActivityResult after
        // the questionnaire returns.
        super.onResume();


    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_back) {
            onBackPressed();
        } else if (view.getId() == R.id.ll_user_questionnaire || view.getId() == R.id.ll_user_badge) {
            // Request code 1000 must match the check in onActivityResult, or the badge will not
            // refresh after the questionnaire. The badge and the prompt both open the same
            // questionnaire URL.
            startActivityForResult(WarpViewActivity.createIntentFromURL(this, WarplyManagerHelper.openQuestionnaire()), 1000);
        } else if (view.getId() == R.id.cl_deals_cos) {
            WarpUtils.log("DFY coupon banner pressed!");
            // This activity only posts the pressed event; whatever follows depends on EventBus
            // subscribers outside this class.
            WarplyDealsAnalysisEventModel dealsAnalysisEvent = new WarplyDealsAnalysisEventModel();
            dealsAnalysisEvent.setPressed(true);
            EventBus.getDefault().post(new WarplyEventBusManager<>(dealsAnalysisEvent));
        } else if (view.getId() == R.id.cl_deals_win) {
            // The gifts banner opens the loyalty analysis screen directly, with no event posted.
            startActivity(new Intent(this, LoyaltyAnalysisActivity.class));


        } else if (view.getId() == R.id.cl_mygifts) {
            // Like the deals banner, the active DFY view only posts a pressed event and leaves the
            // handling to subscribers.
            ActiveDFYCouponEventModel activeCouponEvent = new ActiveDFYCouponEventModel();
            activeCouponEvent.setPressed(true);
            EventBus.getDefault().post(new WarplyEventBusManager<>(activeCouponEvent));
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK with code 1000 leave the badge and questionnaire views
        // unchanged.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            if (!TextUtils.isEmpty(WarplyManagerHelper.getUserTag())) {
                mTvUserBadge.setText(WarplyManagerHelper.getUserTag());
                mLlQuestionnaire.setVisibility(View.GONE);
                mLlUserBadge.setVisibility(View.VISIBLE);
            } else {
                mLlUserBadge.setVisibility(View.GONE);
                mLlQuestionnaire.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        // Wrapping the base context with ViewPump lets Calligraphy apply its fonts to the views
        // this activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(context));
    }
}
