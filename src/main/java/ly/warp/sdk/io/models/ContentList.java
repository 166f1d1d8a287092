package ly.warp.sdk.io.models;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Content entries, one JSON object each, from the "result" array of a response.
 */
public class ContentList extends ArrayList<JSONObject> {

    private static final long serialVersionUID = 4460128833706651029L;
    private static final String JSON_KEY_RESULT = "result";

    private String mRequestSignature = "";

    private ContentList(String requestSignature) {
        mRequestSignature = requestSignature;
    }

    public ContentList() {
        super();
    }

    /**
     * A missing result array leaves the list empty, and non-object elements are skipped, but a
     * null jsonObject throws.
     */
    public ContentList(JSONObject jsonObject, String requestSignature) {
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
