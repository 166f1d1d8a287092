package ly.warp.sdk.io.models;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List of couponsets parsed from the MAPP_COUPON array of the context object that CouponsetsHook
 * hands over (not the whole response).
 */
public class CouponsetsList extends ArrayList<Couponset> {

    /**
     * Kept fixed so a serialized list keeps the same identity across builds of this class.
     */
    private static final long serialVersionUID = -5872013349627100518L;
    private static final String JSON_KEY_MAPP = "MAPP_COUPON";

    private String mRequestSignature = "";

    /**
     * Private, so a signature is only set by the JSON constructor.
     */
    private CouponsetsList(String requestSignature) {
        mRequestSignature = requestSignature;
    }

    public CouponsetsList() {
        super();
    }

    /**
     * A missing MAPP_COUPON array leaves the list empty, but a null context throws.
     */
    public CouponsetsList(JSONObject context, String requestSignature) {
        this(requestSignature);
        final JSONArray couponsets = context.optJSONArray(JSON_KEY_MAPP);
        if (couponsets != null) {
            final int len = couponsets.length();
            for (int i = 0; i < len; i++) {
                // A non-object element gives null here, and Couponset keeps its defaults, so the
                // list has one entry per array element.
                add(new Couponset(couponsets.optJSONObject(i)));
            }
        }
    }

    @NonNull
    public String getRequestSignature() {
        return mRequestSignature;
    }

}
