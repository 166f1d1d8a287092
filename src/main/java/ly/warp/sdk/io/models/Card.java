package ly.warp.sdk.io.models;

import org.json.JSONObject;

/**
 * A saved payment card as the server returns it. No screen of the SDK reads its fields, so the
 * card is kept as the JSON text it arrived in and given back by toString.
 */
public class Card {

    private final String json;

    public Card(JSONObject jsonObject) {
        // A null object is stored as "{}", so toString always returns the text of a JSON object.
        json = jsonObject == null ? "{}" : jsonObject.toString();
    }

    @Override
    public String toString() {
        return json;
    }

}
