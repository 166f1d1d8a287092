/*
 * Decides where campaign rows are slotted between a host adapter's rows and keeps the map from
 * combined positions to campaigns. The host asks getItemViewType for each position. At a slot with
 * no campaign yet, the controller takes the next one from a pool; when the pool runs out, it loads
 * campaigns through Warply.getInbox with itself as callback, or, with the repeatable flag, refills
 * the pool from the list already loaded. Each change schedules a debounced onMixControllerUpdate
 * on the host, and that update also reopens the gate for the next request. Position methods
 * translate between combined and host positions by counting campaigns placed before them.
 */
package ly.warp.sdk.views.adapters.mix;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import java.util.LinkedList;
import java.util.Queue;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import ly.warp.sdk.Warply;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.request.WarplyInboxRequest;
import ly.warp.sdk.views.CampaignItemViewHolder;
import ly.warp.sdk.views.CampaignItemWebHolder;

public class CampaignsMixController implements CallbackReceiver<CampaignList> {

    /**
     * Defaults: the first campaign at combined position 1, then five host rows between campaigns.
     */
    public static final int CAMPAIGN_START_POSITION = 1;
    public static final int CAMPAIGN_FREQUENCY = 5;

    /**
     * Static, so all controllers share it; Handler() binds it to the Looper of the thread that
     * first loads this class.
     */
    private static Handler mHandler = new Handler();

    /**
     * True when no load or pool refill is waiting for its adapter update; requestCampaigns sets it
     * false and mUpdateItemsRunnable sets it back.
     */
    private AtomicBoolean isRequestComplete = new AtomicBoolean(true);

    private CampaignList mCampaigns;
    private Queue<Campaign> mCampaignsPool;
    /**
     * Maps a combined position to its placed campaign; it is sorted so subMap can count the
     * campaigns placed before a position.
     */
    private TreeMap<Integer, Campaign> mPositionsToCampaigns;

    private int mCampaignsFrequency;
    private int mCampaignsStartPosition;

    private MixControllerListener mControllerListener;
    private WarplyInboxRequest mCampaignsRequest;
    private SimpleCallbackReceiver<CampaignList> mExternalListener;

    private boolean isRepeatableSet;

    private CampaignsMixTracker mAnalyticsTracker;

    public CampaignsMixController(Context context, WarplyInboxRequest campaignsRequest, MixControllerListener controllerListener) {
        Warply.getInitializer(context).init();
        mPositionsToCampaigns = new TreeMap<>();
        mCampaignsPool = new LinkedList<>();
        mCampaignsStartPosition = CAMPAIGN_START_POSITION;
        mCampaignsFrequency = CAMPAIGN_FREQUENCY;
        mCampaignsRequest = campaignsRequest;
        mControllerListener = controllerListener;
        mAnalyticsTracker = new CampaignsMixTracker(this);
    }

    private boolean isCampaignForPositionAdded(int position) {
        return mPositionsToCampaigns.containsKey(position);
    }

    private boolean checkIfPositionForCampaignAndAdd(int position) {
        // Slots are every (frequency+1)th position from the start, e.g. start 1 and frequency 5
        // give 1, 7, 13, leaving five host rows between campaigns.
        boolean shouldShowCampaign = (position - mCampaignsStartPosition) % (mCampaignsFrequency + 1) == 0;

        // Position userCount + campaignsAdded is never a slot: with 10 host rows, start 1 and
        // frequency 5, campaignsAdded is 9/5+1 = 2 and position 12 is refused.
        final int campaignsAdded = (mControllerListener.getUserAdapterCount() - mCampaignsStartPosition) / mCampaignsFrequency + 1;
        final int finalPosition = mControllerListener.getUserAdapterCount() + campaignsAdded;
        if (position == finalPosition) {
            shouldShowCampaign = false;
        }

        // Asking a view type can therefore place a campaign as a side effect; if the pool is empty
        // nothing is placed and the answer is false, so the row shows host content until a later
        // pass after loading.
        if (shouldShowCampaign && !isCampaignForPositionAdded(position)) {
            getNextCampaignToShow(position);
        }
        return shouldShowCampaign && isCampaignForPositionAdded(position);
    }

    private void getNextCampaignToShow(int position) {
        if (!mCampaignsPool.isEmpty()) {
            Campaign campaign = mCampaignsPool.poll();
            mPositionsToCampaigns.put(position, campaign);
            updateAdapter();
        }
        // The pool is checked again after polling, so the request starts as soon as the last
        // campaign is taken rather than at the next empty slot.
        if (mCampaignsPool.size() <= 0) {
            requestCampaigns();
        }
    }

    private void requestCampaigns() {
        // Only one load runs at a time. The first load goes to the network; later ones happen only
        // with the repeatable flag, which feeds the same list through onSuccess again. Without
        // that flag, no more campaigns come once the pool is empty.
        if(isRequestComplete.get()) {
            if (mCampaigns == null) {
                isRequestComplete.set(false);
                Warply.getInbox(mCampaignsRequest, this);
            } else if(isRepeatableSet) {
                isRequestComplete.set(false);
                onSuccess(mCampaigns);
            }
        }
    }

    private void updateAdapter() {
        // Debounce: each call cancels the pending update, so calls within 250 ms collapse into one
        // host update.
        mHandler.removeCallbacks(mUpdateItemsRunnable);
        mHandler.postDelayed(mUpdateItemsRunnable, 250);
    }

    private Runnable mUpdateItemsRunnable = new Runnable() {
        @Override
        public void run() {
            mControllerListener.onMixControllerUpdate();
            // Set after the host update, so a new request cannot start until the previous result
            // has been shown.
            isRequestComplete.set(true);
        }
    };

    private void clear() {
        if (mCampaigns != null) mCampaigns.clear();
        if (mCampaignsPool != null) mCampaignsPool.clear();
        if (mPositionsToCampaigns != null) mPositionsToCampaigns.clear();
    }

    private void notifySuccessExternalListener(CampaignList campaigns) {
        if (mExternalListener != null) {
            mExternalListener.onSuccess(campaigns);
        }
    }

    private void notifyFailureExternalListener(int responseErrorCode) {
        if (mExternalListener != null) {
            mExternalListener.onFailure(responseErrorCode);
        }
    }

    @Override
    public void onSuccess(CampaignList campaigns) {
        mCampaigns = campaigns;
        // The pool becomes a fresh copy of the whole list; campaigns already placed keep their
        // positions.
        mCampaignsPool = new LinkedList<>(mCampaigns);
        updateAdapter();
        notifySuccessExternalListener(campaigns);
    }

    @Override
    public void onFailure(int responseErrorCode) {
        // Placed campaigns are dropped too. If the first load failed, mCampaigns is still null and
        // the next empty slot retries the network. Otherwise the list is left empty but non-null,
        // so later requests go only through the repeatable path.
        clear();
        updateAdapter();
        notifyFailureExternalListener(responseErrorCode);
    }

    public int getCount() {
        // Counts placed campaigns only, not slots still waiting for one.
        return mControllerListener.getUserAdapterCount() + mPositionsToCampaigns.size();
    }

    public long getItemId(int position) {
        if(isCampaignForPositionAdded(position)) {
            // Campaign rows use their combined position as id.
            return position;
        } else {
            return mControllerListener.getUserAdapterItemId(getUserAdapterPosition(position));
        }
    }

    public int getViewTypeCount() {
        // Campaign rows get one extra type after the host's types, at index equal to the host's
        // type count.
        return mControllerListener.getUserAdapterViewTypeCount() + 1;
    }

    public int getItemViewType(int position) {
        return checkIfPositionForCampaignAndAdd(position) ? getCampaignItemViewType() : mControllerListener.getUserAdapterItemViewType(getUserAdapterPosition(position));
    }

    public Campaign getCampaignItem(int position) {
        return mPositionsToCampaigns.get(position);
    }

    public int getCampaignItemViewType() {
        return getViewTypeCount() - 1;
    }

    public int getUserAdapterPosition(int position) {
        if (mPositionsToCampaigns.size() == 0
                || position < mCampaignsStartPosition) {
            return position;
        }
        // Subtracts the campaigns placed before position, because subMap's upper bound is
        // exclusive: with campaigns at 1 and 7, position 9 maps to host position 7.
        SortedMap<Integer, Campaign> uptoMap = mPositionsToCampaigns.subMap(0, position);
        return position - uptoMap.size();
    }

    public int getGlobalPosition(int position) {
        // Inverse of getUserAdapterPosition: it assumes every slot up to the host position is
        // filled, then corrects by how many are. Host position 7 with start 1 and frequency 5
        // gives 6/5+1 = 2 and 9; with campaigns placed at 1 and 7 the result is 9, with only 1
        // placed it is 8.
        int totalCampaignsAddedUpto = (position - mCampaignsStartPosition) / mCampaignsFrequency + 1;
        int newPosition = position + totalCampaignsAddedUpto;
        if (mPositionsToCampaigns.size() == 0
                || totalCampaignsAddedUpto <= 0) {
            return position;
        }
        SortedMap<Integer, Campaign> uptoMap = mPositionsToCampaigns.subMap(0, newPosition);
        return newPosition + (uptoMap.size() - totalCampaignsAddedUpto);
    }

    public void resetCampaignsPositions() {
        try {
            // Keeps campaigns at positions 0 through the host count and drops the rest, e.g. 4
            // host rows keep keys below 5; any exception empties the map.
            final int lastPosition = mControllerListener.getUserAdapterCount() + 1;
            mPositionsToCampaigns = new TreeMap<>(mPositionsToCampaigns.subMap(0, lastPosition));
        } catch (Exception e) {
            mPositionsToCampaigns.clear();
        }
    }

    public CampaignList getCampaigns() {
        return mCampaigns;
    }

    public int getCurrentUnreadMessages() {
        if (mCampaigns != null && mCampaigns.size() > 0) {
            return mCampaigns.getUnreadCampaignsCount();
        } else {
            return 0;
        }
    }

    public void setCampaignsListener(SimpleCallbackReceiver<CampaignList> campaignsListener) {
        mExternalListener = campaignsListener;
    }

    public void updateCampaigns(WarplyInboxRequest campaignsRequest) {
        mCampaignsRequest = campaignsRequest;
        // Dropped, not emptied, so the next slot asked for sends the new request; the list handed
        // out earlier stays as it was.
        mCampaigns = null;
        clear();
        updateAdapter();
    }

    public void setMixBounds(int startPosition, int frequency) {
        // Bounds change only before campaigns arrive, so placed positions never move. A negative
        // start or a frequency below 1 is ignored, which keeps the modulo and division above away
        // from zero.
        if (mCampaigns == null || mCampaigns.size() == 0) {
            if(startPosition >= 0) mCampaignsStartPosition = startPosition;
            if(frequency > 0) mCampaignsFrequency = frequency;

        }
    }

    public void setRepeatableSet(boolean isRepeatableSet) {
        // With true, an emptied pool is refilled from the loaded list instead of stopping.
        this.isRepeatableSet = isRepeatableSet;
    }

    public void trackCampaignsView(int firstVisibleItemPosition, int lastVisibleItemPosition) {
        mAnalyticsTracker.trackCampaignsView(firstVisibleItemPosition, lastVisibleItemPosition);
    }

    public CampaignTrackClickListener getTrackCampaignClickListener(CampaignItemViewHolder holder) {
        return new CampaignTrackClickListener(holder, mAnalyticsTracker);
    }

    class CampaignTrackClickListener implements View.OnClickListener {

        private CampaignItemViewHolder campaignViewHolder;
        private CampaignsMixTracker analyticsTracker;

        public CampaignTrackClickListener(CampaignItemViewHolder campaignViewHolder, CampaignsMixTracker analyticsTracker) {
            this.campaignViewHolder = campaignViewHolder;
            this.analyticsTracker = analyticsTracker;
        }

        @Override
        public void onClick(View v) {
            // The click is tracked only for a holder with a campaign that is not a web holder; the
            // holder's own onClick runs whenever the holder is non-null.
            if (campaignViewHolder != null) {
                if (campaignViewHolder.getCampaign() != null) {
                    if (!(campaignViewHolder instanceof CampaignItemWebHolder)) {
                        if(analyticsTracker != null) {
                            analyticsTracker.trackCampaignClick(this.campaignViewHolder.getCampaign());
                        }
                    }
                }
                campaignViewHolder.onClick(v);
            }
        }
    }

    /**
     * Implemented by the host adapter: the get methods feed the position math, and
     * onMixControllerUpdate is the debounced refresh.
     */
    public interface MixControllerListener {
        void onMixControllerUpdate();

        int getUserAdapterCount();

        long getUserAdapterItemId(int position);

        int getUserAdapterViewTypeCount();

        int getUserAdapterItemViewType(int position);
    }

}
