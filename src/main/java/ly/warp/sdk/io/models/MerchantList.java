/*
 * MerchantList reads the merchants of a response by walking context, then MAPP_SHOPS, then result,
 * and keeps the request signature the caller passes with them. A missing level at any step leaves
 * the list empty.
 */
package ly.warp.sdk.io.models;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MerchantList extends ArrayList<Merchant> {

    private static final long serialVersionUID = -188843583823948267L;
    private static final String JSON_KEY_MAPP = "MAPP_SHOPS";
    private static final String JSON_KEY_CONTEXT = "context";
    private static final String JSON_KEY_RESULT = "result";

    private String mRequestSignature = "";

    private MerchantList(String requestSignature) {
        mRequestSignature = requestSignature;
    }

    /**
     * Leaves the request signature as an empty string.
     */
    public MerchantList() {
        super();
    }

    /**
     * jsonObject must not be null. A result entry that is not an object reaches Merchant as null,
     * giving a merchant with active false and no position.
     */
    public MerchantList(JSONObject jsonObject, String requestSignature) {
        this(requestSignature);
        final JSONObject context = jsonObject.optJSONObject(JSON_KEY_CONTEXT);
        if (context == null) {
            return;
        }
        final JSONObject mapp = context.optJSONObject(JSON_KEY_MAPP);
        if (mapp == null) {
            return;
        }
        final JSONArray merchants = mapp.optJSONArray(JSON_KEY_RESULT);
        if (merchants != null) {
            final int len = merchants.length();
            for (int i = 0; i < len; i++) {
                add(new Merchant(merchants.optJSONObject(i)));
            }
        }
    }

    @NonNull
    public String getRequestSignature() {
        return mRequestSignature;
    }

}
