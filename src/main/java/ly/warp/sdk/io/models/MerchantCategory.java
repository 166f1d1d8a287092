/*
 * MerchantCategory holds one merchant category read from JSON: its uuid, names, parent, count and
 * two JSON arrays, fields and children. The JSON constructor fills it, and toJSONObject writes it
 * back under the same keys. Java serialization keeps both arrays by writing them as text, while
 * the Parcel form carries only uuid, admin_name, parent, count and name.
 */
package ly.warp.sdk.io.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchantCategory implements Parcelable, Serializable {

    private static final long serialVersionUID = -4754964462459705285L;
    private static final String UUID = "uuid";
    private static final String ADMIN_NAME = "admin_name";
    private static final String PARENT = "parent";
    private static final String FIELDS = "fields";
    private static final String CHILDREN = "children";
    private static final String COUNT = "count";
    private static final String NAME = "name";

    public static final Parcelable.Creator<MerchantCategory> CREATOR = new Parcelable.Creator<MerchantCategory>() {
        public MerchantCategory createFromParcel(Parcel source) {
            return new MerchantCategory(source);
        }

        public MerchantCategory[] newArray(int size) {
            return new MerchantCategory[size];
        }
    };

    private String uuid = "";
    private String admin_name = "";
    private String parent = "";
    /**
     * Transient because JSONArray is not Serializable; writeObject and readObject carry these two
     * as text.
     */
    private transient JSONArray fields = new JSONArray();
    private transient JSONArray children = new JSONArray();
    private int count = 0;
    private String name = "";

    public MerchantCategory(String jsonString) throws JSONException {
        this(new JSONObject(jsonString));
    }

    /**
     * On a null object every field keeps its initializer value.
     */
    public MerchantCategory(JSONObject jsonObject) {
        if (jsonObject != null) {
            uuid = jsonObject.optString(UUID);
            admin_name = jsonObject.optString(ADMIN_NAME);
            parent = jsonObject.optString(PARENT);
            try {
                // optString gives the array's text, or the text of a string value, which is parsed
                // again. For example, "fields":"[\"a\"]" yields an array holding "a", and a
                // missing key gives "", which fails to parse and falls back to an empty array;
                // fields is therefore never null.
                fields = new JSONArray(jsonObject.optString(FIELDS));
            } catch (JSONException e) {
                fields = new JSONArray();
            }
            // Null when the key is missing or not an array.
            children = jsonObject.optJSONArray(CHILDREN);
            count = jsonObject.optInt(COUNT);
            name = jsonObject.optString(NAME);
        }
    }

    /**
     * Reads in the order writeToParcel writes. fields and children are not in the Parcel, so they
     * keep the empty arrays from their initializers.
     */
    public MerchantCategory(Parcel source) {
        uuid = source.readString();
        admin_name = source.readString();
        parent = source.readString();
        count = source.readInt();
        name = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeString(admin_name);
        dest.writeString(parent);
        dest.writeInt(count);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * JSONArray is not Serializable, so fields and children are written as their text, a null
     * children as null.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Non-transient fields go first, then the fields text, then the children text; readObject
        // reads them in the same order.
        out.defaultWriteObject();
        out.writeObject(fields.toString());
        out.writeObject(children != null ? children.toString() : null);
    }

    /**
     * Malformed array text fails the read with an IOException that wraps the JSONException.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        final String fieldsText = (String) in.readObject();
        final String childrenText = (String) in.readObject();
        try {
            fields = new JSONArray(fieldsText);
            children = childrenText != null ? new JSONArray(childrenText) : null;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public JSONObject toJSONObject() {
        final JSONObject result = new JSONObject();
        try {
            result.putOpt(UUID, uuid);
            result.putOpt(ADMIN_NAME, admin_name);
            result.putOpt(PARENT, parent);
            result.putOpt(FIELDS, fields);
            // putOpt skips a null children, so the key is then absent.
            result.putOpt(CHILDREN, children);
            result.putOpt(COUNT, count);
            result.putOpt(NAME, name);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // Gives the compact one-line JSON text built fresh by toJSONObject.
        if (toJSONObject() != null) {
            return toJSONObject().toString();
        } else {
            return null;
        }
    }

    /**
     * Indents by two spaces per level; on failure it logs a warning and returns null.
     */
    public String toHumanReadableString() {
        String result = null;
        try {
            result = toJSONObject().toString(2);
        } catch (JSONException e) {
            WarpUtils.warn("Failed converting MerchantCategory JSON object to String", e);
        }
        return result;
    }

    public String getUuid() {
        return uuid;
    }

    public String getAdminName() {
        return admin_name;
    }

    public String getParent() {
        return parent;
    }

    /**
     * Returns the held array itself, not a copy.
     */
    public JSONArray getFields() {
        return fields;
    }

    /**
     * Returns the held array, which can be null.
     */
    public JSONArray getChildren() {
        return children;
    }

    public int getCount() {
        return count;
    }

    public String getName() {
        return name;
    }

}
