package ly.warp.sdk.io.models;

import org.json.JSONObject;

/**
 * The signed-in user, read from the "result" of the user details call. A default Consumer (no
 * user yet) answers "" everywhere.
 */
public class Consumer {

    private static final String FIRST_NAME = "first_name";
    private static final String LAST_NAME = "last_name";
    private static final String MSISDN = "msisdn";
    private static final String IMAGE_URL = "image_url";
    private static final String PROFILE_METADATA = "profile_metadata";

    private String first_name = "";
    private String last_name = "";
    private String msisdn = "";
    // A JSON null becomes the text "null" under optString, which LoyaltyWallet checks for.
    private String image_url = "";
    // Kept as JSON text, whether it arrives as an object or as a string.
    private String profile_metadata = "";

    public Consumer() {
    }

    /**
     * A null object leaves every field "". There are no setters, so the values are fixed once
     * built.
     */
    public Consumer(JSONObject jsonObject) {
        if (jsonObject != null) {
            // A missing key gives "", but a JSON null gives the text "null".
            first_name = jsonObject.optString(FIRST_NAME);
            last_name = jsonObject.optString(LAST_NAME);
            msisdn = jsonObject.optString(MSISDN);
            image_url = jsonObject.optString(IMAGE_URL);
            // An object is stored as its JSON text, e.g. {"k":1} stays the string {"k":1}.
            profile_metadata = jsonObject.optString(PROFILE_METADATA);
        }
    }

    public String getFirstName() {
        return first_name;
    }

    public String getLastName() {
        return last_name;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getImageUrl() {
        return image_url;
    }

    public String getProfileMetadata() {
        return profile_metadata;
    }

}
