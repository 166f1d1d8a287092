package ly.warp.sdk.views;

import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ly.warp.sdk.Warply;
import ly.warp.sdk.fragments.WarpViewFragment;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.request.WarplyInboxRequest;

/**
 * Shows a campaign fragment either from a given session UUID or from the first campaign an inbox
 * request returns, and forwards the outcome to an optional listener.
 */
public class CampaignViewLoader implements CallbackReceiver<CampaignList> {

    private DisplayBuilder mLastDisplayBuilder;
    private SimpleCallbackReceiver<CampaignList> mExternalListener;

    /**
     * Create the Instance of CampaignViewLoader
     */
    public CampaignViewLoader(Context context) {
        // Initialization runs on construction so later inbox calls find the SDK ready.
        Warply.getInitializer(context).init();
    }

    /**
     * Requests campaigns for the builder, or shows the given session directly
     * @param builder display parameters
     * @param request inbox request, used when no session UUID is given
     * @param sessionUUID session to show directly
     */
    private void requestCampaignsIfNeed(DisplayBuilder builder, WarplyInboxRequest request, String sessionUUID) {
        // A non-empty session UUID takes priority over the request; with neither, nothing happens
        // and no listener is notified.
        if (request != null && TextUtils.isEmpty(sessionUUID)) {
            // Only the latest builder is kept, so when two requests overlap both results are shown
            // with the builder of the last call.
            mLastDisplayBuilder = builder;
            Warply.getInbox(request, this);
        } else if (!TextUtils.isEmpty(sessionUUID)) {
            showWarplyFragment(builder, sessionUUID);
            // The listener gets success with a null list here because no campaigns were fetched.
            notifySuccessExternalListener(null);
        }
    }

    private void showWarplyFragment(DisplayBuilder builder, String sessionUUID) {
        // The fragment manager is set only by display, so a builder never passed through display
        // shows nothing.
        if (builder != null && builder.fragmentManager != null) {
            WarpViewFragment warpFragment = WarpViewFragment.newInstance(sessionUUID, builder.isUseProgress, builder.isShowCloseBtn);
            // Replacing under a fixed tag keeps a single campaign fragment in the container.
            FragmentTransaction transaction = builder.fragmentManager.beginTransaction()
                    .replace(builder.containerId, warpFragment, WarpViewFragment.class.getSimpleName())
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            if (builder.isAddToBackStack) {
                transaction.addToBackStack(null);
            }
            try {
                // A commit after the host saved its state throws; the fragment is then skipped but
                // the listener is still notified.
                transaction.commit();
            } catch (IllegalStateException e) {
                // commit not allowed in the current state - the fragment is not shown
            }
        }
    }

    /**
     * Process External Listener in case of success or failure of requested campaigns
     * @param campaigns
     */
    private void notifySuccessExternalListener(CampaignList campaigns) {
        if (mExternalListener != null) {
            mExternalListener.onSuccess(campaigns);
        }
    }

    private void notifyFailureExternalListener(int errorCode) {
        if (mExternalListener != null) {
            mExternalListener.onFailure(errorCode);
        }
    }

    @Override
    public void onSuccess(CampaignList campaigns) {
        // Only the first campaign is shown; an empty or null list shows nothing but still reports
        // success.
        if (campaigns != null && campaigns.size() > 0) {
            showWarplyFragment(mLastDisplayBuilder, campaigns.get(0).getSessionUUID());
        }
        notifySuccessExternalListener(campaigns);
    }

    @Override
    public void onFailure(int errorCode) {
        notifyFailureExternalListener(errorCode);
    }

    /**
     * SetListener for Loaded Campaigns
     */
    public void setCampaignsListener(SimpleCallbackReceiver<CampaignList> callbackReceiver) {
        this.mExternalListener = callbackReceiver;
    }

    /**
     * Builder class for to set parameters for fragments
     */
    public DisplayBuilder DisplayBuilder() {
        return new DisplayBuilder();
    }

    /**
     * Inner class: it reaches the loader's request and display methods, so one loader serves all
     * its builders.
     */
    public class DisplayBuilder {
        private int containerId;
        private FragmentManager fragmentManager;

        // params
        private boolean isUseProgress = false;
        private boolean isShowCloseBtn = true;
        private boolean isAddToBackStack = true;

        /**
         * Displays the Warp popup/inbox fragment
         * @param activity - FragmentActivity which the fragment is attached to
         * @param request - WarplyInboxRequest for detailed searching of suitable campaigns
         */
        public void display(FragmentActivity activity, WarplyInboxRequest request) {
            if (activity != null && !activity.isFinishing()) {
                // The default container is the activity's content view, so the fragment covers the
                // whole screen.
                display(activity, android.R.id.content, request);
            }
        }

        /**
         * Displays the Warp popup/inbox fragment
         * @param activity - FragmentActivity which the fragment is attached to
         * @param containerId - id of the container view
         * @param request - WarplyInboxRequest for detailed searching of suitable campaigns
         */
        public void display(FragmentActivity activity, int containerId, WarplyInboxRequest request) {
            if (activity != null && !activity.isFinishing()) {
                fragmentManager = activity.getSupportFragmentManager();
                this.containerId = containerId;
                requestCampaignsIfNeed(this, request, null);
            }
        }

        /**
         * Displays the Warp popup/inbox fragment
         * @param fragment - Fragment whose child fragment manager hosts the fragment
         * @param containerId - id of the container view
         * @param request - WarplyInboxRequest for detailed searching of suitable campaigns
         */
        public void display(Fragment fragment, int containerId, WarplyInboxRequest request) {
            if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                // Using the child manager ties the shown fragment to this fragment's lifecycle.
                fragmentManager = fragment.getChildFragmentManager();
                this.containerId = containerId;
                requestCampaignsIfNeed(this, request, null);
            }
        }

        /* SessionUUID */

        /**
         * Displays the Warp popup/inbox fragment
         * @param activity - FragmentActivity which the fragment is attached to
         * @param sessionUUID - string identifier of the session
         */
        public void display(FragmentActivity activity, String sessionUUID) {
            if (activity != null && !activity.isFinishing()) {
                display(activity, android.R.id.content, sessionUUID);
            }
        }

        /**
         * Displays the Warp popup/inbox fragment
         * @param activity - FragmentActivity which the fragment is attached to
         * @param containerId - id of the container view
         * @param sessionUUID - string identifier of the session
         */
        public void display(FragmentActivity activity, int containerId, String sessionUUID) {
            if (activity != null && !activity.isFinishing()) {
                fragmentManager = activity.getSupportFragmentManager();
                this.containerId = containerId;
                requestCampaignsIfNeed(this, null, sessionUUID);
            }
        }

        /**
         * Displays the Warp popup/inbox fragment
         * @param fragment - Fragment whose child fragment manager hosts the fragment
         * @param containerId - id of the container view
         * @param sessionUUID - string identifier of the session
         */
        public void display(Fragment fragment, int containerId, String sessionUUID) {
            if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                fragmentManager = fragment.getChildFragmentManager();
                this.containerId = containerId;
                requestCampaignsIfNeed(this, null, sessionUUID);
            }
        }

        /* Params */

        /**
         * Method for set usage of progress bar on Campaign Fragment
         */
        public DisplayBuilder setUseProgress(boolean useProgress) {
            this.isUseProgress = useProgress;
            return this;
        }

        /**
         * Method for set usage of close button on Campaign Fragment
         */
        public DisplayBuilder setShowCloseBtn(boolean showCloseBtn) {
            this.isShowCloseBtn = showCloseBtn;
            return this;
        }

        /**
         * Method for set usage of add to Back Stack on showing Campaign Fragment
         */
        public DisplayBuilder setAddToBackStack(boolean addToBackStack) {
            this.isAddToBackStack = addToBackStack;
            return this;
        }
    }
}
