/*
 * Runs the example host under Robolectric at 360x640dp xxhdpi with native graphics, against a
 * local server it starts, after adding a telco campaign to that server. It waits until the host's
 * status settles, then reaches each screen in turn: open follows a control's click and openRow
 * follows a list row's click to the activity it starts, and screen() numbers, draws, saves and
 * prints each one. Each step gets the activity from an earlier one, so a null result carries
 * forward and later screens count as missing. Missing names are collected, and the test fails only
 * after the server is stopped and every screen has been tried.
 */
package ly.warp.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import ly.warp.sdk.R;
import ly.warp.sdk.activities.ContextualActivity;
import ly.warp.sdk.activities.CouponInfoActivity;
import ly.warp.sdk.activities.CouponsetInfoActivity;
import ly.warp.sdk.activities.TelcoActivity;
import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.stubserver.StandInServer;

/**
 * Runs the example host app under Robolectric against the stand-in server and walks the SDK's main screens
 * through their own controls; prints what each shows and saves it as a PNG (mvn -B -Pexample test).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleWalkthrough {

    /**
     * Output folder from the screens.dir property, default target/screens.
     */
    private final File mDir = new File(System.getProperty("screens.dir", "target/screens"));
    /**
     * Names of screens that could not be reached; non-empty fails the test at the end.
     */
    private final List<String> mMissing = new ArrayList<>();
    /**
     * Advances for reached and unreached screens alike, so file numbers skip the missing ones.
     */
    private int mCount;

    @Test
    public void walk() throws Exception {
        // Port from the stub.port property, default 18080; a non-numeric value throws here before
        // the try.
        StandInServer server = StandInServer.start(Integer.parseInt(System.getProperty("stub.port", "18080")));
        try {
            // the operator publishes a telco gift (the seed has none), which the host's own offer carries
            server.addCampaign(new JSONObject("{'session_uuid':'cmp-telco-0001','title':'1 GB on us','subtitle':'Gifts for you',"
                    + "'message':'A week of mobile data.','offer_category':'gifts_for_you','campaign_type':'telco','sorting':3,"
                    + "'extra_fields':{'type':'telco'},'campaign_type_settings':{},'delivery_method':'inbox'}"));
            // as the OS does at process start: the manifest's content providers (WorkManager's initializer)
            Robolectric.setupContentProvider(InitializationProvider.class);
            // setup() runs create, start and resume, so the SDK start in onCreate begins here;
            // server replies then wait on the paused main looper until idle() runs it.
            ExampleActivity host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            // Polls for up to 30 seconds for "ready" or a failure or timeout text.
            long end = System.currentTimeMillis() + 30000;
            while (!host.mStatus.getText().toString().matches("ready|.*fail.*|.*time.*") && System.currentTimeMillis() < end) idle(50);
            // The walk continues even after a failure; the screens it cannot reach are recorded as
            // missing.
            System.out.println("host: " + host.mStatus.getText());

            screen("home", host);
            // The tab click commits the Loyalty fragment synchronously, so its views exist for the
            // next capture.
            host.mLoyaltyTab.performClick();
            screen("loyalty profile", host);
            Activity couponset = screen("couponset", openRow(host, R.id.rv_gifts, CouponsetInfoActivity.class));
            if (couponset != null) {
                couponset.findViewById(R.id.ll_get_gift).performClick();
                // Two seconds let the redeem reply arrive, so any dialog it shows is captured with
                // the screen.
                idle(2000);
                screen("couponset redeem", couponset);
            }
            // findViewById on the host finds views inside whichever fragment is currently shown,
            // here Loyalty.
            Activity wallet = screen("wallet", open(host.findViewById(R.id.cl_rewards_wallet)));
            Activity coupon = screen("coupon detail", openRow(wallet, R.id.rv_active_coupons, CouponInfoActivity.class));
            if (coupon != null) {
                // Both controls belong to the same coupon activity, which stays usable after the
                // first click.
                screen("gift a coupon", open(coupon.findViewById(R.id.ll_gift_it)));
                screen("shops map", open(coupon.findViewById(R.id.ll_shops)));
            }
            Activity gifts = screen("gifts for you", open(host.findViewById(R.id.iv_more2)));
            // The same list is scanned twice; the kind filter makes each scan stop at the first
            // row that starts that activity class.
            screen("telco", openRow(gifts, R.id.rv_merged_gifts, TelcoActivity.class));
            screen("contextual offer", openRow(gifts, R.id.rv_merged_gifts, ContextualActivity.class));
            Activity more = screen("more for you", open(host.findViewById(R.id.iv_more3)));
            screen("campaign web page", openRow(more, R.id.rv_more_items, WarpViewActivity.class));
        } finally {
            // Stopped in finally so the port is released even when a step throws.
            server.stop();
        }
        if (!mMissing.isEmpty()) throw new AssertionError("screens not reached: " + mMissing);
    }

    /** Clicks an SDK control and runs the screen it starts, as the OS would. */
    private Activity open(View control) throws Exception {
        return open(control, Activity.class);
    }

    /**
     * Returns null when the control is null, no activity was started, or the started class is not
     * of kind, e.g. a ContextualActivity row when kind is TelcoActivity, so openRow tries the next
     * row.
     */
    private Activity open(View control, Class<? extends Activity> kind) throws Exception {
        if (control == null) return null;
        // Clears earlier start requests so an older intent is not taken for this click's.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        control.performClick();
        idle(200);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Class<?> screen = intent == null ? null : Class.forName(intent.getComponent().getClassName());
        if (screen == null || !kind.isAssignableFrom(screen)) return null;
        // Robolectric only records the start, so the activity is built from the recorded intent,
        // which carries its extras; the idle lets its first requests complete.
        Activity a = Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().get();
        idle(1000);
        return a;
    }

    /** Clicks the rows of a list until one opens a screen of the given kind. */
    private Activity openRow(Activity screen, int listId, Class<? extends Activity> kind) throws Exception {
        // A null screen, list or adapter gives null without clicking anything.
        RecyclerView list = screen == null ? null : screen.findViewById(listId);
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            // Scrolling and laying out bind the row's view holder; without it
            // findViewHolderForAdapterPosition returns null and the row is skipped.
            list.scrollToPosition(i);
            layout(screen);
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            Activity a = row == null ? null : open(row.itemView, kind);
            if (a != null) return a;
        }
        return null;
    }

    /** Prints what a screen shows (and its open dialog) and saves it as a PNG. */
    private Activity screen(String name, Activity a) throws Exception {
        mCount++;
        if (a == null) {
            mMissing.add(name);
            System.out.println("\n[" + mCount + "] " + name + ": NOT REACHED");
            return null;
        }
        idle(300);
        View decor = layout(a);
        // The latest dialog belongs to the whole application, so its context is unwrapped down to
        // the activity that owns it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        Context owner = dialog == null ? null : dialog.getContext();
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
        // A dialog is kept only if it belongs to this activity and is still showing; with no
        // dialog, owner is null, so the check stops before touching it.
        if (owner != a || !dialog.isShowing()) dialog = null;
        // E.g. the second screen, "loyalty profile", is saved as 02-loyalty-profile.png.
        File png = new File(mDir, String.format("%02d-%s.png", mCount, name.replace(' ', '-')));
        mDir.mkdirs();
        // 1080x1920 pixels matches the layout() size and the 360x640dp xxhdpi qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        List<String> texts = new ArrayList<>();
        collect(decor, texts);
        for (Fragment f : a instanceof FragmentActivity ? ((FragmentActivity) a).getSupportFragmentManager().getFragments() : new ArrayList<Fragment>()) {
            // Marker positions go into the printed texts; the idle below lets callbacks posted to
            // the main looper run before the texts are printed.
            if (f instanceof SupportMapFragment) ((SupportMapFragment) f).getMapAsync(map -> {
                for (Marker m : map.getMarkers()) texts.add("map marker " + m.getSnippet() + " at " + m.getPosition().latitude + "," + m.getPosition().longitude);
            });
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            // Measured at most 1000x1920, so the dialog can be narrower than the screen.
            d.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            d.layout(0, 0, d.getMeasuredWidth(), d.getMeasuredHeight());
            // Centres the dialog, e.g. an 800x600 dialog is drawn at offset 140, 660.
            canvas.translate((1080 - d.getMeasuredWidth()) / 2f, (1920 - d.getMeasuredHeight()) / 2f);
            d.draw(canvas);
            texts.add("[dialog]");
            collect(d, texts);
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("\n[" + mCount + "] " + name + " (" + a.getClass().getSimpleName() + ") -> " + png);
        StringBuilder line = new StringBuilder("   ");
        for (String t : texts) {
            // A new output line starts when adding the next text would pass 110 characters, unless
            // the line holds only its three-space indent, so one long text still gets its own
            // line.
            if (line.length() > 3 && line.length() + t.length() > 110) {
                System.out.println(line);
                line.setLength(3);
            }
            line.append(' ').append(t).append(" |");
        }
        System.out.println(line);
        return a;
    }

    private static View layout(Activity a) {
        View decor = a.getWindow().getDecorView();
        // Exact measure and layout at full screen size, so a window that has not been laid out can
        // still be drawn and its lists can bind rows.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        return decor;
    }

    /** The visible texts in screen order; for a web view (which Robolectric does not render) the text of its page. */
    private static void collect(View v, List<String> texts) throws IOException {
        // Views that are not visible are skipped with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0) {
            texts.add(((TextView) v).getText().toString().trim().replaceAll("\\s+", " "));
        } else if (v instanceof WebView) {
            String url = shadowOf((WebView) v).getLastLoadedUrl();
            // Web views are not drawn here, so the page is fetched again from its last loaded URL;
            // the \A delimiter reads the whole stream, and tags are replaced by spaces.
            try (Scanner page = new Scanner(new URL(url).openStream(), "UTF-8")) {
                texts.add("web page " + url + ": " + page.useDelimiter("\\A").next().replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    /** Lets the server's answers reach the paused main looper for a while. */
    private static void idle(long ms) throws InterruptedException {
        // Runs the main looper at least once, sleeping 20 ms between runs so replies from the
        // request threads can arrive, then drains it once more after the deadline.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
