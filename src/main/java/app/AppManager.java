package app;

import android.app.Activity;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public class AppManager {
    public Activity activity;
    private static final AppManager instance = new AppManager();
    public static AppManager getInstance() { return instance; }
    public void holdForeground() { throw new UnsupportedOperationException("todo"); }
    public void toDevice(JSONObject params, CallbackContext callback) { throw new UnsupportedOperationException("todo"); }
    public void toCloud(JSONObject params, CallbackContext callback) { throw new UnsupportedOperationException("todo"); }
    public void registerCallback(String pageId, CallbackContext callback) { throw new UnsupportedOperationException("todo"); }
    public void unregisterCallback(String pageId) { throw new UnsupportedOperationException("todo"); }
    public void dispatchMessage(JSONObject message) { throw new UnsupportedOperationException("todo"); }
}
