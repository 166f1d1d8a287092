/*
 * Each public method leads to one post through Warply.postReceiveMicroappData, choosing the
 * micro-app name, the boolean flag and the endpoint. Most wrap the caller's receiver in a callback
 * or hook that turns the raw answer into a model. Where this class reads the status itself, only 1
 * counts as success, and a missing status reads as 2. Some answers also update shared state before
 * the caller hears of them: sign-in answers go to WarplyDBHelper, the consumer and couponsets go
 * to WarplyManagerHelper, and the public campaigns go to mNewCampaignList, which getCampaigns
 * fills before it starts the personalized fetch.
 */
package ly.warp.sdk.utils.managers;

import android.content.Context;

import ly.warp.sdk.Warply;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.callbacks.AddressHook;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.callbacks.CardsHook;
import ly.warp.sdk.io.callbacks.ContactHook;
import ly.warp.sdk.io.callbacks.CouponsHook;
import ly.warp.sdk.io.callbacks.CouponsetsHook;
import ly.warp.sdk.io.callbacks.MerchantCategoriesHook;
import ly.warp.sdk.io.callbacks.MerchantsHook;
import ly.warp.sdk.io.callbacks.NewCampaignsHook;
import ly.warp.sdk.io.callbacks.PacingDetailsHook;
import ly.warp.sdk.io.models.AddressList;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.models.Card;
import ly.warp.sdk.io.models.CardList;
import ly.warp.sdk.io.models.Consumer;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.models.CouponsetsList;
import ly.warp.sdk.io.models.MerchantCategoriesList;
import ly.warp.sdk.io.models.MerchantList;
import ly.warp.sdk.io.models.PacingDetails;
import ly.warp.sdk.io.models.PointsList;
import ly.warp.sdk.io.models.SharingList;
import ly.warp.sdk.io.models.TransactionsList;
import ly.warp.sdk.io.request.CosmoteCouponSharingRequest;
import ly.warp.sdk.io.request.CosmotePostEventRequest;
import ly.warp.sdk.io.request.CosmoteRetrieveSharingRequest;
import ly.warp.sdk.io.request.CosmoteSharingRequest;
import ly.warp.sdk.io.request.CosmoteSubmitOrderRequest;
import ly.warp.sdk.io.request.PacingCalculateRequest;
import ly.warp.sdk.io.request.PacingDetailsRequest;
import ly.warp.sdk.io.request.WarplyAddAddressRequest;
import ly.warp.sdk.io.request.WarplyAddCardRequest;
import ly.warp.sdk.io.request.WarplyAuthorizeRequest;
import ly.warp.sdk.io.request.WarplyChangePasswordRequest;
import ly.warp.sdk.io.request.WarplyConsumerRequest;
import ly.warp.sdk.io.request.WarplyContactRequest;
import ly.warp.sdk.io.request.WarplyDeleteAddressRequest;
import ly.warp.sdk.io.request.WarplyDeleteCardRequest;
import ly.warp.sdk.io.request.WarplyEditAddressRequest;
import ly.warp.sdk.io.request.WarplyGetAddressRequest;
import ly.warp.sdk.io.request.WarplyGetCampaignsRequest;
import ly.warp.sdk.io.request.WarplyGetCardsRequest;
import ly.warp.sdk.io.request.WarplyGetCouponsetsRequest;
import ly.warp.sdk.io.request.WarplyIntegrationRequest;
import ly.warp.sdk.io.request.WarplyLoginRequest;
import ly.warp.sdk.io.request.WarplyMerchantCategoriesRequest;
import ly.warp.sdk.io.request.WarplyMerchantsRequest;
import ly.warp.sdk.io.request.WarplyPointHistoryRequest;
import ly.warp.sdk.io.request.WarplyProductsRequest;
import ly.warp.sdk.io.request.WarplyRedeemCouponRequest;
import ly.warp.sdk.io.request.WarplyRedeemProductRequest;
import ly.warp.sdk.io.request.WarplyRefreshTokenRequest;
import ly.warp.sdk.io.request.WarplyRegisterRequest;
import ly.warp.sdk.io.request.WarplyRequestOTPRequest;
import ly.warp.sdk.io.request.WarplyResetPasswordRequest;
import ly.warp.sdk.io.request.WarplySharingHistoryRequest;
import ly.warp.sdk.io.request.WarplyTagsCategoriesRequest;
import ly.warp.sdk.io.request.WarplyTagsRequest;
import ly.warp.sdk.io.request.WarplyTokenAuthorizeRequest;
import ly.warp.sdk.io.request.WarplyTransactionHistoryRequest;
import ly.warp.sdk.io.request.WarplyUploadConsumerPhotoRequest;
import ly.warp.sdk.io.request.WarplyUserCouponsRequest;
import ly.warp.sdk.io.request.WarplyValidateCouponRequest;
import ly.warp.sdk.io.request.WarplyVerifyOTPRequest;
import ly.warp.sdk.io.request.WarplyVerifyTicketRequest;
import ly.warp.sdk.utils.WarplyManagerHelper;

import org.json.JSONObject;

/**
 * Sends the loyalty calls. Public calls go to the context endpoint; the user's calls go to the
 * authenticated one with the stored access token, and their callbacks in this package refresh the
 * token and retry on HTTP 401. Sign-in calls store the client and the tokens they get back.
 */
public class WarplyManager {

    /**
     * Endpoint passed by the five-argument calls outside sign-in; the sign-in calls name their own
     * endpoint instead.
     */
    private static final String ENDPOINT_CONTEXT = "context";

    /**
     * Campaigns of the last getCampaigns run: the public ones, then the personalized ones that
     * CampaignsCallback appends.
     */
    static CampaignList mNewCampaignList = new CampaignList();

    // ===== Tokens and sign-in =====

    public static void refreshToken(WarplyRefreshTokenRequest request, CallbackReceiver<JSONObject> receiver) {
        // Refresh shares the token endpoint with tokenAuthorize, and both go through storeTokens,
        // so a refresh answer with status 1 replaces the stored tokens.
        Warply.postReceiveMicroappData(null, false, "token", request.toJson(), storeTokens(receiver));
    }

    public static void login(WarplyLoginRequest request, CallbackReceiver<JSONObject> receiver) {
        // The sign-in calls pass false as the flag; in this group only changePassword passes true.
        Warply.postReceiveMicroappData(null, false, "login", request.toJson(), storeTokens(receiver));
    }

    public static void register(WarplyRegisterRequest request, CallbackReceiver<JSONObject> receiver) {
        Warply.postReceiveMicroappData(null, false, "register", request.toJson(), storeTokens(receiver));
    }

    public static void verifyTicket(WarplyVerifyTicketRequest request, CallbackReceiver<JSONObject> receiver) {
        Warply.postReceiveMicroappData(null, false, "verify_ticket", request.toJson(), storeTokens(receiver));
    }

    /**
     * The answer (code, client_id, client_secret) is what WarplyTokenAuthorizeRequest.setAuthorizeData takes.
     */
    public static void authorize(WarplyAuthorizeRequest request, CallbackReceiver<JSONObject> receiver) {
        // Not wrapped in storeTokens, so an authorize answer stores nothing by itself.
        Warply.postReceiveMicroappData(null, false, "authorize", request.toJson(), receiver);
    }

    public static void tokenAuthorize(WarplyTokenAuthorizeRequest request, CallbackReceiver<JSONObject> receiver) {
        Warply.postReceiveMicroappData(null, false, "token", request.toJson(), storeTokens(receiver));
    }

    public static void requestOTP(WarplyRequestOTPRequest request, CallbackReceiver<JSONObject> receiver) {
        // As with authorize and resetPassword, the receiver is passed bare: the answer is not
        // checked and nothing is stored.
        Warply.postReceiveMicroappData(null, false, "otp_request", request.toJson(), receiver);
    }

    public static void verifyOTP(WarplyVerifyOTPRequest request, CallbackReceiver<JSONObject> receiver) {
        // Verifying the code goes through storeTokens, so a status-1 answer saves whatever client
        // and tokens it carries.
        Warply.postReceiveMicroappData(null, false, "otp_verify", request.toJson(), storeTokens(receiver));
    }

    public static void resetPassword(WarplyResetPasswordRequest request, CallbackReceiver<JSONObject> receiver) {
        Warply.postReceiveMicroappData(null, false, "password_reset", request.toJson(), receiver);
    }

    public static void changePassword(WarplyChangePasswordRequest request, CallbackReceiver<JSONObject> receiver) {
        // The only call of this group sent with the flag true; its receiver gets the raw answer.
        Warply.postReceiveMicroappData(null, true, "password_change", request.toJson(), receiver);
    }

    /**
     * On status 1 stores the client and the tokens of the answer ("tokens", or the top level as
     * the refresh answers them), then hands the raw answer on whatever its status.
     */
    private static CallbackReceiver<JSONObject> storeTokens(final CallbackReceiver<JSONObject> receiver) {
        // The returned receiver only adds saving, and every answer and error code still reaches
        // the wrapped receiver, so callers must check the status themselves.
        return new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                if (result.optInt("status", 2) == 1) {
                    JSONObject tokens = result.optJSONObject("tokens");
                    // An answer such as {"status":1,"access_token":"a","refresh_token":"r"} has no
                    // tokens object, so a and r are read from the top level.
                    if (tokens == null)
                        tokens = result;
                    WarplyDBHelper db = WarplyDBHelper.getInstance(Warply.getWarplyContext());
                    // Each pair is saved only when its first key is present, and optString saves a
                    // missing partner key as the empty string. An answer with only access tokens
                    // leaves the stored client untouched.
                    if (tokens.has("client_id"))
                        db.saveClientAccess(tokens.optString("client_id"), tokens.optString("client_secret"));
                    if (tokens.has("access_token"))
                        db.saveAuthAccess(tokens.optString("access_token"), tokens.optString("refresh_token"));
                }
                // Runs after saving, so the receiver can already use the new tokens; it also runs
                // for statuses other than 1.
                receiver.onSuccess(result);
            }

            @Override
            public void onFailure(int errorCode) {
                receiver.onFailure(errorCode);
            }
        };
    }

    // ===== Consumer =====

    /**
     * Delivers the consumer in "result" and keeps it in WarplyManagerHelper for the screens.
     */
    public static void getConsumer(WarplyConsumerRequest request, final CallbackReceiver<Consumer> receiver) {
        Warply.postReceiveMicroappData(null, true, ENDPOINT_CONTEXT, request.toJson(), new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                int status = result.optInt("status", 2);
                JSONObject consumerJson = result.optJSONObject("result");
                // The status is checked before the body, so status 1 with no result object fails
                // with 2.
                if (status != 1) {
                    receiver.onFailure(status);
                } else if (consumerJson == null) {
                    receiver.onFailure(2);
                } else {
                    Consumer consumer = new Consumer(consumerJson);
                    // Stored before the receiver runs, so the screens and the receiver see the
                    // same consumer.
                    WarplyManagerHelper.setConsumer(consumer);
                    receiver.onSuccess(consumer);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                receiver.onFailure(errorCode);
            }
        });
    }

    public static void consumerIntegration(WarplyIntegrationRequest request, CallbackReceiver<JSONObject> receiver) {
        // IntegrationCallback also gets the request, so it holds what it needs to send it again.
        Warply.postReceiveMicroappData(null, true, ENDPOINT_CONTEXT, request.toJson(), new IntegrationCallback(receiver, request));
    }

    public static void getPacingDetails(Context context, PacingDetailsRequest request, CallbackReceiver<PacingDetails> receiver) {
        // PacingDetailsHook wraps the callback together with the request's signature.
        Warply.postReceiveMicroappData(null, true, ENDPOINT_CONTEXT, request.toJson(),
                new PacingDetailsHook(new PacingDetailsCallback(context, receiver, request), request.getSignature()));
    }

    public static void pacingCalculate(PacingCalculateRequest request, CallbackReceiver<JSONObject> receiver) {
        // No wrapper: the receiver gets the raw answer, whose status it has to check itself;
        // postEvent works the same way.
        Warply.postReceiveMicroappData(null, true, ENDPOINT_CONTEXT, request.toJson(), receiver);
    }

    public static void postEvent(CosmotePostEventRequest request, CallbackReceiver<JSONObject> receiver) {
        Warply.postReceiveMicroappData(null, true, ENDPOINT_CONTEXT, request.toJson(), receiver);
    }

    public static void uploadConsumerPhoto(WarplyUploadConsumerPhotoRequest request, CallbackReceiver<JSONObject> receiver) {
        // Same route as the other user calls, but under the consumer_data micro-app instead of
        // none.
        Warply.postReceiveMicroappData("consumer_data", true, ENDPOINT_CONTEXT, request.toJson(), receiver);
    }

    public static void getPointHistory(final WarplyPointHistoryRequest request, CallbackReceiver<PointsList> receiver) {
        // The status is checked here, before the history callback runs. Status 1 builds a
        // PointsList tagged with the request's signature, {"status":0} fails with 0, and {} fails
        // with 2.
        final GetPointHistoryCallback callback = new GetPointHistoryCallback(receiver, request);
        Warply.postReceiveMicroappData(null, true, ENDPOINT_CONTEXT, request.toJson(), new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                int status = result.optInt("status", 2);
                if (status == 1)
                    callback.onSuccess(new PointsList(result, request.getSignature()));
                else
                    callback.onFailure(status);
            }

            @Override
            public void onFailure(int errorCode) {
                callback.onFailure(errorCode);
            }
        });
    }

    public static void getTransactionHistory(final WarplyTransactionHistoryRequest request, CallbackReceiver<TransactionsList> receiver) {
        // Mirrors getPointHistory, with TransactionsList and its own callback.
        final GetTransactionHistoryCallback callback = new GetTransactionHistoryCallback(receiver, request);
        Warply.postReceiveMicroappData(null, true, ENDPOINT_CONTEXT, request.toJson(), new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                int status = result.optInt("status", 2);
                if (status == 1)
                    callback.onSuccess(new TransactionsList(result, request.getSignature()));
                else
                    callback.onFailure(status);
            }

            @Override
            public void onFailure(int errorCode) {
                callback.onFailure(errorCode);
            }
        });
    }

    // ===== Addresses and cards =====

    public static void addAddress(WarplyAddAddressRequest request, CallbackReceiver<JSONObject> receiver) {
        // Each address change goes through its own callback, which also holds the request.
        Warply.postReceiveMicroappData(null, true, ENDPOINT_CONTEXT, request.toJson(), new AddAddressCallback(receiver, request));
    }

    public static void editAddress(WarplyEditAddressRequest request, CallbackReceiver<JSONObject> receiver) {
        Warply.postReceiveMicroappData(null, true, ENDPOINT_CONTEXT, request.toJson(), new EditAddressCallback(receiver, request));
    }

    public static void deleteAddress(WarplyDeleteAddressRequest request, CallbackReceiver<JSONObject> receiver) {
        Warply.postReceiveMicroappData(null, true, ENDPOINT_CONTEXT, request.toJson(), new DeleteAddressCallback(receiver, request));
    }

    public static void getAddressList(WarplyGetAddressRequest request, CallbackReceiver<AddressList> receiver) {
        // The list fetch puts AddressHook, with the signature, around its callback.
        Warply.postReceiveMicroappData(null, true, ENDPOINT_CONTEXT, request.toJson(),
                new AddressHook(new GetAddressListCallback(receiver, request), request.getSignature()));
    }

    public static void addCard(WarplyAddCardRequest request, CallbackReceiver<Card> receiver) {
        // Card calls use the cards micro-app; adding a card delivers a Card model, not raw JSON.
        Warply.postReceiveMicroappData("cards", true, ENDPOINT_CONTEXT, request.toJson(), new AddCardCallback(receiver, request));
    }

    public static void getCards(WarplyGetCardsRequest request, CallbackReceiver<CardList> receiver) {
        Warply.postReceiveMicroappData("cards", true, ENDPOINT_CONTEXT, request.toJson(),
                new CardsHook(new GetCardsCallback(receiver, request), request.getSignature()));
    }

    public static void deleteCard(WarplyDeleteCardRequest request, CallbackReceiver<JSONObject> receiver) {
        Warply.postReceiveMicroappData("cards", true, ENDPOINT_CONTEXT, request.toJson(), new DeleteCardCallback(receiver, request));
    }

    // ===== Campaigns =====

    /**
     * Fetches the public campaigns into mNewCampaignList, then the personalized ones, which
     * CampaignsCallback merges, sorts, filters and caches.
     */
    public static void getCampaigns(final WarplyGetCampaignsRequest request, final CallbackReceiver<CampaignList> receiver) {
        // The public stage uses the three-argument overload, with no flag or endpoint, unlike the
        // personalized stage.
        Warply.postReceiveMicroappData("campaigning", request.toJson(), new NewCampaignsHook(new CallbackReceiver<CampaignList>() {
            @Override
            public void onSuccess(CampaignList result) {
                // Cleared only on a successful public fetch, so each such run replaces the
                // previous campaigns before the personalized ones are added.
                mNewCampaignList.clear();
                mNewCampaignList.addAll(result);
                // The same request object, and so the same body and signature, is sent to both
                // stages.
                getCampaignsPersonalized(request, receiver);
            }

            @Override
            public void onFailure(int errorCode) {
                // A failed public stage ends the run: the personalized request is never sent and
                // mNewCampaignList keeps its old contents.
                receiver.onFailure(errorCode);
            }
        }, request.getSignature()));
    }

    public static void getCampaignsPersonalized(WarplyGetCampaignsRequest request, CallbackReceiver<CampaignList> receiver) {
        // Can be called on its own, and CampaignsCallback then works with whatever
        // mNewCampaignList holds from the last public stage.
        Warply.postReceiveMicroappData("campaigning", true, ENDPOINT_CONTEXT, request.toJson(),
                new NewCampaignsHook(new CampaignsCallback(receiver, request), request.getSignature()));
    }

    // ===== Merchants, couponsets and coupons =====

    public static void getMerchantsMultilingual(WarplyMerchantsRequest request, CallbackReceiver<MerchantList> receiver) {
        // Merchants and categories share the shops micro-app, and only the request body tells them
        // apart.
        Warply.postReceiveMicroappData("shops", request.toJson(), new MerchantsHook(receiver, request.getSignature()));
    }

    public static void getMerchantCategories(WarplyMerchantCategoriesRequest request, CallbackReceiver<MerchantCategoriesList> receiver) {
        Warply.postReceiveMicroappData("shops", request.toJson(), new MerchantCategoriesHook(receiver, request.getSignature()));
    }

    /**
     * Also keeps the couponsets in WarplyManagerHelper, where the couponset screens look them up.
     */
    public static void getCouponsets(WarplyGetCouponsetsRequest request, final CallbackReceiver<CouponsetsList> receiver) {
        Warply.postReceiveMicroappData("coupon", request.toJson(), new CouponsetsHook(new CallbackReceiver<CouponsetsList>() {
            @Override
            public void onSuccess(CouponsetsList result) {
                // Stored before the receiver runs, so lookups from the receiver already find the
                // new couponsets; a failure leaves the stored ones as they were.
                WarplyManagerHelper.setCouponsets(result);
                receiver.onSuccess(result);
            }

            @Override
            public void onFailure(int errorCode) {
                receiver.onFailure(errorCode);
            }
        }, request.getSignature()));
    }

    public static void getUserCoupons(WarplyUserCouponsRequest request, CallbackReceiver<CouponList> receiver) {
        // Delivers the user's coupons as a CouponList, without the couponset merge that
        // getUserCouponsWithCouponsets performs.
        Warply.postReceiveMicroappData("coupon", true, ENDPOINT_CONTEXT, request.toJson(),
                new CouponsHook(new GetUserCouponsCallback(receiver, request), request.getSignature()));
    }

    /**
     * Merchants, then couponsets, then the user's coupons merged with their couponsets
     * (UserCouponsCallback, UserCouponsetsCallback, UserCouponsMergeCallback).
     */
    public static void getUserCouponsWithCouponsets(WarplyUserCouponsRequest request, CallbackReceiver<CouponList> receiver) {
        // Starts the chain with a new multilingual merchants request, and the user's request
        // travels in UserCouponsCallback to the coupon stage.
        getMerchantsMultilingual(new WarplyMerchantsRequest().setIsMultilingual(true), new UserCouponsCallback(request, receiver));
    }

    public static void redeemCoupon(WarplyRedeemCouponRequest request, CallbackReceiver<JSONObject> receiver) {
        // Redeem and validate both post to the coupon micro-app, each through its own callback
        // that keeps the request.
        Warply.postReceiveMicroappData("coupon", true, ENDPOINT_CONTEXT, request.toJson(), new RedeemCouponCallback(receiver, request));
    }

    public static void validateCoupon(WarplyValidateCouponRequest request, CallbackReceiver<JSONObject> receiver) {
        Warply.postReceiveMicroappData("coupon", true, ENDPOINT_CONTEXT, request.toJson(), new CouponValidationCallback(receiver, request));
    }

    public static void getSharingHistory(final WarplySharingHistoryRequest request, final CallbackReceiver<SharingList> receiver) {
        Warply.postReceiveMicroappData("coupon", true, ENDPOINT_CONTEXT, request.toJson(), new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                // Status 1 builds a SharingList tagged with the signature; any other status, or 2
                // when it is missing, becomes the failure code.
                int status = result.optInt("status", 2);
                if (status == 1)
                    receiver.onSuccess(new SharingList(result, request.getSignature()));
                else
                    receiver.onFailure(status);
            }

            @Override
            public void onFailure(int errorCode) {
                receiver.onFailure(errorCode);
            }
        });
    }

    public static void cosmoteCouponSharing(CosmoteCouponSharingRequest request, CallbackReceiver<JSONObject> receiver) {
        // The three sharing calls send no micro-app name, and each has a callback that keeps its
        // request.
        Warply.postReceiveMicroappData(null, true, ENDPOINT_CONTEXT, request.toJson(), new CosmoteCouponSharingCallback(receiver, request));
    }

    public static void cosmoteSharing(CosmoteSharingRequest request, CallbackReceiver<JSONObject> receiver) {
        Warply.postReceiveMicroappData(null, true, ENDPOINT_CONTEXT, request.toJson(), new CosmoteSharingCallback(receiver, request));
    }

    public static void cosmoteRetrieveSharing(CosmoteRetrieveSharingRequest request, CallbackReceiver<JSONObject> receiver) {
        Warply.postReceiveMicroappData(null, true, ENDPOINT_CONTEXT, request.toJson(), new CosmoteRetrieveSharingCallback(receiver, request));
    }

    // ===== Products and orders =====

    public static void getProducts(WarplyProductsRequest request, CallbackReceiver<JSONObject> receiver) {
        // Products are read through the three-argument overload with the raw receiver, while
        // redeeming one goes through RedeemProductCallback.
        Warply.postReceiveMicroappData("product", request.toJson(), receiver);
    }

    public static void redeemProduct(WarplyRedeemProductRequest request, CallbackReceiver<JSONObject> receiver) {
        Warply.postReceiveMicroappData("product", true, ENDPOINT_CONTEXT, request.toJson(), new RedeemProductCallback(receiver, request));
    }

    public static void submitOrder(CosmoteSubmitOrderRequest request, CallbackReceiver<JSONObject> receiver) {
        // Through SubmitOrderCallback, an answer with any status but 1 reaches the caller as a
        // failure.
        Warply.postReceiveMicroappData(null, true, ENDPOINT_CONTEXT, request.toJson(), new SubmitOrderCallback(receiver, request));
    }

    // ===== Tags and contact =====

    public static void getTags(WarplyTagsRequest request, CallbackReceiver<JSONObject> receiver) {
        // Tags and tag categories share the tags micro-app and differ only in the body; both hand
        // back raw JSON.
        Warply.postReceiveMicroappData("tags", request.toJson(), receiver);
    }

    public static void getTagsCategories(WarplyTagsCategoriesRequest request, CallbackReceiver<JSONObject> receiver) {
        Warply.postReceiveMicroappData("tags", request.toJson(), receiver);
    }

    public static void sendContact(WarplyContactRequest request, CallbackReceiver<JSONObject> receiver) {
        // The only call of the tags-and-contact group that wraps its receiver, in ContactHook with
        // the signature.
        Warply.postReceiveMicroappData("contact", request.toJson(), new ContactHook(receiver, request.getSignature()));
    }
}
