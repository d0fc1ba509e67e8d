package ble.config;

import android.app.Activity;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public class ConnectWifiTask extends BaseTask {
    synchronized public static BaseTask create(Activity activity, JSONObject params, CallbackContext callback) { throw new UnsupportedOperationException("todo"); }
    public void run() { throw new UnsupportedOperationException("todo"); }
}
