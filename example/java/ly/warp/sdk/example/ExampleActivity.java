/*
 * Builds its layout in code (status line, fragment container, two tab buttons), starts the SDK
 * and, once the SDK reports ready, runs a strict chain: login, consumer, coupons, campaigns. Each
 * request starts only from the previous one's success callback, and a failure at any stage ends
 * the chain through Receiver.onFailure. When campaigns succeed, the operator offers are built and
 * handed to WarplyManagerHelper, then Home is shown. The status text shows the current stage and
 * is the only progress signal, which the walkthrough polls.
 */
package ly.warp.sdk.example;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import java.util.ArrayList;

import ly.warp.sdk.R;
import ly.warp.sdk.Warply;
import ly.warp.sdk.fragments.HomeFragment;
import ly.warp.sdk.fragments.LoyaltyFragment;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.callbacks.WarplyReadyCallback;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.models.Consumer;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.models.LoyaltyContextualOfferModel;
import ly.warp.sdk.io.request.WarplyConsumerRequest;
import ly.warp.sdk.io.request.WarplyGetCampaignsRequest;
import ly.warp.sdk.io.request.WarplyLoginRequest;
import ly.warp.sdk.io.request.WarplyUserCouponsRequest;
import ly.warp.sdk.utils.WarplyInitializer;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.managers.WarplyManager;

/**
 * The example host app: starts the SDK (settings in its assets/warply.properties), signs the user in,
 * lets the SDK fetch the consumer, coupons and campaigns, then shows the SDK's Home and Loyalty screens
 * behind two tabs of its own.
 */
public class ExampleActivity extends AppCompatActivity implements WarplyReadyCallback {

    /** the stand-in server's seed account (stubs/server/seed.json) */
    static final String USER = "user@example.com", PASSWORD = "secret";

    /**
     * A generated id unique among views; show() uses it to tell the fragment manager which
     * container to replace.
     */
    private final int mContainerId = View.generateViewId();
    /**
     * Package-private so the walkthrough can poll it; onFailure also reuses its current text to
     * name the failed stage.
     */
    TextView mStatus;
    /**
     * Package-private so the walkthrough can click the tabs directly.
     */
    Button mHomeTab, mLoyaltyTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the Material theme is in place before any view or SDK
        // fragment is inflated.
        setTheme(R.style.Theme_MaterialComponents_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mStatus = new TextView(this);
        FrameLayout container = new FrameLayout(this);
        container.setId(mContainerId);
        LinearLayout tabs = new LinearLayout(this);
        mHomeTab = new Button(this);
        mHomeTab.setText("Home");
        mHomeTab.setOnClickListener(v -> show(HomeFragment.newInstance()));
        mLoyaltyTab = new Button(this);
        mLoyaltyTab.setText("Loyalty");
        mLoyaltyTab.setOnClickListener(v -> show(LoyaltyFragment.newInstance()));
        // Width 0, WRAP_CONTENT height and weight 1, so the two tabs split the row equally.
        tabs.addView(mHomeTab, new LinearLayout.LayoutParams(0, -2, 1));
        tabs.addView(mLoyaltyTab, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(mStatus);
        // MATCH_PARENT width, height 0 and weight 1, so the container takes all height left after
        // the status line and the tabs.
        root.addView(container, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(tabs);
        setContentView(root);

        status("starting the SDK");
        // The lambda is the step the initializer runs: keep the application context and register
        // the device; the outcome arrives at onWarplyReady, onWarplyInitTimeOut or
        // onWarplyPermissionsDenied.
        new WarplyInitializer(this, this, ctx -> Warply.getInitializer(ctx).init()).init();
    }

    @Override
    public void onWarplyReady() {
        status("signing in " + USER);
        WarplyManager.login(new WarplyLoginRequest().setId(USER).setPassword(PASSWORD), new Receiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                if (result.optInt("status") == 1) fetchConsumer();
                else onFailure(result.optInt("status"));
            }
        });
    }

    private void fetchConsumer() {
        status("fetching the consumer");
        // The consumer, coupons and campaigns results are not read here; each success only moves
        // the chain on and updates the status.
        WarplyManager.getConsumer(new WarplyConsumerRequest(), new Receiver<Consumer>() {
            @Override
            public void onSuccess(Consumer consumer) {
                status("fetching coupons");
                WarplyManager.getUserCouponsWithCouponsets(new WarplyUserCouponsRequest(), new Receiver<CouponList>() {
                    @Override
                    public void onSuccess(CouponList coupons) {
                        status("fetching campaigns");
                        WarplyManager.getCampaigns(new WarplyGetCampaignsRequest().setLanguage("el"), new Receiver<CampaignList>() {
                            @Override
                            public void onSuccess(CampaignList campaigns) {
                                // Runs only after the campaigns request has succeeded, since
                                // operatorOffers reads the helper's full campaign list.
                                WarplyManagerHelper.setCCMSLoyaltyCampaigns(operatorOffers());
                                status("ready");
                                // Reached only when every step succeeded; the walkthrough waits
                                // for this "ready" text.
                                show(HomeFragment.newInstance());
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * The operator's own offers (CCMS), which a telco host hands to the SDK: one that carries the SDK's
     * telco campaign, one shown on its own among the gifts.
     */
    private static ArrayList<LoyaltyContextualOfferModel> operatorOffers() {
        // Yields one offer per matching campaign plus the fixed one, e.g. the walkthrough's single
        // telco campaign gives two offers.
        ArrayList<LoyaltyContextualOfferModel> offers = new ArrayList<>();
        for (Campaign c : WarplyManagerHelper.getCampaignListAll()) {
            // A substring test on the raw extra-fields string, so "telco" anywhere in a key or
            // value matches.
            if (c.getExtraFields().contains("telco")) {
                // Linked to its campaign by session UUID, with fixed gift value, type, duration
                // and terms.
                LoyaltyContextualOfferModel telco = offer(c.getSessionUUID(), c.getTitle(), c.getSubtitle());
                telco.setTitleOffer(c.getTitle());
                telco.setDescription(c.getMessage());
                telco.setGiftValue("1 GB");
                telco.setGiftType("mobile data");
                telco.setDuration("7 days");
                telco.setTermsAndConditions("Once per line.");
                offers.add(telco);
            }
        }
        // An empty campaign id, so this offer is tied to no SDK campaign.
        offers.add(offer("", "Unlimited calls on Sunday", "A gift from your operator"));
        return offers;
    }

    /**
     * Fills the fields every offer shares: campaign id, fixed zone, audience level, title and
     * subtitle.
     */
    private static LoyaltyContextualOfferModel offer(String campaignId, String title, String subtitle) {
        LoyaltyContextualOfferModel offer = new LoyaltyContextualOfferModel();
        offer.setLoyaltyCampaignId(campaignId);
        offer.setZone("COSMOTE_APP_GIFTS4U");
        offer.setOfferAudienceLevel("msisdn");
        offer.setTitle(title);
        offer.setSubtitle(subtitle);
        return offer;
    }

    private void show(Fragment fragment) {
        // commitNow applies the replace before returning, so the fragment is attached at once;
        // nothing goes on the back stack, so Back does not move between tabs.
        getSupportFragmentManager().beginTransaction().replace(mContainerId, fragment).commitNow();
    }

    private void status(String text) {
        mStatus.setText(text);
    }

    @Override
    public void onWarplyInitTimeOut() {
        status("the SDK timed out");
    }

    @Override
    public void onWarplyPermissionsDenied() {
        status("permissions denied");
    }

    /** The host's callbacks: a failure is shown and stops the sign-in chain. */
    private abstract class Receiver<T> implements CallbackReceiver<T> {
        @Override
        public void onFailure(int errorCode) {
            // Keeps the stage text inside the message, e.g. "failed: fetching coupons (401)".
            status("failed: " + mStatus.getText() + " (" + errorCode + ")");
        }
    }
}
