package ly.warp.sdk.io.models;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's transaction history, one JSON object per entry, from the "result" array of a response.
 */
public class TransactionsList extends ArrayList<JSONObject> {

    private static final long serialVersionUID = -7702931648215530912L;
    private static final String JSON_KEY_RESULT = "result";

    private String mRequestSignature = "";

    private TransactionsList(String requestSignature) {
        mRequestSignature = requestSignature;
    }

    public TransactionsList() {
        super();
    }

    /**
     * A missing result array leaves the list empty, and non-object elements are skipped, but a
     * null jsonObject throws.
     */
    public TransactionsList(JSONObject jsonObject, String requestSignature) {
        this(requestSignature);
        final JSONArray items = jsonObject.optJSONArray(JSON_KEY_RESULT);
        if (items != null) {
            final int len = items.length();
            for (int i = 0; i < len; i++) {
                final JSONObject item = items.optJSONObject(i);
                if (item != null) {
                    add(item);
                }
            }
        }
    }

    @NonNull
    public String getRequestSignature() {
        return mRequestSignature;
    }

}
