/*
 * Holds the app-wide state the plugin needs and does the device and cloud I/O for the page.
 * MainActivity stores itself in activity, which holdForeground needs. toDevice and toCloud each
 * run on a new thread and answer their Cordova callback once, with a result or an error. Pages
 * register a kept callback under their page ID, and dispatchMessage pushes every push message to
 * all of them.
 */
package app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

import qa.LocalStore;
import util.CallbackResults;

public class AppManager {
    private static final String TAG = "AppManager";
    /**
     * Set by MainActivity.onCreate; it must be set before holdForeground is called.
     */
    public Activity activity;
    private static final AppManager instance = new AppManager();
    // 页面ID -> 页面保留的回调，推送消息发给它们
    private static Map<String, CallbackContext> pages = new ConcurrentHashMap<>();

    public static AppManager getInstance() { return instance; }

    // 手机连设备热点时（Q以前）把本应用留在前台
    public void holdForeground() {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Uses the activity's own task ID, so this app's task is the one moved to the front.
        am.moveTaskToFront(activity.getTaskId(), 0);
    }

    // UDP发 msg 到 ip:port，回复设备的应答；几秒内无应答则报错
    public void toDevice(JSONObject params, CallbackContext callback) {
        new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                String ip = params.getString("ip");
                int port = params.getInt("port");
                byte[] msg = params.getString("msg").getBytes(StandardCharsets.UTF_8);
                // Connecting the socket means only datagrams from ip:port are received below, so a
                // packet from another host is not taken as the reply.
                socket.connect(InetAddress.getByName(ip), port);
                // Receive waits at most three seconds; when the time runs out, control goes to the
                // SocketTimeoutException branch with code -4.
                socket.setSoTimeout(3000);
                socket.send(new DatagramPacket(msg, msg.length));
                // Replies longer than 1500 bytes are cut to the buffer size.
                DatagramPacket reply = new DatagramPacket(new byte[1500], 1500);
                socket.receive(reply);
                // The device address is saved only after the device has answered.
                LocalStore.saveUserDevice(ip, port);
                callback.success(CallbackResults.resultWithString(200, "OK",
                        new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8)));
            } catch (SocketTimeoutException e) {
                callback.error(CallbackResults.result(-4, "接收设备数据超时"));
            } catch (Exception e) {
                Log.e(TAG, "toDevice: ", e);
                callback.error(CallbackResults.result(-1, String.valueOf(e.getMessage())));
            }
        }).start();
    }

    // POST data 到 url，回复响应体；非2xx时报错带状态码
    public void toCloud(JSONObject params, CallbackContext callback) {
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(params.getString("url")).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    // A missing data key sends an empty body.
                    out.write(params.optString("data").getBytes(StandardCharsets.UTF_8));
                }
                int status = conn.getResponseCode();
                // Integer division groups status codes by the hundred: 204 / 100 = 2 succeeds,
                // while 404 / 100 = 4 fails with code 404.
                if (status / 100 != 2) {
                    callback.error(CallbackResults.result(status, "HTTP " + status));
                } else {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream in = conn.getInputStream()) {
                        byte[] buf = new byte[4096];
                        // Reads in 4 KB chunks until read returns -1 at the end of the stream.
                        for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
                    }
                    // The body bytes are collected first and decoded once as UTF-8, so a
                    // multi-byte character split across chunks is not broken.
                    callback.success(CallbackResults.resultWithString(200, "OK", body.toString("UTF-8")));
                }
                conn.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "toCloud: ", e);
                callback.error(CallbackResults.result(-1, String.valueOf(e.getMessage())));
            }
        }).start();
    }

    public void registerCallback(String pageId, CallbackContext callback) {
        // Registering again under the same page ID replaces the earlier callback.
        pages.put(pageId, callback);
    }

    public void unregisterCallback(String pageId) {
        pages.remove(pageId);
    }

    public void dispatchMessage(JSONObject message) {
        for (CallbackContext cb : pages.values()) {
            // Each page gets its own PluginResult, kept open, so the page goes on receiving later
            // messages.
            PluginResult result = new PluginResult(PluginResult.Status.OK, CallbackResults.resultWithObject(200, "OK", message));
            result.setKeepCallback(true);
            cb.sendPluginResult(result);
        }
    }
}
