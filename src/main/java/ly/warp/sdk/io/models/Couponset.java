/*
 * Turns one couponset JSON object into plain string fields and hands them out through getters
 * only. With no setters, the values stay as read until a new Couponset is built from fresh JSON.
 * Every field starts as "" and keeps a string, so getters do not return null and the object
 * serializes without extra work.
 */
package ly.warp.sdk.io.models;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A couponset (an offer that redeeming turns into a Coupon), read from context.MAPP_COUPON and
 * carried between screens as the Serializable Intent extra "couponset" (not Parcelable: putExtra
 * would be ambiguous).
 */
public class Couponset implements Serializable {

    /**
     * Declared so that Java serialization does not compute the id from the class shape, which
     * would change whenever a field or method is added.
     */
    private static final long serialVersionUID = 4416870529118307951L;
    /**
     * Only the constructor reads each key, once, into the field of the same name, so renaming a
     * constant changes which JSON member fills that field.
     */
    private static final String UUID = "uuid";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String SHORT_DESCRIPTION = "short_description";
    private static final String IMG_PREVIEW = "img_preview";
    private static final String TERMS = "terms";
    private static final String EXPIRATION = "expiration";
    private static final String DISCOUNT = "discount";
    private static final String MERCHANT_UUID = "merchant_uuid";
    private static final String INNER_TEXT = "inner_text";

    private String uuid = "";
    private String name = "";
    private String description = "";
    private String short_description = "";
    private String img_preview = "";
    private String terms = "";
    // "yyyy-MM-dd hh:mm", parsed where shown.
    private String expiration = "";
    // Text, since it goes to TextView.setText, where an int would be taken for a resource id.
    private String discount = "";
    private String merchant_uuid = "";
    private String inner_text = "";

    /**
     * A missing key reads as "" through optString, and a non-string value becomes its text, so a
     * discount sent as 10 arrives as "10" and 12.5 as "12.5".
     */
    public Couponset(JSONObject jsonObject) {
        if (jsonObject != null) {
            uuid = jsonObject.optString(UUID);
            name = jsonObject.optString(NAME);
            description = jsonObject.optString(DESCRIPTION);
            short_description = jsonObject.optString(SHORT_DESCRIPTION);
            img_preview = jsonObject.optString(IMG_PREVIEW);
            terms = jsonObject.optString(TERMS);
            expiration = jsonObject.optString(EXPIRATION);
            discount = jsonObject.optString(DISCOUNT);
            merchant_uuid = jsonObject.optString(MERCHANT_UUID);
            inner_text = jsonObject.optString(INNER_TEXT);
        }
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getShortDescription() {
        return short_description;
    }

    public String getImgPreview() {
        return img_preview;
    }

    public String getTerms() {
        return terms;
    }

    public String getExpiration() {
        return expiration;
    }

    public String getDiscount() {
        return discount;
    }

    public String getMerchantUuid() {
        return merchant_uuid;
    }

    public String getInnerText() {
        return inner_text;
    }

}
