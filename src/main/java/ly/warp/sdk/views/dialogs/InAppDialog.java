package ly.warp.sdk.views.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;

import ly.warp.sdk.R;
import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.io.models.Campaign;

/**
 * Shows at most one in-app campaign dialog at a time, held in static fields.
 */
public class InAppDialog {

    /**
     * The context is kept in a static field, until the dialog is dismissed, and reused by the button's click handler.
     */
    private static Context mContext;
    private static AlertDialog mInAppDialog;

    public static void showDefaultInAppDialog(final Context context, final Campaign campaignToShow, boolean showCloseButton, int campaignLayout) {
        mContext = context;
        showDefaultInAppDialog(context, campaignToShow, showCloseButton);
    }

    private static void showDefaultInAppDialog(final Context context, final Campaign campaignToShow, boolean showCloseButton) {
        // An already visible dialog is dismissed before a new one replaces it.
        if (mInAppDialog != null && mInAppDialog.isShowing()) {
            mInAppDialog.dismiss();
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View rootView = inflater.inflate(R.layout.layout_inapp_alert_dialog_default, null);

        LinearLayout parentLayout = rootView.findViewById(R.id.ll_custom_buttons_view);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.END;

        ImageView imgView = rootView.findViewById(R.id.iv_inapp_image);
        TextView titleView = rootView.findViewById(R.id.tv_inapp_title);
        TextView subtitleView = rootView.findViewById(R.id.tv_inapp_subtitle);

        Glide.with(context).load(campaignToShow.getLogoUrl()).placeholder(R.drawable.ic_default_campaign).into(imgView);
        titleView.setText(campaignToShow.getTitle());
        subtitleView.setText(campaignToShow.getSubtitle());

        // The dialog is always built and shown with a "View" button; the "Close" button is added
        // only when showCloseButton is true.
        String[] strings = new String[]{"View", "Close"};
        for (int i = 0; i < (showCloseButton ? strings.length : 1); i++) {
            TextView button = new TextView(context);
            button.setId(i);
            button.setTag(strings[i]);
            button.setText(strings[i]);
            button.setTextAppearance(context, R.style.InAppButtonsStyle);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // "View" opens the campaign by session UUID; either button then dismisses the dialog.
                    if (strings[0].equals(view.getTag()))
                        context.startActivity(WarpViewActivity.createIntentFromSessionUUID(mContext, campaignToShow.getSessionUUID()));
                    mInAppDialog.dismiss();
                }
            });
            parentLayout.addView(button, params);
        }

        mInAppDialog = new AlertDialog.Builder(context)
                .setView(rootView)
                .create();
        // the static fields let go of the Activity once this dialog is gone
        mInAppDialog.setOnDismissListener(dialog -> {
            if (dialog == mInAppDialog) { mInAppDialog = null; mContext = null; }
        });
        mInAppDialog.show();
    }
}
