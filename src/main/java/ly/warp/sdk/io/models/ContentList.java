package ly.warp.sdk.io.models;

import org.json.JSONObject;

/**
 * Content entries, one JSON object each, from the "result" array of a response.
 */
public class ContentList extends JsonResultList {

    /**
     * Kept fixed so a serialized list keeps the same identity across builds of this class.
     */
    private static final long serialVersionUID = 4460128833706651029L;

    /**
     * Non-object entries of the result array are dropped rather than kept as nulls.
     */
    public ContentList(JSONObject jsonObject, String requestSignature) {
        super(jsonObject, requestSignature);
    }

}
