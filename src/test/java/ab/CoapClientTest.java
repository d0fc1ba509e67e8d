/*
 * Exercises the plugin's CoAP actions against a real Californium server on a loopback port. The
 * server's observable resource "r" answers GET with its value; on POST it stores the text, answers
 * CHANGED and notifies its observers. The single test runs in order: a plain GET, then an
 * observation opened with onCoap that gets one notification per POST. endCoap stops that
 * observation and closeCoap stops all of them. The requests are then made to fail, once the server
 * is gone and once with a malformed URL.
 */
package ab;

import static org.junit.Assert.*;

import com.privilin.xp.test.Bridge;

import java.net.InetSocketAddress;

import org.apache.cordova.PluginResult;
import org.eclipse.californium.core.*;
import org.eclipse.californium.core.coap.CoAP;
import org.eclipse.californium.core.config.CoapConfig;
import org.eclipse.californium.core.network.CoapEndpoint;
import org.eclipse.californium.core.server.resources.CoapExchange;
import org.eclipse.californium.elements.config.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = com.privilin.xp.test.ShadowServiceWorkerController.class)
public class CoapClientTest {
    Bridge b = new Bridge();
    String url;

    /**
     * more is spliced into the JSON argument right after the url, so it must start with a comma; a
     * failed call yields null instead of the data.
     */
    String req(String more) throws Exception {
        PluginResult r = b.call("requestCoap", "[{\"url\":\"" + url + "\"" + more + "}]");
        return Bridge.ok(r) ? Bridge.json(r).getString("data") : null;
    }

    String post(String v) throws Exception {
        return req(",\"method\":\"POST\",\"payload\":\"" + v + "\"");
    }

    /**
     * Reads the payload of the next result on the observation's callback, waiting up to five
     * seconds.
     */
    String next(String id) throws Exception {
        // a second result arrives only on a kept callback
        return Bridge.json(b.await(id, 5000)).getJSONObject("data").getString("payload");
    }

    @Test
    public void coapJobs() throws Exception {
        // Both configuration modules are registered before the standard configuration is created,
        // so that it holds their definitions.
        CoapConfig.register();
        UdpConfig.register();
        Configuration c = Configuration.createStandardWithoutFile();
        CoapServer srv = new CoapServer(c);
        // Port 0 lets the system pick a free port, which is read back below to build the url.
        srv.addEndpoint(CoapEndpoint.builder().setConfiguration(c).setInetSocketAddress(new InetSocketAddress("127.0.0.1", 0)).build());
        srv.add(new CoapResource("r") {
            String v = "0";
            { setObservable(true); }
            public void handleGET(CoapExchange ex) { ex.respond(v); }
            public void handlePOST(CoapExchange ex) { v = ex.getRequestText(); ex.respond(CoAP.ResponseCode.CHANGED, v); changed(); }
        });
        srv.start();
        url = "coap://127.0.0.1:" + srv.getEndpoints().get(0).getAddress().getPort() + "/r";
        String u = "[{\"url\":\"" + url + "\"}]";
        // GET answers 2.05, reported as code 205; the POST below answers 2.04, reported as 204.
        assertEquals("{\"code\":205,\"payload\":\"0\"}", req(""));
        String obs = b.exec("onCoap", u);
        assertEquals("0", next(obs));
        assertEquals("{\"code\":204,\"payload\":\"1\"}", post("1"));
        assertEquals("1", next(obs));
        assertTrue(Bridge.ok(b.call("endCoap", u)));
        post("2");
        // After endCoap, the POST of "2" must bring no notification within 300 ms. A second
        // endCoap then fails because nothing is observed any more.
        assertNull(b.await(obs, 300));
        assertFalse(Bridge.ok(b.call("endCoap", u)));
        obs = b.exec("onCoap", u);
        assertEquals("2", next(obs));
        assertTrue(Bridge.ok(b.call("closeCoap", "[{}]")));
        // closeCoap stops observations, but plain requests still succeed.
        assertNotNull(post("3"));
        assertNull(b.await(obs, 300));
        srv.destroy();
        // With the server destroyed, the request gives up after its 1000 ms timeout and fails.
        assertNull(req(",\"timeout\":1000"));
        url = "no url";
        assertNull(req(""));
    }
}
