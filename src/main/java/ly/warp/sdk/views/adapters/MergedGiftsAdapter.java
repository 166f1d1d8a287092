/*
 * Shows a mixed list of gift entries in a RecyclerView, where each entry's data type picks its
 * source: a campaign, a seasonal list or a CCMS offer. onBindViewHolder reads the entry at a
 * position, loads its image with Glide into the holder's logo view and sets the title. An empty
 * image URL falls back to a bundled grey logo. Campaigns whose extra fields mark them as telco
 * take their image and title from the matching loyalty campaign instead. Bound rows forward clicks
 * into one PublishSubject, which callers reach through getPositionClicks, and the list passed to
 * the constructor is the one the adapter reads and updateData refills.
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
import ly.warp.sdk.io.models.LoyaltyContextualOfferModel;
import ly.warp.sdk.io.models.MergedGifts;
import ly.warp.sdk.utils.WarpJSONParser;
import ly.warp.sdk.utils.WarplyManagerHelper;

import org.json.JSONObject;

public class MergedGiftsAdapter extends RecyclerView.Adapter<MergedGiftsAdapter.MergedGiftsViewHolder> {

    /**
     * Shared by all rows: each bind installs a listener that pushes that row's entry here, and
     * getPositionClicks exposes it.
     */
    private final PublishSubject<MergedGifts> onClickSubject = PublishSubject.create();
    private Context mContext;
    /**
     * The caller's list itself, not a copy; getItemCount treats null as empty, but getItem,
     * updateData and binding need it non-null.
     */
    private ArrayList<MergedGifts> mMergedGifts;

    public MergedGiftsAdapter(Context context, ArrayList<MergedGifts> campaigns) {
        mContext = context;
        mMergedGifts = campaigns;
    }

    /**
     * Whole days from d1 to d2; TimeUnit truncates toward zero, so 36 hours gives 1 and minus 36
     * hours gives -1.
     */
    private long getDifferenceDays(Date d1, Date d2) {
        long diff = d2.getTime() - d1.getTime();
        return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
    }

    @Override
    public int getItemCount() {
        return mMergedGifts == null ? 0 : mMergedGifts.size();
    }

    public MergedGifts getItem(int position) {
        return mMergedGifts.get(position);
    }

    /**
     * Replaces the contents in place rather than swapping the reference, so the caller's original
     * list changes too; notifyDataSetChanged then rebinds every visible row.
     */
    public void updateData(ArrayList<MergedGifts> updatedData) {
        mMergedGifts.clear();
        mMergedGifts.addAll(updatedData);
        this.notifyDataSetChanged();
    }

    @Override
    public MergedGiftsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing attachToRoot false lets RecyclerView add the row itself while the row still gets
        // the parent's layout params.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_merged_gifts_recycler, parent, false);
        return new MergedGiftsViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MergedGiftsViewHolder holder, int position) {
        final MergedGifts item = mMergedGifts.get(position);
        // Only a plain campaign row shows the new badge, so a recycled holder starts without it.
        holder.ivIsNew.setVisibility(View.GONE);

        // Data type 1 is a campaign; type 2 reads the seasonal list and type 3 the CCMS offer.
        if (item != null && item.getDataType() == 1) {
            // Extra fields arrive as a JSON string; if parsing yields null, the campaign falls
            // through to the plain campaign branch below.
            JSONObject fields = WarpJSONParser.getJSONFromString(item.getCampaign().getExtraFields());
            if (fields != null && fields.has("type") && fields.optString("type").equals("telco")) {
                // Links the telco campaign to a loyalty offer by comparing the offer's loyalty
                // campaign id with the campaign's session UUID; the first match wins because its
                // branch returns.
                for (LoyaltyContextualOfferModel loyaltyContextualOfferModel : WarplyManagerHelper.getCCMSLoyaltyCampaigns()) {
                    if (loyaltyContextualOfferModel.getLoyaltyCampaignId().equals(item.getCampaign().getSessionUUID())) {
                        if (!TextUtils.isEmpty(loyaltyContextualOfferModel.getImageUrl())) {
                            // Remote images are center-cropped, given 4-pixel rounded corners, and
                            // kept in Glide's disk cache in their original downloaded form (DATA).
                            Glide.with(mContext)
                                    .load(loyaltyContextualOfferModel.getImageUrl())
                                    .transform(new CenterCrop(), new RoundedCorners(4))
                                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                                    .into(holder.ivMergedGiftsLogo);
                        } else {
                            Glide.with(mContext)
                                    .load(R.drawable.ic_cosmote_logo_horizontal_grey)
                                    .into(holder.ivMergedGiftsLogo);
                        }
                        // The title comes from the loyalty offer, not from the campaign, so it can
                        // differ from the campaign's own title.
                        holder.tvMergedGiftsTitle.setText(loyaltyContextualOfferModel.getTitle());

                        holder.itemView.setOnClickListener(view -> {
                            onClickSubject.onNext(item);
                        });
                        // Returning here skips the shared listener below.
                        return;
                    }
                }
                // Telco offers without a matching loyalty campaign get no click listener, and a
                // recycled holder keeps nothing of its earlier row.
                Glide.with(mContext).clear(holder.ivMergedGiftsLogo);
                holder.tvMergedGiftsTitle.setText(null);
                holder.itemView.setOnClickListener(null);
                return;
            } else {
                // TextUtils.isEmpty is true for both null and an empty string, so either one shows
                // the grey placeholder logo.
                if (!TextUtils.isEmpty(item.getCampaign().getLogoUrl())) {
                    Glide.with(mContext)
                            .load(item.getCampaign().getLogoUrl())
                            .transform(new CenterCrop(), new RoundedCorners(4))
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .into(holder.ivMergedGiftsLogo);
                } else {
                    Glide.with(mContext)
                            .load(R.drawable.ic_cosmote_logo_horizontal_grey)
                            .into(holder.ivMergedGiftsLogo);
                }
                holder.tvMergedGiftsTitle.setText(item.getCampaign().getTitle());

                if (item.getCampaign().getIsNew()) {
                    holder.ivIsNew.setVisibility(View.VISIBLE);
                } else {
                    holder.ivIsNew.setVisibility(View.GONE);
                }
            }
        } else if (item != null && item.getDataType() == 2) {
            // Seasonal and CCMS images load without the crop and rounded-corner transform.
            if (!TextUtils.isEmpty(item.getSeasonalList().getImageUrl())) {
                Glide.with(mContext)
                        .load(item.getSeasonalList().getImageUrl())
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(holder.ivMergedGiftsLogo);
            } else {
                Glide.with(mContext)
                        .load(R.drawable.ic_cosmote_logo_horizontal_grey)
                        .into(holder.ivMergedGiftsLogo);
            }
            holder.tvMergedGiftsTitle.setText(item.getSeasonalList().getTitle());
        } else if (item != null && item.getDataType() == 3) {
            if (!TextUtils.isEmpty(item.getCCMS().getImageUrl())) {
                Glide.with(mContext)
                        .load(item.getCCMS().getImageUrl())
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(holder.ivMergedGiftsLogo);
            } else {
                Glide.with(mContext)
                        .load(R.drawable.ic_cosmote_logo_horizontal_grey)
                        .into(holder.ivMergedGiftsLogo);
            }
            holder.tvMergedGiftsTitle.setText(item.getCCMS().getTitle());
        }

        // Campaign, seasonal and CCMS rows all reach this line. The listener is reattached on
        // every bind so that a recycled holder emits the entry it currently shows, not its earlier
        // one.
        holder.itemView.setOnClickListener(view -> {
            onClickSubject.onNext(item);
        });
    }

    /**
     * Each call wraps the subject in a new cache(), which subscribes to the subject at its first
     * subscriber and replays every click seen since then to later ones. Clicks made before that
     * first subscription are lost, since a PublishSubject keeps none.
     */
    public Observable<MergedGifts> getPositionClicks() {
        return onClickSubject.cache();
    }

    /**
     * Holds the three views each row binds; the ids are looked up once here, so binding avoids
     * repeated findViewById calls.
     */
    public class MergedGiftsViewHolder extends RecyclerView.ViewHolder {

        private ImageView ivMergedGiftsLogo;
        private TextView tvMergedGiftsTitle;
        private ImageView ivIsNew;

        public MergedGiftsViewHolder(View view) {
            super(view);
            ivMergedGiftsLogo = view.findViewById(R.id.iv_campaign_logo);
            tvMergedGiftsTitle = view.findViewById(R.id.tv_campaign_title);
            ivIsNew = view.findViewById(R.id.iv_campaign_new);

        }
    }
}
