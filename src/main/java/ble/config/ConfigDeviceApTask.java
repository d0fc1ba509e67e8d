package ble.config;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import db.UdpClient;
import db.TaskListener;

import util.WifiHelper;
import util.NetUtils;
import util.CallbackResults;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

import app.AppManager;
import app.BleUuids;

import codec.FrameEncoder;
import codec.FrameParser;

import frame.AckFrame;
import frame.Frame;
import frame.DataFrame;

/*
* 配网
* 有时是fallback，有时是直接蓝牙配网
*
* */
@SuppressLint("MissingPermission")
public class ConfigDeviceApTask extends BaseTask implements TaskListener {

    public static final String TAG = "ConfigDeviceApTask";
    public CallbackContext callback;
    public Activity activity;
    public JSONObject params;
    public String expectedAction = null;//期望执行哪个操作（for wifi changed only）
    public int expectedState = -1;//期望哪个状态提示
    public String result = null;//成功时的返回值
    /**
     * Monitor shared by the worker and every callback: waitForResponse waits on it, and each
     * notifier sets notified before notify so the waiter can tell a real wake-up from a timeout.
     */
    public Object lock = new Object();
    public boolean notified = false;//等待的结果，唤醒等待线程前设置
    public WifiHelper wifiHelper;
    //ble
    public byte bleStatus = -1;//-1空闲状态，0等待确认包，1等待返回配网结果
    /**
     * Holds the second byte of the last written frame, which handleGattResponse compares with
     * AckFrame.getSeq; it is reset to -1 once the matching ack arrives.
     */
    public byte expectedReply = -1;// 期望回复的数据包
    public static final int STATE_IDLE = 0;
    public static final int STATE_SENDING = 1;
    /**
     * Becomes STATE_SENDING only when gatt.writeCharacteristic accepts a write, and returns to
     * STATE_IDLE in onCharacteristicWrite whatever the status; sendSingleFrame polls it before
     * each write.
     */
    public int writeStatus = 0; //写特征返回状态
    public BluetoothGatt gatt;
    /**
     * Set by onData; the UDP resend loops stop once it is true and then skip their final 60 s
     * wait.
     */
    public boolean received = false;//是否收到回复数据
    public BluetoothGattService service;
    public BluetoothGattCharacteristic writeCharacteristic;
    public BluetoothGattCharacteristic notifyCharacteristic;
    public ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Runs on the Bluetooth stack's callback thread, not the worker; the callbacks that end a step
     * set notified and notify lock to release waitForResponse in connectAndConfigBle or
     * sendSingleFrame.
     */
    public BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        //收到蓝牙模块发来的消息在这里处理
        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final byte[] data = characteristic.getValue();
            Log.i("ble", "Recive :" + NetUtils.toHex(data));
            handleGattResponse(data);
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.i("ble", "onCharacteristicRead");
            Log.e(TAG, "onCharacteristicRead,status=" + status);
        }

        @Override//由writeCharacteristic调用 判断数据是否发送
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            // Cleared before the status check, so a failed write also frees sendSingleFrame to try
            // again; the failure is only logged, and the missing ack lets the 1 s wait time out.
            writeStatus = STATE_IDLE;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("ble", "onCharacteristicWrite ok");
            } else {
                Log.i("ble", "onCharacteristicWrite fail " + status);
            }
        }

        @Override//连接状态改变时调用
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            Log.i("ble", "onConnectionStateChange status:" + status + "  newState:" + newState);
            // A non-success status or a disconnect closes the client and nulls gatt; nothing is
            // notified here, so a pending waitForResponse runs until its timeout.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i("ble", "Connected to GATT server.");
                    //连接成功，开始查找服务
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    disconnectGatt();
                }
            } else {
                Log.d("ble", "onConnectionStateChange received: " + status);
                disconnectGatt();
            }
        }

        @Override
        public void onDescriptorRead(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {//读取数据成功
                Log.i("ble", "onDescriptorRead读取数据成功");
            } else {
                Log.i("ble", "onDescriptorRead读取数据失败");
            }
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d("ble", "onDescriptorWrite");
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Reached after requestMtu(247) in connectAndConfigBle; the descriptor is looked
                // up by BleUuids.NOTIFY_UUID and, if present, written with
                // ENABLE_NOTIFICATION_VALUE before notifications are routed locally.
                BluetoothGattDescriptor descr = notifyCharacteristic.getDescriptor(BleUuids.NOTIFY_UUID);
                if (descr != null) {

                    descr.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    ConfigDeviceApTask.this.gatt.writeDescriptor(descr);
                }
                ConfigDeviceApTask.this.gatt.setCharacteristicNotification(notifyCharacteristic, true);
                writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                // The waiter is woken only when the MTU change succeeds; on failure no notify
                // comes and the 3 s wait in connectAndConfigBle returns false.
                synchronized (lock) {
                    notified = true;
                    lock.notify();//解开
                }
            }
        }

        /**
         * 发现服务后查找读写特征
         */
        @Override//只有连接上设备后，才调用 discoverServices() 方法，调用该方法后如果成功发现服务则触发 onServicesDiscovered() 回调。
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            Log.i("ble", "onServicesDiscovered status" + status);
            // If the service or either characteristic is missing, notified keeps the false that
            // waitForResponse set, but the waiter is still woken, so the 30 s wait ends at once
            // with failure and run falls back to Wi-Fi.
            service = gatt.getService(BleUuids.SERVICE_UUID);
            if (service != null) {
                Log.i("ble", "Services Discovered");
                ConfigDeviceApTask.this.gatt = gatt;
                writeCharacteristic = service.getCharacteristic(BleUuids.WRITE_UUID);
                notifyCharacteristic = service.getCharacteristic(BleUuids.NOTIFY_UUID);
                if (writeCharacteristic != null && notifyCharacteristic != null) {
                    ConfigDeviceApTask.this.notified = true;//找到读写特征，连接成功
                    Log.i("ble", "Characteristic Discovered");
                }
            }
            synchronized (lock) {
                lock.notify();
            }
        }

    };

    /**
     * Only stores its inputs and gets the WifiHelper instance; no connection work starts until
     * run.
     */
    public ConfigDeviceApTask(Activity activity, JSONObject params, CallbackContext callback) {
        this.activity = activity;
        this.params = params;
        this.callback = callback;
        wifiHelper = WifiHelper.getInstance(activity);
    }

    /**
     * Synchronized on the class so only one task is current: any earlier task has stop called and
     * is replaced before the new one is returned.
     */
    synchronized public static BaseTask create(Activity activity, JSONObject params, CallbackContext callback) {
        if (current != null) {
            current.stop();
            current = null;
        }
        current = new ConfigDeviceApTask(activity, params, callback);
        return current;
    }

    //将message拆分成数据包逐个发送
    public boolean sendAllFrames() {
        try {
            // A missing "message" key or any exception thrown by the encoder or while sending
            // makes this return false; i numbers frames from 1 for the log only.
            List<byte[]> frames = FrameEncoder.splitMsgIntoFrames(params.getString("message"));

            int i = 1;
            for (byte[] data : frames) {
                if (!sendSingleFrame(data)) {
                    Log.e(TAG,
                            "发送单包消息失败，包号：" + i
                    );
                    return false;
                }
                i++;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();

        }
        return false;
    }

    /**
     * Makes up to 4 attempts. Each one waits up to 1 s (100 polls of 10 ms) for the previous write
     * callback, then writes the frame and waits 1 s for its ack, returning true on the first ack
     * and false after 4 failed attempts.
     */
    public boolean sendSingleFrame(byte[] data) {
        // 最多尝试4次，每次发送后等待确认包
        for (int i = 0; i < 4; i++) {
            int t = 0;
            while (writeStatus == STATE_SENDING && t++ < 100) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // A write still unconfirmed after 100 polls ends the whole frame with false, not just
            // this attempt.
            if (writeStatus == STATE_SENDING) {
                Log.i("ble", "sendSingleFrame bleCurStatus == BleStatus_sendingMessage," + " length-" + data.length);
                return false;
            }

            // The ack is expected before the write, and the lock is held until the wait starts, so
            // an ack that comes at once is neither dropped nor cleared.
            synchronized (lock) {
                bleStatus = 0;
                // For example, a frame whose second byte is 3 is released only by an ack whose seq
                // is 3; acks with other sequences are ignored.
                expectedReply = data[1];
                if (writeGattCharacteristic(data)) {
                    // waitForResponse re-enters the same monitor, and wait releases it, so
                    // handleGattResponse can take lock and notify while this thread waits.
                    if (waitForResponse(1000L))
                        return true;

                } else {
                    Log.e(TAG, "writeGattCharacteristic false");
                }
            }
        }//for
        return false;
    }

    /**
     * Clears notified, waits up to timeout ms, and returns whatever a notifier set. A timeout, a
     * notify that leaves the flag false, or a swallowed interrupt all give false.
     */
    public boolean waitForResponse(long timeout) {
        synchronized (lock) {
            notified = false;
            try {
                lock.wait(timeout);
            } catch (Exception e) {
            }
            return notified;
        }
    }

    /**
     * Needs gatt and writeCharacteristic from onServicesDiscovered. The result only says whether
     * the stack accepted the write, and only then is writeStatus set to sending.
     */
    public boolean writeGattCharacteristic(byte[] value) {
        boolean result;


        writeCharacteristic.setValue(value);
        result = gatt.writeCharacteristic(writeCharacteristic);
        if (result) {
            writeStatus = STATE_SENDING;
        }
        Log.i("ble", "bleGatt.writeCharacteristic-" + value.length + ":" + result);
        return result;
    }


    /**
     * UdpClient calls this with the device's reply. The bytes, decoded with the default charset,
     * become result, which onFinish later sends; received stops the resend loops, and the waiter
     * is woken with success.
     */
    @Override
    public void onData(byte[] data) {
        String str = new String(data);
        Log.i("Handler", "Recive Handle Message: [" + str + "]");
        try {
            result = str;
            received = true;
            synchronized (lock) {
                notified = true;
                lock.notify();
            }
        } catch (Exception e) {
            if (callback != null) callback.error(CallbackResults.create(-2, e.getMessage()));
        }
    }

    /**
     * Any status value wakes the waiter as success; the value itself is not checked.
     */
    @Override
    public void onStatus(int status) {
        synchronized (lock) {
            notified = true;
            lock.notify();
        }
    }

    @Override
    public void cleanup() {
        // callback is cleared first so no later step can report. The GATT client is then closed,
        // and Android 10+ unbinds the process and unregisters a still-held network callback, while
        // older versions disconnect the device SSID. Finally any blocked worker is woken with
        // notified true.
        super.cleanup();
        callback = null;
        disconnectGatt();//蓝牙
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {//网络
            if (networkCallback != null) {
                ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                manager.bindProcessToNetwork(null);
                manager.unregisterNetworkCallback(networkCallback);
            }
        } else {
            wifiHelper.disconnect(params.optString("ssid"));
        }
        synchronized (lock) {
            notified = true;
            lock.notify();
        }
    }

    @Override
    public void onProgress(int sent, int total) {
    }

    @Override
    public void onWifiChanged(String action, int state) {
        // Only broadcasts equal to expectedAction wake the waiter, and the wait succeeds only if
        // state equals expectedState, e.g. WIFI_STATE_ENABLED in doTaskViaWifi.
        if (action.equals(this.expectedAction)) {
            synchronized (lock) {
                notified = (state == expectedState);
                lock.notify();
            }
        }
    }

    @Override
    public void onFinish() {
        // result is non-null only after onData, or after a BLE data frame with code 0 or 3; other
        // BLE codes are reported at once and nulled, so they are not sent twice.
        current = null;
        if (result != null && callback != null) callback.success(result);
    }

    public void disconnectGatt() {
        // Returns at once when gatt is already null, so callbacks, the finally block and cleanup
        // can all call it in any order.
        if (gatt == null) return;
        gatt.disconnect();
        gatt.close();
        gatt = null;
    }

    public void runFallback() {
        // On Android 10+ the work goes on asynchronously in the network callback; on older
        // versions it runs here, blocking, and onFinish then reports any result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            configViaNetworkCallback();
        } else {   // 配网指令发送
            doTaskViaWifi();
            wifiHelper.disconnect(params.optString("ssid"));
            onFinish();
        }
    }

    /**
     * Returns false on any failure so run can fall back to Wi-Fi; the finally block disconnects
     * and calls onFinish on every path, including the early returns.
     */
    public boolean connectAndConfigBle() {
        boolean ret = true;
        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }
        Log.d("ble", "-----stop scan");
        try {
            // The device must be in the cached scan list, with its name equal to "ssid" and its
            // address equal to "bleaddr".
            BluetoothDevice target = findTargetDevice();
            if (target == null) {
                Log.d("ble", "-----device is null");
                return false;
            }
            // connectGatt is posted to the UI thread, and its client is kept so disconnectGatt can
            // close it. This thread then blocks until onServicesDiscovered notifies, or for 30 s.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    gatt = target.connectGatt(activity, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                }
            });
            // 等待连接,等待发现服务,只有连接成功，才能继续
            if (!waitForResponse(30000L)) {
                ret = false;
                return ret;
            }
            // 修改mtu,修改成功才能继续
            gatt.requestMtu(247);
            if (!waitForResponse(3000L) || !sendAllFrames()) {
                ret = false;
                return ret;
            }
            Log.e(TAG, "发送配网消息成功");
            // Setting 1 makes handleGattResponse accept data frames; the 30 s wait ends when a
            // result frame wakes it.
            bleStatus = 1;
            if (!waitForResponse(30000L)) {
                Log.e(TAG, "配网超时失败");
                ret = false;
                return ret;
            }
        } finally {
            disconnectGatt();
            onFinish();
        }
        return ret;

    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void configViaNetworkCallback() {
        String ssid = params.optString("ssid");
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {//网络链接成功回调
                Log.d(TAG, "onAvailable: 当前线程：" + Thread.currentThread());
                ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                manager.bindProcessToNetwork(network);
                // sendUdpAndFinish blocks through its resends and a wait of up to 60 s, so it runs
                // off the callback thread.
                new Thread(() -> runConfig(manager)).start();
            }

            @Override
            public void onUnavailable() {//连接不上会回调这里
                if (callback != null) {
                    callback.error(CallbackResults.create(-2, "WIFI连接失败"));
                }
            }

            public final void runConfig(ConnectivityManager manager) {
                Log.d(TAG, "send: 网络绑定");
                sendUdpAndFinish();
                manager.bindProcessToNetwork(null);
                Log.d(TAG, "send: 网络解绑");
                manager.unregisterNetworkCallback(this);
                // Nulled so that cleanup does not unregister this callback again.
                networkCallback = null;
            }
        };
        WifiHelper.bindNetwork(activity, ssid, null, networkCallback);
    }

    @Override
    public void run() {
        try {
            String bleAddr = params.getString("bleaddr");// 蓝牙地址
            if (null == bleAddr || bleAddr.length() <= 0) {
                runFallback();
            } else {
                boolean bRet = connectAndConfigBle();
                if (!bRet) {
                    runFallback();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "run: ", e);
        }
    }

    /**
     * Always reports failure, with a body such as {"rescode":5}; nothing is sent once cleanup has
     * cleared callback.
     */
    public void sendResultCode(int rc) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("rescode", rc);
        } catch (Exception e) {
        }
        if (callback != null) NetUtils.sendResult(callback, false, obj.toString());
    }

    /**
     * Status 1 sends msg as success; any other status sends it as failure.
     */
    public void sendResultMessage(int status, String msg) {
        if (callback == null) return;
        if (status == 1) {//成功
            NetUtils.sendResult(callback, true, msg);
        } else {//失败
            NetUtils.sendResult(callback, false, msg);
        }
    }

    /**
     * Wi-Fi path for versions before Android 10: turn Wi-Fi on, join the device SSID, wait for a
     * 192.168.4.x address, send the message by UDP up to 5 times, then wait up to 60 s for onData.
     * Each failure sends its own error code (-3 to -6) and returns.
     */
    public void doTaskViaWifi() {
        AppManager.getInstance().holdForeground();
        Log.i(TAG, "doTask-----thread=" + this.toString());
        expectedAction = WifiManager.WIFI_STATE_CHANGED_ACTION;   //期望执行哪个操作（for wifi changed only）
        expectedState = WifiManager.WIFI_STATE_ENABLED;   // 期望哪个状态提示
        // Has no overall limit: each pass waits up to 15 s for a Wi-Fi state broadcast through
        // onWifiChanged, then asks again.
        while (!wifiHelper.ensureWifiOn()) {   // 如果没有开启wifi
            waitForResponse(15000L);
        }
        Log.i(TAG, "doTask-----after openWifi");
        try {    // 连接设备的wifi
            String ssid = params.getString("ssid");
            boolean result = wifiHelper.connect(ssid);   // 如果连接wifi失败
            if (!result) {
                if (callback != null) callback.error(CallbackResults.create(-5, "WIFI连接失败"));
                return;
            }

            int i = 0;   // 等待当前连接上的wifi变为目标ssid
            // i is also incremented by the failing check, so 100 failed checks (about 30 s at 300
            // ms) leave i at 101 and trigger the error, while a match on check n leaves i at n,
            // which is at most 100.
            while (i++ < 100 && !ssid.equals(wifiHelper.getCurrentSsid())) { // 判断ssid是否相等
                Thread.sleep(300);
            }
            if (i > 100) {   // 约30秒仍未连上就报错
                if (callback != null) callback.error(CallbackResults.create(-3, "WIFI连接失败33"));
                return;
            }
        } catch (Exception e) {
            if (callback != null) callback.error(CallbackResults.create(-3, e.getMessage()));
            return;
        }
        Log.i(TAG, "-------after connectWifi");
        UdpClient client = null;
        //等待本机获取到设备热点网段的ip，每500毫秒检查一次，最多60次
        int loop = 0;
        // Each pass replaces the UdpClient and checks for a local address in 192.168.4.x, up to 60
        // passes of 500 ms (about 30 s); after the last pass, the loop ends with the last client
        // whatever the address.
        while (loop++ < 60) {
            if (client != null) client.close();
            client = new UdpClient("192.168.4.1", 3333, this);
            String localIp = NetUtils.getLocalIp();   // 本机ip地址
            if (localIp != null && localIp.startsWith("192.168.4.")) break;

            try {
                Thread.sleep(500);
            } catch (Exception e) {
            }
        }
        if (client == null) {
            if (callback != null) callback.error(CallbackResults.create(-6, "WIFI连接超时"));
            return;
        }
        Log.i(TAG, "-------local ip=" + NetUtils.getLocalIp());   // 获取本机ip地址
        try {    // 重复最多发送5次
            byte[] msg = params.getString("message").getBytes();
            int len = 5;
            // Sends at most 5 times, 1.5 s apart, and stops early once onData sets received, which
            // takes up to about 7.5 s before the final wait.
            while (len-- > 0 && !received) {
                try {
                    client.send(msg);
                } catch (Exception e) {
                    Log.e(TAG, "send error: ", e);
                }
                try {
                    Thread.sleep(1500); // 等待1.5秒后再发一次
                } catch (Exception e) {
                    Log.e(TAG, "sleep error: ", e);
                }
            }
            Log.i(TAG, "doTask-----after send udp msg");
            if (!received && !waitForResponse(60000L)) {   // 发送成功后阻塞线程，等待成功结果
                if (callback != null) callback.error(CallbackResults.create(-4, "接收模组数据超时"));
            }
            // 结束udp 发送
            client.close();
        } catch (Exception e) {
            Log.i(TAG, "doTask-----send udp msg error2," + e.getMessage());
            client.close();
            if (callback != null) callback.error(CallbackResults.create(-3, e.getMessage()));
        }
    }

    /**
     * Does nothing below Android 10. It polls every 200 ms, with no limit, until location
     * permission is granted, joins the SSID, pauses 10 s, sends the message 5 times 100 ms apart
     * without checking received, and waits up to 60 s for a reply.
     */
    public void doTaskAfterPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        Log.i(TAG, "-----thread=" + this.toString());
        while (!NetUtils.checkLocationPermission(activity)) {//定位权限检查
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.i(TAG, "-----after requestLocationPermission");

        while (!wifiHelper.ensureWifiOn()) {
            expectedAction = WifiManager.NETWORK_STATE_CHANGED_ACTION;//期望执行哪个操作（for wifi changed only）
            expectedState = 12;//哪个状态提示
            waitForResponse(15000L);
        }
        Log.i(TAG, "-----after openWifi");
        try {
            String ssid = params.getString("ssid");
            boolean result = wifiHelper.connect(ssid);
            if (!result) {
                if (callback != null) callback.error(CallbackResults.create(-2, "WIFI连接失败"));
                return;
            }
            int i = 0;
            while (i++ < 60 && !ssid.equals(wifiHelper.getCurrentSsid())) {
                Thread.sleep(1000);
            }
            // Same counter rule as the 300 ms loop: 60 failed checks at 1 s leave i at 61.
            if (i > 60) {
                if (callback != null) callback.error(CallbackResults.create(-5, "WIFI连接超时"));
                return;
            }
            Thread.sleep(10000);
        } catch (Exception e) {
            if (callback != null) callback.error(CallbackResults.create(-2, e.getMessage()));
            return;
        }
        UdpClient client = new UdpClient("192.168.4.1", 3333, this);
        int len = 5;
        while (len-- > 0) {
            try {
                Thread.sleep(100);
                try {
                    client.send(params.getString("message").getBytes());
                } catch (Exception e) {
                }
            } catch (Exception e) {
                client.close();
                if (callback != null) callback.error(CallbackResults.create(-2, e.getMessage()));
                Log.i("UDP", "UDP CLOSE" + e.getMessage());
                return;
            }
        }
        if (!waitForResponse(60000L)) {
            if (callback != null)
                callback.error(CallbackResults.create(-2, "数据包发送超时"));
        }
        client.close();
    }

    /**
     * 根据name和mac 在list中找到表示终端的 BluetoothDevice
     *
     * @return 找到的设备，找不到时为null
     */
    public BluetoothDevice findTargetDevice() {
        // Returns the first cached device that matches both name and address; a missing key, a
        // missing cache entry or any exception gives null.
        BluetoothDevice selectedDevice = null;
        try {
            String targetName = params.getString("ssid");
            String targetAddr = params.getString("bleaddr");
            List<BluetoothDevice> list = (List<BluetoothDevice>) BaseTask.getCache("bleDevice");
            if (list != null) {
                for (BluetoothDevice item : list) {
                    if (targetName.equals(item.getName()) && targetAddr.equals(item.getAddress())) {
                        selectedDevice = item;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return selectedDevice;
    }

    public void handleGattResponse(byte[] data) {

        // Unparsable data and frame types other than 0 and 1 are dropped. Acks count only while
        // bleStatus is 0 and their seq equals expectedReply, and data frames only while bleStatus
        // is 1.
        Frame frame = FrameParser.parse(data);
        if (frame == null) {
            return;
        }
        switch (frame.getType()) {
            case 0: // 确认包
                if (bleStatus == 0) {// 等待确认状态
                    AckFrame ackFrame = (AckFrame) frame;
                    if (expectedReply == ackFrame.getSeq()) {
                        synchronized (lock) {
                            bleStatus = -1;
                            expectedReply = -1;
                            notified = true;
                            lock.notify();
                        }
                    }
                }
                break;
            case 1: // 数据包
                if (bleStatus == 1) {
                    byte[] value = ((DataFrame) frame).getPayload();
                    String str = new String(value);
                    Log.i("Handler", "Recive Handle Message: [" + str + "]");
                    try {
                        JSONObject jobj = new JSONObject(str);
                        JSONObject jparam = jobj.getJSONObject("params");
                        int nCode = jparam.getInt("code");
                        // The device code is shifted by 4 before it is reported: code 0 reaches
                        // the callback as 4, and code 3 as 7.
                        jparam.put("code", nCode + 4);
                        result = jobj.toString();

                        // Codes 0 and 3 wake connectAndConfigBle, and the result then goes out
                        // through onFinish. Other codes are reported here at once and cleared, so
                        // onFinish does not send them again, and the waiter is woken too, so the
                        // task ends without the Wi-Fi fall-back.
                        if (0 == nCode || 3 == nCode) {//表示配网成功或者继续配网
                            disconnectGatt();
                            synchronized (lock) {
                                notified = true;
                                lock.notify();
                            }
                        } else {
                            sendResultMessage(1, result);
                            result = null;
                            synchronized (lock) {
                                notified = true;
                                lock.notify();
                            }
                        }
                    } catch (Exception e) {
                        // A payload that is not valid JSON, or has no params.code, is still sent
                        // as success, with the parse error appended.
                        sendResultMessage(1, str + "--" + e.getMessage());
                    }
                }
                //配网结果
                break;
        }
    }

    /**
     * Used by the Android 10+ path: up to 3 sends 1.5 s apart, stopping once received, then a wait
     * of up to 60 s if no reply came, and onFinish reports the result. A missing "message" key
     * closes the client, disconnects the SSID and sends error -2 without calling onFinish.
     */
    public void sendUdpAndFinish() {
        UdpClient client = new UdpClient("192.168.4.1", 3333, this);
        try {
            String message = params.getString("message");
            byte[] msg = message.getBytes();
            int len = 3;
            while (len-- > 0 && !received) {
                try {
                    client.send(msg);
                } catch (Exception e) {
                    Log.e(TAG, "send error: ", e);
                }
                try {
                    Thread.sleep(1500); // 等待1.5秒后再发一次
                } catch (Exception e) {
                    Log.e(TAG, "sleep error: ", e);
                }
            }
            if (!received && !waitForResponse(60000L)) {
                if (callback != null)
                    callback.error(CallbackResults.create(-2, "数据包发送超时"));
            }
            client.close();
            onFinish();
        } catch (Exception e) {
            client.close();
            wifiHelper.disconnect(params.optString("ssid"));
            if (callback != null) callback.error(CallbackResults.create(-2, e.getMessage()));
            Log.i("UDP", "UDP CLOSE" + e.getMessage());
        }
    }
}
