/*
 * Reports campaign rows that come into view, and campaign clicks, as analytics events logged on an
 * AsyncTask. It relies on CampaignsMixController to say whether a mixed-list position holds a
 * campaign and to fetch the Campaign there. View tracking keeps the campaign positions seen on the
 * last check, so a campaign is reported when it enters the visible range rather than on every
 * scroll.
 */
package ly.warp.sdk.views.adapters.mix;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;

public class CampaignsMixTracker {

    private CampaignsMixController mMixController;
    private HashSet<Integer> mVisibleCampaignIndexes;
    private Set<Integer> mNewCampaignIndexes, mUpdatedCampaignIndexes;

    /**
     * Starts at -1 so the first call with a real first position does the check.
     */
    private int mOldFirstVisibleItem = -1;

    public CampaignsMixTracker(@NonNull CampaignsMixController mMixController) {
        this.mMixController = mMixController;
        mVisibleCampaignIndexes = new HashSet<>();
        mNewCampaignIndexes = new HashSet<>();
        mUpdatedCampaignIndexes = new HashSet<>();
    }

    public void trackCampaignsView(int firstVisibleItem, int lastVisibleItem) {
        if (lastVisibleItem >= firstVisibleItem) {
            // Skip the checks if the first visible item has not changed
            if (mOldFirstVisibleItem == firstVisibleItem) {
                return;
            }
            // A change in only the last visible item is ignored. For example, after a check with
            // range 3..5, a call with 3..7 returns early and campaigns at 6 and 7 go unreported
            // until the first position changes.
            mOldFirstVisibleItem = firstVisibleItem;

            mNewCampaignIndexes.clear();
            mUpdatedCampaignIndexes.clear();
            // The range is inclusive of lastVisibleItem.
            for (int i = firstVisibleItem; i < lastVisibleItem + 1; i++) {
                if (mMixController.getItemViewType(i) == mMixController.getCampaignItemViewType()) {
                    if (mVisibleCampaignIndexes.add(i)) {
                        // Campaign was not visible before, so it is a new one
                        mNewCampaignIndexes.add(i);
                    } else {
                        // Campaign was already visible, so it is an old one
                        mUpdatedCampaignIndexes.add(i);
                    }
                }
            }

            // The set is rebuilt from the current range only, so a campaign that scrolls out and
            // back counts as new again. For example, a campaign at 4 seen in range 2..6, then
            // 5..9, then 1..5 is reported twice.
            mVisibleCampaignIndexes.clear();
            mVisibleCampaignIndexes.addAll(mUpdatedCampaignIndexes);
            mVisibleCampaignIndexes.addAll(mNewCampaignIndexes);

            if (mNewCampaignIndexes.size() > 0) {
                // The task constructor copies the Campaign objects right away, so clearing
                // mNewCampaignIndexes on the next scroll does not change what this task logs.
                new TrackCampaignsTask(mNewCampaignIndexes, TrackEvent.CAMPAIGN_VIEW).execute();
            }
        }
    }

    public void trackCampaignClick(Campaign campaign) {
        if (campaign != null) {
            new TrackCampaignsTask(campaign, TrackEvent.CAMPAIGN_CLICK).execute();
        }
    }

    /**
     * Holds a fixed list of campaigns and logs one analytics event per campaign off the main
     * thread.
     */
    private class TrackCampaignsTask extends AsyncTask<Void, Void, Void> {
        private TrackEvent mmTrackEvent;
        private List<Campaign> mmTrackCampaigns;

        private TrackCampaignsTask(Set<Integer> campaignIndexes, TrackEvent mmTrackEvent) {
            this.mmTrackEvent = mmTrackEvent;
            // An empty or null set leaves the list null, and doInBackground then logs nothing.
            if (campaignIndexes != null && campaignIndexes.size() > 0) {
                mmTrackCampaigns = new ArrayList<>(campaignIndexes.size());
                for (final int campaignIndex : campaignIndexes) {
                    Campaign campaign = mMixController.getCampaignItem(campaignIndex);
                    if (campaign != null) {
                        mmTrackCampaigns.add(campaign);
                    }
                }
            }
        }

        private TrackCampaignsTask(Campaign campaign, TrackEvent mmTrackEvent) {
            this.mmTrackEvent = mmTrackEvent;
            if (campaign != null) {
                mmTrackCampaigns = new ArrayList<>(1);
                mmTrackCampaigns.add(campaign);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (mmTrackCampaigns != null) {
                for (Campaign campaign : mmTrackCampaigns) {
                    // The event text has the form type:sessionUUID, for example
                    // native_campaign_view followed by the campaign's session UUID.
                    WarplyAnalyticsManager.logEvent(null, mmTrackEvent.getTrackMessage(campaign), null);
                    WarpUtils.log("track_campaigns - " + mmTrackEvent.getTrackMessage(campaign) + " - " + campaign.getTitle());
                }
            }
            return null;
        }
    }

    private enum TrackEvent {
        CAMPAIGN_VIEW("native_campaign_view"), CAMPAIGN_CLICK("native_campaign_click");

        TrackEvent(String type) {
            this.type = type;
        }

        private String type;

        public String getTrackMessage(@NonNull Campaign campaign) {
            return this.type + ":" + campaign.getSessionUUID();
        }
    }
}
