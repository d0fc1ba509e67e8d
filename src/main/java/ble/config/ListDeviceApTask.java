/*
 * Finds nearby devices whose names start with ssidKey, first in the latest Wi-Fi scan results and
 * then in a two-second Bluetooth LE scan, and answers the page with a list of ssid and bleaddr
 * pairs. run merges both sources by name, keeps the Bluetooth devices in the shared cache, and at
 * the end clears current if it still holds this task. scanBle blocks the calling thread for
 * SCAN_MS while results arrive on the scanner's callback.
 */
package ble.config;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONObject;

import util.CallbackResults;
import util.WifiHelper;

/*
 * 查找设备：WIFI扫描结果中的设备热点和短时间蓝牙扫描到的设备，名称都以 ssidKey 开头
 * */
@SuppressLint("MissingPermission")
public class ListDeviceApTask extends BaseTask {

    public static final String TAG = "ListDeviceApTask";
    /**
     * scanBle sleeps this long, so run takes at least two seconds when Bluetooth is on.
     */
    public static final long SCAN_MS = 2000L;
    public CordovaInterface cordova;
    public JSONObject params;
    public CallbackContext callback;

    public ListDeviceApTask(CordovaInterface cordova, JSONObject params, CallbackContext callback) {
        this.cordova = cordova;
        this.params = params;
        this.callback = callback;
    }

    synchronized public static BaseTask create(CordovaInterface cordova, JSONObject params, CallbackContext callback) {
        if (current != null) current.stop();
        current = new ListDeviceApTask(cordova, params, callback);
        return current;
    }

    @Override
    public void run() {
        try {
            String key = params.getString("ssidKey");
            Context context = cordova.getActivity();
            // Insertion order is kept, so devices found by Wi-Fi come first; an entry with an
            // empty bleaddr was seen only by Wi-Fi.
            Map<String, String> found = new LinkedHashMap<>(); // ssid -> bleaddr
            List<android.net.wifi.ScanResult> aps = WifiHelper.getInstance(context).getScanResults();
            if (aps != null) {
                for (android.net.wifi.ScanResult ap : aps) {
                    if (ap.SSID != null && ap.SSID.startsWith(key)) found.put(ap.SSID, "");
                }
            }
            // 设备的蓝牙名称就是它热点的SSID
            List<BluetoothDevice> devices = scanBle(context, key);
            // A device seen both ways keeps its Wi-Fi position but gains its Bluetooth address: an
            // entry KEY01 mapped to "" becomes KEY01 mapped to the device address.
            for (BluetoothDevice device : devices) found.put(device.getName(), device.getAddress());
            // Stored for later reads through BaseTask.getCache("bleDevice"); each run replaces the
            // previous list.
            cache.put("bleDevice", devices);
            JSONArray result = new JSONArray();
            for (Map.Entry<String, String> e : found.entrySet()) {
                result.put(new JSONObject().put("ssid", e.getKey()).put("bleaddr", e.getValue()));
            }
            callback.success(result);
        } catch (Exception e) {
            callback.error(CallbackResults.create(-2, e.getMessage()));
        } finally {
            // Clearing only when this task is still current leaves in place any newer task created
            // in the meantime.
            if (current == this) current = null;
        }
    }

    public List<BluetoothDevice> scanBle(Context context, String key) {
        List<BluetoothDevice> devices = new ArrayList<>();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter is null on hardware without Bluetooth, and this case also yields an empty
        // list.
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) return devices; // 蓝牙未开启
        ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                String name = device.getName();
                // Results arrive on another thread, so the list is locked for the duplicate check
                // and the add, and again for the copy below.
                synchronized (devices) {
                    if (name != null && name.startsWith(key) && !devices.contains(device)) devices.add(device);
                }
            }
        };
        scanner.startScan(scanCallback);
        try {
            // An interrupt, such as stop cancelling the future, ends the wait early; the scan is
            // still stopped and whatever was found is returned.
            Thread.sleep(SCAN_MS);
        } catch (InterruptedException e) {
            Log.i(TAG, "scan interrupted");
        }
        scanner.stopScan(scanCallback);
        synchronized (devices) {
            return new ArrayList<>(devices);
        }
    }
}
