/*
 * Shows one coupon passed under the intent extra "coupon": its code, name, expiry date, image, a
 * barcode and the terms of its coupon set. initViews looks up the matching coupon set by uuid
 * among the coupon sets cached in WarplyManagerHelper, fills the views, and renders the coupon
 * code as an EAN-13 barcode bitmap. Clicks open the share or shops screens with the coupon or its
 * set, or toggle the barcode and terms sections, whose open state lives in mIsBarcodeShown and
 * mIsTermsShown. attachBaseContext wraps the context with ViewPump so its inflation interceptors
 * apply to this screen.
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.Couponset;
import ly.warp.sdk.utils.WarplyManagerHelper;

public class CouponInfoActivity extends Activity implements View.OnClickListener {

    private ImageView mIvBack;
    private ImageView mIvCouponPhoto;
    private ImageView mIvBarcode;
    private TextView mTvTerms;
    private TextView mTvCouponCode;
    private TextView mTvCouponTitle;
    private TextView mTvCouponSubtitle;
    private TextView mTvCouponDate;
    private TextView mTvTermsValue;
    private TextView mTvFullBarcode;
    private LinearLayout mLlGiftIt;
    private LinearLayout mLlShops;
    private LinearLayout mLlShowBarcode;
    private LinearLayout mLlBarcodeContainer;
    private LinearLayout mLlTerms;

    /**
     * Assigned from the intent in onCreate before initViews dereferences it.
     */
    private Coupon mCoupon;
    /**
     * Stays null when no cached set has the coupon's set uuid; the subtitle and terms then keep
     * their layout text, and the shops screen receives a null extra.
     */
    private Couponset mCouponset;

    private void initViews() {
        mTvCouponCode.setText(mCoupon.getCoupon());
        mTvCouponTitle.setText(mCoupon.getName());

        // A null or empty cache skips the lookup, leaving mCouponset null.
        if (WarplyManagerHelper.getCouponsets() != null && WarplyManagerHelper.getCouponsets().size() > 0) {
            for (Couponset couponset : WarplyManagerHelper.getCouponsets()) {
                // The first set with a matching uuid wins; the break stops the search there.
                if (couponset.getUuid().equals(mCoupon.getCouponsetUuid())) {
                    mCouponset = couponset;

                    break;
                }
            }
        }

        if (mCouponset != null) {
            mTvCouponSubtitle.setText(mCouponset.getShortDescription());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // API 24 and later take the flags overload; older versions fall back to the
                // single-argument form.
                mTvTermsValue.setText(Html.fromHtml(mCouponset.getTerms(), Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_MODE_LEGACY));
            } else {
                mTvTermsValue.setText(Html.fromHtml(mCouponset.getTerms()));
            }
        }

        // The expiration is expected as "yyyy-MM-dd hh:mm", where hh is the 12-hour field; if
        // parsing fails, date keeps its current-time value, so the screen shows today.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm");
        Date date = new Date();
        try {
            date = format.parse(mCoupon.getExpiration());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Reformats the parsed date as day/month/year and inserts it into the cos_mycoupon_date
        // string.
        format = new SimpleDateFormat("dd/MM/yyyy");
        mTvCouponDate.setText(String.format(this.getResources().getString(R.string.cos_mycoupon_date), format.format(date != null ? date : "")));

        if (!TextUtils.isEmpty(mCoupon.getImage())) {
            Glide.with(this)
                    .load(mCoupon.getImage())
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(mIvCouponPhoto);
        } else {
            Glide.with(this)
                    .load(R.drawable.ic_cosmote_logo_horizontal_grey)
                    .into(mIvCouponPhoto);
        }

        mIvBack.setOnClickListener(this);
        mLlGiftIt.setOnClickListener(this);
        mLlShops.setOnClickListener(this);
        mLlShowBarcode.setOnClickListener(this);
        mLlTerms.setOnClickListener(this);

        // Pad the coupon code with zeros up to the 12 digits an EAN-13 needs
        String couponCode = mCoupon.getCoupon();
        // The bound uses the unpadded code's length, so exactly 12 minus that many zeros are
        // appended: "12345" (5 chars) gets 7 zeros and becomes "123450000000". Codes of 12 or more
        // characters get none.
        for (int i = 0; i < 12 - mCoupon.getCoupon().length(); i++) {
            couponCode += "0";
        }

        createBarcodeBitmap(couponCode);
    }

    /**
     * Encodes to a 1024x512 bit matrix, then copies it pixel by pixel into a bitmap, with set bits
     * black and clear bits white.
     */
    private void createBarcodeBitmap(String ean) {
        EAN13Writer barcodeWriter = new EAN13Writer();
        BitMatrix bm;
        try {
            // Input the EAN-13 writer rejects, such as non-digits or a bad length, throws here;
            // the catch hides the barcode image and leaves the full-barcode text unset.
            bm = barcodeWriter.encode(ean, BarcodeFormat.EAN_13, 1024, 512);
            int w = bm.getWidth();
            int h = bm.getHeight();
            // RGB_565 is enough because only black and white pixels are written.
            Bitmap imageBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);

            for (int i = 0; i < w; i++) {
                for (int j = 0; j < h; j++) {
                    imageBitmap.setPixel(i, j, bm.get(i, j) ? Color.BLACK : Color.WHITE);
                }
            }

            mIvBarcode.setImageBitmap(imageBitmap);
            mTvFullBarcode.setText(ean);
        } catch (Exception e) {
            e.printStackTrace();
            mIvBarcode.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_coupon_info);
        // Must be assigned before initViews, which reads it right away.
        mCoupon = (Coupon) getIntent().getSerializableExtra("coupon");

        mIvBack = findViewById(R.id.iv_coupon_info_back);
        mTvTerms = findViewById(R.id.tv_terms);
        mLlGiftIt = findViewById(R.id.ll_gift_it);
        mTvCouponCode = findViewById(R.id.textView16);
        mTvCouponTitle = findViewById(R.id.textView13);
        mTvCouponSubtitle = findViewById(R.id.textView14);
        mTvCouponDate = findViewById(R.id.textView17);
        mIvCouponPhoto = findViewById(R.id.imageView6);
        mIvBarcode = findViewById(R.id.iv_barcode);
        mLlShops = findViewById(R.id.ll_shops);
        mLlShowBarcode = findViewById(R.id.ll_show_barcode);
        mLlBarcodeContainer = findViewById(R.id.ll_barcode_container_items);
        mLlTerms = findViewById(R.id.ll_terms_inner);
        mTvTermsValue = findViewById(R.id.tv_terms_value);
        mTvFullBarcode = findViewById(R.id.tv_full_barcode);


        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_coupon_info_back) {
            onBackPressed();
        } else if (v.getId() == R.id.ll_gift_it) {
            Intent couponShareIntent = new Intent(this, CouponShareActivity.class);
            couponShareIntent.putExtra("coupon", mCoupon);

            startActivity(couponShareIntent);
        } else if (v.getId() == R.id.ll_shops) {
            Intent shopsIntent = new Intent(this, ShopsActivity.class);
            shopsIntent.putExtra("couponset", mCouponset);

            startActivity(shopsIntent);
        } else if (v.getId() == R.id.ll_show_barcode) {
            // Each tap flips the barcode section and swaps the label and arrow to match the new
            // state.
            if (mIsBarcodeShown) {
                mLlBarcodeContainer.setVisibility(View.GONE);

                TextView tvBarcode = mLlShowBarcode.findViewById(R.id.tv_barcode);
                ImageView ivBarcodeArrow = mLlShowBarcode.findViewById(R.id.iv_barcode_arrow);

                tvBarcode.setText(getString(R.string.cos_show_barcode));
                ivBarcodeArrow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_down_dark));

                mIsBarcodeShown = false;

            } else {
                mLlBarcodeContainer.setVisibility(View.VISIBLE);

                TextView tvBarcode = mLlShowBarcode.findViewById(R.id.tv_barcode);
                ImageView ivBarcodeArrow = mLlShowBarcode.findViewById(R.id.iv_barcode_arrow);

                tvBarcode.setText(getString(R.string.cos_hide_barcode));
                ivBarcodeArrow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_up_dark));

                mIsBarcodeShown = true;
            }

        } else if (v.getId() == R.id.ll_terms_inner) {
            // Works the same way as the barcode toggle, but only for the terms text and its arrow.
            if (mIsTermsShown) {
                mTvTermsValue.setVisibility(View.GONE);

                ImageView ivTermsArrow = mLlTerms.findViewById(R.id.iv_terms_arrow);
                ivTermsArrow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_down_dark));

                mIsTermsShown = false;

            } else {
                mTvTermsValue.setVisibility(View.VISIBLE);

                ImageView ivTermsArrow = mLlTerms.findViewById(R.id.iv_terms_arrow);
                ivTermsArrow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_up_dark));

                mIsTermsShown = true;
            }

        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping here, before any view is inflated, lets ViewPump intercept this activity's
        // layout inflation.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Both start false, so the first tap on each toggle takes the branch that shows its section.
     */
    private boolean mIsBarcodeShown = false;
    private boolean mIsTermsShown = false;
}
