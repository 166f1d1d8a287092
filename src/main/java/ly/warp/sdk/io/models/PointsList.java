package ly.warp.sdk.io.models;

import org.json.JSONObject;

/**
 * The user's points history, one JSON object per entry, from the "result" array of a response.
 */
public class PointsList extends JsonResultList {

    /**
     * Kept fixed so a serialized list keeps the same identity across builds of this class.
     */
    private static final long serialVersionUID = 8123045569018273340L;

    /**
     * Non-object entries of the result array are dropped rather than kept as nulls.
     */
    public PointsList(JSONObject jsonObject, String requestSignature) {
        super(jsonObject, requestSignature);
    }

}
