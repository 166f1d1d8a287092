/*
 * MerchantCategoriesList reads the merchant categories of a response by walking context, then
 * MAPP_SHOPS, then result, and keeps the request signature the caller passes with them. A missing
 * level at any step leaves the list empty.
 */
package ly.warp.sdk.io.models;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MerchantCategoriesList extends ArrayList<MerchantCategory> {

    private static final long serialVersionUID = -188843583823948267L;
    private static final String JSON_KEY_MAPP = "MAPP_SHOPS";
    private static final String JSON_KEY_CONTEXT = "context";
    private static final String JSON_KEY_RESULT = "result";

    private String mRequestSignature = "";

    private MerchantCategoriesList(String requestSignature) {
        mRequestSignature = requestSignature;
    }

    /**
     * Leaves the request signature as an empty string.
     */
    public MerchantCategoriesList() {
        super();
    }

    /**
     * jsonObject must not be null. A result entry that is not an object is passed as null and
     * becomes a category with default fields.
     */
    public MerchantCategoriesList(JSONObject jsonObject, String requestSignature) {
        this(requestSignature);
        final JSONObject context = jsonObject.optJSONObject(JSON_KEY_CONTEXT);
        if (context == null) {
            return;
        }
        final JSONObject mapp = context.optJSONObject(JSON_KEY_MAPP);
        if (mapp == null) {
            return;
        }
        final JSONArray categories = mapp.optJSONArray(JSON_KEY_RESULT);
        if (categories != null) {
            final int len = categories.length();
            for (int i = 0; i < len; i++) {
                add(new MerchantCategory(categories.optJSONObject(i)));
            }
        }
    }

    @NonNull
    public String getRequestSignature() {
        return mRequestSignature;
    }

}
