/*
 * Shows a contextual offer passed in the launching intent under the extra "ccms" and lets the user
 * activate it for one of their phone numbers. Each onResume starts a worker thread that fetches
 * the consumer into mConsumer. Tapping the activate area builds a bottom sheet listing the
 * msisdnList numbers from that consumer's profile metadata. Picking a number stores it in mSender
 * and opens a confirmation dialog, and confirming submits an order on another worker thread, built
 * from mSender plus the offer's fields. The result comes back through mSubmitCallback, which picks
 * a success or error dialog on the UI thread.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import ly.warp.sdk.R;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.Consumer;
import ly.warp.sdk.io.models.LoyaltyContextualOfferModel;
import ly.warp.sdk.io.request.CosmoteSubmitOrderRequest;
import ly.warp.sdk.io.request.WarplyConsumerRequest;
import ly.warp.sdk.utils.managers.WarplyManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContextualActivity extends Activity implements View.OnClickListener {

    /**
     * Key in the consumer's profile metadata JSON whose array holds the phone numbers offered in
     * the bottom sheet.
     */
    final private String MSISDN_LIST = "msisdnList";

    private ImageView mIvBack;
    private ImageView mIvCampaignPhoto;
    private TextView mTvCampaignTitle;
    private TextView mTvCampaignSubtitle;
    /**
     * Starts as an empty model, but onCreate replaces it with the intent extra before initViews
     * reads it.
     */
    private LoyaltyContextualOfferModel mCCMS = new LoyaltyContextualOfferModel();
    /**
     * Null until mConsumerCallback succeeds; while it is null the bottom sheet opens with no
     * numbers in it.
     */
    private Consumer mConsumer;
    private LinearLayout mLlActivateOffer;
    private AlertDialog mAlertDialogAskActivate;
    private AlertDialog mAlertDialogErrorActivating;
    private AlertDialog mAlertDialogSuccessActivating;
    /**
     * Number the user tapped in the bottom sheet; activateGift sends it as the order's user
     * msisdn, so it must be set before the confirmation is accepted.
     */
    private String mSender = "";

    /**
     * Reads mCCMS and the view fields, so it must run after onCreate has assigned both.
     */
    private void initViews() {
        mTvCampaignTitle.setText(mCCMS.getTitle());
        mTvCampaignSubtitle.setText(mCCMS.getSubtitle());

        // With no image URL the grey logo drawable is loaded instead, so the photo area is not
        // left empty.
        if (!TextUtils.isEmpty(mCCMS.getImageUrl())) {
            Glide.with(this)
                    .load(mCCMS.getImageUrl())
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(mIvCampaignPhoto);
        } else {
            Glide.with(this)
                    .load(R.drawable.ic_cosmote_logo_horizontal_grey)
                    .into(mIvCampaignPhoto);
        }

        mIvBack.setOnClickListener(this);

        mLlActivateOffer.setOnClickListener(this);
    }

    /**
     * Each call builds a fresh sheet, so rows from an earlier opening are not carried over.
     */
    private void showActivationDialog() {
        BottomSheetDialog dialog = new BottomSheetDialog(this);

        dialog.setContentView(R.layout.dl_share);
        LinearLayout llShareDialogViewInner = dialog.findViewById(R.id.ll_share_dialog_view_inner);
        ImageView mIvSenderListClose = dialog.findViewById(R.id.iv_sender_list_close);

        mIvSenderListClose.setOnClickListener(v -> dialog.dismiss());

        //Get the msisdn list for the consumer
        if (mConsumer != null) {
            try {
                // A malformed metadata string throws JSONException, which is caught below; the
                // sheet is then still shown, just without numbers.
                JSONObject profile = new JSONObject(mConsumer.getProfileMetadata());
                JSONArray msisdnArray;

                // optJSONArray gives null when the key is missing or holds a non-array value,
                // which the check below treats like an empty list.
                msisdnArray = profile.optJSONArray(MSISDN_LIST);

                //check the json data has the correct array and add the ui accordingly
                if (msisdnArray != null && msisdnArray.length() > 0) {

                    for (int i = 0; i < msisdnArray.length(); i++) {
                        // Inflated without a parent, so the row's layout params are supplied
                        // explicitly in addView.
                        LinearLayout phoneItemLayout = (LinearLayout) ((LayoutInflater) ContextualActivity.this.getApplicationContext()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_share, null);

                        TextView mTvPhoneShare = phoneItemLayout.findViewById(R.id.tv_phone_share);
                        mTvPhoneShare.setText(msisdnArray.optString(i));

                        mTvPhoneShare.setOnClickListener(v -> {
                            // The tapped view's text is the number itself, so mSender equals the
                            // msisdnList entry shown.
                            mSender = ((TextView) v).getText().toString();
                            dialog.dismiss();
                            askActivateDialog();
                        });

                        // Index 0 puts each new row at the top, so rows appear in reverse array
                        // order: for ["A","B","C"] the sheet lists C, B, A, above any children the
                        // layout already had.
                        llShareDialogViewInner.addView(phoneItemLayout, 0, new ViewGroup.LayoutParams(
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

    private CallbackReceiver<JSONObject> mSubmitCallback = new CallbackReceiver<JSONObject>() {
        @Override
        public void onSuccess(JSONObject responseObject) {
            // A missing status defaults to 2, so only an explicit status of 1 counts as success;
            // every other value, including a missing one, shows the error dialog.
            int status = responseObject.optInt("status", 2);

            // Dialogs must be built on the UI thread, while the submit runs on a worker thread;
            // once the user has left the screen, none is shown.
            ContextualActivity.this.runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (status == 1) {
                    successActivatingDialog();
                } else {
                    errorActivatingDialog();
                }
            });
        }

        @Override
        public void onFailure(int code) {
            // The failure code is not inspected; every failure shows the same error dialog, and
            // only while the activity is still alive.
            ContextualActivity.this.runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) errorActivatingDialog(); });
        }
    };

    /**
     * Runs the submit off the UI thread; mSender and mCCMS are read on the worker when the request
     * is built.
     */
    private void activateGift() {
        new Thread(() -> {
            if (!Thread.currentThread().isInterrupted()) {
                // The communication uuid is sent empty, and every other offer field is copied
                // one-to-one from mCCMS.
                WarplyManager.submitOrder(
                        new CosmoteSubmitOrderRequest()
                                .setCommunicationUuid("")
                                .setUserMsisdn(mSender)
                                .setBusinessService(mCCMS.getBusinessService())
                                .setOfferName(mCCMS.getOfferName())
                                .setProductType(mCCMS.getProductType())
                                .setProvDuration(mCCMS.getProvDuration())
                                .setNoOfRecurrance(mCCMS.getNoOfRecurrance())
                                .setPrice(mCCMS.getPrice())
                                .setDiscount(mCCMS.getDiscount())
                                .setVoiceCategory(mCCMS.getVoiceCategory())
                                .setDataCategory(mCCMS.getDataCategory())
                                .setMinsValue(mCCMS.getMinsValue())
                                .setDataValue(mCCMS.getDataValue())
                                .setProvStepValueMins(mCCMS.getProvStepValueMins())
                                .setOfferAudienceLevel(mCCMS.getOfferAudienceLevel())
                                .setUACIOfferTrackingCode(mCCMS.getUACIOfferTrackingCode())
                                .setOfferCode1(mCCMS.getOfferCode1())
                                .setScore(mCCMS.getScore())
                                .setZone(mCCMS.getZone())
                                .setWave(mCCMS.getWave())
                                .setValidity(mCCMS.getValidity())
                                .setTreatmentCode(mCCMS.getTreatmentCode()),
                        mSubmitCallback
                );
            }

            Thread.currentThread().interrupt();
        }).start();
    }

    private void askActivateDialog() {
        // Only the positive button starts the submit; the negative one just closes the dialog.
        mAlertDialogAskActivate = new AlertDialog.Builder(this)
                .setTitle(R.string.cos_dlg_activate_telco_title)
                .setMessage(R.string.cos_dlg_activate_telco_subtitle)
                .setPositiveButton(R.string.cos_dlg_positive_button, ((dialog, which) -> {
                    activateGift();
                }))
                .setNegativeButton(R.string.cos_dlg_negative_button2, (dialog, which) -> {
                    dialog.dismiss();
                }).show();
    }

    /**
     * Reached both for a response whose status is not 1 and for a failed call.
     */
    private void errorActivatingDialog() {
        mAlertDialogErrorActivating = new AlertDialog.Builder(this)
                .setTitle(R.string.cos_dlg_error_title)
                .setMessage(R.string.cos_dlg_error_subtitle)
                .setPositiveButton(R.string.cos_dlg_positive_button2, ((dialog, which) -> {
                    dialog.dismiss();
                })).show();
    }

    private void successActivatingDialog() {
        mAlertDialogSuccessActivating = new AlertDialog.Builder(this)
                .setTitle(R.string.cos_dlg_activate_success_title)
                .setMessage(R.string.cos_dlg_activate_success_subtitle)
                .setPositiveButton(R.string.cos_dlg_positive_button2, ((dialog, which) -> {
                    dialog.dismiss();
                })).show();
    }

    /**
     * On failure mConsumer keeps its previous value, which is null before the first successful
     * fetch, and the code is only logged.
     */
    private CallbackReceiver<Consumer> mConsumerCallback = new CallbackReceiver<Consumer>() {
        @Override
        public void onSuccess(Consumer consumer) {
            mConsumer = consumer;
        }

        @Override
        public void onFailure(int error) {
            Log.v("TELCO_ACTIVITY", String.valueOf(error));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contextual);
        // The extra must be a serialized LoyaltyContextualOfferModel under "ccms", since the cast
        // replaces the default model.
        mCCMS = (LoyaltyContextualOfferModel) getIntent().getSerializableExtra("ccms");

        mIvBack = findViewById(R.id.iv_contextual_back);
        mTvCampaignTitle = findViewById(R.id.textView13);
        mIvCampaignPhoto = findViewById(R.id.imageView6);
        mTvCampaignSubtitle = findViewById(R.id.textView14);
        mLlActivateOffer = findViewById(R.id.ll_activate_button);

        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Getting consumer to check for phone numbers from warply
        new Thread(() -> {
            if (!Thread.currentThread().isInterrupted()) {
                WarplyManager.getConsumer(
                        new WarplyConsumerRequest(),
                        mConsumerCallback
                );
            }

            Thread.currentThread().interrupt();
        }).start();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id, since one listener serves both the back icon and the activate
        // area.
        if (v.getId() == R.id.iv_contextual_back) {
            onBackPressed();
        } else if (v.getId() == R.id.ll_activate_button) {
            showActivationDialog();
        }
    }
}
