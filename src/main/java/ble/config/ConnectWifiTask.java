/*
 * Asks the system to join the Wi-Fi network named in params through WifiHelper.bindNetwork, and
 * reports the outcome through a network callback. run builds the callback and hands it over;
 * onAvailable answers success and onUnavailable answers failure. cleanup, reached through stop,
 * drops the page callback so later events are ignored, and unregisters the network callback if the
 * request is still active.
 */
package ble.config;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

import util.CallbackResults;
import util.WifiHelper;

/*
 * 连接指定WIFI，网络可用时回复成功，不可用时回复失败
 * */
public class ConnectWifiTask extends BaseTask {

    public static final String TAG = "ConnectWifiTask";
    public Activity activity;
    public JSONObject params;
    public CallbackContext callback;
    public ConnectivityManager.NetworkCallback networkCallback;

    public ConnectWifiTask(Activity activity, JSONObject params, CallbackContext callback) {
        this.activity = activity;
        this.params = params;
        this.callback = callback;
    }

    synchronized public static BaseTask create(Activity activity, JSONObject params, CallbackContext callback) {
        // Replacing a running task stops it first, which unregisters its network callback.
        if (current != null) current.stop();
        current = new ConnectWifiTask(activity, params, callback);
        return current;
    }

    @Override
    public void run() {
        try {
            String ssid = params.getString("ssid");
            // Stored in a field so that cleanup can unregister it later.
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    Log.d(TAG, "onAvailable: " + ssid);
                    // The null check skips the answer once cleanup has run.
                    if (callback != null) callback.success(CallbackResults.result(200, "OK"));
                }

                @Override
                public void onUnavailable() {
                    networkCallback = null; // 请求已结束，无需注销
                    if (callback != null) callback.error(CallbackResults.create(-2, "WIFI连接失败"));
                }
            };
            // A missing password key passes null to bindNetwork.
            WifiHelper.bindNetwork(activity, ssid, params.optString("password", null), networkCallback);
        } catch (Exception e) {
            callback.error(CallbackResults.create(-2, e.getMessage()));
        }
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // Cleared before unregistering, so an event still in flight finds no callback to answer.
        callback = null;
        if (networkCallback != null) {
            ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }
}
