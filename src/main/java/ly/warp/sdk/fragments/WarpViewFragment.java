/*
 * Builds a full-screen overlay fragment whose web view loads the campaign session held in its
 * arguments, with a pulsing logo behind it, an optional progress bar and an optional close button.
 * The factory methods store the options in arguments, onCreate reads them into fields,
 * onCreateView builds the view tree in code, and onViewCreated calls updatePage to show and load
 * the web view. A global layout listener on the parent container applies the final margins once
 * the container has a real size. When a close button exists, the margins and the button's padding
 * depend on the container width.
 */
package ly.warp.sdk.fragments;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ly.warp.sdk.Warply;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyPreferences;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.views.WarpView;

public class WarpViewFragment extends Fragment {

    private static final String ARGS_KEY_SESSION_UUID = "args_key_session_uuid";
    private static final String ARGS_KEY_USE_PROGRESS = "args_key_use_progress";
    private static final String ARGS_KEY_SHOW_CLOSE_BTN = "args_key_show_close_btn";

    /**
     * Read from the arguments in onCreate. When it is null or empty, updatePage leaves the web
     * view hidden and unloaded.
     */
    private String mSessionUuid;
    private boolean mIsUseProgress;
    private boolean mIsShowCloseBtn;
    /**
     * Created in onCreateView and kept INVISIBLE until updatePage has a session to load.
     */
    private WarpView mWarpView;

    /**
     * Stays null when the close button is disabled, and the layout listener reads that null as
     * "use a zero margin".
     */
    private ImageView mBtnClose;

    /**
     * Gives a fragment with no session, so nothing is ever loaded and only the pulsing logo and
     * the close button appear.
     */
    public static WarpViewFragment newInstance() {
        return newInstance(null, false, true);
    }

    public static WarpViewFragment newInstance(@Nullable String sessionUuid) {
        return newInstance(sessionUuid, false, true);
    }

    /**
     * Puts the options in the arguments Bundle so they survive the system recreating the fragment,
     * which calls the no-argument constructor and then onCreate.
     */
    public static WarpViewFragment newInstance(@Nullable String sessionUuid, boolean isUseProgress, boolean isShowCloseBtn) {
        Bundle args = new Bundle();
        args.putString(ARGS_KEY_SESSION_UUID, sessionUuid);
        args.putBoolean(ARGS_KEY_USE_PROGRESS, isUseProgress);
        args.putBoolean(ARGS_KEY_SHOW_CLOSE_BTN, isShowCloseBtn);
        WarpViewFragment fragment = new WarpViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If no arguments were set, the fields keep Java defaults: no session, no progress bar
        // and, unlike the factory default, no close button.
        if (getArguments() != null) {
            mSessionUuid = getArguments().getString(ARGS_KEY_SESSION_UUID);
            mIsUseProgress = getArguments().getBoolean(ARGS_KEY_USE_PROGRESS, false);
            mIsShowCloseBtn = getArguments().getBoolean(ARGS_KEY_SHOW_CLOSE_BTN, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Children are added as logo container, web view, progress bar, close button.
        // RelativeLayout draws later children on top, so the web view covers the logo once it is
        // visible and the close button stays topmost.
        final RelativeLayout rlContainer = new RelativeLayout(getContext());
        // set semi-transparent dark background
        rlContainer.setBackgroundColor(Color.parseColor("#A0384550"));
        // set clickable to prevent click-through
        rlContainer.setClickable(true);
        // add warply logo default background
        final FrameLayout ivLogoContainer = new FrameLayout(getContext());
        ivLogoContainer.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams ivLogoContainerLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ivLogoContainerLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        rlContainer.addView(ivLogoContainer, ivLogoContainerLp);
        // add the logo to the container
        final ImageView ivLogo = new ImageView(getContext());
        FrameLayout.LayoutParams ivLogoLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ivLogoLp.gravity = Gravity.CENTER;
        ivLogoContainer.addView(ivLogo, ivLogoLp);
        ivLogo.setImageDrawable(WarplyProperty.getProgressDrawable(getContext()));
        // animate the logo (like the progress bar)
        ivLogo.startAnimation(WarpUtils.getPulseAnimation());
        // create the warp view
        mWarpView = new WarpView(getContext());
        mWarpView.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams warpLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        rlContainer.addView(mWarpView, warpLp);
        // add progress bar
        if (mIsUseProgress) {
            final ProgressBar progressBar = new ProgressBar(
                    getContext(),
                    null,
                    android.R.attr.progressBarStyleHorizontal);
            progressBar.setProgressDrawable(WarpUtils
                    .getHorizontalProgressDrawable(WarplyProperty
                            .getProgressColor(getContext())));
            // Converts 7dp to pixels, rounded to nearest. At density 2.0 this is 7*2+0.5 = 14.5,
            // which the int cast truncates to 14 px.
            int progressBarHeight = (int) (7 * getResources().getDisplayMetrics().density + 0.5f);
            RelativeLayout.LayoutParams progressBarLp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, progressBarHeight);
            // Each progress report toggles the logo and the bar together. At exactly 100 both fade
            // out, and any lower value, such as a new page starting, brings them back.
            mWarpView.setProgressChangeListener(new WarpView.ProgressChangeListener() {
                @Override public void onProgressChanged(WebView view, int newProgress) {
                    progressBar.setProgress(newProgress);
                    if (progressBar.getProgress() == 100) {
                        // hide progress and logo
                        WarpUtils.animateVisibility(ivLogo, View.INVISIBLE);
                        WarpUtils.animateVisibility(progressBar, View.INVISIBLE);
                    } else {
                        // show progress and logo
                        WarpUtils.animateVisibility(ivLogo, View.VISIBLE);
                        WarpUtils.animateVisibility(progressBar, View.VISIBLE);
                    }
                }
            });
            rlContainer.addView(progressBar, progressBarLp);
        }
        // add close button
        if (mIsShowCloseBtn) {
            mBtnClose = new ImageView(getContext());
            RelativeLayout.LayoutParams btnCloseLp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            btnCloseLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            btnCloseLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rlContainer.addView(mBtnClose, btnCloseLp);

            // Makes a half-alpha copy of the icon by drawing it with paint alpha 127 onto a blank
            // ARGB_8888 bitmap of the same size.
            Bitmap defaultIcon = WarpUtils.getWarplyCloseBtn();
            Bitmap transparentIcon = Bitmap.createBitmap(
                    defaultIcon.getWidth(), defaultIcon.getHeight(), Bitmap.Config.ARGB_8888);
            Paint alphaPaint = new Paint();
            alphaPaint.setAlpha(127);
            new Canvas(transparentIcon).drawBitmap(defaultIcon, 0, 0, alphaPaint);

            BitmapDrawable originalBtnDrawable = new BitmapDrawable(getResources(), defaultIcon);
            BitmapDrawable transparentBtnDrawable = new BitmapDrawable(getResources(), transparentIcon);
            transparentBtnDrawable.setAlpha(0);
            // StateListDrawable uses the first entry whose state set matches. The pressed entry
            // must come first, because the empty set matches every state.
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{ android.R.attr.state_pressed }, transparentBtnDrawable);
            stateListDrawable.addState(new int[] {}, originalBtnDrawable);
            mBtnClose.setImageDrawable(stateListDrawable);

            mBtnClose.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // Removes this fragment from whichever manager holds it, checking the
                    // activity's manager first and then the parent fragment's child manager.
                    // commitAllowingStateLoss lets the removal run even after state has been
                    // saved. If neither manager finds it, the click does nothing.
                    if (getActivity().getSupportFragmentManager().findFragmentById(getId()) != null) {
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .remove(WarpViewFragment.this).commitAllowingStateLoss();
                    } else if (getParentFragment() != null
                            && getParentFragment().getChildFragmentManager().findFragmentById(getId()) != null) {
                        getParentFragment().getChildFragmentManager().beginTransaction()
                                .remove(WarpViewFragment.this).commitAllowingStateLoss();
                    }
                }
            });
        }
        // fix the layout margins once the main layout has been measured
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Runs on each layout pass until the container has a non-zero size, then unregisters
            // itself so the margins are set once. The container given to onCreateView must
            // therefore be non-null.
            public void onGlobalLayout() {
                if (container.getWidth() > 0 && container.getHeight() > 0) {
                    // removeOnGlobalLayoutListener exists from API 16; older releases only offer
                    // removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    int margin = 0;
                    // With no close button the margin stays 0 and the web view fills the
                    // container. For example, a width of 800 gives a margin of 100 on all four
                    // sides, including top and bottom.
                    if (mBtnClose != null) {
                        // force a margin of 1/8 of the container width
                        margin = container.getWidth() / 8;
                    }
                    // add margin to warply webview
                    RelativeLayout.LayoutParams warpLp = (RelativeLayout.LayoutParams) mWarpView.getLayoutParams();
                    warpLp.setMargins(margin, margin , margin, margin);
                    mWarpView.setLayoutParams(warpLp);
                    // add margin to logo container
                    RelativeLayout.LayoutParams ivLogoContainerNewLp = (RelativeLayout.LayoutParams) ivLogoContainer.getLayoutParams();
                    // The logo container changes from a centred wrap-content box to the same
                    // margined area as the web view, so its white backdrop sits exactly behind the
                    // page.
                    ivLogoContainerNewLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    ivLogoContainerNewLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    ivLogoContainerNewLp.setMargins(margin, margin , margin, margin);
                    ivLogoContainer.setLayoutParams(ivLogoContainerNewLp);
                    // add padding to the mBtnClose
                    if (mBtnClose != null) {
                        // Centres the icon in the margin band. With margin 100 and a 48x48 icon,
                        // the top and right padding are 100/2 - 48/2 = 26, which puts the icon's
                        // centre 50 px from the top and right edges.
                        mBtnClose.measure(0, 0);
                        mBtnClose.setPadding(0, margin / 2 - mBtnClose.getMeasuredHeight() / 2,
                                margin / 2 - mBtnClose.getMeasuredWidth() / 2, 0);
                    }
                }
            }
        });

        return rlContainer;
    }

    @Override
    public void onViewCreated(View view, final @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs only after the view tree exists, because updatePage needs mWarpView.
        updatePage();
    }

    private void updatePage() {
        // Does nothing without a web view or a non-empty session uuid.
        if (mWarpView != null && !TextUtils.isEmpty(mSessionUuid)) {
            // get current campaigns
            CampaignList currentCampaigns = Warply.INSTANCE.getLastReceivedCampaigns();
            // getLastReceivedCampaigns may return null before any campaigns have arrived. In that
            // case, or when the uuid is not in the list, the inbox cache timestamps stay as they
            // are.
            if (currentCampaigns != null && currentCampaigns.containsUuid(mSessionUuid)) {
                // set the last cached time to 0 to get the latest data
                new WarplyPreferences(getActivity()).clearInboxLastCachedTimeStamps();
            }
            // show the warp view if it is not shown yet
            if (mWarpView.getVisibility() != View.VISIBLE) {
                mWarpView.setVisibility(View.VISIBLE);
            }
            // load warp session uuid
            mWarpView.loadWarpSessionUUID(mSessionUuid);
        }
    }
}
