/*
 * Keeps the SDK's OAuth client pair, token pair and tag set in one SQLite database through a
 * single shared helper. getInstance hands out that helper and rebuilds it when called with a
 * different application context. The client and auth tables hold at most one row each, which every
 * save replaces whole, while tags form a set keyed by their text. Every public method is
 * synchronized on the instance, so calls from different threads run one at a time.
 */
package ly.warp.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's database: the OAuth client (client_id, client_secret) and tokens (access_token,
 * refresh_token) that the sign-in calls store, one row each, and the user's tags.
 */
public class WarplyDBHelper extends SQLiteOpenHelper {

    /**
     * The file name and schema version passed to SQLiteOpenHelper, which runs onCreate to build
     * the tables the first time the database is opened.
     */
    private static final String DB_NAME = "warply.db";
    private static final int DB_VERSION = 1;

    private static final String TABLE_CLIENT = "client";
    private static final String TABLE_AUTH = "auth";
    private static final String TABLE_TAGS = "tags";

    private static final String KEY_CLIENT_ID = "client_id";
    private static final String KEY_CLIENT_SECRET = "client_secret";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_TAG = "tag";

    /**
     * The shared instance, assigned only inside the synchronized getInstance.
     */
    private static WarplyDBHelper sInstance;

    private final Context mContext;

    /**
     * @return the helper of the context's application (one per process)
     */
    public static synchronized WarplyDBHelper getInstance(Context context) {
        // Prefers the application context so that a static field does not keep a passed-in
        // Activity alive; a context whose getApplicationContext is null is used as it is.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Contexts are compared by identity; a different one closes the old helper before a new
        // helper is made for it.
        if (sInstance == null || sInstance.mContext != appContext) {
            if (sInstance != null)
                sInstance.close();
            sInstance = new WarplyDBHelper(appContext);
        }
        return sInstance;
    }

    private WarplyDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // client and auth have no key, so replaceRow is what keeps each to one row; tags uses the
        // tag as its primary key, which lets saveTags skip repeats.
        db.execSQL("CREATE TABLE " + TABLE_CLIENT + " (" + KEY_CLIENT_ID + " TEXT, " + KEY_CLIENT_SECRET + " TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_AUTH + " (" + KEY_ACCESS_TOKEN + " TEXT, " + KEY_REFRESH_TOKEN + " TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_TAGS + " (" + KEY_TAG + " TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    //region OAuth client and tokens
    public synchronized void saveClientAccess(String clientId, String clientSecret) {
        ContentValues values = new ContentValues();
        values.put(KEY_CLIENT_ID, clientId);
        values.put(KEY_CLIENT_SECRET, clientSecret);
        replaceRow(TABLE_CLIENT, values);
    }

    public synchronized void saveAuthAccess(String accessToken, String refreshToken) {
        ContentValues values = new ContentValues();
        values.put(KEY_ACCESS_TOKEN, accessToken);
        values.put(KEY_REFRESH_TOKEN, refreshToken);
        replaceRow(TABLE_AUTH, values);
    }

    /**
     * @param column "access_token" or "refresh_token"
     * @return the stored value, null when none
     */
    public synchronized String getAuthValue(String column) {
        // The column name goes into the query as given, so only the two columns of this table are
        // valid.
        return getValue(TABLE_AUTH, column);
    }

    /**
     * @param column "client_id" or "client_secret"
     * @return the stored value, null when none
     */
    public synchronized String getClientValue(String column) {
        return getValue(TABLE_CLIENT, column);
    }

    /**
     * Deletes and then inserts inside one transaction; if a step throws, endTransaction runs
     * without setTransactionSuccessful and rolls back, so the old row stays.
     */
    private void replaceRow(String table, ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(table, null, null);
            db.insert(table, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private String getValue(String table, String column) {
        // Reads at most one row ("1" is the LIMIT). An empty table or a stored null gives null,
        // and try-with-resources closes the cursor.
        try (Cursor cursor = getReadableDatabase().query(table, new String[]{column}, null, null, null, null, null, "1")) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
    //endregion

    //region Tags
    public synchronized void saveTags(String[] tags) {
        SQLiteDatabase db = getWritableDatabase();
        // Each tag is its own insert, not one transaction. A tag already stored hits the primary
        // key and is skipped by CONFLICT_IGNORE, and a null array throws before anything is
        // written.
        for (String tag : tags) {
            ContentValues values = new ContentValues();
            values.put(KEY_TAG, tag);
            db.insertWithOnConflict(TABLE_TAGS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    public synchronized void removeTags(String[] tags) {
        SQLiteDatabase db = getWritableDatabase();
        for (String tag : tags)
            db.delete(TABLE_TAGS, KEY_TAG + " = ?", new String[]{tag});
    }

    public synchronized void removeAllTags() {
        getWritableDatabase().delete(TABLE_TAGS, null, null);
    }

    /**
     * @return the stored tags, null when there are none
     */
    public synchronized String[] getTags() {
        List<String> tags = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE_TAGS, new String[]{KEY_TAG}, null, null, null, null, null)) {
            while (cursor.moveToNext())
                tags.add(cursor.getString(0));
        }
        // An empty table gives null rather than an empty array, so callers must check for null.
        return tags.isEmpty() ? null : tags.toArray(new String[0]);
    }
    //endregion
}
