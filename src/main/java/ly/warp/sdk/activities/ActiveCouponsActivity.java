/*
 * Shows the active coupons handed over in the Intent extra: it copies them into a CouponList,
 * writes their count into the header, fills a vertical RecyclerView through ActiveCouponAdapter,
 * and turns each click the adapter emits into a CouponInfoActivity launch for that coupon.
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.views.adapters.ActiveCouponAdapter;

/**
 * Lists the active coupons passed in the "couponlist" extra (HomeFragment's coupon block); a click
 * opens the coupon's details, as in LoyaltyWallet.
 */
public class ActiveCouponsActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active_coupons);
        findViewById(R.id.iv_back).setOnClickListener(view -> onBackPressed());

        // A list extra comes back from a Parcel as a plain ArrayList, not as the CouponList that was put.
        ArrayList<Coupon> extra = (ArrayList<Coupon>) getIntent().getSerializableExtra("couponlist");
        CouponList coupons = new CouponList();
        // A missing extra leaves the list empty, so the header reads 0 and the list stays blank
        // instead of failing on null.
        if (extra != null) coupons.addAll(extra);

        TextView tvHeader = findViewById(R.id.tv_active_coupons_header);
        // The count goes into the format string as text; with 3 coupons the placeholder receives
        // "3".
        tvHeader.setText(String.format(getString(R.string.cos_active_coupons), String.valueOf(coupons.size())));

        RecyclerView recyclerCoupons = findViewById(R.id.rv_active_coupons);
        recyclerCoupons.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        ActiveCouponAdapter adapterCoupons = new ActiveCouponAdapter(this, coupons);
        recyclerCoupons.setAdapter(adapterCoupons);
        // Each coupon emitted by the click stream starts CouponInfoActivity with it under
        // "coupon"; the final subscribe() is what starts listening, and without it doOnNext never
        // runs.
        adapterCoupons.getPositionClicks()
                .doOnNext(coupon -> {
                    Intent intent = new Intent(this, CouponInfoActivity.class);
                    intent.putExtra("coupon", coupon);
                    startActivity(intent);
                }).doOnError(throwable -> {
        }).subscribe();
    }

    @Override
    protected void attachBaseContext(Context context) {
        // Wrapping the base context sends this activity's view inflation through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(context));
    }
}
