/*
 * Builds a campaign row that shows the campaign's web page inside a WarpView that cannot be
 * scrolled, instead of opening it on click. The constructor builds a RelativeLayout that holds a
 * pulsing placeholder image with the WarpView on top, then picks those two children by position.
 * bindData reloads the WarpView only when the session UUID differs from the last one it loaded, so
 * a recycled row showing the same campaign keeps its page. Links whose host is neither the SDK
 * base host nor a fixed asset host are handed to an ACTION_VIEW intent.
 */
package ly.warp.sdk.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyDeviceInfoCollector;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.WarplyUrlHandler;

public class CampaignItemWebHolder extends CampaignItemViewHolder {

    private WarpView mWarpView;
    private View mProgress;

    public CampaignItemWebHolder(ViewGroup campaignView, int width, int height) {
        super(getWebItem(campaignView.getContext(), width, height));
        // Clears the click listener that the base constructor attached to the row.
        itemView.setOnClickListener(null);
        // The indexes rely on getWebItem adding the image before the WarpView: with two children,
        // count - 2 is the image at index 0 and count - 1 is the WarpView.
        mProgress = ((ViewGroup)itemView).getChildAt(((ViewGroup)itemView).getChildCount() - 2);
        mProgress.setVisibility(View.VISIBLE);
        mWarpView = ((WarpView)((ViewGroup)itemView).getChildAt(((ViewGroup)itemView).getChildCount() - 1));
        mWarpView.setVisibility(View.INVISIBLE);
    }

    /**
     * Generate Web Item, that prevent user Scrolling and Touching
     * @param context for views
     * @param width item width; below WRAP_CONTENT or zero means MATCH_PARENT
     * @param height item height; below WRAP_CONTENT or zero means a fifth of the display height
     * @return ViewGroup campaignView
     */
    private static ViewGroup getWebItem(Context context, int width, int height) {
        final RelativeLayout root = new RelativeLayout(context) ;
        root.setBackgroundColor(Color.WHITE);
        // WRAP_CONTENT is -2 and MATCH_PARENT is -1, so both pass through unchanged; any other
        // negative value and 0 fall back, e.g. a width of -5 becomes MATCH_PARENT.
        if(width < AbsListView.LayoutParams.WRAP_CONTENT || width == 0) {
            width = AbsListView.LayoutParams.MATCH_PARENT;
        }
        if(height < AbsListView.LayoutParams.WRAP_CONTENT || height == 0) {
            // For example, a display 1920 pixels high gives rows 384 pixels high.
            height = new WarplyDeviceInfoCollector(root.getContext()).getDisplayHeight() / 5;
        }
        root.setLayoutParams(new AbsListView.LayoutParams(width, height));

        final ImageView ivLogo = new ImageView(context);
        RelativeLayout.LayoutParams logoParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        ivLogo.setPadding(10,10,10,10);
        logoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(ivLogo, logoParams);
        ivLogo.setImageDrawable(WarplyProperty.getProgressDrawable(context));
        ivLogo.startAnimation(WarpUtils.getPulseAnimation());

        final WarpView warpView = new WarpView(context);
        RelativeLayout.LayoutParams warpParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        warpView.setProgressChangeListener(new WarpView.ProgressChangeListener() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Only full progress (100) fades the page in and the placeholder out, so partial
                // loads keep the image showing.
                if (view.getProgress() == 100) {
                    WarpUtils.animateVisibility(view, View.VISIBLE);
                    WarpUtils.animateVisibility(ivLogo, View.INVISIBLE);
                }
            }
        });
        warpView.setWarplyUrlHandler(new WarplyUrlHandler() {
            @Override
            public boolean canHandleUrl(String url) {
                // Returns true only when the URL's authority differs from both the configured base
                // URL's authority and the fixed asset host's; an empty URL returns false.
                if (!TextUtils.isEmpty(url)) {
                    String authority = Uri.parse(url).getAuthority();
                    return !Uri.parse(WarplyProperty.getBaseUrl(root.getContext())).getAuthority().equals(authority) && !Uri.parse("https://static-assets.example").getAuthority().equals(authority);
                }
                return false;
            }
            @Override
            public void handleUrl(Context context, String url) {
                try {
                    // If no activity can open the URL, the exception is swallowed and nothing
                    // happens.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    //No need to handle
                }
            }
        });
        warpView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Consuming only ACTION_MOVE blocks dragging the page, while down and up events
                // still reach the WebView as taps.
                return motionEvent.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
        warpView.setVerticalScrollBarEnabled(false);
        warpView.setHorizontalScrollBarEnabled(false);
        warpView.setScrollContainer(false);
        root.addView(warpView, warpParams);

        return root;
    }

    @Override
    public void onClick(View view) {
        // do nothing on click
    }

    @Override
    protected void setData(Campaign campaign, int position) {
    }

    @Override
    public void bindData(Campaign campaign, int position) {
        // An empty last UUID always triggers a load. mCampaign is never set here, so getCampaign
        // returns null for this holder.
        if (TextUtils.isEmpty(mWarpView.getLastSessionUUID()) || !mWarpView.getLastSessionUUID().equals(campaign.getSessionUUID())) {
            mWarpView.setVisibility(View.INVISIBLE);
            mProgress.setVisibility(View.VISIBLE);
            mWarpView.loadWarpSessionUUID(campaign.getSessionUUID());
        }
    }
}
