/*
 * Drives MainActivity under Robolectric through the Bridge helper, calling jsBridgePlugin actions
 * by name and checking their JSON answers against shadowed Android services. Each test builds its
 * own Bridge and sets shadow state such as Wi-Fi, Bluetooth, location providers or permissions
 * before the call that reads it. Started activities are checked through the activity's shadow.
 * Actions that answer later, such as changeWifi or a permission prompt, are started with exec and
 * collected with await, while immediate ones use call.
 */
package com.privilin.xp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.privilin.xp.plugins.jsbridge.jsBridgePlugin;
import com.privilin.xp.test.Bridge;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The service worker controller shadow is installed so that the Cordova activity can start under
 * Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = com.privilin.xp.test.ShadowServiceWorkerController.class)
public class MainActivityTest {

    @Test
    public void startsAndAnswersPhoneState() throws Exception {
        Bridge b = new Bridge();
        // launchUrl is a protected field of CordovaActivity, so it is read by reflection on that
        // class rather than on MainActivity.
        assertEquals("https://localhost/index.html", Bridge.field(CordovaActivity.class, b.activity, "launchUrl"));
        assertEquals("1.0.0", Bridge.json(b.call("getAppVersion", "[{}]")).getString("data"));
        assertEquals(java.util.Locale.getDefault().toLanguageTag(), Bridge.json(b.call("getLocaleLanguage", "[]")).getString("data"));

        WifiManager wifi = (WifiManager) b.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        assertFalse(Bridge.json(b.call("getWiFiEnabled", "[]")).getBoolean("data"));

        // The answer follows the default adapter's shadowed enabled flag: enabled gives 0 and
        // disabled gives -1.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals(0, Bridge.json(b.call("getBleState", "[]")).getInt("data"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(-1, Bridge.json(b.call("getBleState", "[]")).getInt("data"));
    }

    @Test
    public void currentSsidAndChangeWifi() throws Exception {
        Bridge b = new Bridge();
        // Before any connection info is shadowed, the plugin finds no SSID and the result is an
        // error.
        assertFalse(Bridge.ok(b.call("getCurrentWiFiSSID", "[]")));

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        WifiManager wifi = (WifiManager) b.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        assertEquals("HomeNet", Bridge.json(b.call("getCurrentWiFiSSID", "[]")).getString("data"));

        // changeWifi opens the Wi-Fi settings and answers once the app is back in front
        String id = b.exec("changeWifi", "[{}]");
        // Waits up to 5 s for the plugin's static waitForResume flag, because changeWifi sets it
        // from work that may run after exec has returned.
        long end = System.currentTimeMillis() + 5000;
        while (!jsBridgePlugin.waitForResume && System.currentTimeMillis() < end) Thread.sleep(10);
        // No answer may arrive within 600 ms while the app has not come back to the front.
        assertNull(b.await(id, 600));
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(b.activity).getNextStartedActivity().getAction());
        // Pausing and then resuming the activity is what makes the pending changeWifi call answer
        // with the current SSID.
        b.controller.pause().resume();
        assertEquals("HomeNet", Bridge.json(b.await(id, 5000)).getString("data"));
    }

    @Test
    public void locationEnabledAsksForThePermission() throws Exception {
        Bridge b = new Bridge();
        LocationManager lm = (LocationManager) b.activity.getSystemService(Context.LOCATION_SERVICE);
        String id = b.exec("getLocationEnabled", "[{}]");
        ShadowActivity.PermissionsRequest req = shadowOf(b.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, req.requestedPermissions[0]);
        // -1 is PackageManager.PERMISSION_DENIED, and a denial makes getLocationEnabled answer -2.
        b.activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{-1});
        assertEquals(-2, Bridge.json(b.await(id, 5000)).getInt("data"));

        // Once the permission is granted, the answer comes straight from the GPS provider: -1 when
        // it is off and 0 when it is on.
        shadowOf(b.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals(-1, Bridge.json(b.call("getLocationEnabled", "[{}]")).getInt("data"));
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals(0, Bridge.json(b.call("getLocationEnabled", "[{}]")).getInt("data"));
    }

    @Test
    public void settingsClipboardAndExit() throws Exception {
        Bridge b = new Bridge();
        ShadowActivity shadow = shadowOf(b.activity);
        // The location page opens this app's details screen, addressed by a package: URI, rather
        // than a location screen.
        assertTrue(Bridge.ok(b.call("openSettings", "[{\"page\":\"location\"}]")));
        Intent i = shadow.getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", i.getAction());
        assertEquals("package:com.privilin.xp", i.getDataString());
        b.call("openSettings", "[{\"page\":\"wifi\"}]");
        assertEquals("android.settings.WIFI_SETTINGS", shadow.getNextStartedActivity().getAction());
        b.exec("openLocationSettings", "[{}]");
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadow.getNextStartedActivity().getAction());

        // The code field is 200 on success, and a missing text argument gives an error result with
        // code -1.
        assertEquals(200, Bridge.json(b.call("copyToClip", "[{\"text\":\"abc\"}]")).getInt("code"));
        ClipboardManager cm = (ClipboardManager) b.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("abc", cm.getPrimaryClip().getItemAt(0).getText().toString());
        PluginResult r = b.call("copyToClip", "[{}]");
        assertFalse(Bridge.ok(r));
        assertEquals(-1, Bridge.json(r).getInt("code"));

        // exitApp finishes the activity, which is checked without awaiting any answer.
        b.exec("exitApp", "[{}]");
        assertTrue(b.activity.isFinishing());
    }

    @Test
    public void fixedAnswers() throws Exception {
        Bridge b = new Bridge();
        // getMessage returns the JSON-encoded form of a string message, so an empty string answer
        // arrives as two quote characters.
        assertEquals("\"\"", b.call("manualConnectDeviceAp", "[{}]").getMessage());
        // getStrMessage gives the raw string, which here holds a JSON object whose data.devIp
        // field is fixed.
        assertEquals("192.168.1.10", new org.json.JSONObject(b.call("getDeviceIp", "[{}]").getStrMessage()).getJSONObject("data").getString("devIp"));
    }

    @Test
    public void bridgeOnlyForPrivateHttpPages() {
        jsBridgePlugin p = new Bridge().plugin();
        for (String url : new String[]{"http://10.0.0.2/a", "http://172.16.1.1/", "http://172.31.255.255:8080/x", "http://192.168.4.1/"}) {
            assertEquals(url, Boolean.TRUE, p.shouldAllowBridgeAccess(url));
        }
        for (String url : new String[]{"http://172.32.0.1/", "http://8.8.8.8/", "http://example.com/", "http://10.0.0.256/", "http://1a.0.0.1/"}) {
            assertEquals(url, Boolean.FALSE, p.shouldAllowBridgeAccess(url));
        }
        // For the app's own https page the plugin returns null, which in Cordova means it leaves
        // the decision to the other plugins and the default rules.
        assertNull(p.shouldAllowBridgeAccess("https://localhost/index.html"));
    }
}
