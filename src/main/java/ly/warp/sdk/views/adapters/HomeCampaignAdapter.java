/*
 * Fills a carousel RecyclerView with campaigns, each item showing the campaign's logo and title.
 * Logos load through Glide, cropped and rounded, with a bundled drawable when a campaign has no
 * logo URL. Taps go out through one PublishSubject read via getPositionClicks, and updateData
 * refills the list the caller passed in.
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
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CampaignList;

public class HomeCampaignAdapter extends RecyclerView.Adapter<HomeCampaignAdapter.HomeCampaignViewHolder> {

    private Context mContext;
    private CampaignList mCampaigns;
    private final PublishSubject<Campaign> onClickSubject = PublishSubject.create();

    public HomeCampaignAdapter(Context context, CampaignList campaignList) {
        this.mContext = context;
        this.mCampaigns = campaignList;
    }

    @Override
    public int getItemCount() {
        return mCampaigns == null ? 0 : mCampaigns.size();
    }

    public Campaign getItem(int position) {
        // No bounds or null check: position must index the current list.
        return mCampaigns.get(position);
    }

    public void updateData(CampaignList newData) {
        mCampaigns.clear();
        // Clears and refills the constructor's list in place, so the caller's list changes too.
        mCampaigns.addAll(newData);

        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public HomeCampaignViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.carousel_item, parent, false);
        return new HomeCampaignViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull HomeCampaignViewHolder holder, int position) {
        Campaign model = mCampaigns.get(position);

        if (model != null) {
            if (!TextUtils.isEmpty(model.getLogoUrl())) {
                // Crop runs before rounding so the corners are cut on the final shape; the radius
                // is 10 pixels. DATA caches the downloaded source rather than the transformed
                // bitmap.
                Glide.with(mContext)
                        .load(model.getLogoUrl())
                        .transform(new CenterCrop(), new RoundedCorners(10))
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(holder.ivCampaignLogo);
            } else {
                // Loading the fallback also replaces any logo request a recycled item still had.
                Glide.with(mContext)
                        .load(R.drawable.ic_cosmote_logo_horizontal_grey)
                        .into(holder.ivCampaignLogo);
            }

            holder.tvCampaignTitle.setText(model.getTitle());
            // Rebound each time so a recycled item reports its current campaign.
            holder.itemView.setOnClickListener(v -> onClickSubject.onNext(model));
        }
    }

    public Observable<Campaign> getPositionClicks() {
        // Each call returns a separate cache that sees only taps after its first subscriber
        // arrives.
        return onClickSubject.cache();
    }

    public class HomeCampaignViewHolder extends RecyclerView.ViewHolder {

        private ImageView ivCampaignLogo;
        private TextView tvCampaignTitle;

        public HomeCampaignViewHolder(@NonNull View itemView) {
            super(itemView);

            ivCampaignLogo = itemView.findViewById(R.id.imageView);
            tvCampaignTitle = itemView.findViewById(R.id.textView);
        }
    }
}
