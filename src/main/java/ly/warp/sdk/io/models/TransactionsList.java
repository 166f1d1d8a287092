package ly.warp.sdk.io.models;

import org.json.JSONObject;

/**
 * The user's transaction history, one JSON object per entry, from the "result" array of a response.
 */
public class TransactionsList extends JsonResultList {

    private static final long serialVersionUID = -7702931648215530912L;

    /**
     * JsonResultList does the parsing and keeps the signature. This class only gives the list its
     * own type.
     */
    public TransactionsList(JSONObject jsonObject, String requestSignature) {
        super(jsonObject, requestSignature);
    }

}
