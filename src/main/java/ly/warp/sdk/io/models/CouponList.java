package ly.warp.sdk.io.models;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List of the user's coupons parsed from the "result" array of a response.
 */
public class CouponList extends ArrayList<Coupon> {

    /**
     * Kept fixed so a serialized list keeps the same identity across builds of this class.
     */
    private static final long serialVersionUID = 6204178513958724403L;
    private static final String JSON_KEY_RESULT = "result";

    /**
     * Stays "" for a list made with the no-argument constructor.
     */
    private String mRequestSignature = "";

    /**
     * Private, so a signature is only set by the JSON constructor.
     */
    private CouponList(String requestSignature) {
        mRequestSignature = requestSignature;
    }

    public CouponList() {
        super();
    }

    /**
     * A missing result array leaves the list empty, but a null jsonObject throws.
     */
    public CouponList(JSONObject jsonObject, String requestSignature) {
        this(requestSignature);
        final JSONArray coupons = jsonObject.optJSONArray(JSON_KEY_RESULT);
        if (coupons != null) {
            final int len = coupons.length();
            for (int i = 0; i < len; i++) {
                // optJSONObject gives null for a non-object element, and Coupon then keeps its
                // defaults, so the list has one entry per array element.
                add(new Coupon(coupons.optJSONObject(i)));
            }
        }
    }

    @NonNull
    public String getRequestSignature() {
        return mRequestSignature;
    }

}
