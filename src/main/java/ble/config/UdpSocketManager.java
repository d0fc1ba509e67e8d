package ble.config;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public class UdpSocketManager {
    public static void createSocket(CallbackContext callback) { throw new UnsupportedOperationException("todo"); }
    public static void send(String id, String msg, String ip, int port, CallbackContext callback) { throw new UnsupportedOperationException("todo"); }
    public static void receive(String id, CallbackContext callback) { throw new UnsupportedOperationException("todo"); }
    public static void onError(String id, CallbackContext callback) { throw new UnsupportedOperationException("todo"); }
    public static void close(String id, CallbackContext callback) { throw new UnsupportedOperationException("todo"); }
    public static JSONObject errorResult(int code, String msg) { throw new UnsupportedOperationException("todo"); }
}
