package qa;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalStore {
    public static JSONArray getMessages(Context context, String msgType) { throw new UnsupportedOperationException("todo"); }
    public static JSONArray getMessagesWithLimit(Context context, String msgType, String limit) { throw new UnsupportedOperationException("todo"); }
    public static JSONArray getMessagesByIds(Context context, String ids) { throw new UnsupportedOperationException("todo"); }
    public static JSONObject hasNewMessage(Context context) { throw new UnsupportedOperationException("todo"); }
    public static void readMessages(String ids) { throw new UnsupportedOperationException("todo"); }
    public static void readMessagesByType(Context context, String msgType) { throw new UnsupportedOperationException("todo"); }
    public static void deleteMessages(String ids) { throw new UnsupportedOperationException("todo"); }
    public static void saveAlias(Context context, String alias) { throw new UnsupportedOperationException("todo"); }
    public static void saveConfig(Context context, JSONObject config) { throw new UnsupportedOperationException("todo"); }
    public static JSONObject getConfig(Context context) throws JSONException { throw new UnsupportedOperationException("todo"); }
    public static JSONObject loadUserDevices(String ip) throws JSONException { throw new UnsupportedOperationException("todo"); }
    public static JSONObject saveMessage(Context context, String msgType, String content) { throw new UnsupportedOperationException("todo"); }
    public static void saveUserDevice(String ip, int port) { throw new UnsupportedOperationException("todo"); }
}
