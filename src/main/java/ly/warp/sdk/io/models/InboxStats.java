package ly.warp.sdk.io.models;

import org.json.JSONObject;

/**
 * Inbox statistics as the server returns them. No screen of the SDK reads them, so the answer is
 * kept as the JSON text it arrived in and given back by toString.
 */
public class InboxStats {

    private final String json;

    public InboxStats(JSONObject jsonObject) {
        // A null object becomes "{}", so toString always gives the text of a JSON object.
        json = jsonObject == null ? "{}" : jsonObject.toString();
    }

    @Override
    public String toString() {
        return json;
    }

}
