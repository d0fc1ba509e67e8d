/*
 * Gives the page numbered UDP sockets it can send on, read from and close. createSocket registers
 * a socket under a fresh numeric ID. send, receive and onError look the socket up and answer with
 * a no socket error when it is gone. receive loops on one kept callback until the socket fails.
 * close removes and shuts the socket, so a pending receive sees it closed and ends with a closed
 * result instead of an error. Failures also reach the listener registered by onError.
 */
package ble.config;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import util.CallbackResults;

/*
 * 页面的 UDP socket：id -> DatagramSocket
 * */
public class UdpSocketManager {
    private static final String TAG = "UdpSocketManager";
    private static final Map<String, DatagramSocket> sockets = new ConcurrentHashMap<>();
    private static final Map<String, CallbackContext> errors = new ConcurrentHashMap<>();
    /**
     * IDs start at 1 and are not reused while the process runs.
     */
    private static final AtomicInteger ids = new AtomicInteger();

    public static void createSocket(CallbackContext callback) {
        try {
            String id = String.valueOf(ids.incrementAndGet());
            // The socket binds to a free local port chosen by the system.
            sockets.put(id, new DatagramSocket());
            callback.success(CallbackResults.resultWithString(200, "OK", id));
        } catch (Exception e) {
            callback.error(errorResult(-1, e.getMessage()));
        }
    }

    public static void send(String id, String msg, String ip, int port, CallbackContext callback) {
        DatagramSocket socket = get(id, callback);
        if (socket == null) return;
        try {
            // The message is encoded with the platform default charset.
            byte[] data = msg.getBytes();
            socket.send(new DatagramPacket(data, data.length, new InetSocketAddress(ip, port)));
            callback.success(CallbackResults.result(200, "OK"));
        } catch (Exception e) {
            fail(id, e, callback);
        }
    }

    // 收到 socket 关闭为止
    public static void receive(String id, CallbackContext callback) {
        DatagramSocket socket = get(id, callback);
        if (socket == null) return;
        // 65507 bytes is the largest UDP payload over IPv4, so no datagram is cut short; the same
        // buffer is reused for every packet.
        byte[] buf = new byte[65507];
        try {
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                // Every packet goes out on the same kept callback, and its text is decoded from
                // the received length only.
                keep(callback, PluginResult.Status.OK, CallbackResults.resultWithObject(200, "OK", new JSONObject()
                        .put("msg", new String(buf, 0, p.getLength()))
                        .put("ip", p.getAddress().getHostAddress()).put("port", p.getPort())));
            }
        } catch (Exception e) {
            // close shuts the socket, which makes receive throw; that case ends the stream with
            // success instead of an error.
            if (socket.isClosed()) callback.success(CallbackResults.result(200, "closed"));
            else fail(id, e, callback);
        }
    }

    public static void onError(String id, CallbackContext callback) {
        // Only an existing socket can get an error listener, one per ID; a second call replaces
        // the first.
        if (get(id, callback) != null) errors.put(id, callback);
    }

    public static void close(String id, CallbackContext callback) {
        DatagramSocket socket = sockets.remove(id);
        if (socket == null) callback.error(errorResult(-1, "no socket " + id));
        else {
            errors.remove(id);
            socket.close();
            callback.success(CallbackResults.result(200, "OK"));
        }
    }

    public static JSONObject errorResult(int code, String msg) {
        return CallbackResults.result(code, msg);
    }

    private static DatagramSocket get(String id, CallbackContext callback) {
        DatagramSocket socket = sockets.get(id);
        if (socket == null) callback.error(errorResult(-1, "no socket " + id));
        return socket;
    }

    // 也交给该 socket 的 onError callback
    private static void fail(String id, Exception e, CallbackContext callback) {
        Log.e(TAG, "socket " + id, e);
        JSONObject err = errorResult(-1, String.valueOf(e.getMessage()));
        CallbackContext cb = errors.get(id);
        // Kept open so the listener can receive later errors too.
        if (cb != null) keep(cb, PluginResult.Status.ERROR, err);
        callback.error(err);
    }

    private static void keep(CallbackContext cb, PluginResult.Status status, JSONObject obj) {
        PluginResult r = new PluginResult(status, obj);
        r.setKeepCallback(true);
        cb.sendPluginResult(r);
    }
}
