package ab;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public class CoapClient {
    public static void requestCoap(JSONObject args, CallbackContext callback) { throw new UnsupportedOperationException("todo"); }
    public static void onCoap(JSONObject args, CallbackContext callback) { throw new UnsupportedOperationException("todo"); }
    public static void endCoap(JSONObject args, CallbackContext callback) { throw new UnsupportedOperationException("todo"); }
    public static void closeCoap(JSONObject args, CallbackContext callback) { throw new UnsupportedOperationException("todo"); }
}
