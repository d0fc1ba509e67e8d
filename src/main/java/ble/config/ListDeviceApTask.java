package ble.config;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONObject;

public class ListDeviceApTask extends BaseTask {
    synchronized public static BaseTask create(CordovaInterface cordova, JSONObject params, CallbackContext callback) { throw new UnsupportedOperationException("todo"); }
    public void run() { throw new UnsupportedOperationException("todo"); }
}
