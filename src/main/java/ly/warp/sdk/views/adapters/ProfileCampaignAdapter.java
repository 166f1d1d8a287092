/*
 * Shows campaigns in one of two row layouts, chosen when the adapter is built: a compact row with
 * logo and title, or a vertical row that adds a subtitle, message and new badge. The mIsVertical
 * flag drives both onCreateViewHolder, which picks the layout and holder constructor, and
 * onBindViewHolder, which touches the extra views only in vertical mode. Clicks on bound rows push
 * the campaign into a PublishSubject reached through getPositionClicks. updateData refills the
 * CampaignList passed to the constructor in place.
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

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CampaignList;

public class ProfileCampaignAdapter extends RecyclerView.Adapter<ProfileCampaignAdapter.ProfileCampaignViewHolder> {
    private final PublishSubject<Campaign> onClickSubject = PublishSubject.create();
    private Context mContext;
    /**
     * The caller's CampaignList itself; a null list counts as 0 items, while getItem, updateData
     * and binding need it non-null.
     */
    private CampaignList mCampaigns;
    /**
     * Fixed for the adapter's lifetime and the same for every row, so viewType is never consulted.
     */
    private boolean mIsVertical = false;

    /**
     * Defaults to the compact layout.
     */
    public ProfileCampaignAdapter(Context context, CampaignList campaigns) {
        mContext = context;
        mCampaigns = campaigns;
        mIsVertical = false;
    }

    public ProfileCampaignAdapter(Context context, CampaignList campaigns, boolean isVertical) {
        mContext = context;
        mCampaigns = campaigns;
        mIsVertical = isVertical;
    }

    @Override
    public int getItemCount() {
        return mCampaigns == null ? 0 : mCampaigns.size();
    }

    public Campaign getItem(int position) {
        return mCampaigns.get(position);
    }

    /**
     * Clears and then refills the same CampaignList object, so the caller's list changes too, and
     * then rebinds every row.
     */
    public void updateData(CampaignList updatedData) {
        mCampaigns.clear();
        mCampaigns.addAll(updatedData);
        this.notifyDataSetChanged();
    }

    @Override
    public ProfileCampaignViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;

        // Example: with mIsVertical false, a row inflates item_profile_recycler and gets a holder
        // with only logo and title; with true, it inflates the vertical layout and a holder with
        // all five views.
        if (!mIsVertical) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_profile_recycler, parent, false);
            return new ProfileCampaignViewHolder(itemView);
        } else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_profile_recycler_vertical, parent, false);
            return new ProfileCampaignViewHolder(itemView, true);
        }
    }

    @Override
    public void onBindViewHolder(final ProfileCampaignViewHolder holder, int position) {
        final Campaign item = mCampaigns.get(position);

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

            // Guarded because in compact mode the holder's subtitle, message and badge fields were
            // never looked up and are null.
            if (mIsVertical) {
                holder.tvCampaignSubtitle.setText(item.getSubtitle());
                holder.tvCampaignMessage.setText(item.getMessage());

                if (item.getIsNew()) {
                    holder.ivIsNew.setVisibility(View.VISIBLE);
                } else {
                    holder.ivIsNew.setVisibility(View.GONE);
                }
            }

            // Set on each bind, so a recycled holder emits the campaign it shows now.
            holder.itemView.setOnClickListener(view -> {
                onClickSubject.onNext(item);
            });
        }
    }

    public Observable<Campaign> getPositionClicks() {
        // Each call makes a new cache() over the subject, which connects at its first subscriber
        // and replays the clicks seen from then on to later subscribers.
        return onClickSubject.cache();
    }

    public class ProfileCampaignViewHolder extends RecyclerView.ViewHolder {

        private TextView tvCampaignTitle, tvCampaignSubtitle, tvCampaignMessage;
        private ImageView ivCampaignLogo, ivIsNew;

        /**
         * Compact-mode holder: only the logo and title are looked up.
         */
        public ProfileCampaignViewHolder(View view) {
            super(view);

            ivCampaignLogo = view.findViewById(R.id.iv_campaign_logo);
            tvCampaignTitle = view.findViewById(R.id.tv_campaign_title);
        }

        /**
         * Vertical-mode holder; the badge is found whatever the flag, while subtitle and message
         * are found only when isVertical is true.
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
