/*
 * Shows a mixed list of campaign and CCMS entries as vertical rows with a logo, title, subtitle
 * and message. onBindViewHolder picks the source by data type, loads the logo through Glide with a
 * grey fallback and fills the three texts. Each bound row sends its entry to a single
 * PublishSubject on click, exposed by getPositionClicks. updateData refills the list handed to the
 * constructor in place.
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
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.MergedMore;

public class MergedMoreAdapter extends RecyclerView.Adapter<MergedMoreAdapter.MergedMoreViewHolder> {

    private final PublishSubject<MergedMore> onClickSubject = PublishSubject.create();
    private Context mContext;
    /**
     * The caller's list itself; null gives a count of zero, but getItem, updateData and binding
     * need it non-null.
     */
    private ArrayList<MergedMore> mMergedMore;

    public MergedMoreAdapter(Context context, ArrayList<MergedMore> campaigns) {
        mContext = context;
        mMergedMore = campaigns;
    }

    /**
     * Whole days from d1 to d2, truncated toward zero: 47 hours gives 1.
     */
    private long getDifferenceDays(Date d1, Date d2) {
        long diff = d2.getTime() - d1.getTime();
        return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
    }

    @Override
    public int getItemCount() {
        return mMergedMore == null ? 0 : mMergedMore.size();
    }

    public MergedMore getItem(int position) {
        return mMergedMore.get(position);
    }

    /**
     * Clears and refills the same list object, so the caller's list sees the change;
     * notifyDataSetChanged rebinds all rows.
     */
    public void updateData(ArrayList<MergedMore> updatedData) {
        mMergedMore.clear();
        mMergedMore.addAll(updatedData);
        this.notifyDataSetChanged();
    }

    @Override
    public MergedMoreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the same vertical row layout as MoreCampaignAdapter, so both holders look up the
        // same five view ids.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_profile_recycler_vertical, parent, false);
        return new MergedMoreViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MergedMoreViewHolder holder, int position) {
        final MergedMore item = mMergedMore.get(position);

        // Here data type 2 means a CCMS offer, unlike MergedGiftsAdapter, where 2 is a seasonal
        // list.
        if (item != null && item.getDataType() == 1) {
            if (!TextUtils.isEmpty(item.getCampaign().getLogoUrl())) {
                Glide.with(mContext)
                        .load(item.getCampaign().getLogoUrl())
                        .transform(new CenterCrop(), new RoundedCorners(4))
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(holder.ivCampaignLogo);
            } else {
                Glide.with(mContext)
                        .load(R.drawable.ic_cosmote_logo_horizontal_grey)
                        .into(holder.ivCampaignLogo);
            }

            holder.tvCampaignTitle.setText(item.getCampaign().getTitle());
            holder.tvCampaignSubtitle.setText(item.getCampaign().getSubtitle());
            holder.tvCampaignMessage.setText(item.getCampaign().getMessage());

            // The badge is set in both directions because a recycled holder may still show it from
            // an earlier row.
            if (item.getCampaign().getIsNew()) {
                holder.ivIsNew.setVisibility(View.VISIBLE);
            } else {
                holder.ivIsNew.setVisibility(View.GONE);
            }
        } else if (item != null && item.getDataType() == 2) {
            // Both sources share the same transform: a center crop with 4-pixel rounded corners,
            // with the downloaded data kept in Glide's disk cache.
            if (!TextUtils.isEmpty(item.getCCMS().getImageUrl())) {
                Glide.with(mContext)
                        .load(item.getCCMS().getImageUrl())
                        .transform(new CenterCrop(), new RoundedCorners(4))
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(holder.ivCampaignLogo);
            } else {
                Glide.with(mContext)
                        .load(R.drawable.ic_cosmote_logo_horizontal_grey)
                        .into(holder.ivCampaignLogo);
            }

            holder.tvCampaignTitle.setText(item.getCCMS().getTitle());
            holder.tvCampaignSubtitle.setText(item.getCCMS().getSubtitle());
            holder.tvCampaignMessage.setText(item.getCCMS().getMessage());
            // CCMS rows carry no new flag here, so the badge is always hidden for them.
            holder.ivIsNew.setVisibility(View.GONE);
        }

        // Reattached on each bind so that the click emits the entry now shown, not the one this
        // holder showed before recycling.
        holder.itemView.setOnClickListener(view -> {
            onClickSubject.onNext(item);
        });
    }

    public Observable<MergedMore> getPositionClicks() {
        // Returns a fresh cache() over the subject on each call; it starts listening at its first
        // subscriber and replays later clicks to any further subscriber.
        return onClickSubject.cache();
    }

    public class MergedMoreViewHolder extends RecyclerView.ViewHolder {

        private TextView tvCampaignTitle, tvCampaignSubtitle, tvCampaignMessage;
        private ImageView ivCampaignLogo, ivIsNew;

        public MergedMoreViewHolder(View itemView) {
            super(itemView);
            ivCampaignLogo = itemView.findViewById(R.id.iv_campaign_logo);
            tvCampaignTitle = itemView.findViewById(R.id.tv_campaign_title);
            ivIsNew = itemView.findViewById(R.id.iv_campaign_new);
            tvCampaignSubtitle = itemView.findViewById(R.id.tv_campaign_subtitle);
            tvCampaignMessage = itemView.findViewById(R.id.tv_campaign_message);
        }
    }
}
