/*
 * Keeps push messages, string key/value settings and devices that have answered in one SQLite
 * database, opened lazily through a single shared static helper. Every public method goes through
 * db(), which builds the helper on first use from the given Context or, when that is null, from
 * AppManager's current activity. Later calls reuse the helper whatever Context they pass. Queries
 * hand their Cursor to rows(), which turns each row into a JSONObject keyed by column name and
 * closes the cursor. Message ids travel as comma-separated strings that idsIn() and split(",")
 * turn into matching placeholders and arguments.
 */
package qa;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.AppManager;

/*
 * 本地存储（SQLite）：推送消息、别名、配置、连过的设备
 * */
public class LocalStore {
    private static final String TAG = "LocalStore";
    /**
     * Built once and then shared by all callers; getWritableDatabase() on it reuses the open
     * database, and no method here closes it.
     */
    private static SQLiteOpenHelper helper;

    // 无Context的方法用之前保留的；还没有时用当前Activity
    private static synchronized SQLiteDatabase db(Context context) {
        // Synchronized so that two threads arriving at once still build only one helper; the
        // helper is given the application context rather than the caller's.
        if (helper == null) {
            Context c = context != null ? context : AppManager.getInstance().activity;
            helper = new SQLiteOpenHelper(c.getApplicationContext(), "local.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // Version 1 schema: read holds 0 for unread and 1 for read, and time is epoch
                    // milliseconds set by saveMessage. kv and device are keyed by k and ip, so
                    // inserts with CONFLICT_REPLACE overwrite by key.
                    db.execSQL("CREATE TABLE message (id INTEGER PRIMARY KEY AUTOINCREMENT, msgType TEXT, content TEXT, time INTEGER, read INTEGER)");
                    db.execSQL("CREATE TABLE kv (k TEXT PRIMARY KEY, v TEXT)");
                    db.execSQL("CREATE TABLE device (ip TEXT PRIMARY KEY, port INTEGER)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    // 只有版本1，没有要升级的表
                }
            };
        }
        return helper.getWritableDatabase();
    }

    private static JSONArray rows(Cursor c) {
        JSONArray rows = new JSONArray();
        try {
            while (c.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Integer columns come out as longs and everything else through getString, so
                    // a REAL becomes text. A NULL becomes a null value, which JSONObject.put
                    // drops, so that key is left out of the row.
                    row.put(c.getColumnName(i), c.getType(i) == Cursor.FIELD_TYPE_INTEGER ? c.getLong(i) : c.getString(i));
                }
                rows.put(row);
            }
        } catch (JSONException e) {
            Log.e(TAG, "rows: ", e);
        } finally {
            // The cursor is closed here whatever happens, so callers pass a fresh query and must
            // not touch it afterwards.
            c.close();
        }
        return rows;
    }

    // ids "1,2" -> "id IN (?,?)"
    private static String idsIn(String ids) {
        // The placeholder count follows the number of split elements: "5,9" gives "id IN (?,?)"
        // with the arguments {"5","9"}. A trailing comma is dropped by split, and an empty string
        // still counts as one element.
        return "id IN (" + TextUtils.join(",", Collections.nCopies(ids.split(",").length, "?")) + ")";
    }

    public static JSONArray getMessages(Context context, String msgType) {
        return getMessagesWithLimit(context, msgType, null);
    }

    public static JSONArray getMessagesWithLimit(Context context, String msgType, String limit) {
        // Returns the newest first by id; limit is passed through as SQLite's LIMIT text, and null
        // means no limit.
        return rows(db(context).query("message", null, "msgType=?", new String[]{msgType}, null, null, "id DESC", limit));
    }

    public static JSONArray getMessagesByIds(Context context, String ids) {
        return rows(db(context).query("message", null, idsIn(ids), ids.split(","), null, null, "id DESC"));
    }

    public static JSONObject hasNewMessage(Context context) {
        JSONObject obj = new JSONObject();
        try {
            // Counts unread rows of every msgType, not of one type, and reports the number as
            // {"count": n}.
            obj.put("count", DatabaseUtils.queryNumEntries(db(context), "message", "read=0"));
        } catch (JSONException e) {
            Log.e(TAG, "hasNewMessage: ", e);
        }
        return obj;
    }

    public static void readMessages(String ids) {
        ContentValues v = new ContentValues();
        v.put("read", 1);
        // Passes no Context, so it relies on an earlier call having built the helper or on
        // AppManager having a current activity.
        db(null).update("message", v, idsIn(ids), ids.split(","));
    }

    public static void readMessagesByType(Context context, String msgType) {
        ContentValues v = new ContentValues();
        v.put("read", 1);
        db(context).update("message", v, "msgType=?", new String[]{msgType});
    }

    public static void deleteMessages(String ids) {
        db(null).delete("message", idsIn(ids), ids.split(","));
    }

    // 存入新消息，返回这条消息
    public static JSONObject saveMessage(Context context, String msgType, String content) {
        ContentValues v = new ContentValues();
        v.put("msgType", msgType);
        v.put("content", content);
        v.put("time", System.currentTimeMillis());
        v.put("read", 0);
        // insert returns -1 on failure; the lookup below then asks for id -1, finds nothing, and
        // optJSONObject(0) yields null.
        long id = db(context).insert("message", null, v);
        return getMessagesByIds(context, String.valueOf(id)).optJSONObject(0);
    }

    public static String get(Context context, String key) {
        // Gives null when no row has the key; try-with-resources closes the cursor.
        try (Cursor c = db(context).query("kv", new String[]{"v"}, "k=?", new String[]{key}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static void put(Context context, String key, String value) {
        ContentValues v = new ContentValues();
        v.put("k", key);
        v.put("v", value);
        // k is the primary key, so saving an existing key replaces its value.
        db(context).insertWithOnConflict("kv", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void saveAlias(Context context, String alias) {
        put(context, "alias", alias);
    }

    public static void saveConfig(Context context, JSONObject config) {
        put(context, "config", config.toString());
    }

    public static JSONObject getConfig(Context context) throws JSONException {
        String config = get(context, "config");
        // Throws JSONException if the stored text is not valid JSON; returns null only when no
        // config was ever saved.
        return config == null ? null : new JSONObject(config);
    }

    // 设备回复过toDevice时记下
    public static void saveUserDevice(String ip, int port) {
        ContentValues v = new ContentValues();
        v.put("ip", ip);
        v.put("port", port);
        // Keeps one row per ip: a later reply from the same ip on another port overwrites the
        // stored port.
        db(null).insertWithOnConflict("device", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // {"devices": [{"ip", "port"}]}：ip为null时全部，否则只那个ip
    public static JSONObject loadUserDevices(String ip) throws JSONException {
        Cursor c = ip == null ? db(null).query("device", null, null, null, null, null, null)
                : db(null).query("device", null, "ip=?", new String[]{ip}, null, null, null);
        return new JSONObject().put("devices", rows(c));
    }
}
