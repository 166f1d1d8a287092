/*
 * Shows a telco offer taken from the intent's "ccms" model and lets the user activate it for one
 * of their phone numbers. onCreate binds the views and fills them from the offer. Each onResume
 * fetches the consumer in the background, so the profile's number list is ready. The activate
 * button opens a bottom sheet of those numbers; picking one stores it in mSender and asks for
 * confirmation, after which activateGift submits an order built from the offer and the "loyalty"
 * campaign. mSubmitCallback then shows a success or error dialog on the UI thread.
 */
package ly.warp.sdk.activities;

import android.annotation.SuppressLint;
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
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ly.warp.sdk.R;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.Consumer;
import ly.warp.sdk.io.models.LoyaltyContextualOfferModel;
import ly.warp.sdk.io.request.CosmoteSubmitOrderRequest;
import ly.warp.sdk.io.request.WarplyConsumerRequest;
import ly.warp.sdk.utils.managers.WarplyManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TelcoActivity extends Activity implements View.OnClickListener {

	private ImageView mIvBack;

	private TextView mTvCampaignTitle;
	private ImageView mIvCampaignPhoto;

	private LinearLayout mLlActivateOffer;

	private TextView mTvTelcoGiftValue;
	private TextView mTvTelcoGiftType;
	private TextView mTvTelcoHeaderTitle;
	private TextView mTvTelcoGiftDuration;
	private TextView mTvSeeMoreValue;

	/**
	 * Both defaults are replaced in onCreate by the intent extras, which come back null if an
	 * extra is absent; initViews and activateGift dereference them.
	 */
	private LoyaltyContextualOfferModel mCCMS = new LoyaltyContextualOfferModel();
	private Campaign mLoyalty = new Campaign();

	private AlertDialog mAlertDialogAskActivate;
	private AlertDialog mAlertDialogSuccessActivating;
	private AlertDialog mAlertDialogErrorActivating;

	private LinearLayout mLlSeeMore;

	/**
	 * Tracks whether the terms text is expanded; each tap on the see-more row flips it.
	 */
	private boolean mIsSeeMoreShown = false;

	/**
	 * Null until the first consumer request succeeds; until then the number picker opens with no
	 * rows.
	 */
	private Consumer mConsumer;

	/**
	 * The number picked in the bottom sheet, sent as the user msisdn. It stays empty until a row
	 * is tapped.
	 */
	private String mSender = "";

	/**
	 * Key of the number array inside the consumer's profile metadata JSON.
	 */
	private final String MSISDN_LIST = "msisdnList";

	@SuppressLint({"VisibleForTests", "WrongThread"})
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_telco);

		// initViews reads mCCMS straight away, so the intent must carry the "ccms" extra.
		mCCMS = (LoyaltyContextualOfferModel) getIntent().getSerializableExtra("ccms");
		mLoyalty = (Campaign) getIntent().getSerializableExtra("loyalty");

		mIvBack = findViewById(R.id.iv_telco_back);
		mTvCampaignTitle = findViewById(R.id.textView13);
		mIvCampaignPhoto = findViewById(R.id.imageView6);
		mLlActivateOffer = findViewById(R.id.ll_activate_button);
		mTvTelcoGiftValue = findViewById(R.id.tv_telco_gift_value);
		mTvTelcoGiftType = findViewById(R.id.tv_telco_gift_type);
		mTvTelcoHeaderTitle = findViewById(R.id.tv_telco_header_title);
		mTvTelcoGiftDuration = findViewById(R.id.tv_telco_gift_duration);

		mLlSeeMore = findViewById(R.id.ll_see_more);
		mTvSeeMoreValue = findViewById(R.id.tv_see_more_value);


		initViews();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so the consumer is fetched afresh each time the screen returns. It
		// uses the same single-use thread pattern: the interrupt check passes on a fresh thread,
		// and the final interrupt only flags it as it ends.
		new Thread(() -> {
			if (!Thread.currentThread().isInterrupted()) {
				WarplyManager.getConsumer(new WarplyConsumerRequest(), mConsumerCallback);
			}
			Thread.currentThread().interrupt();
		}).start();
	}

	private final CallbackReceiver<Consumer> mConsumerCallback = new CallbackReceiver<Consumer>() {
		@Override
		public void onSuccess(Consumer consumer) {
			// No view is refreshed here; the value is read only when the activate button is next
			// tapped.
			mConsumer = consumer;
		}

		@Override
		public void onFailure(int errorCode) {
			Log.v("TELCO_ACTIVITY", String.valueOf(errorCode));
		}
	};

	private void initViews() {
		mTvTelcoHeaderTitle.setText(mCCMS.getTitleOffer());
		mTvCampaignTitle.setText(mCCMS.getDescription());
		mTvTelcoGiftValue.setText(mCCMS.getGiftValue());
		mTvTelcoGiftType.setText(mCCMS.getGiftType());
		mTvTelcoGiftDuration.setText(mCCMS.getDuration());
		mTvSeeMoreValue.setText(mCCMS.getTermsAndConditions());

		if (!TextUtils.isEmpty(mCCMS.getImageOfferUrl())) {
			// DATA caching keeps the downloaded source bytes on disk. Without a URL, a grey
			// placeholder logo is shown instead.
			Glide.with(this).load(mCCMS.getImageOfferUrl()).diskCacheStrategy(DiskCacheStrategy.DATA).into(mIvCampaignPhoto);
		} else {
			Glide.with(this).load(R.drawable.ic_cosmote_logo_horizontal_grey).into(mIvCampaignPhoto);
		}

		mIvBack.setOnClickListener(this);
		mLlActivateOffer.setOnClickListener(this);
		mLlSeeMore.setOnClickListener(this);
	}

	private CallbackReceiver<JSONObject> mSubmitCallback = new CallbackReceiver<JSONObject>() {
		@Override
		public void onSuccess(JSONObject jsonObject) {
			// A missing status defaults to 2, so only an explicit status of 1 counts as success;
			// any other value shows the error dialog.
			int status = jsonObject.optInt("status", 2);
			// The dialogs must be built on the UI thread, and the callback thread is not
			// guaranteed to be it; once the user has left the screen, none is shown.
			runOnUiThread(() -> {
				if (isFinishing() || isDestroyed()) return;
				if (status == 1) {
					successActivatingDialog();
				} else {
					errorActivatingDialog();
				}
			});
		}

		@Override
		public void onFailure(int errorCode) {
			// Request failures share the error dialog with non-1 statuses, and likewise show
			// nothing once the screen is closing.
			runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) errorActivatingDialog(); });
		}
	};

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_telco_back) {
			onBackPressed();

		} else if (v.getId() == R.id.ll_activate_button) {
			showActivationDialog();
		} else if (v.getId() == R.id.ll_see_more) {
			// Toggles the terms text and swaps the arrow icon to match the new state.
			if (this.mIsSeeMoreShown) {
				mTvSeeMoreValue.setVisibility(View.GONE);
				final ImageView ivSeeMoreArrow = mLlSeeMore.findViewById(R.id.iv_see_more_arrow);
				ivSeeMoreArrow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_down_dark));
				this.mIsSeeMoreShown = false;
			} else {
				mTvSeeMoreValue.setVisibility(View.VISIBLE);
				final ImageView ivSeeMoreArrow = mLlSeeMore.findViewById(R.id.iv_see_more_arrow);
				ivSeeMoreArrow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_up_dark));
				this.mIsSeeMoreShown = true;
			}
		}
	}

	private void showActivationDialog() {
		final BottomSheetDialog dialog = new BottomSheetDialog(this);
		dialog.setContentView(R.layout.dl_share);

		final LinearLayout llBottomSheet = dialog.findViewById(R.id.ll_share_dialog_view_inner);
		final ImageView ivCloseDialog = dialog.findViewById(R.id.iv_sender_list_close);
		ivCloseDialog.setOnClickListener(v -> dialog.dismiss());

		if (this.mConsumer != null) {
			try {
				// Throws JSONException if the metadata is not a JSON object; the catch below logs
				// it and the sheet opens with no numbers.
				final JSONObject profile = new JSONObject(mConsumer.getProfileMetadata());
				// optJSONArray returns null when the key is absent or not an array.
				JSONArray msisdnArray = profile.optJSONArray(MSISDN_LIST);
				if (msisdnArray != null && msisdnArray.length() > 0) {
					for (int i = 0; i < msisdnArray.length(); i++) {
						LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						@SuppressLint("InflateParams") final LinearLayout itemShare = (LinearLayout) inflater.inflate(R.layout.item_share, null);
						final TextView tvPhone = itemShare.findViewById(R.id.tv_phone_share);
						tvPhone.setText(msisdnArray.optString(i));
						tvPhone.setOnClickListener(v -> {
							// The tapped row's text is the number itself, so it is read back from
							// the view rather than from the array.
							mSender = ((TextView) v).getText().toString();
							dialog.dismiss();
							askActivateDialog();
						});
						// Inserting at index 0 puts each row above the earlier ones, so the list
						// appears reversed: for [a, b], b is shown above a.
						llBottomSheet.addView(itemShare, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		dialog.show();
	}

	private void activateGift() {
		new Thread(() -> {
			if (!Thread.currentThread().isInterrupted()) {

				// The session UUID comes from mLoyalty, so the "loyalty" extra must be present;
				// every other field is copied unchanged from the offer. The response goes to
				// mSubmitCallback.
				WarplyManager.submitOrder(new CosmoteSubmitOrderRequest().setCommunicationUuid(mLoyalty.getSessionUUID()).setUserMsisdn(this.mSender).setBusinessService(mCCMS.getBusinessService()).setOfferName(mCCMS.getOfferName()).setProductType(mCCMS.getProductType()).setProvDuration(mCCMS.getProvDuration()).setNoOfRecurrance(mCCMS.getNoOfRecurrance()).setPrice(mCCMS.getPrice()).setDiscount(mCCMS.getDiscount()).setVoiceCategory(mCCMS.getVoiceCategory()).setDataCategory(mCCMS.getDataCategory()).setMinsValue(mCCMS.getMinsValue()).setDataValue(mCCMS.getDataValue()).setProvStepValueMins(mCCMS.getProvStepValueMins()).setOfferAudienceLevel(mCCMS.getOfferAudienceLevel()).setUACIOfferTrackingCode(mCCMS.getUACIOfferTrackingCode()).setOfferCode1(mCCMS.getOfferCode1()).setScore(mCCMS.getScore()).setZone(mCCMS.getZone()).setWave(mCCMS.getWave()).setValidity(mCCMS.getValidity()).setTreatmentCode(mCCMS.getTreatmentCode()), mSubmitCallback);
			}
			Thread.currentThread().interrupt();
		}).start();
	}

	private void askActivateDialog() {
		// Confirmation step: only the positive button calls activateGift. Cancelling leaves
		// mSender set, and the next pick overwrites it.
		this.mAlertDialogAskActivate = new AlertDialog.Builder(this).setTitle(R.string.cos_dlg_activate_telco_title).setMessage(R.string.cos_dlg_activate_telco_subtitle).setPositiveButton(R.string.cos_dlg_positive_button, (dialog, which) -> activateGift()).setNegativeButton(R.string.cos_dlg_negative_button2, (dialog, which) -> dialog.dismiss()).show();
	}

	private void errorActivatingDialog() {
		// Single-button dialog shown both for failed requests and for responses without a success
		// status.
		this.mAlertDialogErrorActivating = new AlertDialog.Builder(this).setTitle(R.string.cos_dlg_error_title).setMessage(R.string.cos_dlg_error_subtitle).setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, which) -> dialog.dismiss()).show();
	}

	private void successActivatingDialog() {
		this.mAlertDialogSuccessActivating = new AlertDialog.Builder(this).setTitle(R.string.cos_dlg_activate_success_title).setMessage(R.string.cos_dlg_activate_success_subtitle).setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, which) -> dialog.dismiss()).show();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context lets ViewPump intercept view inflation for this activity.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}
}
