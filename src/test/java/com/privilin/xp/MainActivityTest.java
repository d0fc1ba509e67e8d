package com.privilin.xp;

import static org.junit.Assert.*;

import com.privilin.xp.test.Bridge;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = com.privilin.xp.test.ShadowServiceWorkerController.class)
public class MainActivityTest {

    @Test
    public void startsAndAnswersThroughPluginManager() throws Exception {
        Bridge b = new Bridge();
        assertEquals("https://localhost/index.html", Bridge.field(org.apache.cordova.CordovaActivity.class, b.activity, "launchUrl"));
        PluginResult r = b.call("getAppVersion", "[{}]");
        assertTrue(Bridge.ok(r));
        assertEquals("1.0.0", Bridge.json(r).getString("data"));
    }
}
