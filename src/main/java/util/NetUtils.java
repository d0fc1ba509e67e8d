/*
 * Small static helpers for the networking code: hex dumping bytes, answering a Cordova callback by
 * a success flag, finding the device's IPv4 address and checking fine-location permission. They
 * share no state.
 */
package util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.apache.cordova.CallbackContext;

public class NetUtils {

    public static String toHex(byte[] data) {
        if (data == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // %02X prints each byte as two uppercase hex digits and negative bytes as their
            // unsigned value, so {10, -1} gives "0A FF" once trim() drops the last space.
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }

    public static void sendResult(CallbackContext callback, boolean ok, String msg) {
        if (ok) {
            callback.success(msg);
        } else {
            callback.error(msg);
        }
    }

    /**
     * 本机的IPv4地址，没有时为null
     */
    public static String getLocalIp() {
        try {
            // Returns the first IPv4 address of the first interface that is up and not loopback,
            // in the order the system lists them. Any exception, including a null interface list,
            // ends in null.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr instanceof Inet4Address) return addr.getHostAddress();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean checkLocationPermission(Activity activity) {
        // Checks only fine location, so a grant of coarse location alone gives false.
        return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
