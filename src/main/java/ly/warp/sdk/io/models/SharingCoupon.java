package ly.warp.sdk.io.models;

import org.json.JSONObject;

/**
 * One entry of the coupon sharing history: a coupon the user sent or received.
 */
public class SharingCoupon {

    /**
     * Keys of the response object, one for each field below.
     */
    private static final String MERCHANT_UUID = "merchant_uuid";
    private static final String TRANSACTION_METADATA = "transaction_metadata";
    private static final String DATE = "date";
    private static final String SHARING_TYPE = "sharing_type";
    private static final String DISCOUNT = "discount";

    private String merchant_uuid = "";
    // JSON text with receiver_msisdn and sender_msisdn, whether it arrives as an object or a string.
    private String transaction_metadata = "";
    // "yyyy-MM-dd hh:mm", parsed where shown.
    private String date = "";
    // "sent" or "received", compared with equals without a null check.
    private String sharing_type = "";
    private String discount = "";

    /**
     * A null jsonObject leaves every field as "". A missing key also gives "" through optString.
     */
    public SharingCoupon(JSONObject jsonObject) {
        if (jsonObject != null) {
            merchant_uuid = jsonObject.optString(MERCHANT_UUID);
            transaction_metadata = jsonObject.optString(TRANSACTION_METADATA);
            date = jsonObject.optString(DATE);
            sharing_type = jsonObject.optString(SHARING_TYPE);
            // A numeric discount comes through as its text, so 5 is stored as "5".
            discount = jsonObject.optString(DISCOUNT);
        }
    }

    public String getMerchantUuid() {
        return merchant_uuid;
    }

    public String getTransactionMetadata() {
        return transaction_metadata;
    }

    public String getDate() {
        return date;
    }

    public String getSharingType() {
        return sharing_type;
    }

    public String getDiscount() {
        return discount;
    }

}
