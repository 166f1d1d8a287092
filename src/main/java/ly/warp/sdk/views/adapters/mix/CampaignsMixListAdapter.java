/*
 * Wraps a host BaseAdapter for a ListView so campaign rows appear between its rows, with
 * CampaignsMixController keeping the position bookkeeping. The constructor builds the controller
 * and forwards host data changes after trimming campaign positions past the host's rows. It
 * reports the visible range on scroll for view tracking, and finally installs itself on the
 * ListView. getView asks the controller for the row type, then either builds and binds a campaign
 * view holder by reflection or delegates to the host adapter with the translated position. Builder
 * collects the list, request, holder class, host adapter, web item size and mix bounds.
 */
package ly.warp.sdk.views.adapters.mix;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;

import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.request.WarplyInboxRequest;
import ly.warp.sdk.views.CampaignItemViewHolder;
import ly.warp.sdk.views.CampaignItemWebHolder;

public class CampaignsMixListAdapter<VH extends CampaignItemViewHolder> extends BaseAdapter implements CampaignsMixController.MixControllerListener {

    private int mWebItemWidth = 0;
    private int mWebItemHeight = 0;

    private ListView mListView;
    private Class<VH> mViewHolderClass;
    private BaseAdapter mUserAdapter;
    protected CampaignsMixController mMixController;

    protected CampaignsMixListAdapter(Builder<VH> builder) {

        mListView = builder.listView;
        mMixController = new CampaignsMixController(mListView.getContext(), builder.campaignsRequest, this);
        mMixController.setRepeatableSet(builder.isRepeatableSet);
        // No campaigns are loaded yet at this point, so the controller accepts these bounds.
        mMixController.setMixBounds(builder.startPosition, builder.frequency);

        mWebItemHeight = builder.webItemHeight;
        mWebItemWidth = builder.webItemWidth;

        mViewHolderClass = builder.viewHolderClass;

        mUserAdapter = builder.userAdapter;
        // Host changes trim campaigns past the new row count before this adapter redraws, so no
        // campaign keeps a position beyond the host's rows.
        mUserAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                mMixController.resetCampaignsPositions();
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
                notifyDataSetInvalidated();
            }
        });

        // Replaces any scroll listener the list had; the last visible index is first + count - 1,
        // e.g. first 3 with 4 visible reports 3 to 6.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(visibleItemCount > 0) mMixController.trackCampaignsView(firstVisibleItem, firstVisibleItem + visibleItemCount - 1);
            }
        });
        // Sets this adapter on the list from inside the constructor, so a subclass's start
        // override runs before that subclass's constructor body.
        start();
    }

    private View getCampaignView(int position, View convertView, ViewGroup parent) {
        CampaignItemViewHolder holder = null;
        // Only campaign holders are reused, since host rows may carry other tags.
        if (convertView != null && convertView.getTag() instanceof CampaignItemViewHolder) {
            holder = (CampaignItemViewHolder) convertView.getTag();
        } else {
            try {
                // A web holder needs a (ViewGroup, int, int) constructor and any other holder
                // needs a (ViewGroup) one. If construction fails, the error is thrown with its
                // cause.
                if (mViewHolderClass == CampaignItemWebHolder.class) {

                    holder = mViewHolderClass.getDeclaredConstructor(ViewGroup.class, int.class, int.class).newInstance(parent, mWebItemWidth, mWebItemHeight);

                } else {

                    // The class test above is exact, so a subclass of CampaignItemWebHolder is
                    // built through this one-argument constructor.
                    holder = mViewHolderClass.getDeclaredConstructor(ViewGroup.class).newInstance(parent);
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create " + mViewHolderClass.getName(), e);
            }
            // The tag holds the holder so the instanceof checks here and in getUserAdapterView can
            // tell campaign views apart.
            if (holder != null) {
                try {
                    convertView = holder.itemView;
                    convertView.setTag(holder);
                } catch (Exception e) {
                    // tagging failure is ignored
                }
            }
        }

        // If no campaign is placed at this position, the view goes back without binding or a click
        // listener.
        Campaign campaign = mMixController.getCampaignItem(position);
        if (campaign != null && holder != null) {
            holder.bindData(campaign, position);
            // Clicks go through the tracking listener, which records the click and then calls the
            // holder's onClick.
            holder.itemView.setOnClickListener(mMixController.getTrackCampaignClickListener(holder));
            convertView = holder.itemView;
        }
        return convertView;
    }

    private View getUserAdapterView(int position, View convertView, ViewGroup parent) {
        // A recycled campaign view is never passed to the host adapter, which then builds its own
        // view.
        if (convertView != null && convertView.getTag() instanceof CampaignItemViewHolder) {
            convertView = null;
        }
        return mUserAdapter.getView(position, convertView, parent);
    }

    @Override
    public int getCount() {
        return mMixController.getCount();
    }

    @Override
    public Object getItem(int position) {
        // The combined position is translated first; a campaign row also maps to a host index,
        // e.g. position 1 with a campaign at 1 maps to host index 1.
        return mUserAdapter.getItem(mMixController.getUserAdapterPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return mMixController.getItemId(position);
    }

    @Override
    public int getViewTypeCount() {
        return mMixController.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        // May place a campaign at this position as a side effect.
        return mMixController.getItemViewType(position);
    }

    @Override
    public void onMixControllerUpdate() {
        notifyDataSetChanged();
    }

    @Override
    public int getUserAdapterCount() {
        return mUserAdapter.getCount();
    }

    @Override
    public long getUserAdapterItemId(int position) {
        return mUserAdapter.getItemId(position);
    }

    @Override
    public int getUserAdapterViewTypeCount() {
        return mUserAdapter.getViewTypeCount();
    }

    @Override
    public int getUserAdapterItemViewType(int position) {
        return mUserAdapter.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The type check comes first, so a campaign is placed before the view is built and
        // getCampaignView can find it.
        return getItemViewType(position) == mMixController.getCampaignItemViewType() ? getCampaignView(position, convertView, parent) : getUserAdapterView(mMixController.getUserAdapterPosition(position), convertView, parent);
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    protected void start() {
        // Protected so subclasses can attach differently; it runs at the end of the constructor.
        mListView.setAdapter(this);
    }

    public CampaignList getCampaigns() {
        return mMixController.getCampaigns();
    }

    public int getCurrentUnreadMessages() {
        return mMixController.getCurrentUnreadMessages();
    }

    public void setCampaignsListener(SimpleCallbackReceiver<CampaignList> campaignsListener) {
        mMixController.setCampaignsListener(campaignsListener);
    }

    public void updateCampaigns(WarplyInboxRequest campaignsRequest) {
        mMixController.updateCampaigns(campaignsRequest);
    }


    /**
     * Defaults: no repeat, a web size of 0 by 0, and the controller's default start and frequency.
     */
    public static class Builder<VH extends CampaignItemViewHolder> {

        private boolean isRepeatableSet = false;

        private int webItemWidth = 0;
        private int webItemHeight = 0;

        private ListView listView;
        private Class<VH> viewHolderClass;
        private BaseAdapter userAdapter;

        private WarplyInboxRequest campaignsRequest;

        private int startPosition = CampaignsMixController.CAMPAIGN_START_POSITION;
        private int frequency = CampaignsMixController.CAMPAIGN_FREQUENCY;

        public Builder(@NonNull ListView listView, WarplyInboxRequest campaignsRequest, BaseAdapter userAdapter, int webItemWidth, int webItemHeight) {
            this(listView, campaignsRequest, userAdapter);
            this.webItemWidth = webItemWidth;
            this.webItemHeight = webItemHeight;
        }

        public Builder(@NonNull ListView listView, WarplyInboxRequest campaignsRequest, BaseAdapter userAdapter) {
            // Unchecked cast: the holder defaults to CampaignItemWebHolder, which is built with
            // the web width and height.
            this(listView, campaignsRequest, (Class<VH>) (Class) CampaignItemWebHolder.class, userAdapter);
        }

        public Builder(@NonNull ListView listView, WarplyInboxRequest campaignsRequest, Class<VH> viewHolderClass, @NonNull BaseAdapter userAdapter) {

            this.listView = listView;
            this.campaignsRequest = campaignsRequest;
            this.viewHolderClass = viewHolderClass;
            this.userAdapter = userAdapter;
        }

        public CampaignsMixListAdapter adapt() {

            // Building the adapter also sets it on the ListView; campaigns start loading once the
            // list asks for row types.
            return new CampaignsMixListAdapter<VH>(this);
        }

        /**
         * The values reach the controller, which ignores a negative start or a frequency below 1.
         */
        public Builder setMixBounds(int startPosition, int frequency) {

            this.startPosition = startPosition;
            this.frequency = frequency;

            return this;
        }

        public Builder setRepeatableSet(boolean isRepeatableSet) {

            this.isRepeatableSet = isRepeatableSet;

            return this;
        }
    }

}
