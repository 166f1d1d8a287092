/*
 * Shows a mixed list of active gifts in one RecyclerView layout, where each entry is a campaign
 * when its data type is 1 or a coupon when it is 2. Campaign rows show a rounded logo and title
 * and blank the other fields; coupon rows show image, name, description, expiry date and discount
 * in euro. Rows of any other type, or null entries, are left as previously bound. Every row,
 * whatever its type, forwards taps through one PublishSubject read via getPositionClicks.
 */
package ly.warp.sdk.views.adapters;

import android.annotation.SuppressLint;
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
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.MergedActiveGifts;

public class MergedActiveGiftsAdapter extends RecyclerView.Adapter<MergedActiveGiftsAdapter.MergedActiveGiftsViewHolder> {

    private Context mContext;
    private ArrayList<MergedActiveGifts> mMergedActiveGifts;
    private final PublishSubject<MergedActiveGifts> onClickSubject = PublishSubject.create();

    public MergedActiveGiftsAdapter(Context context, ArrayList<MergedActiveGifts> mergedActiveGiftsList) {
        this.mContext = context;
        this.mMergedActiveGifts = mergedActiveGiftsList;
    }

    /**
     * Whole days from d1 to d2, truncated toward zero: 36 hours apart gives 1, and an earlier d2
     * gives a negative count.
     */
    private long getDifferenceDays(Date d1, Date d2) {
        long diff = d2.getTime() - d1.getTime();
        return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
    }

    @Override
    public int getItemCount() {
        return mMergedActiveGifts == null ? 0 : mMergedActiveGifts.size();
    }

    public MergedActiveGifts getItem(int position) {
        // No bounds or null check: position must index the current list.
        return mMergedActiveGifts.get(position);
    }

    public void updateData(ArrayList<MergedActiveGifts> newData) {
        // Empties and refills the list given to the constructor, so the caller's list changes too;
        // notifyDataSetChanged then redraws all rows.
        mMergedActiveGifts.clear();
        mMergedActiveGifts.addAll(newData);

        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MergedActiveGiftsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.active_coupon_layout, parent, false);
        return new MergedActiveGiftsViewHolder(v);
    }

    /**
     * String.format below is called without an explicit Locale.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public void onBindViewHolder(@NonNull MergedActiveGiftsViewHolder holder, int position) {
        MergedActiveGifts model = mMergedActiveGifts.get(position);

        // Both branches read the nested object without a null check, so a type-1 entry needs a
        // campaign and a type-2 entry a coupon.
        if (model != null && model.getDataType() == 1) {
            if (!TextUtils.isEmpty(model.getCampaign().getLogoUrl())) {
                // Crop before rounding so the 4-pixel corners fall on the cropped image; DATA
                // caches the downloaded source, not the transformed result.
                Glide.with(mContext)
                        .load(model.getCampaign().getLogoUrl())
                        .transform(new CenterCrop(), new RoundedCorners(4))
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(holder.ivMergedActiveGiftsLogo);
            } else {
                Glide.with(mContext)
                        .load(R.drawable.ic_cosmote_logo_horizontal_grey)
                        .into(holder.ivMergedActiveGiftsLogo);
            }

            // A campaign has no description, date or value; a recycled holder drops those of a
            // coupon row.
            holder.tvMergedActiveGiftsTitle.setText(model.getCampaign().getTitle());
            holder.tvMergedActiveGiftsDescription.setText(null);
            holder.tvMergedActiveGiftsDate.setText(null);
            holder.tvMergedActiveGiftsValue.setText(null);
        } else if (model != null && model.getDataType() == 2) {
            if (!TextUtils.isEmpty(model.getCoupon().getImage())) {
                // No transform here, unlike the campaign logo; a new Glide load replaces any
                // request the recycled view still had.
                Glide.with(mContext)
                        .load(model.getCoupon().getImage())
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(holder.ivMergedActiveGiftsLogo);
            } else {
                Glide.with(mContext)
                        .load(R.drawable.ic_cosmote_logo_horizontal_grey)
                        .into(holder.ivMergedActiveGiftsLogo);
            }

            holder.tvMergedActiveGiftsTitle.setText(model.getCoupon().getName());
            holder.tvMergedActiveGiftsDescription.setText(model.getCoupon().getDescription());

            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm");
            Date trasformedDate = new Date();

            try {
                // On a ParseException the date keeps the current time from above, so the row shows
                // today's date as its expiry.
                trasformedDate = inputFormat.parse(model.getCoupon().getExpiration());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy");

            // The string resource is a format pattern that receives the expiry as day/month/year.
            holder.tvMergedActiveGiftsDate.setText(String.format(mContext.getString(R.string.cos_coupon_date), outputFormat.format(trasformedDate != null ? trasformedDate : "")));
            // The discount text followed by the euro string resource.
            holder.tvMergedActiveGiftsValue.setText(model.getCoupon().getDiscount() + mContext.getResources().getString(R.string.euro));
        }

        // Outside both branches, so rows of an unknown type still emit their entry when tapped.
        holder.itemView.setOnClickListener(v -> onClickSubject.onNext(model));
    }

    public Observable<MergedActiveGifts> getPositionClicks() {
        // Each call makes a new cache; taps before its first subscriber are not delivered.
        return onClickSubject.cache();
    }

    public class MergedActiveGiftsViewHolder extends RecyclerView.ViewHolder {

        private TextView tvMergedActiveGiftsTitle, tvMergedActiveGiftsValue,
                tvMergedActiveGiftsDate, tvMergedActiveGiftsDescription;
        private ImageView ivMergedActiveGiftsLogo;

        public MergedActiveGiftsViewHolder(@NonNull View itemView) {
            super(itemView);

            ivMergedActiveGiftsLogo = itemView.findViewById(R.id.iv_active_coupon);
            tvMergedActiveGiftsTitle = itemView.findViewById(R.id.tv_active_coupons_title);
            tvMergedActiveGiftsValue = itemView.findViewById(R.id.tv_active_coupons_value);
            tvMergedActiveGiftsDate = itemView.findViewById(R.id.tv_active_coupons_date);
            tvMergedActiveGiftsDescription = itemView.findViewById(R.id.tv_active_coupons_description);
        }
    }
}
