package ly.warp.sdk.io.models;

import org.json.JSONObject;

/**
 * The user's saved addresses, one JSON object each, from the "result" array of a response.
 */
public class AddressList extends JsonResultList {

    private static final long serialVersionUID = -2315506791346204817L;

    /**
     * Parsing is left to JsonResultList, which gets the same two arguments.
     */
    public AddressList(JSONObject jsonObject, String requestSignature) {
        super(jsonObject, requestSignature);
    }

}
