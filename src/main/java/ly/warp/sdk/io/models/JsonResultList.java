package ly.warp.sdk.io.models;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A list of the JSON objects in the "result" array of a response, for the lists whose entries
 * nothing in the SDK reads (addresses, points, transactions, content).
 */
abstract class JsonResultList extends ArrayList<JSONObject> {

    /**
     * Kept fixed so a serialized list keeps the same identity across builds of this class.
     */
    private static final long serialVersionUID = 5531720381245598270L;
    private static final String JSON_KEY_RESULT = "result";

    /**
     * Subclasses read the signature only through getRequestSignature.
     */
    private String mRequestSignature = "";

    /**
     * A missing result array leaves the list empty, and non-object elements are skipped, but a
     * null jsonObject throws.
     */
    JsonResultList(JSONObject jsonObject, String requestSignature) {
        mRequestSignature = requestSignature;
        final JSONArray items = jsonObject.optJSONArray(JSON_KEY_RESULT);
        if (items != null) {
            final int len = items.length();
            for (int i = 0; i < len; i++) {
                // optJSONObject gives null for a string, number or nested array, and those entries
                // are left out, so the list may be shorter than the array.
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
