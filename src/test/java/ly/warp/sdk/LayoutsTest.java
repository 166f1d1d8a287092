/*
 * Walks the SDK's layouts one at a time, keeping the latest inflated tree in a local and asserting
 * on it through two helpers: check finds each id under a given root and tests its class, and gone
 * tests that each id starts hidden. Every detached tree comes from inflate, which needs the
 * activity field set at the top of the test, since both the inflater and the throwaway parent come
 * from it. Bottom sheets are built through BottomSheetDialog and the map screen through
 * setContentView, so their views sit in real windows rather than in detached trees.
 */
package ly.warp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Inflates every layout of the SDK under the application theme, the way its screens, adapters and
 * dialogs do, and checks that each id the code looks up is there, of the type the code casts it to,
 * inside the view the code searches, and in the start visibility the code expects.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /**
     * Set once at the start of the single test and then read by inflate and by the dialogs,
     * supplying the theme, resources and inflater for every tree below.
     */
    private FragmentActivity activity;

    @Test
    public void everyLayoutHoldsTheViewsItsCodeLooksUp() {
        // setup() drives the activity through create, start and resume, so its window and fragment
        // manager are ready for the bottom sheets and the map fragment at the end.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        View v = inflate(R.layout.activity_contextual);
        check(v, ImageView.class, R.id.iv_contextual_back, R.id.imageView6);
        check(v, TextView.class, R.id.textView13, R.id.textView14);
        check(v, LinearLayout.class, R.id.ll_activate_button);

        v = inflate(R.layout.activity_coupon_info);
        check(v, ImageView.class, R.id.iv_coupon_info_back, R.id.imageView6, R.id.iv_barcode);
        check(v, TextView.class, R.id.tv_terms, R.id.textView16, R.id.textView13, R.id.textView14, R.id.textView17,
                R.id.tv_full_barcode);
        check(v, LinearLayout.class, R.id.ll_gift_it, R.id.ll_shops, R.id.ll_show_barcode, R.id.ll_terms_inner);
        // Searching from ll_show_barcode instead of the whole tree proves tv_barcode is nested
        // inside that container, not merely somewhere in the layout.
        check(v.findViewById(R.id.ll_show_barcode), TextView.class, R.id.tv_barcode);
        check(v.findViewById(R.id.ll_show_barcode), ImageView.class, R.id.iv_barcode_arrow);
        check(v.findViewById(R.id.ll_terms_inner), ImageView.class, R.id.iv_terms_arrow);
        // Both ids must start exactly GONE; an INVISIBLE view fails, because gone compares against
        // View.GONE alone.
        gone(v, R.id.ll_barcode_container_items, R.id.tv_terms_value);

        v = inflate(R.layout.activity_coupon_share);
        check(v, ImageView.class, R.id.iv_coupon_share_back, R.id.imageView6);
        check(v, TextView.class, R.id.textView13, R.id.tv_phone);
        check(v, RelativeLayout.class, R.id.ll_share_view);
        check(v, LinearLayout.class, R.id.ll_share_button);
        check(v, EditText.class, R.id.et_phone);
        // Besides the view types, the sender field must start out holding the
        // cos_coupon_share_sender string; getText returns a CharSequence, so it is turned into a
        // String before comparing.
        assertEquals(activity.getString(R.string.cos_coupon_share_sender),
                ((TextView) v.findViewById(R.id.tv_phone)).getText().toString());

        v = inflate(R.layout.activity_couponset_info);
        check(v, ImageView.class, R.id.iv_couponset_info_back, R.id.imageView6, R.id.iv_terms_arrow);
        check(v, TextView.class, R.id.tv_terms, R.id.textView13, R.id.textView14);
        check(v, LinearLayout.class, R.id.ll_get_gift, R.id.ll_terms_inner);
        check(v, ProgressBar.class, R.id.pb_loading);
        // pb_loading was just checked as a ProgressBar, so this only adds that it begins hidden.
        gone(v, R.id.pb_loading, R.id.tv_terms_value);

        v = inflate(R.layout.activity_gifts_for_you);
        check(v, ImageView.class, R.id.iv_list_close, R.id.iv_popup_gifts_close);
        check(v, TextView.class, R.id.textView3);
        check(v, LinearLayout.class, R.id.ll_gifts_popup);
        check(v, RecyclerView.class, R.id.rv_merged_gifts);

        v = inflate(R.layout.activity_more_for_you);
        check(v, ImageView.class, R.id.iv_list_close, R.id.iv_popup_more_close);
        check(v, TextView.class, R.id.textView3);
        check(v, LinearLayout.class, R.id.ll_more_popup);
        check(v, RecyclerView.class, R.id.rv_more_items);

        v = inflate(R.layout.activity_loyalty_wallet);
        check(v, ImageView.class, R.id.iv_back, R.id.dfy_logo, R.id.iv_profile_photo);
        check(v, TextView.class, R.id.tv_profile_name, R.id.tv_type, R.id.tv_gifts_value, R.id.tv_gifts_value_all,
                R.id.tv_deals_value, R.id.tv_deals_value_all, R.id.tv_active_deals_text, R.id.tv_active_deals_date_text,
                R.id.tv_active_gifts, R.id.tv_active_coupons_header);
        check(v, LinearLayout.class, R.id.ll_user_questionnaire, R.id.ll_user_badge, R.id.ll_empty_wallet);
        check(v, ConstraintLayout.class, R.id.cl_deals_cos, R.id.cl_deals_win, R.id.cl_mygifts);
        check(v, RecyclerView.class, R.id.rv_active_coupons);
        gone(v, R.id.ll_user_badge, R.id.tv_active_deals_date_text, R.id.ll_empty_wallet);

        v = inflate(R.layout.activity_telco);
        check(v, ImageView.class, R.id.iv_telco_back, R.id.imageView6);
        check(v, TextView.class, R.id.textView13, R.id.tv_telco_gift_value, R.id.tv_telco_gift_type,
                R.id.tv_telco_header_title, R.id.tv_telco_gift_duration);
        check(v, LinearLayout.class, R.id.ll_activate_button, R.id.ll_see_more);
        check(v.findViewById(R.id.ll_see_more), ImageView.class, R.id.iv_see_more_arrow);
        gone(v, R.id.tv_see_more_value);

        v = inflate(R.layout.fragment_home);
        // The three option rows share the same child ids, so each search is rooted at its own row;
        // a search from the whole tree would keep returning the first match it reaches.
        for (int row : new int[]{R.id.info_button, R.id.info_button2, R.id.info_button3}) {
            check(v, RelativeLayout.class, row);
            check(v.findViewById(row), TextView.class, R.id.option_text);
            check(v.findViewById(row), ImageView.class, R.id.option_icon);
        }
        check(v, ConstraintLayout.class, R.id.cl_coupon);
        check(v.findViewById(R.id.cl_coupon), TextView.class, R.id.tv_active_coupons);
        check(v, LinearLayout.class, R.id.ll_bill_payment);
        check(v, ImageView.class, R.id.iv_settings);
        check(v, TextView.class, R.id.welcome_user_txt);
        check(v, RecyclerView.class, R.id.rv_home_campaigns);

        v = inflate(R.layout.fragment_loyalty);
        check(v, ConstraintLayout.class, R.id.cl_rewards_wallet, R.id.cl_recycler_inner2, R.id.cl_recycler_inner3);
        check(v, TextView.class, R.id.tv_name);
        check(v, ImageView.class, R.id.iv_more, R.id.iv_more2, R.id.iv_more3);
        check(v, RecyclerView.class, R.id.rv_gifts, R.id.rv_more);

        // Each pass replaces v, so once the loop ends v holds past_coupon_layout.
        for (int layout : new int[]{R.layout.active_coupon_layout, R.layout.past_coupon_layout}) {
            v = inflate(layout);
            check(v, ImageView.class, R.id.iv_active_coupon);
            check(v, TextView.class, R.id.tv_active_coupons_title, R.id.tv_active_coupons_value,
                    R.id.tv_active_coupons_date, R.id.tv_active_coupons_description);
        }
        // Runs on past_coupon_layout alone, the last tree the loop left in v; the active row is
        // not asked for this background image.
        check(v, ImageView.class, R.id.iv_past_coupon_background);

        v = inflate(R.layout.active_rewards_layout);
        check(v, ImageView.class, R.id.iv_active_reward);
        check(v, TextView.class, R.id.tv_active_reward_title, R.id.tv_active_reward_description);

        v = inflate(R.layout.expired_coupon_layout);
        check(v, ImageView.class, R.id.iv_expired_logo);
        check(v, TextView.class, R.id.tv_expired_coupons_title, R.id.tv_expired_coupons_value, R.id.tv_expired_coupons_date);

        v = inflate(R.layout.shared_coupon_layout);
        check(v, ImageView.class, R.id.iv_shared_logo);
        check(v, TextView.class, R.id.tv_shared_coupons_title, R.id.tv_shared_coupons_value, R.id.tv_shared_coupons_date,
                R.id.tv_shared_coupons_label, R.id.tv_shared_coupons_phone);

        v = inflate(R.layout.carousel_item);
        check(v, ImageView.class, R.id.imageView);
        check(v, TextView.class, R.id.textView);

        for (int layout : new int[]{R.layout.coupon_layout, R.layout.burnt_coupon_layout}) {
            v = inflate(layout);
            check(v, ImageView.class, R.id.imageView2);
            check(v, TextView.class, R.id.tv_coupon_subtitle);
        }

        // After this loop v is item_profile_recycler_vertical, which the next three lines check on
        // their own.
        for (int layout : new int[]{R.layout.item_merged_gifts_recycler, R.layout.item_profile_recycler,
                R.layout.item_profile_recycler_vertical}) {
            v = inflate(layout);
            check(v, ImageView.class, R.id.iv_campaign_logo);
            check(v, TextView.class, R.id.tv_campaign_title);
        }
        check(v, TextView.class, R.id.tv_campaign_subtitle, R.id.tv_campaign_message);
        check(v, ImageView.class, R.id.iv_campaign_new);
        // item_profile_recycler_vertical's new-badge image must start hidden;
        // item_profile_recycler is not checked for it.
        gone(v, R.id.iv_campaign_new);
        // v no longer holds item_merged_gifts_recycler, so it is inflated again to assert the same
        // hidden start state there.
        gone(inflate(R.layout.item_merged_gifts_recycler), R.id.iv_campaign_new);

        v = inflate(R.layout.layout_inapp_alert_dialog_default);
        check(v, LinearLayout.class, R.id.ll_custom_buttons_view);
        check(v, ImageView.class, R.id.iv_inapp_image);
        check(v, TextView.class, R.id.tv_inapp_title, R.id.tv_inapp_subtitle);

        // item_share's root is cast to LinearLayout (ContextualActivity, TelcoActivity)
        v = inflate(R.layout.item_share);
        // With attachToRoot false, inflate returns the layout's own root rather than the
        // FrameLayout parent, so this tests the root's class directly.
        assertTrue(v instanceof LinearLayout);
        check(v, TextView.class, R.id.tv_phone_share);

        // the bottom sheets, opened as the screens open them (the theme must be a MaterialComponents one)
        BottomSheetDialog sheet = new BottomSheetDialog(activity);
        sheet.setContentView(R.layout.dl_share);
        // setContentView puts the layout under the dialog's content frame, so lookups start from
        // android.R.id.content rather than from a returned tree.
        check(sheet.findViewById(android.R.id.content), LinearLayout.class, R.id.ll_share_dialog_view_inner);
        check(sheet.findViewById(android.R.id.content), ImageView.class, R.id.iv_sender_list_close);
        // Showing the sheet runs its window setup under the activity's theme, beyond plain
        // inflation; dismiss closes it before the next sheet is built.
        sheet.show();
        sheet.dismiss();

        sheet = new BottomSheetDialog(activity);
        sheet.setContentView(R.layout.dl_map_pin);
        // The content frame is kept in pin so the three checks below all search the same tree.
        View pin = sheet.findViewById(android.R.id.content);
        check(pin, ImageView.class, R.id.iv_map_pin_close, R.id.iv_pin_logo);
        check(pin, TextView.class, R.id.tv_pin_title, R.id.tv_pin_name, R.id.tv_pin_days, R.id.tv_pin_tel, R.id.tv_pin_address);
        check(pin, LinearLayout.class, R.id.ll_directions);

        // mv_shops is the map fragment (ShopsActivity casts findFragmentById to SupportMapFragment)
        activity.setContentView(R.layout.activity_shops);
        // The decor view is the root of the activity's whole window, so iv_shops_back is found
        // however deeply the layout nests it.
        check(activity.getWindow().getDecorView(), ImageView.class, R.id.iv_shops_back);
        // The map fragment has to be in the fragment manager right after setContentView, with no
        // fragment transaction from the test.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mv_shops) instanceof SupportMapFragment);
    }

    /**
     * Passing a parent with attachToRoot false lets the root's layout_ attributes be resolved
     * against a FrameLayout, while the returned view stays the layout's own root, unattached.
     */
    private View inflate(int layout) {
        return activity.getLayoutInflater().inflate(layout, new FrameLayout(activity), false);
    }

    /**
     * For each id, findViewById searches root and all of its descendants, and the resource entry
     * name turns the int id into its XML name so a failure names the view; an empty ids list
     * checks nothing.
     */
    private static void check(View root, Class<?> type, int... ids) {
        for (int id : ids) {
            View view = root.findViewById(id);
            String name = root.getResources().getResourceEntryName(id);
            assertNotNull(name + " missing", view);
            // isInstance accepts subclasses, so for example an EditText passes a TextView check.
            assertTrue(name + " is a " + view.getClass().getName(), type.isInstance(view));
        }
    }

    /**
     * Each id's start visibility is compared against View.GONE, and the failure message carries
     * the id's XML name.
     */
    private static void gone(View root, int... ids) {
        for (int id : ids) {
            assertEquals(root.getResources().getResourceEntryName(id) + " must start GONE",
                    View.GONE, root.findViewById(id).getVisibility());
        }
    }
}
