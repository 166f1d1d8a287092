/*
 * Lists campaigns as vertical rows showing a logo, title, subtitle, message and new badge.
 * onBindViewHolder fills a holder from the campaign at its position, loading the logo through
 * Glide with a grey fallback. It also hooks a click that pushes the campaign into a PublishSubject
 * read through getPositionClicks. updateData replaces the contents of the list given to the
 * constructor and redraws all rows.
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

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Campaign;

public class MoreCampaignAdapter extends RecyclerView.Adapter<MoreCampaignAdapter.ProfileCampaignViewHolder> {

    private final PublishSubject<Campaign> onClickSubject = PublishSubject.create();
    private Context mContext;
    /**
     * Kept by reference: updateData changes the caller's list, and getItemCount reports 0 while it
     * is null.
     */
    private ArrayList<Campaign> mCampaigns;

    public MoreCampaignAdapter(Context context, ArrayList<Campaign> campaigns) {
        mContext = context;
        mCampaigns = campaigns;
    }

    @Override
    public int getItemCount() {
        return mCampaigns == null ? 0 : mCampaigns.size();
    }

    public Campaign getItem(int position) {
        return mCampaigns.get(position);
    }

    /**
     * Clears first and then copies, in place; notifyDataSetChanged makes every visible row bind
     * again.
     */
    public void updateData(ArrayList<Campaign> updatedData) {
        mCampaigns.clear();
        mCampaigns.addAll(updatedData);
        this.notifyDataSetChanged();
    }

    @Override
    public ProfileCampaignViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_profile_recycler_vertical, parent, false);
        // Passing true makes the holder look up subtitle and message, which onBindViewHolder sets
        // on every non-null campaign.
        return new ProfileCampaignViewHolder(itemView, true);
    }

    @Override
    public void onBindViewHolder(final ProfileCampaignViewHolder holder, int position) {
        final Campaign item = mCampaigns.get(position);

        // A null campaign binds nothing and gets no new click listener.
        if (item != null) {
            if (!TextUtils.isEmpty(item.getLogoUrl())) {
                Glide.with(mContext)
                        .load(item.getLogoUrl())
                        .transform(new CenterCrop(), new RoundedCorners(4))
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(holder.ivCampaignLogo);
            } else {
                Glide.with(mContext)
                        .load(R.drawable.ic_cosmote_logo_horizontal_grey)
                        .into(holder.ivCampaignLogo);
            }

            holder.tvCampaignTitle.setText(item.getTitle());
            holder.tvCampaignSubtitle.setText(item.getSubtitle());
            holder.tvCampaignMessage.setText(item.getMessage());

            // Both branches are needed, since a recycled holder may keep the previous row's badge.
            if (item.getIsNew()) {
                holder.ivIsNew.setVisibility(View.VISIBLE);
            } else {
                holder.ivIsNew.setVisibility(View.GONE);
            }

            holder.itemView.setOnClickListener(view -> {
                onClickSubject.onNext(item);
            });

        }
    }

    public Observable<Campaign> getPositionClicks() {
        // Every call builds a new cache() over the subject, which connects at its first subscriber
        // and replays the clicks it has seen to later ones.
        return onClickSubject.cache();
    }

    public class ProfileCampaignViewHolder extends RecyclerView.ViewHolder {

        private TextView tvCampaignTitle, tvCampaignSubtitle, tvCampaignMessage;
        private ImageView ivCampaignLogo, ivIsNew;

        /**
         * Looks up only the logo and title; the badge, subtitle and message fields stay null for
         * holders built this way.
         */
        public ProfileCampaignViewHolder(View view) {
            super(view);

            ivCampaignLogo = view.findViewById(R.id.iv_campaign_logo);
            tvCampaignTitle = view.findViewById(R.id.tv_campaign_title);
        }

        /**
         * ivIsNew is looked up in both modes; subtitle and message are looked up only when
         * isVertical is true.
         */
        public ProfileCampaignViewHolder(View view, boolean isVertical) {
            super(view);

            ivCampaignLogo = view.findViewById(R.id.iv_campaign_logo);
            tvCampaignTitle = view.findViewById(R.id.tv_campaign_title);
            ivIsNew = view.findViewById(R.id.iv_campaign_new);

            if (isVertical) {
                tvCampaignSubtitle = view.findViewById(R.id.tv_campaign_subtitle);
                tvCampaignMessage = view.findViewById(R.id.tv_campaign_message);
            }
        }
    }
}
