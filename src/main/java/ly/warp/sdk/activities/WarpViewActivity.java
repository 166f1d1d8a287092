package ly.warp.sdk.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.Warply;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.models.QuestionnaireEventModel;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyPreferences;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;
import ly.warp.sdk.utils.managers.WarplyEventBusManager;
import ly.warp.sdk.views.WarpView;

/**
 * Full-screen campaign page: a WarpView loading either a campaign url or the page of a session
 * UUID, over the pulsing logo and with a progress bar, as fragments/WarpViewFragment shows it.
 * When the page closes itself (JS "event:closeArtwork", e.g. the end of the questionnaire) the
 * activity finishes with RESULT_OK.
 */
public class WarpViewActivity extends Activity {

    private static final String EXTRA_URL = "url";
    private static final String EXTRA_SESSION_UUID = "session_uuid";
    private static final String EXTRA_FROM_NOTIFICATION = "from_notification_status";
    private static final String EVENT_CLOSE = "closeArtwork";

    private WarpView mWarpView;

    /**
     * Intent for a campaign url, e.g. WarplyManagerHelper.constructCampaignUrl(campaign). A
     * context that is not an Activity gets FLAG_ACTIVITY_NEW_TASK.
     */
    public static Intent createIntentFromURL(Context context, String url) {
        Intent intent = new Intent(context, WarpViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        // Starting an activity from a context that is not an Activity, such as the application or
        // a service, needs FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Intent for the page of a campaign session ({BaseURL}/api/session/{sessionUuid}).
     */
    public static Intent createIntentFromSessionUUID(Context context, String sessionUuid) {
        Intent intent = new Intent(context, WarpViewActivity.class);
        intent.putExtra(EXTRA_SESSION_UUID, sessionUuid);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Intent for the page of a campaign session opened from a notification: the given extra is set
     * to true (callers pass "from_notification_status"), so the page reports the engaged push.
     */
    public static Intent createIntentFromSessionUUID(Context context, String sessionUuid, String fromExtra) {
        // Builds on the plain session intent, so the uuid extra and the context rule are the same.
        Intent intent = createIntentFromSessionUUID(context, sessionUuid);
        // loadPage reads only "from_notification_status", so a different key is stored but never
        // reported.
        intent.putExtra(fromExtra, true);
        // Added whatever the context is, since a notification starts the page outside the caller's
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened from a notification the process may be fresh, and the page's JS bridge needs the
        // SDK's context.
        Warply.getInitializer(this).init();

        RelativeLayout rlContainer = new RelativeLayout(this);
        rlContainer.setBackgroundColor(Color.WHITE);
        // the pulsing logo behind the page while it loads
        final ImageView ivLogo = new ImageView(this);
        RelativeLayout.LayoutParams ivLogoLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ivLogoLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        // RelativeLayout draws later children on top: the logo first, then the page over it, then
        // the bar over the page.
        rlContainer.addView(ivLogo, ivLogoLp);
        ivLogo.setImageDrawable(WarplyProperty.getProgressDrawable(this));
        ivLogo.startAnimation(WarpUtils.getPulseAnimation());
        // the page
        mWarpView = new WarpView(this);
        rlContainer.addView(mWarpView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // the progress bar on top; it and the logo hide once the page is loaded
        final ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setProgressDrawable(WarpUtils.getHorizontalProgressDrawable(WarplyProperty.getProgressColor(this)));
        // 7 dp in pixels, rounded: at density 2.0 this is 7 * 2 + 0.5 = 14.5, which becomes 14.
        int barHeight = (int) (7 * getResources().getDisplayMetrics().density + 0.5f);
        rlContainer.addView(progressBar, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight));
        mWarpView.setProgressChangeListener(new WarpView.ProgressChangeListener() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // Only 100 hides the logo and bar; any lower value shows them again, e.g. when a
                // new page starts loading.
                int visibility = newProgress == 100 ? View.INVISIBLE : View.VISIBLE;
                WarpUtils.animateVisibility(ivLogo, visibility);
                WarpUtils.animateVisibility(progressBar, visibility);
            }
        });
        setContentView(rlContainer);

        // Registered before the page loads, so events the page posts from its JS bridge reach
        // onMessageEvent.
        EventBus.getDefault().register(this);
        loadPage();
    }

    private void loadPage() {
        Intent intent = getIntent();
        String sessionUuid = intent.getStringExtra(EXTRA_SESSION_UUID);
        // A non-empty session uuid wins over the url; a null or empty uuid falls back to the url
        // extra.
        if (!TextUtils.isEmpty(sessionUuid)) {
            // As WarpViewFragment: a page of the last received campaigns refreshes the inbox cache.
            CampaignList currentCampaigns = Warply.INSTANCE.getLastReceivedCampaigns();
            // Only a uuid found among the last received campaigns clears the timestamps; a null
            // list skips this.
            if (currentCampaigns != null && currentCampaigns.containsUuid(sessionUuid)) {
                new WarplyPreferences(this).clearInboxLastCachedTimeStamps();
            }
            if (intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false)) {
                try {
                    // The engagement is reported before the page loads; a JSONException is only
                    // logged and the page still loads.
                    WarplyAnalyticsManager.logUserEngagedPush(new JSONObject().putOpt("session_uuid", sessionUuid));
                } catch (JSONException e) {
                    WarpUtils.log(e.toString());
                }
            }
            mWarpView.loadWarpSessionUUID(sessionUuid);
        } else {
            // An empty url (no questionnaire campaign) leaves the page blank.
            mWarpView.loadWarpUrl(intent.getStringExtra(EXTRA_URL));
        }
    }

    /**
     * The page posts its events from the JS bridge; "closeArtwork" ends it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WarplyEventBusManager event) {
        // Other event types and other names are ignored, and the page stays open.
        if (event.getEvent() instanceof QuestionnaireEventModel
                && EVENT_CLOSE.equals(((QuestionnaireEventModel) event.getEvent()).getName())) {
            // A caller that used startActivityForResult sees RESULT_OK only when the page closed
            // itself; back leaves the default RESULT_CANCELED.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs the register in onCreate, so the bus no longer holds or calls the destroyed
        // activity.
        EventBus.getDefault().unregister(this);
        mWarpView.destroy();
        super.onDestroy();
    }
}
