package ly.warp.sdk.utils;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON reading without checked exceptions: a missing key, a wrong type or text that does not parse
 * gives the default (or null).
 */
public class WarpJSONParser {

    /**
     * @return the object in the text, or null for null, empty or unparsable text
     */
    public static JSONObject getJSONFromString(String text) {
        // Null or "" gives null without trying to parse.
        if (TextUtils.isEmpty(text))
            return null;
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            // The unparsable text is logged only when DEBUG is on.
            WarpUtils.log("not a JSON object: " + text);
            return null;
        }
    }

    public static int getIntFromJSONObject(JSONObject object, String key, int defaultValue) {
        // optInt converts where it can: "5" gives 5 and 5.9 gives 5. Text that is not a number
        // gives the default.
        return object != null ? object.optInt(key, defaultValue) : defaultValue;
    }

    public static long getLongFromJSONObject(JSONObject object, String key, long defaultValue) {
        return object != null ? object.optLong(key, defaultValue) : defaultValue;
    }

    public static boolean getBooleanFromJSONObject(JSONObject object, String key, boolean defaultValue) {
        return object != null ? object.optBoolean(key, defaultValue) : defaultValue;
    }

    public static JSONObject getJObjectFromJSON(JSONObject object, String key) {
        return object != null ? object.optJSONObject(key) : null;
    }

    public static JSONArray getJSONArrayFromJson(JSONObject object, String key) {
        return object != null ? object.optJSONArray(key) : null;
    }

    public static String getStringFromJSON(JSONObject object, String key, String defaultValue) {
        // isNull is true both for a missing key and for a JSON null. Without this check, a JSON
        // null would come back as the text "null".
        if (object == null || object.isNull(key))
            return defaultValue;
        // A non-string value comes back as its text. For example, 12 gives "12".
        return object.optString(key, defaultValue);
    }

    /**
     * @return the string at index, or the default when it is missing or not a string
     */
    public static String getStringFromJSONArray(JSONArray array, int index, String defaultValue) {
        Object value = array != null ? array.opt(index) : null;
        // Unlike getStringFromJSON, nothing is converted here: a number at the index gives the
        // default.
        return value instanceof String ? (String) value : defaultValue;
    }

    /**
     * @return {key: value}
     */
    public static JSONObject createJSONObjectFromString(String key, String value) {
        JSONObject object = new JSONObject();
        try {
            // putOpt adds nothing when the key or the value is null, so the result is then {}.
            object.putOpt(key, value);
        } catch (JSONException e) {
            WarpUtils.log("JSON Exception while creating an object", e);
        }
        return object;
    }
}
