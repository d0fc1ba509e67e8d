/*
 * Starts the app under Robolectric and runs one jsBridgePlugin action, named by system properties,
 * printing every answer sent to its callback until the last one or the deadline.
 */
package com.privilin.xp;

import com.privilin.xp.test.Bridge;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app and calls one plugin action, printing each answer (see README):
 * mvn -q test -Dtest=RunAction -Daction=getAppVersion -Dargs='[{}]' [-Dwait=10]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = com.privilin.xp.test.ShadowServiceWorkerController.class)
public class RunAction {

    @Test
    public void run() {
        Bridge b = new Bridge();
        String id = b.exec(System.getProperty("action", "getAppVersion"), System.getProperty("args", "[{}]"));
        // The deadline is "wait" seconds from now, defaulting to 10, and each await gets only the
        // time left before it.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("wait", 10);
        PluginResult r;
        while ((r = b.await(id, end - System.currentTimeMillis())) != null) {
            System.out.println((Bridge.ok(r) ? "success: " : "error: ") + r.getMessage());
            // An answer without keepCallback is the final one for this callback id, so the loop
            // stops.
            if (!r.getKeepCallback()) return;
        }
        System.out.println("no more answers");
    }
}
