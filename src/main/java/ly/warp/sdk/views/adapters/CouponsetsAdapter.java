/*
 * Shows coupon sets in a RecyclerView using the active coupon row layout. onBindViewHolder fills
 * each row from its Couponset: the preview image or a fallback logo, the name, an HTML
 * description, the expiration day and the discount. It also sets a tap to push that couponset into
 * a PublishSubject that callers read through getPositionClicks.
 */
package ly.warp.sdk.views.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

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
import ly.warp.sdk.io.models.Couponset;
import ly.warp.sdk.io.models.CouponsetsList;

public class CouponsetsAdapter extends RecyclerView.Adapter<CouponsetsAdapter.CouponsetViewHolder> {

    /**
     * The caller's list object, which updateData changes in place.
     */
    private CouponsetsList mCouponsets;
    private Context mContext;
    private final PublishSubject<Couponset> onClickSubject = PublishSubject.create();

    public class CouponsetViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivCouponLogo;
        private TextView tvCouponTitle;
        private TextView tvCouponValue;
        private TextView tvCouponDate;
        private TextView tvCouponDescription;

        public CouponsetViewHolder(View itemView) {
            super(itemView);

            ivCouponLogo = itemView.findViewById(R.id.iv_active_coupon);
            tvCouponTitle = itemView.findViewById(R.id.tv_active_coupons_title);
            tvCouponValue = itemView.findViewById(R.id.tv_active_coupons_value);
            tvCouponDate = itemView.findViewById(R.id.tv_active_coupons_date);
            tvCouponDescription = itemView.findViewById(R.id.tv_active_coupons_description);
        }
    }

    // data is passed into the constructor
    public CouponsetsAdapter(Context context, CouponsetsList data) {
        this.mContext = context;
        this.mCouponsets = data;
    }

    private long getDifferenceDays(Date d1, Date d2) {
        long diff = d2.getTime() - d1.getTime();
        return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
    }

    @Override
    public int getItemCount() {
        // A null list means no rows, but getItem and onBindViewHolder rely on a non-null list.
        return mCouponsets == null ? 0 : mCouponsets.size();
    }

    public Couponset getItem(int position) {
        return mCouponsets.get(position);
    }

    public void updateData(CouponsetsList data) {
        // Clears and refills the held list, then rebinds every row.
        mCouponsets.clear();
        mCouponsets.addAll(data);
        notifyDataSetChanged();
    }

    // inflates the row layout from xml when needed
    @Override
    public CouponsetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses active_coupon_layout and its view ids, the same as the active coupon rows.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.active_coupon_layout, parent, false);

        return new CouponsetViewHolder(view);
    }

    // binds the data to each row
    @Override
    public void onBindViewHolder(CouponsetViewHolder holder, int position) {
        Couponset couponset = mCouponsets.get(position);
        // Null entries are not bound, so a recycled row keeps its earlier content and click
        // listener.
        if (couponset != null) {
            if (!TextUtils.isEmpty(couponset.getImgPreview()))
                Glide.with(mContext)
                        .load(couponset.getImgPreview())
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(holder.ivCouponLogo);
            else
                Glide.with(mContext)
                        .load(R.drawable.ic_cosmote_logo_horizontal_grey)
                        .into(holder.ivCouponLogo);

            holder.tvCouponTitle.setText(couponset.getName());
            // Uses the single-argument fromHtml on all API levels, so the HTML description is
            // parsed without a mode flag.
            holder.tvCouponDescription.setText(Html.fromHtml(couponset.getDescription()));

            // "hh" reads hours on a 12-hour clock. On ParseException, date stays at the current
            // time from new Date(), so today's day is shown.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm");
            Date date = new Date();
            try {
                date = formatter.parse(couponset.getExpiration());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

            // Only the day part reaches the screen, as day/month/year inside the cos_coupon_date
            // string.
            holder.tvCouponDate.setText(String.format(mContext.getString(R.string.cos_coupon_date), sdf.format(date!=null ? date : "") ));
            // The discount is shown as returned, with no currency suffix.
            holder.tvCouponValue.setText(couponset.getDiscount());

            // Set again on every bind so that taps report the couponset now in this row.
            holder.itemView.setOnClickListener(view -> {
                onClickSubject.onNext(couponset);
            });
        }
    }

    public Observable<Couponset> getPositionClicks(){
        // Every call makes a new cache() wrapper. Clicks sent before its first subscriber are
        // lost, and later ones are replayed to further subscribers of that same Observable.
        return onClickSubject.cache();
    }

}
