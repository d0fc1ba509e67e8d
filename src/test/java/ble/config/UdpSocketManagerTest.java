/*
 * Takes one UDP socket managed by the plugin through its whole life against a loopback peer:
 * create, send, receive, error reporting, then close. createUdpSocket returns the socket id as
 * data, and every later call passes that id through the s argument prefix.
 */
package ble.config;

import static org.junit.Assert.*;

import com.privilin.xp.test.Bridge;

import java.net.*;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = com.privilin.xp.test.ShadowServiceWorkerController.class)
public class UdpSocketManagerTest {

    @Test
    public void socketJobs() throws Exception {
        Bridge b = new Bridge();
        DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        peer.setSoTimeout(5000);
        // s is left open so that each call can append its own fields and then close the object and
        // the array.
        String to = ",\"ip\":\"127.0.0.1\",\"port\":", s = "[{\"socket\":\"" + Bridge.json(b.call("createUdpSocket", "[{}]")).getString("data") + "\"";
        assertTrue(Bridge.ok(b.call("sendUdpMessage", s + ",\"msg\":\"hi\"" + to + peer.getLocalPort() + "}]")));
        DatagramPacket p = new DatagramPacket(new byte[9], 9);
        peer.receive(p);
        assertEquals("hi", new String(p.getData(), 0, p.getLength()));
        String rx = b.exec("receiveUdpMessage", s + "}]");
        for (String m : new String[]{"a", "b"}) {
            // Sends only the first byte of each message, the single letter.
            peer.send(new DatagramPacket(m.getBytes(), 1, p.getSocketAddress()));
            assertEquals(m, Bridge.json(b.await(rx, 5000)).getJSONObject("data").getString("msg"));
        }
        // a failed send, retried: both run on the pool
        String err = b.exec("onUdpError", s + "}]");
        PluginResult e = null;
        for (int i = 0; i < 50 && e == null; i++) {
            // Port 70000 lies outside the 0–65535 range, so each send fails. The error callback
            // may only arrive on a later try, hence up to 50 attempts with a 100 ms wait each.
            assertFalse(Bridge.ok(b.call("sendUdpMessage", s + ",\"msg\":\"x\"" + to + "70000}]")));
            e = b.await(err, 100);
        }
        assertFalse(Bridge.ok(e));
        assertTrue(Bridge.ok(b.call("closeUdp", s + "}]")));
        // Closing the socket also ends the receive callback with a success result.
        assertTrue(Bridge.ok(b.await(rx, 5000)));
        // A second close of the same id returns code -1.
        assertEquals(-1, Bridge.json(b.call("closeUdp", s + "}]")).getInt("code"));
        peer.close();
    }
}
