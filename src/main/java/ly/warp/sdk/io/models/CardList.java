package ly.warp.sdk.io.models;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's saved payment cards, from the "result" array of a response.
 */
public class CardList extends ArrayList<Card> {

    private static final long serialVersionUID = 3391876204518930642L;
    private static final String JSON_KEY_RESULT = "result";

    private String mRequestSignature = "";

    private CardList(String requestSignature) {
        mRequestSignature = requestSignature;
    }

    public CardList() {
        super();
    }

    /**
     * A missing result array leaves the list empty, but a null jsonObject throws.
     */
    public CardList(JSONObject jsonObject, String requestSignature) {
        this(requestSignature);
        final JSONArray items = jsonObject.optJSONArray(JSON_KEY_RESULT);
        if (items != null) {
            final int len = items.length();
            for (int i = 0; i < len; i++) {
                // A non-object element becomes a Card of "{}", so there is one card for each array
                // element.
                add(new Card(items.optJSONObject(i)));
            }
        }
    }

    @NonNull
    public String getRequestSignature() {
        // Empty for a list made with the no-argument constructor.
        return mRequestSignature;
    }

}
