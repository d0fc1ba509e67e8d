/*
 * Drives ConfigDeviceApTask's Wi-Fi and BLE provisioning, with Robolectric shadows in place of the
 * radios. The GATT connection interceptor swaps in a proxy callback that queues the connection,
 * MTU and write answers in radio instead of delivering them. playDevice releases one step at a
 * time, and only while the task thread sleeps in a timed wait, so each answer arrives after the
 * task has started waiting. taskState() finds that thread by the connectAndConfigBle frame in its
 * stack. network() fetches the ConnectivityManager requests that the task files when it falls back
 * to the device's access point. The tests cover listing device APs, BLE configuration with acks
 * and result codes, stopping, the AP path over UDP, connectWifi, Wi-Fi broadcasts and the frame
 * codec.
 */
package ble.config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.wifi.WifiManager;

import com.privilin.xp.test.Bridge;

import java.net.*;
import java.util.*;
import java.util.concurrent.FutureTask;

import org.apache.cordova.*;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import app.BleUuids;
import codec.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = com.privilin.xp.test.ShadowServiceWorkerController.class)
public class ConfigDeviceApTaskTest {
    /**
     * Argument prefix for the BLE device XP_B; each test appends the message and closes the string
     * and the array.
     */
    static final String BLE = "[{ssid:'XP_B',bleaddr:'AA:BB:CC:DD:EE:01',message:'";
    Bridge b;
    /**
     * Shared deadline: playDevice and network() fail the test once it has passed.
     */
    long end = System.currentTimeMillis() + 20000;
    BluetoothDevice dev = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:01");
    BluetoothGattService svc = new BluetoothGattService(BleUuids.SERVICE_UUID, 0);
    BluetoothGatt gatt;
    BluetoothGattCallback app;
    /**
     * A synchronized list, since it is filled from GATT callbacks and drained by playDevice.
     */
    List<Runnable> radio = new Vector<>(); // the device's answers
    /**
     * Collects the payload of every acknowledged frame, to compare with the message that was sent.
     */
    StringBuilder got = new StringBuilder();
    /**
     * When false, the device ignores the task's writes and never acks them.
     */
    boolean acks = true;

    @Before
    public void setUp() {
        b = new Bridge();
        shadowOf(dev).setName("XP_B");
        svc.addCharacteristic(new BluetoothGattCharacteristic(BleUuids.WRITE_UUID, 8, 0));
        svc.addCharacteristic(new BluetoothGattCharacteristic(BleUuids.NOTIFY_UUID, 16, 0));
        shadowOf(dev).setGattConnectionInterceptor(g -> {
            gatt = g;
            // Keeps the task's own callback so that the proxy and deviceSends() can call into it.
            app = shadowOf(g).getGattCallback();
            shadowOf(g).addDiscoverableService(svc);
            shadowOf(g).setGattCallback(new BluetoothGattCallback() {
                // Service discovery passes straight through; only the answers below are held back.
                public void onServicesDiscovered(BluetoothGatt g, int s) { app.onServicesDiscovered(g, s); }
                public void onMtuChanged(BluetoothGatt g, int m, int s) { radio.add(() -> app.onMtuChanged(g, m, s)); }
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) { radio.add(() -> app.onCharacteristicWrite(g, c, s)); }
            });
            // The connection itself is queued too, so it is the first step that playDevice
            // releases.
            radio.add(() -> app.onConnectionStateChange(g, 0, BluetoothProfile.STATE_CONNECTED));
        });
    }

    @Test
    public void listsDevicesAndConfiguresOverBle() throws Exception {
        List<android.net.wifi.ScanResult> aps = new ArrayList<>();
        for (String s : new String[]{"XP_A", "XP_B", "Home"}) aps.add(ShadowScanResult.newInstance(s, "", "", 0, 0));
        shadowOf(util.WifiHelper.getInstance(b.activity).wifiManager).setScanResults(aps);
        BluetoothDevice lamp = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:02");
        shadowOf(lamp).setName("Lamp");
        for (BluetoothDevice d : new BluetoothDevice[]{dev, lamp})
            shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new android.bluetooth.le.ScanResult(d, null, 0, 0));
        PluginResult r = b.call("listDeviceAp", "[{ssidKey:'XP_'}]");
        // Home has no XP_ in its name and is dropped. XP_B is paired with the BLE device of the
        // same name, XP_A has none so its bleaddr is empty, and Lamp is not listed.
        assertEquals("[{\"ssid\":\"XP_A\",\"bleaddr\":\"\"},{\"ssid\":\"XP_B\",\"bleaddr\":\"AA:BB:CC:DD:EE:01\"}]", r.getMessage());
        // Without ssidKey the call fails.
        assertFalse(Bridge.ok(b.call("listDeviceAp", "[{}]")));
        b.plugin().filterWifiScanResults(new JSONObject("{ssidKey:'XP_'}"), new CallbackContext("f", b.webView));
        assertEquals(2, new JSONArray(b.await("f", 5000).getStrMessage()).length());

        // 300 characters exceed one frame's 241-byte payload, so they go out as two frames, each
        // acked before the result is sent.
        String msg = new String(new char[300]).replace('\0', 'm'); // two frames
        String id = b.exec("connectDeviceAp", BLE + msg + "'}]");
        while ((r = b.await(id, 0)) == null) playDevice("{\"params\":{\"code\":0}}");
        // The device answers code 0, and the plugin reports code 4 in params.
        assertEquals(4, new JSONObject(r.getStrMessage()).getJSONObject("params").getInt("code"));
        // The payloads of both frames, joined, rebuild the full message.
        assertEquals(msg, got.toString());

        // another code is the answer too: sent once, and the task ends with no fall-back
        id = b.exec("connectDeviceAp", BLE + "m'}]");
        while ((r = b.await(id, 0)) == null) playDevice("{\"params\":{\"code\":1}}");
        assertEquals(5, new JSONObject(r.getStrMessage()).getJSONObject("params").getInt("code"));
        end = System.currentTimeMillis() + 1000;
        while (taskState() != null) assertTrue(System.currentTimeMillis() < end);
        // No network request is left behind, which shows that no AP fall-back happened.
        assertTrue(shadowOf(b.activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void stopConfigClosesGattAndEndsWaits() throws Exception {
        // The device is placed in BaseTask.cache under bleDevice, since no BLE scan result is set
        // up in this test.
        BaseTask.cache.put("bleDevice", Collections.singletonList(dev));
        BluetoothGattService ours = svc;
        // Discovery then finds only an unrelated service.
        svc = new BluetoothGattService(UUID.randomUUID(), 0); // a device without the service
        b.exec("connectDeviceAp", BLE + "m'}]");
        while (shadowOf(b.activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty()) playDevice(null);
        assertTrue(shadowOf(gatt).isClosed()); // before the fall-back
        svc = ours;

        b.exec("connectDeviceAp", BLE + "m'}]");
        while (((ConfigDeviceApTask) BaseTask.current).bleStatus != 1) playDevice(null);
        b.exec("stopConfig", "[]"); // in the 30 s wait for the result
        // Stopping closes the GATT, and the task thread must then finish within 500 ms.
        assertTrue(shadowOf(gatt).isClosed());
        end = System.currentTimeMillis() + 500;
        while (taskState() != null) assertTrue(System.currentTimeMillis() < end);
    }

    @Test
    public void configuresOverDeviceAp() throws Exception {
        // The device socket below listens on this address at port 3333; the property is cleared in
        // finally, so later tests run without it.
        System.setProperty("xp.device.address", "127.0.0.1");
        try (DatagramSocket device = new DatagramSocket(3333, InetAddress.getByName("127.0.0.1"))) {
            device.setSoTimeout(5000);
            // a BLE device that never acks: falls back to the AP, which fails
            BaseTask.cache.put("bleDevice", Collections.singletonList(dev));
            acks = false;
            String id = b.exec("connectDeviceAp", BLE + "cfg'}]");
            while (shadowOf(b.activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty()) playDevice(null);
            // The first request is kept so that network() can skip it when looking for the next
            // one.
            NetworkCallback gone = network(null);
            gone.onUnavailable();
            // An unavailable network ends the call with code -2.
            assertEquals(-2, Bridge.json(b.await(id, 5000)).getInt("code"));

            // An empty bleaddr sends the task straight to the access point path.
            id = b.exec("connectDeviceAp", "[{ssid:'XP_A',bleaddr:'',message:'cfg'}]");
            network(gone).onAvailable(ShadowNetwork.newInstance(7));
            DatagramPacket p = new DatagramPacket(new byte[64], 64);
            device.receive(p);
            assertEquals("cfg", new String(p.getData(), 0, p.getLength()));
            // The reply is exactly 10 bytes, the length of {"code":0}, and it comes back unchanged
            // as the result.
            device.send(new DatagramPacket("{\"code\":0}".getBytes(), 10, p.getSocketAddress()));
            assertEquals("{\"code\":0}", b.await(id, 5000).getStrMessage());
        } finally {
            System.clearProperty("xp.device.address");
        }
    }

    @Test
    public void connectWifiAnswersNetworkState() throws Exception {
        String id = b.exec("connectWifi", "[{ssid:'home',password:'12345678'}]");
        network(null).onAvailable(ShadowNetwork.newInstance(3));
        assertTrue(Bridge.ok(b.await(id, 5000)));
        id = b.exec("connectWifi", "[{ssid:'home'}]"); // the first unregisters its request
        network(null).onUnavailable();
        assertEquals(-2, Bridge.json(b.await(id, 5000)).getInt("code"));
        // A call without ssid fails.
        assertFalse(Bridge.ok(b.call("connectWifi", "[{}]")));
    }

    @Test
    public void wifiBroadcastWakesTheTask() throws Exception {
        // The task is created directly, outside any plugin call.
        ConfigDeviceApTask t = (ConfigDeviceApTask) ConfigDeviceApTask.create(b.activity, new JSONObject(), null);
        t.expectedAction = WifiManager.WIFI_STATE_CHANGED_ACTION;
        t.expectedState = WifiManager.WIFI_STATE_ENABLED;
        FutureTask<Boolean> wait = new FutureTask<>(() -> t.waitForResponse(5000));
        new Thread(wait).start();
        // The broadcast is sent again until the wait ends, so the outcome does not depend on
        // whether waitForResponse had started listening.
        while (!wait.isDone()) {
            b.activity.sendBroadcast(new Intent(t.expectedAction).putExtra(WifiManager.EXTRA_WIFI_STATE, t.expectedState));
            b.await("", 10);
        }
        assertTrue(wait.get());
    }

    @Test
    public void frameCodec() {
        // 500 characters at 241 payload bytes per frame need three frames, the last one at index
        // 2.
        byte[] last = FrameEncoder.splitMsgIntoFrames(new String(new char[500])).get(2);
        // The first three bytes are the header, and the fourth is the first payload character, a
        // NUL.
        assertArrayEquals(new byte[]{1, 2, 3, 0}, Arrays.copyOf(last, 4));
        // The last frame holds 500 - 2 * 241 = 18 payload bytes plus a 3-byte header, 21 bytes in
        // all.
        assertEquals(500 - 2 * (244 - 3) + 3, last.length);
        // A one-byte input and a three-byte input starting with 7 both parse to null.
        assertNull(FrameParser.parse(new byte[]{0}));
        assertNull(FrameParser.parse(new byte[]{7, 0, 1}));
    }

    /** The device's next step, while the task waits. */
    void playDevice(String result) {
        assertTrue(System.currentTimeMillis() < end);
        b.await("", 0);
        // Answers are given only while the task thread is in a timed wait, so none can arrive
        // before the task is ready for it.
        if (taskState() != Thread.State.TIMED_WAITING) return;
        ConfigDeviceApTask t = (ConfigDeviceApTask) BaseTask.current;
        // The last bytes the task wrote; w[1] is compared with the reply the task expects and is
        // echoed back in the ack.
        byte[] w = t.gatt == null ? null : shadowOf(gatt).getLatestWrittenBytes();
        // Queued GATT answers go first, one per call. Then frames are acked while bleStatus is 0,
        // and the result, behind a three-byte header, is sent once bleStatus is 1.
        if (!radio.isEmpty()) radio.remove(0).run();
        else if (acks && t.bleStatus == 0 && t.expectedReply == w[1]) {
            // The payload starts after the 3-byte frame header.
            got.append(new String(w, 3, w.length - 3));
            deviceSends(new byte[]{0, w[1]});
        } else if (t.bleStatus == 1 && result != null && t.gatt != null) deviceSends(("\1\0\1" + result).getBytes());
    }

    void deviceSends(byte[] value) {
        BluetoothGattCharacteristic c = svc.getCharacteristic(BleUuids.NOTIFY_UUID);
        c.setValue(value);
        // Notifies the task as if the notify characteristic's value had changed.
        app.onCharacteristicChanged(gatt, c);
    }

    /**
     * Returns the state of the thread running connectAndConfigBle, or null when no thread is
     * inside it, which means the task has ended.
     */
    static Thread.State taskState() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
            if (Arrays.toString(e.getValue()).contains("connectAndConfigBle")) return e.getKey().getState();
        return null;
    }

    /** The app's network request, other than old. */
    NetworkCallback network(NetworkCallback old) throws Exception {
        // Copies the callback list before iterating, because the task may add or remove requests
        // meanwhile, and polls every 10 ms until a callback other than old appears.
        while (true) {
            for (NetworkCallback c : new ArrayList<>(shadowOf(b.activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()))
                if (c != old) return c;
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
