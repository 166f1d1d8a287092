package ly.warp.sdk.io.models;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A user's coupon, read from the "result" of the coupons and redeem calls and carried between
 * screens as the Serializable Intent extra "coupon" (not Parcelable: putExtra would be
 * ambiguous). Name, description, image, merchant and inner text are copied in from its couponset.
 */
public class Coupon implements Serializable {

    /**
     * Kept fixed so a Coupon serialized into an Intent extra stays readable while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = -3329512875104268734L;
    private static final String COUPON = "coupon";
    private static final String COUPONSET_UUID = "couponset_uuid";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String IMAGE = "image";
    private static final String EXPIRATION = "expiration";
    private static final String CREATED = "created";
    private static final String STATUS = "status";
    private static final String DISCOUNT = "discount";
    private static final String MERCHANT_UUID = "merchant_uuid";
    private static final String INNER_TEXT = "inner_text";

    /**
     * Every string starts as "", so a coupon built from null JSON still gives no null from its
     * getters.
     */
    private String coupon = "";
    private String couponset_uuid = "";
    private String name = "";
    private String description = "";
    private String image = "";
    // Dates are kept as the server writes them, "yyyy-MM-dd hh:mm", and parsed where shown.
    private String expiration = "";
    private String created = "";
    // 1 for an active coupon, 0 for a used or expired one.
    private int status = 0;
    // Kept as text: callers parse it with Float.parseFloat and print it as is.
    private String discount = "";
    private String merchant_uuid = "";
    private String inner_text = "";

    /**
     * A null JSON object (a redeem answer without "result") leaves the defaults.
     */
    public Coupon(JSONObject jsonObject) {
        if (jsonObject != null) {
            // optString gives "" for a missing key, so parsed fields are never null.
            coupon = jsonObject.optString(COUPON);
            couponset_uuid = jsonObject.optString(COUPONSET_UUID);
            name = jsonObject.optString(NAME);
            description = jsonObject.optString(DESCRIPTION);
            image = jsonObject.optString(IMAGE);
            expiration = jsonObject.optString(EXPIRATION);
            created = jsonObject.optString(CREATED);
            // optInt gives 0 for a missing or non-numeric status, so such a coupon reads as not
            // active.
            status = jsonObject.optInt(STATUS);
            discount = jsonObject.optString(DISCOUNT);
            merchant_uuid = jsonObject.optString(MERCHANT_UUID);
            inner_text = jsonObject.optString(INNER_TEXT);
        }
    }

    public String getCoupon() {
        return coupon;
    }

    public String getCouponsetUuid() {
        return couponset_uuid;
    }

    public String getName() {
        return name;
    }

    /**
     * Only the fields copied in from the couponset have setters; code, dates, status and discount
     * stay as the server sent them. These setters take null as given.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getExpiration() {
        return expiration;
    }

    public String getCreated() {
        return created;
    }

    public int getStatus() {
        return status;
    }

    public String getDiscount() {
        return discount;
    }

    public String getMerchantUuid() {
        return merchant_uuid;
    }

    public void setMerchantUuid(String merchantUuid) {
        this.merchant_uuid = merchantUuid;
    }

    public String getInnerText() {
        return inner_text;
    }

    public void setInnerText(String innerText) {
        this.inner_text = innerText;
    }

}
