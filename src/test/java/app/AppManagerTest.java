/*
 * Checks AppManager's device, cloud and page actions through the plugin Bridge. Before each test,
 * the static LocalStore helper and AppManager's page map are reset by reflection, so every test
 * opens a fresh database and starts with no registered pages. toDevice uses loopback UDP sockets
 * as devices, and toCloud uses a JDK HttpServer that echoes the request body. pages checks that a
 * pushed message reaches a registered page callback.
 */
package app;

import static org.junit.Assert.*;

import com.privilin.xp.test.Bridge;
import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import qa.LocalStore;
import qa.MessagesTest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = com.privilin.xp.test.ShadowServiceWorkerController.class)
public class AppManagerTest {
    private Bridge b;

    @Before
    public void setUp() {
        // Without this reset, the helper from an earlier test would keep using that test's
        // application context and database.
        Bridge.setStatic(LocalStore.class, "helper", null);
        Bridge.setStatic(AppManager.class, "pages", new ConcurrentHashMap<>());
        b = new Bridge();
    }

    private PluginResult send(DatagramSocket device) {
        // The arguments are relaxed JSON, with single quotes and unquoted keys, which org.json
        // accepts.
        return b.call("toDevice", "[{ip:'127.0.0.1',port:" + device.getLocalPort() + ",msg:'ping'}]");
    }

    @Test
    public void toDevice() throws Exception {
        InetAddress lo = InetAddress.getLoopbackAddress();
        try (DatagramSocket device = new DatagramSocket(0, lo); DatagramSocket silent = new DatagramSocket(0, lo)) {
            // The device socket echoes exactly one datagram back to its sender, and then its
            // thread ends.
            new Thread(() -> {
                DatagramPacket p = new DatagramPacket(new byte[64], 64);
                try {
                    device.receive(p);
                    device.send(p);
                } catch (Exception e) {
                }
            }).start();
            assertEquals("ping", Bridge.json(send(device)).getString("data"));
            PluginResult r = send(silent);
            // The silent socket never answers, so the call fails with code -4.
            assertFalse(Bridge.ok(r));
            assertEquals(-4, Bridge.json(r).getInt("code"));
            // Only the socket that replied was stored, so the device list has a single entry with
            // that socket's port.
            assertEquals("{\"devices\":[{\"ip\":\"127.0.0.1\",\"port\":" + device.getLocalPort() + "}]}",
                    b.call("loadUserDevice", "[{}]").getStrMessage());
        }
    }

    @Test
    public void toCloud() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            byte[] body = x.getRequestBody().readAllBytes();
            // Echoes the request body, with status 500 for /fail and 200 for any other path.
            x.sendResponseHeaders(x.getRequestURI().getPath().equals("/fail") ? 500 : 200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        String url = "[{url:'http://127.0.0.1:" + server.getAddress().getPort();
        assertEquals("{\"a\":1}", Bridge.json(b.call("toCloud", url + "/ok',data:{a:1}}]")).getString("data"));
        PluginResult r = b.call("toCloud", url + "/fail',data:'x'}]");
        assertFalse(Bridge.ok(r));
        // A failing HTTP status is reported as the result's code.
        assertEquals(500, Bridge.json(r).getInt("code"));
        server.stop(0);
    }

    @Test
    public void pages() throws Exception {
        String page = b.exec("registerCallback", "[{pageId:'home'}]");
        MessagesTest.push(b, "alarm", "a1");
        PluginResult r = b.await(page, 2000);
        // The page's callback is kept open, so each pushed message can reach it.
        assertTrue(r.getKeepCallback());
        assertEquals("a1", Bridge.json(r).getJSONObject("data").getString("content"));
        b.exec("unregisterCallback", "[{pageId:'home'}]");
        MessagesTest.push(b, "alarm", "a2");
        // After unregistering, a second push must not reach the page within 200 ms.
        assertNull(b.await(page, 200));
    }
}
