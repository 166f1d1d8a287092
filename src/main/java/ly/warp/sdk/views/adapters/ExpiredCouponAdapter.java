/*
 * Shows expired coupons in a RecyclerView, each row with its merchant's name and logo, the
 * coupon's creation date and its discount in euro. Each bind looks up the merchant by UUID in the
 * list held by WarplyManagerHelper, and taps go out through one PublishSubject read via
 * getPositionClicks.
 */
package ly.warp.sdk.views.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.models.Merchant;
import ly.warp.sdk.utils.WarplyManagerHelper;

public class ExpiredCouponAdapter extends RecyclerView.Adapter<ExpiredCouponAdapter.ExpiredCouponViewHolder> {

    private Context mContext;
    private CouponList mCoupons;
    private final PublishSubject<Coupon> onClickSubject = PublishSubject.create();

    public ExpiredCouponAdapter(Context context, CouponList couponList) {
        this.mContext = context;
        this.mCoupons = couponList;
    }

    /**
     * Whole days from d1 to d2, truncated toward zero by integer division: 36 hours apart gives 1,
     * and a d2 earlier than d1 gives a negative count.
     */
    private long getDifferenceDays(Date d1, Date d2) {
        long diff = d2.getTime() - d1.getTime();
        return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
    }

    @Override
    public int getItemCount() {
        return mCoupons == null ? 0 : mCoupons.size();
    }

    public Coupon getItem(int position) {
        // No bounds or null check: position must index the current list.
        return mCoupons.get(position);
    }

    /**
     * Refills the list passed to the constructor, so the caller's list changes too, then redraws
     * every row.
     */
    public void updateData(CouponList newData) {
        mCoupons.clear();
        mCoupons.addAll(newData);

        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ExpiredCouponViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.expired_coupon_layout, parent, false);
        return new ExpiredCouponViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ExpiredCouponViewHolder holder, int position) {
        Coupon model = mCoupons.get(position);

        // Stays this default Merchant when the list is empty or no UUID matches.
        Merchant merchant = new Merchant();

        if (model != null) {

            if (WarplyManagerHelper.getMerchantList() != null
                    && WarplyManagerHelper.getMerchantList().size() > 0) {
                // Stops at the first match, so with duplicate UUIDs the earliest merchant wins.
                for (Merchant m : WarplyManagerHelper.getMerchantList()) {
                    if (m.getUuid().equals(model.getMerchantUuid())) {
                        merchant = m;
                        break;
                    }
                }
            }

            holder.tvCouponTitle.setText(merchant.getAdminName());

            // When the preview URL is empty the logo is cleared, so a recycled row does not keep
            // the logo of the row it last showed.
            if (!TextUtils.isEmpty(merchant.getImgPreview())) {
                Glide.with(mContext)
                        .load(merchant.getImgPreview())
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(holder.ivCouponLogo);
            } else {
                Glide.with(mContext).clear(holder.ivCouponLogo);
            }

            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm");
            Date trasformedDate = new Date();

            try {
                // On a ParseException the date keeps the current time set above, so the row shows
                // today's date.
                trasformedDate = inputFormat.parse(model.getCreated());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy");

            // Only the day, month and year of the parsed value are shown, reordered as
            // day/month/year.
            holder.tvCouponDate.setText(outputFormat.format(trasformedDate != null ? trasformedDate : ""));
            holder.tvCouponValue.setText(model.getDiscount() + mContext.getResources().getString(R.string.euro));
            // Set on every bind so a recycled row reports the coupon it now shows, not the one it
            // showed before.
            holder.itemView.setOnClickListener(v -> onClickSubject.onNext(model));
        }
    }

    public Observable<Coupon> getPositionClicks() {
        // Each call builds a new cached Observable that starts listening at its first subscription
        // and replays taps seen since then to later subscribers; earlier taps are lost, as a
        // PublishSubject keeps none.
        return onClickSubject.cache();
    }

    public class ExpiredCouponViewHolder extends RecyclerView.ViewHolder {

        private TextView tvCouponTitle;
        private TextView tvCouponValue;
        private TextView tvCouponDate;
        private ImageView ivCouponLogo;

        public ExpiredCouponViewHolder(@NonNull View itemView) {
            super(itemView);

            tvCouponTitle = itemView.findViewById(R.id.tv_expired_coupons_title);
            tvCouponValue = itemView.findViewById(R.id.tv_expired_coupons_value);
            tvCouponDate = itemView.findViewById(R.id.tv_expired_coupons_date);
            ivCouponLogo = itemView.findViewById(R.id.iv_expired_logo);
        }
    }
}
