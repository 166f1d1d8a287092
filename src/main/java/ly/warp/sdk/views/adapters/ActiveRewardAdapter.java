/*
 * Shows coupons as reward rows in a RecyclerView: each row gets the coupon's image, name and
 * description. A tap pushes that coupon into a PublishSubject that callers reach through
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

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.CouponList;

public class ActiveRewardAdapter extends RecyclerView.Adapter<ActiveRewardAdapter.ActiveRewardViewHolder> {

    /**
     * The caller's own list; updateData clears and refills this same object, so it must be
     * non-null there.
     */
    private CouponList mRewards;
    private Context mContext;
    private final PublishSubject<Coupon> onClickSubject = PublishSubject.create();

    public class ActiveRewardViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivRewardLogo;
        private TextView tvRewardTitle;
        private TextView tvRewardDescription;

        public ActiveRewardViewHolder(View itemView) {
            super(itemView);

            ivRewardLogo = itemView.findViewById(R.id.iv_active_reward);
            tvRewardTitle = itemView.findViewById(R.id.tv_active_reward_title);
            tvRewardDescription = itemView.findViewById(R.id.tv_active_reward_description);
        }
    }

    // data is passed into the constructor
    public ActiveRewardAdapter(Context context, CouponList data) {
        this.mContext = context;
        this.mRewards = data;
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, but getItem does not guard against it.
        return mRewards == null ? 0 : mRewards.size();
    }

    public Coupon getItem(int position) {
        return mRewards.get(position);
    }

    public void updateData(CouponList data) {
        mRewards.clear();
        mRewards.addAll(data);
        notifyDataSetChanged();
    }

    // inflates the row layout from xml when needed
    @Override
    public ActiveRewardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.active_rewards_layout, parent, false);

        return new ActiveRewardViewHolder(view);
    }

    // binds the data to each row
    @Override
    public void onBindViewHolder(ActiveRewardViewHolder holder, int position) {
        Coupon coupon = mRewards.get(position);
        // A null entry skips binding, so a recycled row keeps its previous content and listener.
        if (coupon != null) {
            // An empty or missing image URL falls back to the bundled grey logo; loaded images
            // keep their source data in Glide's disk cache.
            if (!TextUtils.isEmpty(coupon.getImage()))
                Glide.with(mContext)
                        .load(coupon.getImage())
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(holder.ivRewardLogo);
            else
                Glide.with(mContext)
                        .load(R.drawable.ic_cosmote_logo_horizontal_grey)
                        .into(holder.ivRewardLogo);

            holder.tvRewardTitle.setText(coupon.getName());
            holder.tvRewardDescription.setText(coupon.getDescription());

            // Set again on each bind so the listener always refers to the coupon currently shown
            // in this row.
            holder.itemView.setOnClickListener(view -> {
                onClickSubject.onNext(coupon);
            });
        }
    }

    public Observable<Coupon> getPositionClicks(){
        // Each call returns a new cache() over the subject. It only starts recording clicks when
        // first subscribed, then replays them to later subscribers of that same Observable.
        return onClickSubject.cache();
    }

}
