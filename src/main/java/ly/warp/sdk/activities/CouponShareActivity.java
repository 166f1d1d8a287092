/*
 * A screen for sending a coupon, received as the "coupon" intent extra, from one of the user's own
 * phone numbers to a receiver number typed into a field. Each time the screen resumes, the
 * consumer profile is fetched on a background thread and kept in mConsumer. The sender picker
 * reads its numbers from that profile's metadata, so it lists nothing until a fetch has succeeded.
 * Picking a number fills mSender and the header text. The share button then asks for confirmation,
 * and the reply to the confirmed request picks a success, wrong-number or generic error dialog;
 * any reply also triggers a reload of the user's coupons.
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ly.warp.sdk.R;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.Consumer;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.request.CosmoteCouponSharingRequest;
import ly.warp.sdk.io.request.WarplyConsumerRequest;
import ly.warp.sdk.io.request.WarplyUserCouponsRequest;
import ly.warp.sdk.utils.managers.WarplyManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponShareActivity extends Activity implements View.OnClickListener {
    /**
     * Key under which the profile metadata JSON holds the array of the user's phone numbers shown
     * in the sender sheet.
     */
    private final String MSISDN_LIST = "msisdnList";
    private ImageView mIvBack;
    private TextView mTvCouponTitle;
    private ImageView mIvCouponPhoto;

    private EditText mEdtReceiver;
    private TextView mTvPhoneHeader;
    private RelativeLayout mRlSenderView;

    private LinearLayout mLlShareButton;

    private AlertDialog mAlertDialogCouponAskSharing;
    private AlertDialog mAlertDialogSuccessSharing;
    private AlertDialog mAlertDialogWrongNumberSharing;
    private AlertDialog mAlertDialogErrorSharing;

    private Coupon mCoupon;

    private Consumer mConsumer;
    /**
     * Sender number chosen in the sender sheet. It stays empty until a row is tapped, and while it
     * is empty the share button shows errorSharingDialog2 instead of the confirmation dialog.
     */
    private String mSender = "";

    /**
     * Fed by the fetch started in onResume. A failure only logs the code and leaves mConsumer as
     * it was, which on a first visit is null, so the sender sheet opens empty.
     */
    private final CallbackReceiver<Consumer> mConsumerCallback = new CallbackReceiver<Consumer>() {
        @Override
        public void onSuccess(Consumer consumer) {
            mConsumer = consumer;
        }

        @Override
        public void onFailure(int errorCode) {
            Log.v("COUPON_SHARE_ACTIVITY", String.valueOf(errorCode));
        }
    };

    private final CallbackReceiver<JSONObject> mCouponSharingCallback = new CallbackReceiver<JSONObject>() {
        @Override
        public void onSuccess(JSONObject jsonObject) {
            // A missing status defaults to 2, which falls into the generic error branch. For
            // example, {"status":4,"msg":"x"} shows "x" in wrongNumberDialog, and {"status":1}
            // shows the success dialog.
            int status = jsonObject.optInt("status", 2);
            String msg = jsonObject.optString("msg", "");
            // The coupons reload is issued whatever the status is, and before any dialog is shown;
            // its result goes to mUserCouponsReceiver.
            WarplyManager.getUserCouponsWithCouponsets(new WarplyUserCouponsRequest(), mUserCouponsReceiver);
            // The callback may arrive off the main thread, so dialogs are built on the UI thread;
            // once the user has left the screen, none is shown.
            CouponShareActivity.this.runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (status == 1) {
                    acceptSharingDialog();
                } else if (status == 4) {
                    wrongNumberDialog(msg);
                } else {
                    errorSharingDialog();
                }
            });
        }

        @Override
        public void onFailure(int errorCode) {
            Log.v("COUPON_SHARE", String.valueOf(errorCode));
            // A transport failure only logs its code; the user sees the same generic error dialog
            // as for an unknown status.
            CouponShareActivity.this.runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) errorSharingDialog(); });
        }
    };

    /**
     * Both methods are empty, so nothing on this screen reads the list returned by the reload.
     */
    private final CallbackReceiver<CouponList> mUserCouponsReceiver = new CallbackReceiver<CouponList>() {
        @Override
        public void onSuccess(CouponList couponList) {
        }

        @Override
        public void onFailure(int errorCode) {
        }
    };

    //COUPON INFO
    private void initViews() {
        mTvCouponTitle.setText(mCoupon.getName());
        // A coupon without an image URL gets a bundled grey logo instead; DiskCacheStrategy.DATA
        // keeps the downloaded original image on disk.
        if (!TextUtils.isEmpty(mCoupon.getImage())) {
            Glide.with(this)
                    .load(mCoupon.getImage())
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(mIvCouponPhoto);
        } else {
            Glide.with(this)
                    .load(R.drawable.ic_cosmote_logo_horizontal_grey)
                    .into(mIvCouponPhoto);
        }
        mIvBack.setOnClickListener(this);
        mRlSenderView.setOnClickListener(this);
        mLlShareButton.setOnClickListener(this);
    }

    /**
     * A new bottom sheet is built on every tap, so its rows always come from the current
     * mConsumer.
     */
    private void showSharingDialog() {
        BottomSheetDialog dialog = new BottomSheetDialog(CouponShareActivity.this);
        dialog.setContentView(R.layout.dl_share);

        LinearLayout shareDialogInnerView = dialog.findViewById(R.id.ll_share_dialog_view_inner);
        ImageView ivClose = dialog.findViewById(R.id.iv_sender_list_close);
        ivClose.setOnClickListener(v -> dialog.dismiss());

        LayoutInflater inflater = (LayoutInflater) CouponShareActivity.this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (mConsumer != null) {
            try {
                // The profile metadata is parsed as a JSON object; metadata that does not parse
                // throws JSONException, which is caught below, and the sheet then opens with no
                // number rows.
                JSONObject profile = new JSONObject(mConsumer.getProfileMetadata());
                JSONArray msisdnArray = profile.optJSONArray(MSISDN_LIST);
                if (msisdnArray != null && msisdnArray.length() > 0) {
                    for (int i = 0; i < msisdnArray.length(); i++) {
                        View itemShare = inflater.inflate(R.layout.item_share, null);
                        TextView textViewPhone = itemShare.findViewById(R.id.tv_phone_share);
                        textViewPhone.setText(msisdnArray.optString(i));
                        // Tapping a row copies its number into both the header and mSender, and
                        // closes the sheet; mSender is what unlocks the share button.
                        textViewPhone.setOnClickListener(v -> {
                            TextView tv = (TextView) v;
                            mTvPhoneHeader.setText(tv.getText().toString());
                            mSender = tv.getText().toString();
                            dialog.dismiss();
                        });
                        // Each row is inserted at index 0, so rows come out in reverse order: for
                        // ["a","b","c"] the sheet lists c, b, a, all above any views the layout
                        // already placed in the container.
                        shareDialogInnerView.addView(itemShare, 0, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        ));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        dialog.show();
    }

    private void acceptSharingDialog() {
        mAlertDialogSuccessSharing = new AlertDialog.Builder(this)
                .setTitle(R.string.cos_dlg_success_title)
                .setMessage(R.string.cos_dlg_positive_coupon_text)
                .setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
    }

    private void errorSharingDialog() {
        mAlertDialogErrorSharing = new AlertDialog.Builder(this)
                .setTitle(R.string.cos_dlg_error_title)
                .setMessage(R.string.cos_dlg_error_subtitle)
                .setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
    }

    private void wrongNumberDialog(String msg) {
        mAlertDialogWrongNumberSharing = new AlertDialog.Builder(this)
                .setTitle(R.string.cos_dlg_error_title)
                .setMessage(msg)
                .setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
    }

    private void errorSharingDialog2() {
        mAlertDialogErrorSharing = new AlertDialog.Builder(this)
                .setTitle(R.string.cos_dlg_error_title)
                .setMessage(R.string.cos_dlg_error_subtitle2)
                .setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
    }

    private void askSharingDialog() {
        mAlertDialogCouponAskSharing = new AlertDialog.Builder(this)
                .setTitle(R.string.cos_dlg_positive_coupon_title)
                .setMessage(R.string.cos_dlg_positive_coupon_subtitle)
                .setPositiveButton(R.string.cos_dlg_negative_button3, (dialog, which) -> {
                    // The sharing request is sent from a new thread. The receiver is whatever text
                    // is in the field when that thread runs, and there is no local check on it.
                    Thread thread = new Thread(() -> {
                        if (!Thread.currentThread().isInterrupted()) {
                            WarplyManager.cosmoteCouponSharing(new CosmoteCouponSharingRequest()
                                    .setCoupon(mCoupon.getCoupon())
                                    .setSender(mSender)
                                    .setReceiver(mEdtReceiver.getText().toString()), mCouponSharingCallback);
                        }
                        Thread.currentThread().interrupt();
                    });
                    thread.start();
                })
                .setNegativeButton(R.string.cos_dlg_negative_button2, (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
    }

    //LISTENERS
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_share);

        // initViews reads this coupon straight away, so the starting intent must carry a "coupon"
        // extra.
        this.mCoupon = (Coupon) getIntent().getSerializableExtra("coupon");

        mIvBack = findViewById(R.id.iv_coupon_share_back);
        mTvCouponTitle = findViewById(R.id.textView13);
        mIvCouponPhoto = findViewById(R.id.imageView6);

        mRlSenderView = findViewById(R.id.ll_share_view);
        mLlShareButton = findViewById(R.id.ll_share_button);

        mTvPhoneHeader = findViewById(R.id.tv_phone);
        mEdtReceiver = findViewById(R.id.et_phone);

        initViews();

    }

    @Override
    public void onResume() {
        super.onResume();

        // The profile is fetched again on every resume, so the sender numbers are refreshed
        // whenever the user comes back to this screen.
        Thread thread = new Thread(() -> {
            if (!Thread.currentThread().isInterrupted()) {
                WarplyManager.getConsumer(new WarplyConsumerRequest(), mConsumerCallback);
            }
            Thread.currentThread().interrupt();
        });

        thread.start();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_coupon_share_back) {
            onBackPressed();
        } else if (v.getId() == R.id.ll_share_view) {
            showSharingDialog();
        } else if (v.getId() == R.id.ll_share_button) {
            // The confirmation dialog opens only once a sender has been picked; otherwise the
            // second error message is shown and no request is made.
            if (TextUtils.isEmpty(mSender) || mTvPhoneHeader.getText().toString().equals(R.string.cos_coupon_share_sender)) {
                errorSharingDialog2();
            } else {
                askSharingDialog();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so views inflated by this activity pass through its
        // configured interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
