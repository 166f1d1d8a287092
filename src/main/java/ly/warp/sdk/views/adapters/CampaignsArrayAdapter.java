package ly.warp.sdk.views.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;

import ly.warp.sdk.Warply;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.request.WarplyInboxRequest;
import ly.warp.sdk.views.CampaignItemViewHolder;
import ly.warp.sdk.views.CampaignItemWebHolder;

/**
 * This simple, reusable adapter wraps the {@link Warply#getInbox(WarplyInboxRequest, CallbackReceiver)}
 * method, and implements a {@link BaseAdapter} for easy use.
 * The {@link CampaignItemWebHolder} is used as the default {@link CampaignItemViewHolder}
 * @see CampaignItemWebHolder
 * @see WarplyInboxRequest
 */
public class CampaignsArrayAdapter<VH extends CampaignItemViewHolder> extends BaseAdapter
                                                    implements CallbackReceiver<CampaignList> {

    /**
     * Static and created on the thread that first loads the class, so every instance posts its
     * updates to that thread's looper; the class must first be used on the main thread.
     */
    private static Handler mHandler = new Handler();
    private AtomicBoolean isRequestComplete = new AtomicBoolean(true);
    private CampaignList mCampaigns;
    private WarplyInboxRequest mCampaignsRequest;
    private Class<VH> mViewHolderClass;
    private SimpleCallbackReceiver<CampaignList> mExternalListener;

    private int mWebItemWidth = 0, mWebItemHeight = 0;

    /**
     * Instantiates a new {@code CampaignsArrayAdapter} using internally a {@link CampaignItemWebHolder}.
     * Every view provided to Android will have the specified height/width corresponding dimensions.
     * @param context should only be a reference to an application context ({@link Context#getApplicationContext()})
     * @param request an instance of the {@link WarplyInboxRequest} object
     * @param webItemWidth the desired width of every view inside {@link #getView(int, View, ViewGroup)}.
     *                     Use {@link android.widget.ListView.LayoutParams#MATCH_PARENT} or {@link android.widget.GridView.LayoutParams#MATCH_PARENT}
     * @param webItemHeight the desired height of every view inside {@link #getView(int, View, ViewGroup)}.
     *                      Use {@link android.widget.ListView.LayoutParams#MATCH_PARENT} or {@link android.widget.GridView.LayoutParams#MATCH_PARENT}
     */
    public CampaignsArrayAdapter(Context context, WarplyInboxRequest request,
                                 int webItemWidth, int webItemHeight) {
        this(context, request);
        mWebItemWidth = webItemWidth;
        mWebItemHeight = webItemHeight;
    }

    /**
     * Instantiates a new {@code CampaignsArrayAdapter} using internally a {@link CampaignItemWebHolder}.
     * Every view provided to Android will have the size of what the content inside demands to occupy.
     * @param context should only be a reference to an application context ({@link Context#getApplicationContext()})
     * @param request an instance of the {@link WarplyInboxRequest} object
     */
    public CampaignsArrayAdapter(Context context, WarplyInboxRequest request) {
        this(context, request, (Class<VH>) CampaignItemWebHolder.class);
    }

    /**
     * Instantiates a new {@code CampaignsArrayAdapter} using internally a specified {@link CampaignItemViewHolder}.
     * Every view provided to Android will have the size of what the content inside demands to occupy.
     * @param context should only be a reference to an application context ({@link Context#getApplicationContext()})
     * @param request an instance of the {@link WarplyInboxRequest} object
     * @param viewHolderClass the class of the {@link CampaignItemViewHolder} to use.
     * @see CampaignItemViewHolder
     */
    public CampaignsArrayAdapter(Context context, WarplyInboxRequest request, Class<VH> viewHolderClass) {
        Warply.getInitializer(context).init();
        mCampaignsRequest = request;
        mViewHolderClass = viewHolderClass;
    }

    private void requestCampaigns() {
        // A new inbox request starts only when no other is in flight and the list is empty, so
        // repeated getViewTypeCount calls do not refetch loaded data.
        if (isRequestComplete.get() && this.isEmpty()) {
            isRequestComplete.set(false);
            Warply.getInbox(mCampaignsRequest, this);
        }
    }

    private void updateAdapter() {
        // Post the update through the handler, replacing any update still pending
        mHandler.removeCallbacks(mUpdateItemsRunnable);
        mHandler.post(mUpdateItemsRunnable);
    }

    private void notifySuccessExternalListener(CampaignList response) {
        if (mExternalListener != null)
            mExternalListener.onSuccess(response);
    }

    private void notifyFailureExternalListener(int code) {
        if (mExternalListener != null)
            mExternalListener.onFailure(code);
    }

    @Override
    public void onSuccess(CampaignList response) {
        mCampaigns = response;
        updateAdapter();

        notifySuccessExternalListener(response);
    }

    @Override
    public void onFailure(int responseCode) {
        // Something went wrong..
        // Clear our items
        clear();
        // And update the UI thread
        updateAdapter();

        notifyFailureExternalListener(responseCode);
    }

    public void clear() {
        if (mCampaigns != null)
            mCampaigns.clear();
    }

    public CampaignList getItems() {
        return mCampaigns;
    }

    public int getCurrentUnreadMessages() {
        // Guarded by the count so a null or empty list reports 0 rather than throwing.
        return this.getCount() > 0 ? mCampaigns.getUnreadCampaignsCount() : 0;
    }

    public void sort(Comparator<Campaign> comparator) {
        if (mCampaigns != null && mCampaigns.size() > 0) {
            Collections.sort(mCampaigns, comparator);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Allows this adapter to make a new request using a new {@link WarplyInboxRequest} request
     * and automatically call {@link #notifyDataSetChanged()} through a {@link Handler}
     * @param request an instance of the {@link WarplyInboxRequest} object
     */
    public void updateCampaigns(WarplyInboxRequest request) {
        mCampaignsRequest = request;
        // Make sure to clear our list
        clear();
        // Make sure to update our flag
        isRequestComplete.set(true);
        // Request
        requestCampaigns();
    }

    /**
     * Allows this adapter to use a previously stored {@link CampaignList}.
     * The view is updated using this list.
     * @param list the list to set as the internal campaign list
     */
    public void updateCampaigns(CampaignList list) {
        // Make sure to clear our list
        clear();
        mCampaigns = list;
        // Update the UI
        updateAdapter();

        notifySuccessExternalListener(list);
    }

    public void setCampaignsListener(SimpleCallbackReceiver<CampaignList> listener) {
        mExternalListener = listener;
    }

    @Override
    public int getCount() {
        return mCampaigns == null ? 0 : mCampaigns.size();
    }

    @Override
    public Campaign getItem(int position) {
        return mCampaigns == null || position < 0 || position >= mCampaigns.size() ?
                null : mCampaigns.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Android calls this when the adapter is attached, which starts the first inbox fetch
        // lazily.
        requestCampaigns();

        return super.getViewTypeCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CampaignItemViewHolder holder = null;

        if (convertView == null) {
            try {
                // Only the web holder gets the size arguments; any other holder class must declare
                // a constructor taking just a ViewGroup.
                if (mViewHolderClass == CampaignItemWebHolder.class) {
                    holder = mViewHolderClass
                            .getDeclaredConstructor(ViewGroup.class, int.class, int.class)
                            .newInstance(parent, mWebItemWidth, mWebItemHeight);
                } else {
                    holder = mViewHolderClass
                            .getDeclaredConstructor(ViewGroup.class)
                            .newInstance(parent);
                }

                convertView = holder.itemView;
                convertView.setTag(holder);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create " + mViewHolderClass.getName(), e);
            }
        } else {
            holder = (CampaignItemViewHolder) convertView.getTag();
        }

        Campaign item = getItem(position);

        if (item != null && holder != null) {
            holder.bindData(item, position);
            convertView = holder.itemView;
        }

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    //----------------------------------------------------------------------------------------------
    // Utilities
    //----------------------------------------------------------------------------------------------

    private Runnable mUpdateItemsRunnable = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
            // The flag is reset only after the UI is notified, so requestCampaigns cannot start
            // another fetch before the new data is visible.
            isRequestComplete.set(true);
        }
    };
}
