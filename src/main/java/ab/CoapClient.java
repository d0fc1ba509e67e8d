/*
 * Runs CoAP requests and observations for the web page over one shared Californium UDP endpoint.
 * Every call builds a fresh client through client(), which creates the endpoint on first use.
 * requestCoap answers once, while onCoap keeps its callback open and stores the observe relation
 * under the url so endCoap can cancel it. closeCoap destroys the endpoint and forgets all
 * relations, and the next call builds a new endpoint.
 */
package ab;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.eclipse.californium.core.CoapHandler;
import org.eclipse.californium.core.CoapObserveRelation;
import org.eclipse.californium.core.CoapResponse;
import org.eclipse.californium.core.coap.CoAP;
import org.eclipse.californium.core.coap.Request;
import org.eclipse.californium.core.config.CoapConfig;
import org.eclipse.californium.core.network.CoapEndpoint;
import org.eclipse.californium.elements.config.Configuration;
import org.eclipse.californium.elements.config.UdpConfig;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import util.CallbackResults;

/*
 * 页面的 CoAP：args {"url", "method", "payload", "timeout"(ms)}；观察按 url 记
 * */
public class CoapClient {
    private static final String TAG = "CoapClient";
    /**
     * Created lazily by client() and reset by closeCoap; both are synchronized on the class, so
     * creation and teardown do not interleave.
     */
    private static CoapEndpoint endpoint;
    private static final Map<String, CoapObserveRelation> relations = new ConcurrentHashMap<>();

    private static synchronized org.eclipse.californium.core.CoapClient client(JSONObject args) {
        if (endpoint == null) {
            // The config modules are registered before the Configuration is created so that its
            // standard values include the CoAP and UDP settings.
            CoapConfig.register();
            UdpConfig.register();
            endpoint = CoapEndpoint.builder().setConfiguration(Configuration.createStandardWithoutFile()).build();
        }
        // The timeout is in milliseconds and defaults to 5000 when args has none.
        return new org.eclipse.californium.core.CoapClient(args.optString("url"))
                .setEndpoint(endpoint).setTimeout(args.optLong("timeout", 5000));
    }

    private static JSONObject result(CoapResponse r) throws Exception {
        // The response code is flattened to class times 100 plus detail, so 2.05 Content becomes
        // 205 and 4.04 Not Found becomes 404.
        return CallbackResults.resultWithObject(200, "OK", new JSONObject()
                .put("code", r.getCode().codeClass * 100 + r.getCode().codeDetail).put("payload", r.getResponseText()));
    }

    private static JSONObject error(Exception e) {
        Log.e(TAG, "coap", e);
        return CallbackResults.result(-1, String.valueOf(e.getMessage()));
    }

    public static void requestCoap(JSONObject args, CallbackContext callback) {
        try {
            // The method name must match a CoAP.Code constant such as GET or POST; any other value
            // makes valueOf throw, and the catch reports it.
            Request req = new Request(CoAP.Code.valueOf(args.optString("method", "GET")));
            if (args.has("payload")) req.setPayload(args.getString("payload"));
            // advanced blocks until a response arrives or the timeout passes, and returns null on
            // timeout, which is reported as its own error.
            CoapResponse r = client(args).advanced(req);
            if (r == null) callback.error(CallbackResults.result(-1, "timeout"));
            else callback.success(result(r));
        } catch (Exception e) {
            callback.error(error(e));
        }
    }

    public static void onCoap(JSONObject args, CallbackContext callback) {
        try {
            // A second onCoap for the same url replaces the stored relation, so endCoap only
            // reaches the latest one.
            relations.put(args.optString("url"), client(args).observe(new CoapHandler() {
                public void onLoad(CoapResponse r) {
                    try {
                        PluginResult p = new PluginResult(PluginResult.Status.OK, result(r));
                        // Kept open so every notification reaches the same page callback.
                        p.setKeepCallback(true);
                        callback.sendPluginResult(p);
                    } catch (Exception e) {
                        // A failure while building one notification is only logged, so the
                        // observation goes on.
                        error(e);
                    }
                }

                public void onError() {
                    callback.error(CallbackResults.result(-1, "observe failed"));
                }
            }));
        } catch (Exception e) {
            callback.error(error(e));
        }
    }

    // 下一个通知被 RST，服务器随之删掉观察者
    public static void endCoap(JSONObject args, CallbackContext callback) {
        // Removing first means a second endCoap for the same url gets the not observed error.
        CoapObserveRelation rel = relations.remove(args.optString("url"));
        if (rel == null) callback.error(CallbackResults.result(-1, "not observed"));
        else {
            rel.reactiveCancel();
            callback.success(CallbackResults.result(200, "OK"));
        }
    }

    public static synchronized void closeCoap(JSONObject args, CallbackContext callback) {
        // Relations are dropped from the map here rather than cancelled one by one.
        relations.clear();
        if (endpoint != null) endpoint.destroy();
        // Setting null makes the next client() register the modules and build a new endpoint.
        endpoint = null;
        callback.success(CallbackResults.result(200, "OK"));
    }
}
