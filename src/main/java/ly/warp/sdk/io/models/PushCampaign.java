package ly.warp.sdk.io.models;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A campaign push, read from the data of a push message (a Bundle for FCM, a JSON object for HMS
 * and for a campaign sent back for a beacon). The keys are the push's own: "alert" is the title
 * and ticker, "message" the content and "loyalty-action" the action.
 */
public class PushCampaign {

    private static final String SESSION_UUID = "session_uuid";
    private static final String ACTION = "loyalty-action";
    private static final String ACTIONS = "actions";
    private static final String ALERT = "alert";
    private static final String SUBTITLE = "subtitle";
    private static final String MESSAGE = "message";
    private static final String NOTIFICATION_STYLE = "notification_style";
    private static final String BIG_PICTURE = "big_picture";
    private static final String BIG_TEXT = "big_text";
    private static final String SUMMARY_TEXT = "summary_text";
    private static final String INBOX_LINES = "inbox_lines";
    private static final String IMAGE = "image";
    private static final String SOUND = "sound";
    private static final String COLOR = "color";

    private String session_uuid = "";
    /**
     * 0 when "loyalty-action" is missing or not numeric.
     */
    private int action = 0;
    private boolean has_actions = false;
    private String alert = "";
    private String subtitle = "";
    private String message = "";
    // Compared with equalsIgnoreCase without a null check, so it starts as "".
    private String notification_style = "";
    private String big_picture = "";
    private String big_text = "";
    private String summary_text = "";
    /**
     * Final and empty when the push has no inbox lines. getInboxLines returns this same list.
     */
    private final List<String> inbox_lines = new ArrayList<>();
    private String image = "";
    private String sound = "";
    private String color = "";

    /**
     * Push data in a Bundle holds only strings, so numbers and arrays are read from their text.
     */
    public PushCampaign(Bundle data) {
        // The Bundle is first turned into JSON, so FCM and HMS pushes go through the same parser.
        this(bundleToJson(data));
    }

    public PushCampaign(JSONObject data) {
        if (data != null) {
            session_uuid = data.optString(SESSION_UUID);
            // optInt also reads a number written as text, such as "0".
            action = data.optInt(ACTION);
            // "actions" may be an array or its text. "[{}]" gives true, while "", "[]" or
            // non-array text give false.
            has_actions = readArray(data, ACTIONS).length() > 0;
            alert = data.optString(ALERT);
            subtitle = data.optString(SUBTITLE);
            message = data.optString(MESSAGE);
            notification_style = data.optString(NOTIFICATION_STYLE);
            big_picture = data.optString(BIG_PICTURE);
            big_text = data.optString(BIG_TEXT);
            summary_text = data.optString(SUMMARY_TEXT);
            final JSONArray lines = readArray(data, INBOX_LINES);
            for (int i = 0; i < lines.length(); i++) {
                // optString turns a non-string element into its text, so the number 5 becomes "5".
                inbox_lines.add(lines.optString(i));
            }
            image = data.optString(IMAGE);
            sound = data.optString(SOUND);
            color = data.optString(COLOR);
        }
    }

    /**
     * A null Bundle gives null, so the JSON constructor keeps every default.
     */
    private static JSONObject bundleToJson(Bundle data) {
        if (data == null) {
            return null;
        }
        final JSONObject json = new JSONObject();
        for (String key : data.keySet()) {
            try {
                // putOpt drops a null value. A value it rejects is logged and skipped, so one bad
                // key does not lose the rest of the push.
                json.putOpt(key, data.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Reads an array given either as a JSON array or as its text; anything else is empty.
     */
    private static JSONArray readArray(JSONObject data, String key) {
        final JSONArray array = data.optJSONArray(key);
        if (array != null) {
            return array;
        }
        try {
            // A missing key gives "", and new JSONArray("") throws. That case, like any non-array
            // text, ends as an empty array.
            return new JSONArray(data.optString(key));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * A beacon campaign is shown only when it names the campaign it opens.
     */
    public boolean isFilled() {
        // An empty session_uuid, including one from null data, means the campaign is not shown.
        return session_uuid.length() > 0;
    }

    public String getSessionUUID() {
        return session_uuid;
    }

    public int getAction() {
        return action;
    }

    public boolean hasActions() {
        return has_actions;
    }

    public String getTitle() {
        return alert;
    }

    /**
     * Title and ticker are both the "alert" text.
     */
    public String getTicker() {
        return alert;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getContent() {
        return message;
    }

    public String getNotificationStyle() {
        return notification_style;
    }

    public String getBigPictureUrl() {
        return big_picture;
    }

    public String getBigText() {
        return big_text;
    }

    public String getSummaryText() {
        return summary_text;
    }

    public List<String> getInboxLines() {
        return inbox_lines;
    }

    public String getImageUrl() {
        return image;
    }

    public String getColor() {
        return color;
    }

    /**
     * The sound names a raw resource of the host app; none, or one the app does not hold, gives
     * null, and the caller then uses the default notification sound.
     */
    public Uri getSoundUri(Context context) {
        // An empty sound name skips the resource lookup entirely.
        if (sound.length() == 0) {
            return null;
        }
        // getIdentifier gives 0 when the host app has no raw resource of that name.
        final int id = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
        return id == 0 ? null : Uri.parse("android.resource://" + context.getPackageName() + "/" + id);
    }

}
