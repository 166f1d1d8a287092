/*
 * Builds the loyalty analysis screen from data that WarplyManagerHelper already holds. The header
 * sentence is put together from the current loyalty badge, and the list of used coupons is bound
 * from the helper's expired-coupon list. Both are read once, in onCreate.
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.LoyaltyBadgeModel;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.views.adapters.ExpiredCouponAdapter;

/**
 * Opened by LoyaltyWallet's gifts banner: the badge's sum and count of the used coupons, and the
 * list of those coupons (WarplyManagerHelper.getCouponExpiredList, from which the badge is made).
 */
public class LoyaltyAnalysisActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loyalty_analysis);
        findViewById(R.id.iv_back).setOnClickListener(view -> onBackPressed());

        LoyaltyBadgeModel badge = WarplyManagerHelper.getLoyaltyBadge();
        // With no badge, the header keeps the layout's own text, and the list below is still
        // filled.
        if (badge != null) {
            TextView tvGifts = findViewById(R.id.tv_gifts_value_all);
            // Five pieces are joined in order: fixed text, the formatted value, fixed text, the
            // formatted coupon count, and fixed text. A badge giving 12.5 and 4 puts "12.5" and
            // "4" into the two format strings.
            tvGifts.setText(getString(R.string.cos_wallet_text3)
                    + String.format(getString(R.string.cos_value), String.valueOf(badge.getValue()))
                    + getString(R.string.cos_wallet_text4)
                    + String.format(getString(R.string.cos_value2), String.valueOf(badge.getCouponCount()))
                    + getString(R.string.cos_wallet_text5));
        }

        RecyclerView recyclerCoupons = findViewById(R.id.rv_used_coupons);
        recyclerCoupons.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The adapter gets the helper's list exactly as returned; no copy is made here.
        recyclerCoupons.setAdapter(new ExpiredCouponAdapter(this, WarplyManagerHelper.getCouponExpiredList()));
    }

    @Override
    protected void attachBaseContext(Context context) {
        // The same ViewPump wrapping as the other activities, so inflating this layout goes
        // through it.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(context));
    }
}
