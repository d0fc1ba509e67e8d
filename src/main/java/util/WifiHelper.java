/*
 * Wraps WifiManager and ConnectivityManager for joining, leaving and binding Wi-Fi networks.
 * getInstance() creates a single instance, which registers wifiReceiver on the application context
 * for Wi-Fi state and network state broadcasts. The receiver forwards each broadcast to the
 * current BaseTask when that task implements TaskListener. connect() and disconnect() work through
 * saved WifiConfiguration entries, while bindNetwork() files a NetworkRequest and reports through
 * the caller's NetworkCallback.
 */
package util;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.text.TextUtils;

import java.util.List;

import ble.config.BaseTask;
import db.TaskListener;

@SuppressLint("MissingPermission")
public class WifiHelper {

    private static WifiHelper instance;
    public WifiManager wifiManager;
    public Context context;

    // WIFI状态广播交给当前任务
    public BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BaseTask task = BaseTask.getInstance();
            if (task instanceof TaskListener) {
                ((TaskListener) task).onWifiChanged(intent.getAction(), intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1));
            }
        }
    };

    private WifiHelper(Context context) {
        // Keeps the application context and registers with it, so the singleton does not hold the
        // caller's activity.
        this.context = context.getApplicationContext();
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        this.context.registerReceiver(wifiReceiver, filter);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance and register only one
     * receiver; the context passed on later calls is ignored.
     */
    synchronized public static WifiHelper getInstance(Context context) {
        if (instance == null) {
            instance = new WifiHelper(context);
        }
        return instance;
    }

    public List<ScanResult> getScanResults() {
        return wifiManager.getScanResults();
    }

    /**
     * 当前连接的WIFI名称（去掉引号），没有连接时为null
     */
    public static String getCurrentSsid(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        if (info == null) return null;
        String ssid = info.getSSID();
        if (TextUtils.isEmpty(ssid) || WifiManager.UNKNOWN_SSID.equals(ssid)) return null;
        // The platform reports SSIDs in double quotes, so "\"Home\"" becomes Home; an empty or
        // unknown SSID gives null.
        return ssid.replace("\"", "");
    }

    public String getCurrentSsid() {
        return getCurrentSsid(context);
    }

    /**
     * WIFI已开启时返回true，否则打开WIFI并返回false
     */
    public boolean ensureWifiOn() {
        if (wifiManager.isWifiEnabled()) return true;
        // Only requests the change. Callers learn the outcome from the WIFI_STATE_CHANGED
        // broadcast that wifiReceiver passes to the current task.
        wifiManager.setWifiEnabled(true);
        return false;
    }

    public boolean connect(String ssid) {
        return connect(ssid, null);
    }

    public boolean connect(String ssid, String password) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects the SSID and the key inside double quotes; an empty or null
        // password makes an open network with no key management.
        config.SSID = "\"" + ssid + "\"";
        if (TextUtils.isEmpty(password)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + password + "\"";
        }
        int networkId = wifiManager.addNetwork(config);
        // addNetwork returns -1 on failure, which short-circuits the check so that enableNetwork
        // is not called.
        return networkId != -1 && wifiManager.enableNetwork(networkId, true);
    }

    public void disconnect(String ssid) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                // Disables and removes every saved entry with the quoted SSID; the final
                // disconnect() runs even when none match or the list is null.
                if (("\"" + ssid + "\"").equals(config.SSID)) {
                    wifiManager.disableNetwork(config.networkId);
                    wifiManager.removeNetwork(config.networkId);
                }
            }
        }
        wifiManager.disconnect();
    }

    /**
     * 请求连接到指定WIFI，网络可用或不可用时回调networkCallback
     */
    public static void bindNetwork(Context context, String ssid, String password, ConnectivityManager.NetworkCallback networkCallback) {
        NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            WifiNetworkSpecifier.Builder specifier = new WifiNetworkSpecifier.Builder().setSsid(ssid);
            if (!TextUtils.isEmpty(password)) specifier.setWpa2Passphrase(password);
            builder.setNetworkSpecifier(specifier.build());
        } else {
            // Before Android 10 there is no specifier, so the network is joined through the legacy
            // connect(), and the request then matches any Wi-Fi network that lacks the internet
            // capability.
            getInstance(context).connect(ssid, password);
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // networkCallback receives onAvailable or onUnavailable for this request; unregistering it
        // is left to the caller.
        manager.requestNetwork(builder.build(), networkCallback);
    }
}
