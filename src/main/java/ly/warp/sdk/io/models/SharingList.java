package ly.warp.sdk.io.models;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's coupon sharing history, from the "result" array of a response.
 */
public class SharingList extends ArrayList<SharingCoupon> {

    private static final long serialVersionUID = -1096473550281746303L;
    private static final String JSON_KEY_RESULT = "result";

    /**
     * Stays "" for a list built with the no-argument constructor.
     */
    private String mRequestSignature = "";

    private SharingList(String requestSignature) {
        mRequestSignature = requestSignature;
    }

    public SharingList() {
        super();
    }

    /**
     * A missing result array leaves the list empty, but a null jsonObject throws.
     */
    public SharingList(JSONObject jsonObject, String requestSignature) {
        this(requestSignature);
        final JSONArray items = jsonObject.optJSONArray(JSON_KEY_RESULT);
        if (items != null) {
            final int len = items.length();
            for (int i = 0; i < len; i++) {
                // optJSONObject gives null for an entry that is not an object, and that still adds
                // a coupon with every field empty. The list therefore keeps the array's length and
                // order.
                add(new SharingCoupon(items.optJSONObject(i)));
            }
        }
    }

    @NonNull
    public String getRequestSignature() {
        return mRequestSignature;
    }

}
