/*
 * Base holder for a campaign list row. bindData stores the campaign and passes it to the
 * subclass's setData. A click on the row opens WarpViewActivity for the stored campaign's session
 * UUID, and does nothing until a campaign has been bound.
 */
package ly.warp.sdk.views;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.io.models.Campaign;

public abstract class CampaignItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    protected Campaign mCampaign;

    public CampaignItemViewHolder(ViewGroup campaignView) {
        super(campaignView);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (this.mCampaign != null) {
            v.getContext().startActivity(WarpViewActivity.createIntentFromSessionUUID(v.getContext(), this.mCampaign.getSessionUUID()));
        }
    }

    /**
     * The campaign is stored before setData runs, so onClick and getCampaign see it; subclasses
     * that override this method skip the store.
     */
    public void bindData(Campaign campaign, int position) {
        this.mCampaign = campaign;
        setData(campaign, position);
    }

    protected abstract void setData(Campaign campaign, int position);

    @Nullable
    public Campaign getCampaign() {
        return this.mCampaign;
    }
}
