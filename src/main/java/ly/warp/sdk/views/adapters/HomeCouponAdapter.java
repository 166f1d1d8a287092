/*
 * Lists coupons in a RecyclerView, with a burnt mode fixed by the constructor that switches to a
 * separate layout and greys each background. Only the coupon name is bound per row, and taps go
 * out through one PublishSubject read via getPositionClicks.
 */
package ly.warp.sdk.views.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.CouponList;

public class HomeCouponAdapter extends RecyclerView.Adapter<HomeCouponAdapter.HomeCouponViewHolder> {

    private Context mContext;
    private CouponList mCoupons;
    private final PublishSubject<Coupon> onClickSubject = PublishSubject.create();
    /**
     * Set only by the constructors, so every row of one adapter uses the same layout and tint.
     */
    private boolean isBurnt = false;

    public HomeCouponAdapter(Context context, CouponList couponList) {
        this.mContext = context;
        this.mCoupons = couponList;
        this.isBurnt = false;
    }

    public HomeCouponAdapter(Context context, CouponList couponList, boolean isBurnt) {
        this.mContext = context;
        this.mCoupons = couponList;
        this.isBurnt = isBurnt;
    }

    @Override
    public int getItemCount() {
        return mCoupons == null ? 0 : mCoupons.size();
    }

    public Coupon getItem(int position) {
        // No bounds or null check: position must index the current list.
        return mCoupons.get(position);
    }

    public void updateData(CouponList newData) {
        // Refills the constructor's list in place, so the caller's list changes too, then redraws
        // every row.
        mCoupons.clear();
        mCoupons.addAll(newData);

        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public HomeCouponViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;

        if (isBurnt) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.burnt_coupon_layout, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.coupon_layout, parent, false);
        }

        return new HomeCouponViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull HomeCouponViewHolder holder, int position) {
        Coupon model = mCoupons.get(position);

        if (model != null) {
            holder.tvCouponTitle.setText(model.getName());

            // MULTIPLY darkens the image by the light grey; as the mode never changes, no row
            // needs the filter cleared on rebinding.
            if (isBurnt) {
                holder.ivCouponBackground.setColorFilter(ContextCompat.getColor(mContext, R.color.grey_light2), PorterDuff.Mode.MULTIPLY);
            }

            // Replaced on every bind so a recycled row reports its current coupon.
            holder.itemView.setOnClickListener(v -> onClickSubject.onNext(model));
        }
    }

    public Observable<Coupon> getPositionClicks() {
        // Each call makes a new cache; taps before its first subscriber are not delivered.
        return onClickSubject.cache();
    }

    public class HomeCouponViewHolder extends RecyclerView.ViewHolder {

        private TextView tvCouponTitle;
        private ImageView ivCouponBackground;

        public HomeCouponViewHolder(@NonNull View itemView) {
            super(itemView);

            ivCouponBackground = itemView.findViewById(R.id.imageView2);
            tvCouponTitle = itemView.findViewById(R.id.tv_coupon_subtitle);
        }
    }
}
