/*
 * Holds the SDK's loyalty state in static fields and turns that state into screens. Campaigns,
 * coupons, couponsets, contextual offers, merchants, customer state and badge totals are stored by
 * setters and read back by getters and by the navigation helpers. The navigation helpers match a
 * campaign to an offer or a couponset in one of two ways: they compare the offer's loyalty
 * campaign id with the campaign's session UUID, or they compare the couponset uuid from the
 * campaign settings. They then either start an activity directly or stage web-view parameters and
 * return the campaign's index URL for the caller to open. The sharing flow chains network
 * callbacks into a sequence of alert dialogs. Lookups over the full campaign list or the offer
 * list find nothing until setCampaignList and setCCMSLoyaltyCampaigns have run.
 */
package ly.warp.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.HashMap;

import ly.warp.sdk.R;
import ly.warp.sdk.Warply;
import ly.warp.sdk.activities.CouponsetInfoActivity;
import ly.warp.sdk.activities.TelcoActivity;
import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.ActiveDFYCouponModel;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.models.Consumer;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.models.Couponset;
import ly.warp.sdk.io.models.CouponsetsList;
import ly.warp.sdk.io.models.CustomerStateModel;
import ly.warp.sdk.io.models.LoyaltyBadgeModel;
import ly.warp.sdk.io.models.LoyaltyContextualOfferModel;
import ly.warp.sdk.io.models.LoyaltyGiftsForYouPackage;
import ly.warp.sdk.io.models.MerchantList;
import ly.warp.sdk.io.request.CosmoteRetrieveSharingRequest;
import ly.warp.sdk.io.request.CosmoteSharingRequest;
import ly.warp.sdk.io.request.WarplyIntegrationRequest;
import ly.warp.sdk.services.EventService;
import ly.warp.sdk.utils.managers.WarplyManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so all callers in the process share one copy of this state, and nothing
 * here synchronizes access between threads.
 */
public class WarplyManagerHelper {

    /**
     * Two separate consumer slots, each replaced wholesale by its setter; both start as empty
     * Consumer objects, so their getters return null only after a setter has been given null.
     */
    private static Consumer mConsumerInternal = new Consumer();
    private static Consumer mConsumer = new Consumer();
    /**
     * Filtered campaigns grouped by offer category; setUniqueCampaignList clears and refills this
     * same map, so a reference obtained earlier sees each rebuild.
     */
    private static HashMap<String, CampaignList> mUniqueCampaignList = new HashMap<>();
    /**
     * Active (status 1) and expired (status 0) coupons, both cleared and refilled in place by
     * setCouponList rather than replaced.
     */
    private static CouponList mCouponList = new CouponList();
    private static CouponList mCouponListExpired = new CouponList();
    /**
     * Replaced by reference in setCouponsets and searched by uuid in openCouponset and
     * handleLoyaltyCampaigns.
     */
    private static CouponsetsList mCouponsetsList = new CouponsetsList();
    private static CustomerStateModel mCustomerStateModel = new CustomerStateModel();
    /**
     * mCampaignList holds only the ordinary campaigns that survive the filter in setCampaignList,
     * while mCampaignListAll keeps every campaign and is the list searched for contextual offers,
     * questionnaire and pacing.
     */
    private static CampaignList mCampaignList = new CampaignList();
    private static CampaignList mCampaignListAll = new CampaignList();
    /**
     * Replaced by reference in setActiveDFYCoupons, unlike the seasonal and offer lists below,
     * which are cleared and refilled in place.
     */
    private static ArrayList<ActiveDFYCouponModel> mDfyCoupons = new ArrayList<>();
    private static ArrayList<LoyaltyGiftsForYouPackage> mSeasonalList = new ArrayList<>();
    /**
     * Contextual offers, searched by loyalty campaign id in handleLoyaltyCampaigns and openTelco.
     */
    private static ArrayList<LoyaltyContextualOfferModel> mCCMSList = new ArrayList<>();

    /**
     * Each sharing dialog is stored in its field when shown, and showing the same kind again
     * overwrites the reference; returnSharingSuccessDialog also writes into
     * mAlertDialogReturnSharing.
     */
    private static AlertDialog mAlertDialogSharing, mAlertDialogAcceptSharing, mAlertDialogRejectSharing, mAlertDialogReturnSharing,
            mAlertDialogErrorSharing, mAlertDialogErrorUsedSharing, mAlertDialogErrorExpiredSharing;

    // Properties for badges
    private static LoyaltyBadgeModel mLoyaltyBadge = new LoyaltyBadgeModel();
    /**
     * Only setDealsCouponsSum changes this value; nothing derives it from the coupon lists.
     * mMerchantList is likewise replaced by reference in its setter.
     */
    private static float mDealsSum = 0f;
    private static MerchantList mMerchantList = new MerchantList();

    /**
     * Marks the campaign as no longer new, stages its web-view parameters and returns getIndexUrl
     * unchanged. The returned URL carries none of the parameters; they reach the page only through
     * what setWebviewParams stores.
     */
    public static String constructCampaignUrl(Campaign c){
        // Set isNew to false
        c.setNew(false);
        // Construct index URL
        String index_url = c.getIndexUrl();
        // Member parameters JSONObject
        JSONObject params = new JSONObject();
        // putOpt skips a key whose value is null, so a missing token or client value just leaves
        // that key out. A JSONException stops the remaining puts, but the partly filled object is
        // still staged below.
        try{
            // Add Warply's variables to the JSONObject parameters
            params.putOpt("web_id", WarpUtils.getWebId(Warply.getWarplyContext()));
            params.putOpt("app_uuid", WarplyProperty.getAppUuid(Warply.getWarplyContext()));
            params.putOpt("api_key", WarpUtils.getApiKey(Warply.getWarplyContext()));
            params.putOpt("session_uuid", c.getSessionUUID());
            params.putOpt("access_token", WarplyDBHelper.getInstance(Warply.getWarplyContext()).getAuthValue("access_token"));
            params.putOpt("refresh_token", WarplyDBHelper.getInstance(Warply.getWarplyContext()).getAuthValue("refresh_token"));
            params.putOpt("client_id", WarplyDBHelper.getInstance(Warply.getWarplyContext()).getClientValue("client_id"));
            params.putOpt("client_secret", WarplyDBHelper.getInstance(Warply.getWarplyContext()).getClientValue("client_secret"));
        } catch (JSONException jsone){
            // The exception is only printed, so the caller still receives the URL as if nothing
            // failed.
            jsone.printStackTrace();
        }
        // Set Webview parameters
        WarpUtils.setWebviewParams(Warply.getWarplyContext(), params);
        return index_url;
    }

    // SHARING

    public static void handleSharing(final Context context, final String id) {
        // Check the sharing status, then let the user accept or reject it

        WarpUtils.log("SHARING_ID: " + id);
        // Asks the backend for the state of this sharing id and picks a dialog from the reply;
        // every outcome, including a transport failure, ends in a dialog shown on the given
        // context.
        CosmoteSharingRequest cosmoteSharingRequest = new CosmoteSharingRequest();
        cosmoteSharingRequest.setSharingId(id);
        WarplyManager.cosmoteSharing(cosmoteSharingRequest, new CallbackReceiver<JSONObject>() {

            @Override
            public void onSuccess(JSONObject response) {
                // optInt falls back to 2 when status is missing or not numeric, so such a reply
                // lands in the generic error branch.
                int status = response.optInt("status", 2);
                // For status 1, a "pending" result opens the accept or reject prompt with the
                // server's modal text, and a "reject" result shows the returned-share notice. Any
                // other result status, or a null result, shows nothing at all.
                if (status == 1) {
                    JSONObject result = response.optJSONObject("result");
                    if (result != null) {
                        String modalText = result.optString("modal_text", "");
                        String rStatus = result.optString("status", "");
                        if (!TextUtils.isEmpty(rStatus) && rStatus.equals("pending")) {
                            initialSharingDialog(context, modalText, id);
                        } else if (!TextUtils.isEmpty(rStatus) && rStatus.equals("reject")) {
                            returnSharingDialog(context, modalText);
                        }
                    }
                } else if (status == 4) {
                    // Statuses 4 and 5 each get their own error message; every other status gets
                    // the generic error.
                    errorExpiredDialog(context);
                } else if (status == 5) {
                    errorUsedDialog(context);
                } else {
                    errorSharingDialog(context);
                }
            }

            @Override
            public void onFailure(int statusCode) {
                // A failed request is reported with the same generic dialog as an unexpected
                // status.
                errorSharingDialog(context);
            }
        });
    }

    /**
     * The positive button sends the accept request for the same id and shows the confirmation only
     * when the reply status is 1. The negative button sends nothing yet and instead opens a second
     * confirmation step before rejecting.
     */
    private static void initialSharingDialog(final Context context, String modalText, final String id) {
        mAlertDialogSharing = new AlertDialog.Builder(context).setTitle(R.string.cos_dlg_success_title)
                .setMessage(modalText)
                .setPositiveButton(R.string.cos_dlg_positive_button, (dialog, which) -> {
                    // A new request object is built on each tap, so pressing accept twice would
                    // send two requests.
                    CosmoteRetrieveSharingRequest cosmoteRetrieveSharingRequest = new CosmoteRetrieveSharingRequest();
                    cosmoteRetrieveSharingRequest.setSharingId(id);
                    cosmoteRetrieveSharingRequest.setAccept(true);
                    WarplyManager.cosmoteRetrieveSharing(cosmoteRetrieveSharingRequest, new CallbackReceiver<JSONObject>() {

                        @Override
                        public void onSuccess(JSONObject response) {
                            // The same fallback to 2 applies here: a reply without a numeric
                            // status is treated as an error.
                            int status = response.optInt("status", 2);
                            if (status == 1) {
                                acceptSharingDialog(context);
                            } else {
                                errorSharingDialog(context);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode) {
                            errorSharingDialog(context);
                        }
                    });
                })
                .setNegativeButton(R.string.cos_dlg_negative_button, (dialog, which) -> rejectSharingDialog(context, id))
                .show();
    }

    private static void acceptSharingDialog(Context context) {
        mAlertDialogAcceptSharing = new AlertDialog.Builder(context).setTitle(R.string.cos_dlg_success_title)
                .setMessage(R.string.cos_dlg_positive_button_text)
                .setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Confirmation step before rejecting. Its positive button reuses the negative label and sends
     * the request with accept set to false; its negative button only closes the dialog, without
     * sending any request.
     */
    private static void rejectSharingDialog(Context context, String id) {
        mAlertDialogRejectSharing = new AlertDialog.Builder(context).setTitle(R.string.cos_dlg_reject_title)
                .setMessage(R.string.cos_dlg_reject_text)
                .setPositiveButton(R.string.cos_dlg_negative_button, (dialog, which) -> {
                    CosmoteRetrieveSharingRequest cosmoteRetrieveSharingRequest = new CosmoteRetrieveSharingRequest();
                    cosmoteRetrieveSharingRequest.setSharingId(id);
                    // The false flag is the only difference from the accept request built in
                    // initialSharingDialog.
                    cosmoteRetrieveSharingRequest.setAccept(false);
                    WarplyManager.cosmoteRetrieveSharing(cosmoteRetrieveSharingRequest, new CallbackReceiver<JSONObject>() {

                        @Override
                        public void onSuccess(JSONObject response) {
                            int status = response.optInt("status", 2);
                            if (status == 1) {
                                // Only status 1 counts as a successful reject; anything else, or a
                                // failure, shows the generic error.
                                returnSharingSuccessDialog(context);
                            } else {
                                errorSharingDialog(context);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode) {
                            errorSharingDialog(context);
                        }
                    });
                })
                .setNegativeButton(R.string.cos_dlg_negative_button2, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Shows the server-supplied modal text for a share that was already rejected; its title
     * resource differs from the one used after the user's own reject succeeds.
     */
    private static void returnSharingDialog(Context context, String modalText) {
        mAlertDialogReturnSharing = new AlertDialog.Builder(context).setTitle(R.string.cod_dlg_return_title)
                .setMessage(modalText)
                .setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Shown only after the reject request in rejectSharingDialog returns status 1.
     */
    private static void returnSharingSuccessDialog(Context context) {
        mAlertDialogReturnSharing = new AlertDialog.Builder(context).setTitle(R.string.cod_dlg_reject_title)
                .setMessage(R.string.cod_dlg_reject_subtitle)
                .setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * The generic error dialog, reached from every unexpected status and from every transport
     * failure in the sharing flow.
     */
    private static void errorSharingDialog(Context context) {
        mAlertDialogErrorSharing = new AlertDialog.Builder(context).setTitle(R.string.cos_dlg_error_title)
                .setMessage(R.string.cos_dlg_error_subtitle)
                .setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, which) -> dialog.dismiss())
                .show();
    }

    private static void errorExpiredDialog(Context context) {
        mAlertDialogErrorExpiredSharing = new AlertDialog.Builder(context).setTitle(R.string.cos_dlg_error_title)
                .setMessage(R.string.cos_dlg_error_expired)
                .setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, which) -> dialog.dismiss())
                .show();
    }

    private static void errorUsedDialog(Context context) {
        mAlertDialogErrorUsedSharing = new AlertDialog.Builder(context).setTitle(R.string.cos_dlg_error_title)
                .setMessage(R.string.cos_dlg_error_used)
                .setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Does the same staging as constructCampaignUrl and also adds the offer's fields. Here the
     * caller supplies the campaign directly instead of having it looked up by id.
     */
    public static String constructCcmsUrl(Campaign c, LoyaltyContextualOfferModel ccms){
        Log.v("CCMS_PRESSED", ccms.getId() + " " + ccms.getOfferName());
        // Set isNew to false
        c.setNew(false);
        // Eligible assets - string to be passed into webview
        String eligible_assets = "";
        // Joins the eligible assets with commas and then drops the trailing one: [A, B] builds
        // "A,B," and ends as "A,B". A null or empty list leaves the empty string, which is not
        // null and is still sent under ASSETS.
        if (ccms.getEligibleAssets() != null && ccms.getEligibleAssets().size() > 0) {
            for (String s : ccms.getEligibleAssets()) {
                eligible_assets += s + ",";
            }
            // After a non-empty loop the string always ends in a comma; the check keeps substring
            // from running on an empty string.
            if (!TextUtils.isEmpty(eligible_assets)) {
                eligible_assets = eligible_assets.substring(0, eligible_assets.length() - 1);
            }
        }
        // Construct index URL
        String index_url = c.getIndexUrl();
        // Member parameters JSONObject
        JSONObject params = new JSONObject();
        try{
            // Add Warply's variables to the JSONObject parameters
            params.putOpt("web_id", WarpUtils.getWebId(Warply.getWarplyContext()));
            params.putOpt("app_uuid", WarplyProperty.getAppUuid(Warply.getWarplyContext()));
            params.putOpt("api_key", WarpUtils.getApiKey(Warply.getWarplyContext()));
            params.putOpt("session_uuid", c.getSessionUUID());
            params.putOpt("access_token", WarplyDBHelper.getInstance(Warply.getWarplyContext()).getAuthValue("access_token"));
            params.putOpt("refresh_token", WarplyDBHelper.getInstance(Warply.getWarplyContext()).getAuthValue("refresh_token"));
            params.putOpt("client_id", WarplyDBHelper.getInstance(Warply.getWarplyContext()).getClientValue("client_id"));
            params.putOpt("client_secret", WarplyDBHelper.getInstance(Warply.getWarplyContext()).getClientValue("client_secret"));
            // Keys are case-sensitive, so Session_ID here and session_uuid above are two distinct
            // entries. Any offer getter that returns null leaves its key out.
            params.putOpt("Session_ID", ccms.getSessionId());
            params.putOpt("businessService", ccms.getBusinessService());
            params.putOpt("offerName", ccms.getOfferName());
            params.putOpt("productType", ccms.getProductType());
            params.putOpt("provDuration", ccms.getProvDuration());
            params.putOpt("noOfRecurrance", ccms.getNoOfRecurrance());
            params.putOpt("price", ccms.getPrice());
            params.putOpt("discount", ccms.getDiscount());
            params.putOpt("voiceCategory", ccms.getVoiceCategory());
            params.putOpt("dataCategory", ccms.getDataCategory());
            params.putOpt("minsValue", ccms.getMinsValue());
            params.putOpt("dataValue", ccms.getDataValue());
            params.putOpt("provStepValueMins", ccms.getProvStepValueMins());
            params.putOpt("UACIOfferTrackingCode", ccms.getUACIOfferTrackingCode());
            params.putOpt("OFFERCODE1", ccms.getOfferCode1());
            params.putOpt("SCORE", ccms.getScore());
            params.putOpt("WAVE", ccms.getWave());
            params.putOpt("VALIDITY", ccms.getValidity());
            params.putOpt("TREATMENT_CODE", ccms.getTreatmentCode());
            params.putOpt("OfferAudienceLevel", ccms.getOfferAudienceLevel());
            params.putOpt("ASSETS", eligible_assets);
            params.putOpt("ZONE", ccms.getZone());
        } catch (JSONException jsone){
            jsone.printStackTrace();
        }
        // Set Webview parameters
        WarpUtils.setWebviewParams(Warply.getWarplyContext(), params);
        return index_url;
    }

    /**
     * Finds the campaign itself: the first one in the full list whose extra fields set ccms_offer
     * to "true" and whose session UUID equals the offer's loyalty campaign id. Unlike the
     * two-argument version, it does not mark the campaign as no longer new. It returns the empty
     * string when the offer is null, the list is empty or nothing matches.
     */
    public static String constructCcmsUrl(LoyaltyContextualOfferModel offer) {
        // Construct index URL
        String index_url = "";
        if (offer != null && mCampaignListAll != null && mCampaignListAll.size() > 0) {
            for (Campaign c : mCampaignListAll) {
                // A failure on one campaign, such as unparsable extra fields or a null id, is
                // logged, and the search moves on to the next campaign.
                try {
                    JSONObject jsonObject = WarpJSONParser.getJSONFromString(c.getExtraFields());
                    // optString returns the value as text, so a JSON boolean true also reads as
                    // "true" here, while any other value skips the campaign.
                    if (jsonObject != null && jsonObject.has("ccms_offer") && jsonObject.optString("ccms_offer").equals("true")) {
                        if (offer.getLoyaltyCampaignId().equals(c.getSessionUUID())){

                            // Eligible assets - string to be passed into webview
                            String eligible_assets = "";
                            if (offer.getEligibleAssets() != null && offer.getEligibleAssets().size() > 0) {
                                for (String s : offer.getEligibleAssets()) {
                                    eligible_assets += s + ",";
                                }
                                if (!TextUtils.isEmpty(eligible_assets)) {
                                    eligible_assets = eligible_assets.substring(0, eligible_assets.length() - 1);
                                }
                            }
                            index_url = c.getIndexUrl();
                            // Member parameters JSONObject
                            JSONObject params = new JSONObject();
                            try{
                                // Add Warply's variables to the JSONObject parameters
                                params.putOpt("web_id", WarpUtils.getWebId(Warply.getWarplyContext()));
                                params.putOpt("app_uuid", WarplyProperty.getAppUuid(Warply.getWarplyContext()));
                                params.putOpt("api_key", WarpUtils.getApiKey(Warply.getWarplyContext()));
                                params.putOpt("session_uuid", c.getSessionUUID());
                                params.putOpt("access_token", WarplyDBHelper.getInstance(Warply.getWarplyContext()).getAuthValue("access_token"));
                                params.putOpt("refresh_token", WarplyDBHelper.getInstance(Warply.getWarplyContext()).getAuthValue("refresh_token"));
                                params.putOpt("client_id", WarplyDBHelper.getInstance(Warply.getWarplyContext()).getClientValue("client_id"));
                                params.putOpt("client_secret", WarplyDBHelper.getInstance(Warply.getWarplyContext()).getClientValue("client_secret"));
                                params.putOpt("Session_ID", offer.getSessionId());
                                params.putOpt("businessService", offer.getBusinessService());
                                params.putOpt("offerName", offer.getOfferName());
                                params.putOpt("productType", offer.getProductType());
                                params.putOpt("provDuration", offer.getProvDuration());
                                params.putOpt("noOfRecurrance", offer.getNoOfRecurrance());
                                params.putOpt("price", offer.getPrice());
                                params.putOpt("discount", offer.getDiscount());
                                params.putOpt("voiceCategory", offer.getVoiceCategory());
                                params.putOpt("dataCategory", offer.getDataCategory());
                                params.putOpt("minsValue", offer.getMinsValue());
                                params.putOpt("dataValue", offer.getDataValue());
                                params.putOpt("provStepValueMins", offer.getProvStepValueMins());
                                params.putOpt("UACIOfferTrackingCode", offer.getUACIOfferTrackingCode());
                                params.putOpt("OFFERCODE1", offer.getOfferCode1());
                                params.putOpt("SCORE", offer.getScore());
                                params.putOpt("WAVE", offer.getWave());
                                params.putOpt("VALIDITY", offer.getValidity());
                                params.putOpt("TREATMENT_CODE", offer.getTreatmentCode());
                                params.putOpt("OfferAudienceLevel", offer.getOfferAudienceLevel());
                                params.putOpt("ASSETS", eligible_assets);
                                params.putOpt("ZONE", offer.getZone());
                            } catch (JSONException jsone){
                                jsone.printStackTrace();
                            }
                            // Set Webview parameters
                            WarpUtils.setWebviewParams(Warply.getWarplyContext(), params);
                            // Returns on the first match, so later campaigns with the same id are
                            // never considered.
                            return index_url;
                        }
                    }
                } catch (Exception e){
                    Log.v("WarplyManagerHelper_CCMS_Error", e.toString());
                }
            }
        }
        return index_url;
    }

    /**
     * Opens the screen for a contextual offer by finding its campaign in the full list. A
     * ccms_offer campaign opens the web view with freshly staged parameters, and a telco-typed
     * campaign opens TelcoActivity with the offer and the campaign as extras. The loop stops after
     * the first screen is started, and nothing happens when no campaign matches.
     */
    public static void handleContextualCampaigns(Context context, LoyaltyContextualOfferModel model) {
        if (model != null && mCampaignListAll != null && mCampaignListAll.size() > 0) { // mCampaignListAll - all campaigns
            for (Campaign c : mCampaignListAll) {
                try {
                    JSONObject jsonObject = WarpJSONParser.getJSONFromString(c.getExtraFields());
                    if (jsonObject != null) {
                        // The telco test is reached only when ccms_offer is absent or not "true".
                        // A ccms_offer campaign whose id differs is skipped without its type being
                        // checked.
                        if (jsonObject.has("ccms_offer") && jsonObject.optString("ccms_offer").equals("true")) {
                            if (model.getLoyaltyCampaignId().equals(c.getSessionUUID())) {
                                // Eligible assets - string to be passed into webview
                                String eligible_assets = "";
                                if (model.getEligibleAssets() != null && model.getEligibleAssets().size() > 0) {
                                    for (String s : model.getEligibleAssets()) {
                                        eligible_assets += s + ",";
                                    }
                                    if (!TextUtils.isEmpty(eligible_assets)) {
                                        eligible_assets = eligible_assets.substring(0, eligible_assets.length() - 1);
                                    }
                                }
                                // Construct index URL
                                String index_url = c.getIndexUrl();
                                // Member parameters JSONObject
                                JSONObject params = new JSONObject();
                                try{
                                    // Add Warply's variables to the JSONObject parameters
                                    params.putOpt("web_id", WarpUtils.getWebId(Warply.getWarplyContext()));
                                    params.putOpt("app_uuid", WarplyProperty.getAppUuid(Warply.getWarplyContext()));
                                    params.putOpt("api_key", WarpUtils.getApiKey(Warply.getWarplyContext()));
                                    params.putOpt("session_uuid", c.getSessionUUID());
                                    params.putOpt("access_token", WarplyDBHelper.getInstance(Warply.getWarplyContext()).getAuthValue("access_token"));
                                    params.putOpt("refresh_token", WarplyDBHelper.getInstance(Warply.getWarplyContext()).getAuthValue("refresh_token"));
                                    params.putOpt("client_id", WarplyDBHelper.getInstance(Warply.getWarplyContext()).getClientValue("client_id"));
                                    params.putOpt("client_secret", WarplyDBHelper.getInstance(Warply.getWarplyContext()).getClientValue("client_secret"));
                                    params.putOpt("Session_ID", model.getSessionId());
                                    params.putOpt("businessService", model.getBusinessService());
                                    params.putOpt("offerName", model.getOfferName());
                                    params.putOpt("productType", model.getProductType());
                                    params.putOpt("provDuration", model.getProvDuration());
                                    params.putOpt("noOfRecurrance", model.getNoOfRecurrance());
                                    params.putOpt("price", model.getPrice());
                                    params.putOpt("discount", model.getDiscount());
                                    params.putOpt("voiceCategory", model.getVoiceCategory());
                                    params.putOpt("dataCategory", model.getDataCategory());
                                    params.putOpt("minsValue", model.getMinsValue());
                                    params.putOpt("dataValue", model.getDataValue());
                                    params.putOpt("provStepValueMins", model.getProvStepValueMins());
                                    params.putOpt("UACIOfferTrackingCode", model.getUACIOfferTrackingCode());
                                    params.putOpt("OFFERCODE1", model.getOfferCode1());
                                    params.putOpt("SCORE", model.getScore());
                                    params.putOpt("WAVE", model.getWave());
                                    params.putOpt("VALIDITY", model.getValidity());
                                    params.putOpt("TREATMENT_CODE", model.getTreatmentCode());
                                    params.putOpt("OfferAudienceLevel", model.getOfferAudienceLevel());
                                    params.putOpt("ASSETS", eligible_assets);
                                    params.putOpt("ZONE", model.getZone());
                                } catch (JSONException jsone){
                                    jsone.printStackTrace();
                                }
                                // Set Webview parameters
                                WarpUtils.setWebviewParams(Warply.getWarplyContext(), params);
                                // The parameters are staged just above, so they are already stored
                                // when the activity starts.
                                context.startActivity(WarpViewActivity.createIntentFromURL(context, index_url));
                                break;
                            }
                        } else if (jsonObject.has("type") && jsonObject.optString("type").equals("telco")) {
                            if (model.getLoyaltyCampaignId().equals(c.getSessionUUID())) {
                                Intent intent = new Intent(context, TelcoActivity.class);
                                // The keys "ccms" and "loyalty" are the same ones openTelco and
                                // the couponset path use.
                                intent.putExtra("ccms", model);
                                intent.putExtra("loyalty", c);
                                context.startActivity(intent);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.v("handleContextual_Error", e.toString());
                }
            }
        }
    }

    /**
     * Routes a tapped campaign. Coupon campaigns open the matching couponset screen, or the web
     * view when their settings name no couponset, and every other type opens the web view. For
     * coupon campaigns, the contextual offer with the same loyalty campaign id, if there is one,
     * is passed along as the "ccms" extra.
     */
    public static void handleLoyaltyCampaigns(Context context, Campaign c) {
        if (c != null) {
            LoyaltyContextualOfferModel model = null;

            if (c.getType().equals("coupon")) {

                // Takes the first offer whose loyalty campaign id equals the campaign's session
                // UUID. getCCMSLoyaltyCampaigns hands back the field list, which is never
                // reassigned, so only the size test matters here.
                if (getCCMSLoyaltyCampaigns() != null && getCCMSLoyaltyCampaigns().size() > 0) {
                    for (LoyaltyContextualOfferModel offer : getCCMSLoyaltyCampaigns()) {
                       if (offer.getLoyaltyCampaignId().equals(c.getSessionUUID())) {
                           model = offer;
                           break;
                       }
                    }
                }

                // The two branches differ only in the extra "ccms" and in how an exception is
                // reported. If the settings parse to null, or name a uuid missing from
                // getCouponsets, no screen opens.
                if (model != null) {
                    try {
                        JSONObject jsonObject = WarpJSONParser.getJSONFromString(c.getCampaignTypeSettings());
                        if (jsonObject != null) {
                            if (jsonObject.has("couponset")) {
                                String couponset_uuid = jsonObject.optString("couponset");
                                for (Couponset set : getCouponsets()) {
                                    if (set.getUuid().equals(couponset_uuid)) {
                                        Intent intent = new Intent(context, CouponsetInfoActivity.class);
                                        intent.putExtra("couponset", set);
                                        intent.putExtra("loyalty", c);
                                        intent.putExtra("ccms", model);
                                        context.startActivity(intent);
                                        break;
                                    }
                                }
                            } else {
                                // A coupon campaign without a couponset falls back to the web
                                // view; constructCampaignUrl stages its parameters before the
                                // intent is built.
                                context.startActivity(WarpViewActivity.createIntentFromURL(context, constructCampaignUrl(c)));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        JSONObject jsonObject = WarpJSONParser.getJSONFromString(c.getCampaignTypeSettings());
                        if (jsonObject != null) {
                            if (jsonObject.has("couponset")) {
                                String couponset_uuid = jsonObject.optString("couponset");
                                for (Couponset set : getCouponsets()) {
                                    if (set.getUuid().equals(couponset_uuid)) {
                                        Intent intent = new Intent(context, CouponsetInfoActivity.class);
                                        intent.putExtra("couponset", set);
                                        intent.putExtra("loyalty", c);
                                        context.startActivity(intent);
                                        break;
                                    }
                                }
                            } else {
                                context.startActivity(WarpViewActivity.createIntentFromURL(context, constructCampaignUrl(c)));
                            }
                        }
                    } catch (Exception e) {
                        Log.v("handleLoyalty_Error", e.toString());
                    }
                }
            } else {
                // Non-coupon campaigns go straight to the web view, without any offer lookup.
                context.startActivity(WarpViewActivity.createIntentFromURL(context, constructCampaignUrl(c)));
            }
        }
    }

    /**
     * Refills the shared list in place, so references obtained from getCCMSLoyaltyCampaigns stay
     * current. It then queues a one-time EventService job on every update.
     */
    public static void setCCMSLoyaltyCampaigns(ArrayList<LoyaltyContextualOfferModel> ccmsList) {
        mCCMSList.clear();
        mCCMSList.addAll(ccmsList);

        // The request carries no input data and no constraints.
        OneTimeWorkRequest request =
                new OneTimeWorkRequest.Builder(EventService.class)
                        .build();

        WorkManager.getInstance(Warply.getWarplyContext()).enqueue(request);
    }

    public static ArrayList<LoyaltyContextualOfferModel> getCCMSLoyaltyCampaigns() {
        return mCCMSList;
    }

    /**
     * Cleared and refilled in place, like the offer list, so an earlier getSeasonalList reference
     * sees the new contents.
     */
    public static void setSeasonalList(ArrayList<LoyaltyGiftsForYouPackage> seasonalList) {
        mSeasonalList.clear();
        mSeasonalList.addAll(seasonalList);
    }

    public static ArrayList<LoyaltyGiftsForYouPackage> getSeasonalList() {
        return mSeasonalList;
    }

    /**
     * Returns the URL of the first campaign in the full list whose offer category is
     * "questionnaire" and stages that campaign's parameters as a side effect. It returns the empty
     * string when no such campaign exists, so callers must check before opening it.
     */
    public static String openQuestionnaire() {
        if (mCampaignListAll != null && mCampaignListAll.size() > 0) {
            for (Campaign camp : mCampaignListAll) {
                if (camp.getOfferCategory().equals("questionnaire")) {
                    return constructCampaignUrl(camp);
                }
            }
        }
        return "";
    }

    /**
     * Works the same way as openQuestionnaire for the "pacing" category, and also logs the URL it
     * returns.
     */
    public static String openPacing() {
        if (mCampaignListAll != null && mCampaignListAll.size() > 0) {
            for (Campaign camp : mCampaignListAll) {
                if (camp.getOfferCategory().equals("pacing")) {
                    String url = constructCampaignUrl(camp);
                    WarpUtils.log("PACING_LOG: " + url);
                    return url;
                }
            }
        }
        return "";
    }

    /**
     * Opens CouponsetInfoActivity for the couponset named in the campaign's type settings, without
     * a "ccms" extra. Nothing opens if the settings lack the key or no couponset has that uuid,
     * and any exception is only printed.
     */
    public static void openCouponset(Context context, Campaign c) {
        try{
            JSONObject jsonObject = WarpJSONParser.getJSONFromString(c.getCampaignTypeSettings());
            if (jsonObject != null && jsonObject.has("couponset")) {
                String couponset_uuid = jsonObject.optString("couponset");
                for(Couponset set : mCouponsetsList){
                    if(set.getUuid().equals(couponset_uuid)){
                        Intent intent = new Intent(context, CouponsetInfoActivity.class);
                        intent.putExtra("couponset", set);
                        intent.putExtra("loyalty", c);
                        context.startActivity(intent);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens TelcoActivity for the first offer tied to this campaign by id, and does nothing when
     * no offer matches. Unlike handleContextualCampaigns, it does not look at the campaign's extra
     * fields.
     */
    public static void openTelco(Context context, Campaign c) {
        for (LoyaltyContextualOfferModel offer : mCCMSList) {
            if (offer.getLoyaltyCampaignId().equals(c.getSessionUUID())) {
                Intent intent = new Intent(context, TelcoActivity.class);
                intent.putExtra("ccms", offer);
                intent.putExtra("loyalty", c);
                context.startActivity(intent);
                break;
            }
        }
    }

    /**
     * Stores the model locally first and then reports it through consumerIntegration. The stored
     * model stays in place whether the call succeeds or fails, since both callbacks only log.
     */
    public static void saveCustomerState(CustomerStateModel model) {
        mCustomerStateModel = model;

        // Consumer Integration
        WarplyIntegrationRequest request = new WarplyIntegrationRequest();
        // The request is filled from the same model object that was just stored, so both views of
        // the customer state agree.
        request.setIsNoTelco(model.isNonTelco()).setHasAcceptedConsent(model.isAcceptedConsent()).setGuid(model.getGuid()).setMsisdnList(model.getMsisdnList());
        WarplyManager.consumerIntegration(request, new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                WarpUtils.log("CUSTOMER STATE SUCCESS");
            }

            @Override
            public void onFailure(int statusCode) {
                WarpUtils.log("CUSTOMER STATE ERROR");
            }
        });
    }

    public static CustomerStateModel loadCustomerState() {
        return mCustomerStateModel;
    }

    /**
     * Reads the tag straight from WarpUtils with the SDK context; nothing is cached here.
     */
    public static String getUserTag(){
        return WarpUtils.getUserTag(Warply.getWarplyContext());
    }

    public static void setActiveDFYCoupons(ArrayList<ActiveDFYCouponModel> coupons) {
        mDfyCoupons = coupons;
    }

    public static ArrayList<ActiveDFYCouponModel> getActiveDFYCoupons() {
        return mDfyCoupons;
    }

    // Global Variables and Getters/Setters follows:
    public static Consumer getConsumerInternal() {
        return mConsumerInternal;
    }

    public static void setConsumerInternal(Consumer consumerInternal) {
        mConsumerInternal = consumerInternal;
    }

    public static Consumer getConsumer() {
        return mConsumer;
    }

    public static void setConsumer(Consumer consumer) {
        mConsumer = consumer;
    }

    public static HashMap<String, CampaignList> getUniqueCampaignList() {
        return mUniqueCampaignList;
    }

    /**
     * Only logs the current size before returning the shared list itself, so callers see later
     * refills made by setCouponList.
     */
    public static CouponList getCouponList(){
        if(mCouponList != null && mCouponList.size() > 0){
            WarpUtils.log("GET_COUPON_LIST size: " + String.valueOf(mCouponList.size()));
        } else {
            WarpUtils.log("GET_COUPON_LIST size: 0");
        }
        return mCouponList;
    }

    public static CouponList getCouponExpiredList(){
        if(mCouponListExpired != null && mCouponListExpired.size() > 0){
            WarpUtils.log("GET_COUPON_EXPIRED_LIST size: " + String.valueOf(mCouponListExpired.size()));
        } else {
            WarpUtils.log("GET_COUPON_EXPIRED_LIST size: 0");
        }
        return mCouponListExpired;
    }

    /**
     * Rebuilds the category map from scratch, grouping campaigns by offer category and keeping
     * their order. For example, categories A, B, A give {A: [first, third], B: [second]}. A
     * campaign with a null category is grouped under the null key.
     */
    public static void setUniqueCampaignList(CampaignList list) {
        mUniqueCampaignList.clear();
        for (Campaign c : list) {
            if (!mUniqueCampaignList.containsKey(c.getOfferCategory()))
                mUniqueCampaignList.put(c.getOfferCategory(), new CampaignList());
            mUniqueCampaignList.get(c.getOfferCategory()).add(c);
        }
    }

    /**
     * Keeps every campaign in the full list, then builds the filtered list and regroups it by
     * category, so all three views are refreshed from the same input in one call.
     */
    public static void setCampaignList(CampaignList list) {
        mCampaignListAll.clear();
        mCampaignListAll.addAll(list);

        mCampaignList.clear();
        for (Campaign c : list) {
            try {
                JSONObject jsonObject = WarpJSONParser.getJSONFromString(c.getExtraFields());
                // Campaigns marked as ccms offers or with a type are kept only in the full list
                if (jsonObject != null && (jsonObject.length() == 0 || !(jsonObject.has("ccms_offer") || jsonObject.has("type")))) {
                    mCampaignList.add(c);
                }
            } catch (Exception e) {
                mCampaignList.add(c);
            }
        }
        setUniqueCampaignList(mCampaignList);
    }

    public static CampaignList getCampaignList() {
        return mCampaignList;
    }

    public static CampaignList getCampaignListAll() {
        return mCampaignListAll;
    }

    /**
     * Splits coupons by status and recomputes the badge in the same pass. Status 1 goes to the
     * active list, status 0 to the expired list, and any other status is dropped from both. The
     * lists are built first and then copied into the shared lists, so references already handed
     * out see the new contents.
     */
    public static void setCouponList(CouponList list) {
        LoyaltyBadgeModel badge = new LoyaltyBadgeModel();
        CouponList activeList = new CouponList();
        CouponList expiredList = new CouponList();

        float sum = 0f;
        int count = 0;

        for(Coupon coupon : list){
            if(coupon.getStatus() == 1){
                activeList.add(coupon);
            } else if(coupon.getStatus() == 0){
                expiredList.add(coupon);

                // Badges
                count++;
                try {
                    sum += Float.parseFloat(coupon.getDiscount());
                } catch (NumberFormatException e) {
                    count--;
                }
            }
        }

        badge.setCouponCount(count);
        badge.setValue(sum);
        // The badge is a new object each time, so a badge fetched earlier keeps its old totals.
        mLoyaltyBadge = badge;

        mCouponList.clear();
        mCouponList.addAll(activeList);
        mCouponListExpired.clear();
        mCouponListExpired.addAll(expiredList);
    }

    public static LoyaltyBadgeModel getLoyaltyBadge() {
        return mLoyaltyBadge;
    }

    public static CouponsetsList getCouponsets() {
        return mCouponsetsList;
    }

    public static void setCouponsets(CouponsetsList couponsets) {
        // Stores the given list by reference; later changes made through it are visible to
        // getCouponsets and openCouponset.
        mCouponsetsList = couponsets;
    }

    public static void setMerchantList(MerchantList merchantList) {
        mMerchantList = merchantList;
    }

    public static MerchantList getMerchantList() {
        return mMerchantList;
    }

    /**
     * Returns whatever setDealsCouponsSum last stored, starting at 0.
     */
    public static float getDealsCouponsSum() {
        return mDealsSum;
    }

    public static void setDealsCouponsSum(float sum) {
        mDealsSum = sum;
    }
}
