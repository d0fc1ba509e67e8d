/*
 * Cordova's main activity hands itself to AppManager when created, and clears the plugin's
 * waitForResume flag each time it comes back to the front.
 */
package com.privilin.xp;

import android.os.Bundle;

import com.privilin.xp.plugins.jsbridge.jsBridgePlugin;

import org.apache.cordova.CordovaActivity;

import app.AppManager;

public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the page loads, so plugin calls from the page already find the activity.
        AppManager.getInstance().activity = this;
        loadUrl(launchUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // changeWifi waits for the app to come back in front before it reads the SSID
        jsBridgePlugin.waitForResume = false;
    }
}
