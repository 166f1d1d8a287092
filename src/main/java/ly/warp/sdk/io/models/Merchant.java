/*
 * Merchant models one store record from a JSON response and carries it through Android Parcels and
 * Java serialization. The JSON constructor fills each field from the keys named by the constants,
 * and toJSONObject writes them back under the same keys. writeToParcel and the Parcel constructor
 * must keep one field order. writeObject and readObject must do the same for the six JSON-typed
 * fields, which travel as text and are parsed back by readJson. Those fields and the map position
 * are transient; the position is rebuilt from latitude and longitude and handed to map clustering
 * through getPosition.
 */
package ly.warp.sdk.io.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Merchant implements Parcelable, Serializable, ClusterItem {

    /**
     * Identifies the serialized form; a stream written under a different value is rejected when
     * read back into this class.
     */
    private static final long serialVersionUID = -4754964462459705285L;
    /**
     * Keys shared by the JSON constructor and toJSONObject, so a merchant written by toJSONObject
     * can be read back by the JSON constructor under the same names.
     */
    private static final String ADDRESS = "address";
    private static final String ID = "id";
    private static final String STORE_ID = "store_id";
    private static final String NAME = "name";
    private static final String LOGO = "logo";
    private static final String WEBSITE = "website";
    private static final String EMAIL = "email";
    private static final String TELEPHONE = "telephone";
    private static final String CATEGORY = "category";
    private static final String DESCRIPTION = "description";
    private static final String SHORT_DESCRIPTION = "short_description";
    private static final String REGION = "region";
    private static final String LAT = "latitude";
    private static final String LON = "longitude";
    private static final String IMAGE = "image";
    private static final String EXTRA_FIELDS = "extra_fields";
    private static final String ACTIVE = "active";
    private static final String CITY = "city";
    private static final String COUNTRY = "country";
    private static final String POSTAL_CODE = "postal_code";
    private static final String VAT = "vat";
    private static final String UUID = "uuid";
    private static final String CATEGORY_UUID = "category_uuid";
    private static final String CREATED = "created";
    private static final String PARENT = "parent";
    private static final String IMG = "img";
    private static final String IMG_PREVIEW = "img_preview";
    private static final String ADMIN_NAME = "admin_name";
    private static final String SORTING = "sorting";
    private static final String BODY = "body";
    private static final String OWNER_NAME = "owner_name";
    private static final String PREVIEW = "preview";
    private static final String MERCHANT_METADATA = "merchant_metadata";
    private static final String PROMOTED = "promoted";
    private static final String DISTANCE = "distance";
    private static final String DEFAULT_SHOWN = "default_shown";
    private static final String HIDDEN = "hidden";
    private static final String WORKING_HOURS = "working_hours";
    private static final String TAGS = "tags";
    private static final String PRODUCT = "product";

    /**
     * Android uses this to rebuild merchants from a Parcel; createFromParcel hands the Parcel to
     * the Parcel constructor, and newArray sizes arrays for parceled lists.
     */
    public static final Parcelable.Creator<Merchant> CREATOR = new Parcelable.Creator<Merchant>() {
        public Merchant createFromParcel(Parcel source) {
            return new Merchant(source);
        }

        public Merchant[] newArray(int size) {
            return new Merchant[size];
        }
    };

    /**
     * The string fields start empty, so a merchant made with the no-argument constructor returns
     * no null strings; the JSON constructor replaces them through optString, which gives an empty
     * string for a missing key.
     */
    private String address = "";
    private String id = "";
    private String store_id = "";
    private String name = "";
    private String logo = "";
    private String website = "";
    private String email = "";
    private String telephone = "";
    private String category = "";
    private String description = "";
    private String short_description = "";
    private String region = "";
    /**
     * Both default to 0.0, but the JSON constructor uses optDouble, which gives NaN when the key
     * is missing or not a number.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    private String image = "";
    /**
     * The JSON-typed fields are transient because JSONObject and JSONArray are not Serializable;
     * writeObject and readObject carry them as text instead. The JSON constructor can set any of
     * them to null.
     */
    private transient JSONObject extra_fields = new JSONObject();
    /**
     * No initializer, so active is false unless the no-argument constructor sets it to true.
     */
    private boolean active;
    private String city = "";
    private String country = "";
    private String postal_code = "";
    private String vat = "";
    private String uuid = "";
    private String category_uuid = "";
    private String created = "";
    private String parent = "";
    private transient JSONArray img = new JSONArray();
    private String img_preview = "";
    private String admin_name = "";
    private int sorting = 0;
    private String body = "";
    private String owner_name = "";
    private String preview = "";
    private transient JSONObject merchant_metadata = new JSONObject();
    private boolean promoted = false;
    private int distance = 0;
    private boolean default_shown = false;
    private boolean hidden = false;
    private transient JSONObject working_hours = new JSONObject();
    private transient JSONArray tags = new JSONArray();
    private transient JSONObject product = new JSONObject();
    /**
     * Position given to map clustering, derived from latitude and longitude; it is never read from
     * JSON and never written by toJSONObject.
     */
    private transient LatLng coordinates;

    /**
     * Starts an empty merchant that is active and shown by default, placed at 0,0.
     */
    public Merchant() {
        active = true;
        default_shown = true;
        coordinates = new LatLng(latitude, longitude);
    }

    /**
     * Throws JSONException when the text does not parse as a JSON object.
     */
    public Merchant(String jsonString) throws JSONException {
        this(new JSONObject(jsonString));
    }

    /**
     * On a null object no field is assigned, so active and default_shown stay false and
     * coordinates stays null, unlike in the no-argument constructor.
     */
    public Merchant(JSONObject jsonObject) {
        if (jsonObject != null) {
            address = jsonObject.optString(ADDRESS);
            id = jsonObject.optString(ID);
            store_id = jsonObject.optString(STORE_ID);
            name = jsonObject.optString(NAME);
            logo = jsonObject.optString(LOGO);
            website = jsonObject.optString(WEBSITE);
            email = jsonObject.optString(EMAIL);
            telephone = jsonObject.optString(TELEPHONE);
            category = jsonObject.optString(CATEGORY);
            description = jsonObject.optString(DESCRIPTION);
            short_description = jsonObject.optString(SHORT_DESCRIPTION);
            region = jsonObject.optString(REGION);
            // A missing latitude or longitude becomes NaN here and is carried into coordinates
            // below.
            latitude = jsonObject.optDouble(LAT);
            longitude = jsonObject.optDouble(LON);
            image = jsonObject.optString(IMAGE);
            // optJSONObject and optJSONArray return null for a missing key or a value of another
            // type, which replaces the empty default.
            extra_fields = jsonObject.optJSONObject(EXTRA_FIELDS);
            // Missing booleans read as false and missing ints as 0.
            active = jsonObject.optBoolean(ACTIVE);
            city = jsonObject.optString(CITY);
            country = jsonObject.optString(COUNTRY);
            postal_code = jsonObject.optString(POSTAL_CODE);
            vat = jsonObject.optString(VAT);
            uuid = jsonObject.optString(UUID);
            category_uuid = jsonObject.optString(CATEGORY_UUID);
            created = jsonObject.optString(CREATED);
            parent = jsonObject.optString(PARENT);
            img = jsonObject.optJSONArray(IMG);
            img_preview = jsonObject.optString(IMG_PREVIEW);
            admin_name = jsonObject.optString(ADMIN_NAME);
            sorting = jsonObject.optInt(SORTING);
            body = jsonObject.optString(BODY);
            owner_name = jsonObject.optString(OWNER_NAME);
            preview = jsonObject.optString(PREVIEW);
            merchant_metadata = jsonObject.optJSONObject(MERCHANT_METADATA);
            promoted = jsonObject.optBoolean(PROMOTED);
            distance = jsonObject.optInt(DISTANCE);
            default_shown = jsonObject.optBoolean(DEFAULT_SHOWN);
            hidden = jsonObject.optBoolean(HIDDEN);
            working_hours = jsonObject.optJSONObject(WORKING_HOURS);
            tags =jsonObject.optJSONArray(TAGS);
            product = jsonObject.optJSONObject(PRODUCT);
            // Built last, after latitude and longitude are set, so the position matches them.
            coordinates = new LatLng(latitude, longitude);
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding, removing or moving
     * a field on one side only shifts every later read.
     */
    public Merchant(Parcel source) {
        address = source.readString();
        id = source.readString();
        store_id = source.readString();
        name = source.readString();
        logo = source.readString();
        website = source.readString();
        email = source.readString();
        telephone = source.readString();
        category = source.readString();
        description = source.readString();
        short_description = source.readString();
        region = source.readString();
        latitude = source.readDouble();
        longitude = source.readDouble();
        image = source.readString();
        // The cast holds because writeToParcel stored this field's own JSON text here.
        extra_fields = (JSONObject) readJson(source.readString());
        // Booleans travel as one byte, 1 for true and 0 for false.
        active = source.readByte() != 0;
        city = source.readString();
        country = source.readString();
        postal_code = source.readString();
        vat = source.readString();
        uuid = source.readString();
        category_uuid = source.readString();
        created = source.readString();
        parent = source.readString();
        img = (JSONArray) readJson(source.readString());
        img_preview = source.readString();
        admin_name = source.readString();
        sorting = source.readInt();
        body = source.readString();
        owner_name = source.readString();
        preview = source.readString();
        merchant_metadata = (JSONObject) readJson(source.readString());
        promoted = source.readByte() != 0;
        distance = source.readInt();
        default_shown = source.readByte() != 0;
        hidden = source.readByte() != 0;
        working_hours = (JSONObject) readJson(source.readString());
        tags = (JSONArray) readJson(source.readString());
        product = (JSONObject) readJson(source.readString());
        // LatLng comes from the maps library, so its own class loader is passed to find its
        // creator.
        coordinates = source.readParcelable(LatLng.class.getClassLoader());
    }

    /**
     * Builds a new list holding each element's optString value in array order; a null array gives
     * an empty list, so getImg and getTags never return null.
     */
    private ArrayList<String> jsonArrayToList(JSONArray jsonArray) {
        ArrayList<String> result = new ArrayList<>();
        if (jsonArray != null) {
            final int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                result.add(jsonArray.optString(i));
            }
        }
        return result;
    }

    /**
     * Parses a JSON field back from the text writeToParcel or writeObject gave it; the text null
     * gives a null field.
     */
    private static Object readJson(String json) {
        // nextValue reads the first JSON value in the text: "{}" yields an empty JSONObject and
        // "[1]" a JSONArray of one element.
        try {
            final Object value = new JSONTokener(json).nextValue();
            // JSONObject.NULL is turned into a plain null so callers can cast the result directly.
            return value != JSONObject.NULL ? value : null;
        } catch (JSONException e) {
            // Unparsable text gives null instead of failing the whole read.
            return null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeString(id);
        dest.writeString(store_id);
        dest.writeString(name);
        dest.writeString(logo);
        dest.writeString(website);
        dest.writeString(email);
        dest.writeString(telephone);
        dest.writeString(category);
        dest.writeString(description);
        dest.writeString(short_description);
        dest.writeString(region);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(image);
        // The JSON fields travel as their text, a null one as the text null.
        dest.writeString(String.valueOf(extra_fields));
        // Written as a byte because the Parcel constructor reads booleans back with readByte.
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeString(city);
        dest.writeString(country);
        dest.writeString(postal_code);
        dest.writeString(vat);
        dest.writeString(uuid);
        dest.writeString(category_uuid);
        dest.writeString(created);
        dest.writeString(parent);
        dest.writeString(String.valueOf(img));
        dest.writeString(img_preview);
        dest.writeString(admin_name);
        dest.writeInt(sorting);
        dest.writeString(body);
        dest.writeString(owner_name);
        dest.writeString(preview);
        dest.writeString(String.valueOf(merchant_metadata));
        dest.writeByte((byte) (promoted ? 1 : 0));
        dest.writeInt(distance);
        dest.writeByte((byte) (default_shown ? 1 : 0));
        dest.writeByte((byte) (hidden ? 1 : 0));
        dest.writeString(String.valueOf(working_hours));
        dest.writeString(String.valueOf(tags));
        dest.writeString(String.valueOf(product));
        // coordinates is null when the JSON constructor got a null object; writeParcelable then
        // writes a null marker and readParcelable gives null back.
        dest.writeParcelable(coordinates, flags);
    }

    @Override
    public int describeContents() {
        // No file descriptors are held, so no content flags are reported.
        return 0;
    }

    /**
     * The JSON fields and the position are not Serializable, so the JSON fields are written as
     * their text, like in writeToParcel, and the position is rebuilt on reading.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Non-transient fields go first, then the six texts, and readObject must read them back in
        // that same order.
        out.defaultWriteObject();
        out.writeObject(String.valueOf(extra_fields));
        out.writeObject(String.valueOf(img));
        out.writeObject(String.valueOf(merchant_metadata));
        out.writeObject(String.valueOf(working_hours));
        out.writeObject(String.valueOf(tags));
        out.writeObject(String.valueOf(product));
    }

    /**
     * Reads the six texts in the order writeObject wrote them and casts each to the type that
     * field had when written.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        extra_fields = (JSONObject) readJson((String) in.readObject());
        img = (JSONArray) readJson((String) in.readObject());
        merchant_metadata = (JSONObject) readJson((String) in.readObject());
        working_hours = (JSONObject) readJson((String) in.readObject());
        tags = (JSONArray) readJson((String) in.readObject());
        product = (JSONObject) readJson((String) in.readObject());
        // coordinates is transient, so it is null after defaultReadObject until rebuilt here from
        // the restored latitude and longitude.
        coordinates = new LatLng(latitude, longitude);
    }

    /**
     * putOpt skips a key whose value is null, so a JSON field the JSON constructor left null is
     * absent from the result; booleans and ints are always present.
     */
    public JSONObject toJSONObject() {
        final JSONObject result = new JSONObject();
        try {
            result.putOpt(ADDRESS, address);
            result.putOpt(ID, id);
            result.putOpt(STORE_ID, store_id);
            result.putOpt(NAME, name);
            result.putOpt(LOGO, logo);
            result.putOpt(WEBSITE, website);
            result.putOpt(EMAIL, email);
            result.putOpt(TELEPHONE, telephone);
            result.putOpt(CATEGORY, category);
            result.putOpt(DESCRIPTION, description);
            result.putOpt(SHORT_DESCRIPTION, short_description);
            result.putOpt(REGION, region);
            // putOpt throws on NaN, so a NaN latitude or longitude is left out like a null value.
            result.putOpt(LAT, Double.isNaN(latitude) ? null : latitude);
            result.putOpt(LON, Double.isNaN(longitude) ? null : longitude);
            result.putOpt(IMAGE, image);
            result.putOpt(EXTRA_FIELDS, extra_fields);
            result.putOpt(ACTIVE, active);
            result.putOpt(CITY, city);
            result.putOpt(COUNTRY, country);
            result.putOpt(POSTAL_CODE, postal_code);
            result.putOpt(VAT, vat);
            result.putOpt(UUID, uuid);
            result.putOpt(CATEGORY_UUID, category_uuid);
            result.putOpt(CREATED, created);
            result.putOpt(PARENT, parent);
            result.putOpt(IMG, img);
            result.putOpt(IMG_PREVIEW, img_preview);
            result.putOpt(ADMIN_NAME, admin_name);
            result.putOpt(SORTING, sorting);
            result.putOpt(BODY, body);
            result.putOpt(OWNER_NAME, owner_name);
            result.putOpt(PREVIEW, preview);
            result.putOpt(MERCHANT_METADATA, merchant_metadata);
            result.putOpt(PROMOTED, promoted);
            result.putOpt(DISTANCE, distance);
            result.putOpt(DEFAULT_SHOWN, default_shown);
            result.putOpt(HIDDEN, hidden);
            result.putOpt(WORKING_HOURS, working_hours);
            result.putOpt(TAGS, tags);
            result.putOpt(PRODUCT, product);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // Gives the compact one-line JSON text; toJSONObject builds a new object on each call.
        if (toJSONObject() != null) {
            return toJSONObject().toString();
        } else {
            return null;
        }
    }

    /**
     * Indents the JSON by two spaces per level; on failure it logs a warning and returns null.
     */
    public String toHumanReadableString() {
        String result = null;
        try {
            result = toJSONObject().toString(2);
        } catch (JSONException e) {
            WarpUtils.warn("Failed converting Merchant JSON object to String", e);
        }
        return result;
    }

    public String getAddress() {
        return address;
    }

    public String getId() {
        return id;
    }

    public String getStoreId() {
        return store_id;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public String getWebsite() {
        return website;
    }

    public String getEmail() {
        return email;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    public String getShortDescription() {
        return short_description;
    }

    public String getRegion() {
        return region;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getImage() {
        return image;
    }

    /**
     * Returns the held object itself, not a copy, and it can be null after the JSON constructor.
     */
    public JSONObject getExtraFields() {
        return extra_fields;
    }

    public boolean isActive() {
        return active;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getPostalCode() {
        return postal_code;
    }

    public String getVat() {
        return vat;
    }

    public String getUuid() {
        return uuid;
    }

    public String getCategoryUuid() {
        return category_uuid;
    }

    public String getCreated() {
        return created;
    }

    public String getParent() {
        return parent;
    }

    /**
     * Returns a new list on each call, so changing it does not change the merchant.
     */
    public ArrayList<String> getImg() {
        return jsonArrayToList(img);
    }

    public String getImgPreview() {
        return img_preview;
    }

    public String getAdminName() {
        return admin_name;
    }

    public int getSorting() {
        return sorting;
    }

    public String getBody() {
        return body;
    }

    public String getOwnerName() {
        return owner_name;
    }

    public String getPreview() {
        return preview;
    }

    /**
     * Returns the held object, which can be null after the JSON constructor.
     */
    public JSONObject getMerchantMetadata() {
        return merchant_metadata;
    }

    public boolean isPromoted() {
        return promoted;
    }

    public int getDistance() {
        return distance;
    }

    public boolean isDefaultShown() {
        return default_shown;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Returns the held object, which can be null after the JSON constructor.
     */
    public JSONObject getWorkingHours() {
        return working_hours;
    }

    /**
     * Returns a new list on each call, empty when no tags array was read.
     */
    public ArrayList<String> getTags() {
        return jsonArrayToList(tags);
    }

    /**
     * Returns the held object, which can be null after the JSON constructor.
     */
    public JSONObject getProduct() {
        return product;
    }

    /**
     * Map clustering places the merchant here; the value is null after the JSON constructor got a
     * null object.
     */
    @Override
    public LatLng getPosition() {
        return coordinates;
    }

    /**
     * The cluster item supplies no title and no snippet.
     */
    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }

}
