/*
 * Wraps a caller's RecyclerView adapter and mixes campaign rows in among its rows.
 * CampaignsMixController decides the mixed item count, the view types, and whether a mixed
 * position holds a campaign or maps to a position in the wrapped adapter. This class asks the
 * controller on every create and bind, and answers the controller's questions about the wrapped
 * adapter through MixControllerListener. The constructor does all the wiring at once: it observes
 * the wrapped adapter, reports visible campaigns on scroll, and installs itself on the
 * RecyclerView.
 */
package ly.warp.sdk.views.adapters.mix;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.request.WarplyInboxRequest;
import ly.warp.sdk.utils.constants.WarpConstants;
import ly.warp.sdk.views.CampaignItemViewHolder;
import ly.warp.sdk.views.CampaignItemWebHolder;

@SuppressWarnings("unchecked")
public class CampaignsMixRecyclerAdapter<VH extends CampaignItemViewHolder> extends RecyclerView.Adapter
        implements CampaignsMixController.MixControllerListener {

    /**
     * Created in the constructor with this adapter as its listener; it holds the campaign data and
     * the mapping between mixed and user positions.
     */
    private CampaignsMixController mMixController;

    private RecyclerView mRecycler;
    /**
     * Creates and binds every non-campaign row, and its count, ids and view types are passed on to
     * the controller.
     */
    private RecyclerView.Adapter mUserAdapter;
    /**
     * Instantiated by reflection for campaign rows, so it needs a matching constructor, as chosen
     * in createCampaignViewHolder.
     */
    private Class<VH> mViewHolderClass;
    private int mWebItemWidth = 0, mWebItemHeight = 0;

    protected CampaignsMixRecyclerAdapter(Builder<VH> builder) {
        mRecycler = builder.recycler;
        // The controller is built before mUserAdapter is assigned, and it needs the recycler's
        // context, so the Builder must carry a non-null RecyclerView.
        mMixController = new CampaignsMixController(mRecycler.getContext(), builder.campaignsRequest, this);
        mMixController.setRepeatableSet(builder.isRepeatableSet);
        mMixController.setMixBounds(builder.startPosition, builder.frequency);

        mWebItemHeight = builder.webItemHeight;
        mWebItemWidth = builder.webItemWidth;
        mViewHolderClass = builder.viewHolderClass;

        mUserAdapter = builder.userAdapter;
        // When the wrapped adapter's data changes, campaign positions are recomputed before the
        // whole mixed list is refreshed; finer-grained notifications from the user adapter are
        // handled the same way.
        mUserAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                mMixController.resetCampaignsPositions();
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                onChanged();
            }
        });

        // Visible-range tracking only runs when the layout manager is a LinearLayoutManager,
        // including its subclasses; with any other manager, campaign views are never reported.
        mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                    int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                    int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // These are positions in the mixed list, so campaign rows are counted among
                    // them.
                    mMixController.trackCampaignsView(firstVisibleItem, lastVisibleItem);
                }
            }
        });
        // Sets this adapter on the RecyclerView inside the constructor, so the list starts using
        // it as soon as adapt() returns.
        start();
    }

    @Override
    public int getItemCount() {
        // Counts user rows plus inserted campaigns, as the controller computes them.
        return mMixController.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        return mMixController.getItemViewType(position);
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    private VH createCampaignViewHolder(ViewGroup parent) {
        try {
            // The check compares exact classes, so only CampaignItemWebHolder itself gets the
            // (ViewGroup, int, int) constructor with the web item sizes. Any other class, even a
            // subclass of it, must declare a (ViewGroup) constructor.
            if (mViewHolderClass == CampaignItemWebHolder.class) {
                return (VH) mViewHolderClass
                        .getDeclaredConstructor(ViewGroup.class, int.class, int.class)
                        .newInstance(parent, mWebItemWidth, mWebItemHeight);
            } else {
                return (VH) mViewHolderClass
                        .getDeclaredConstructor(ViewGroup.class)
                        .newInstance(parent);
            }
        } catch (Exception e) {
            if (WarpConstants.DEBUG) {
                e.printStackTrace();
            }
            // Any reflection failure, for example a missing constructor, becomes an unchecked
            // exception thrown out of onCreateViewHolder.
            throw new IllegalStateException("Cannot create " + mViewHolderClass.getName(), e);
        }
    }

    private void bindCampaignViewHolder(CampaignItemViewHolder holder, int position) {
        Campaign campaignItem = mMixController.getCampaignItem(position);
        // If the controller has no campaign for this position, nothing is bound and no click
        // listener is set.
        if (holder != null && campaignItem != null) {
            holder.bindData(campaignItem, position);
            // The listener is set again on every bind because holders are recycled across
            // positions.
            holder.itemView.setOnClickListener(mMixController.getTrackCampaignClickListener(holder));
        }
    }

    //<editor-fold desc="Overridden methods">
    @Override
    public void onMixControllerUpdate() {
        // Rebinds the whole mixed list, because a change in campaigns can move every position
        // after it.
        notifyDataSetChanged();
    }

    @Override
    public int getUserAdapterCount() {
        return mUserAdapter.getItemCount();
    }

    @Override
    public long getUserAdapterItemId(int position) {
        return mUserAdapter.getItemId(position);
    }

    @Override
    public int getUserAdapterViewTypeCount() {
        // RecyclerView.Adapter has no view-type count to forward, so a fixed upper bound is
        // reported instead.
        return Integer.MAX_VALUE - 1;
    }

    @Override
    public int getUserAdapterItemViewType(int position) {
        return mUserAdapter.getItemViewType(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any type other than the controller's campaign type goes to the wrapped adapter, so the
        // wrapped adapter must never use that value for its own rows.
        if (viewType == mMixController.getCampaignItemViewType()) {
            return createCampaignViewHolder(parent);
        }

        return mUserAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Routing is by holder class, not by view type: a holder from the wrapped adapter that
        // extends CampaignItemViewHolder would be bound as a campaign.
        if (holder instanceof CampaignItemViewHolder) {
            bindCampaignViewHolder((CampaignItemViewHolder) holder, position);
        } else {
            // Translates the mixed position back to the wrapped adapter's own index before
            // delegating.
            mUserAdapter.onBindViewHolder(holder, mMixController.getUserAdapterPosition(position));
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
    //</editor-fold>

    protected void start() {
        mRecycler.setAdapter(this);
    }

    //<editor-fold desc="CampaignsMixController utility methods">
    public CampaignList getCampaigns() {
        return mMixController.getCampaigns();
    }

    public int getCurrentUnreadMessages() {
        return mMixController.getCurrentUnreadMessages();
    }

    public void setCampaignsListener(SimpleCallbackReceiver<CampaignList> callback) {
        mMixController.setCampaignsListener(callback);
    }

    public void updateCampaigns(WarplyInboxRequest request) {
        mMixController.updateCampaigns(request);
    }
    //</editor-fold>

    public static class Builder<VH extends CampaignItemViewHolder> {
        private RecyclerView recycler;
        private Class<VH> viewHolderClass;
        private RecyclerView.Adapter userAdapter;
        private int webItemWidth = 0, webItemHeight = 0;
        private WarplyInboxRequest campaignsRequest;
        private boolean isRepeatableSet = false;
        /**
         * Defaults come from the controller's constants unless setMixBounds overrides them.
         */
        private int startPosition = CampaignsMixController.CAMPAIGN_START_POSITION;
        private int frequency = CampaignsMixController.CAMPAIGN_FREQUENCY;

        /**
         * Uses CampaignItemWebHolder with width and height 0 unless the five-argument constructor
         * supplies sizes.
         */
        public Builder(RecyclerView recycler, WarplyInboxRequest campaignsRequest, RecyclerView.Adapter userAdapter) {
            // The cast through raw Class is needed because CampaignItemWebHolder.class is typed
            // Class<CampaignItemWebHolder>, not Class<VH>.
            this(recycler, campaignsRequest, (Class<VH>) (Class) CampaignItemWebHolder.class, userAdapter);
        }

        public Builder(RecyclerView recycler, WarplyInboxRequest campaignsRequest, RecyclerView.Adapter userAdapter, int webItemWidth, int webItemHeight) {
            this(recycler, campaignsRequest, userAdapter);
            this.webItemWidth = webItemWidth;
            this.webItemHeight = webItemHeight;
        }

        public Builder(RecyclerView recycler, WarplyInboxRequest campaignsRequest, Class<VH> viewHolderClass, RecyclerView.Adapter userAdapter) {
            this.recycler = recycler;
            this.campaignsRequest = campaignsRequest;
            this.viewHolderClass = viewHolderClass;
            this.userAdapter = userAdapter;
        }

        /**
         * Builds the controller and attaches the adapter right away, so Builder changes made
         * afterwards have no effect on the returned adapter.
         */
        public CampaignsMixRecyclerAdapter adapt() {
            return new CampaignsMixRecyclerAdapter<>(this);
        }

        /**
         * Both values are passed unchanged to CampaignsMixController.setMixBounds.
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
