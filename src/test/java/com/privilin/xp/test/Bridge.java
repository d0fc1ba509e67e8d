/*
 * Starts MainActivity through a Robolectric controller and reaches Cordova's private webview,
 * plugin manager and message queue by reflection. exec sends an action to jsBridgePlugin under a
 * new callback id. await then runs the main looper, moves queued native-to-JS messages into a
 * local list and returns the first one that matches the id. Static state from earlier tests is
 * cleared before the activity starts. Reflection failures surface as AssertionError.
 */
package com.privilin.xp.test;

import com.privilin.xp.MainActivity;
import com.privilin.xp.plugins.jsbridge.jsBridgePlugin;

import ble.config.BaseTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import util.WifiHelper;

/** Starts MainActivity as Android does and calls jsBridgePlugin through its PluginManager, as cordova.exec would. */
public class Bridge {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final CordovaWebView webView;
    public final PluginManager pluginManager;
    private final NativeToJsMessageQueue queue;
    /**
     * Pairs of callback id and PluginResult that have been drained from the queue but not yet
     * claimed by an await.
     */
    private final List<Object[]> received = new ArrayList<>();
    /**
     * Counter for callback ids, so ids are unique within one Bridge: jsBridgePlugin1,
     * jsBridgePlugin2 and so on.
     */
    private int nextId;

    public Bridge() {
        // Each test has a new Android application: forget what the last one kept in static fields
        setStatic(WifiHelper.class, "instance", null);
        // Static state from a previous test is cleared before setup so that MainActivity starts as
        // if freshly installed.
        BaseTask.current = null;
        BaseTask.cache.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = (CordovaWebView) field(CordovaActivity.class, activity, "appView");
        pluginManager = webView.getPluginManager();
        // The queue is read directly so that results can be collected without a real WebView page.
        queue = (NativeToJsMessageQueue) field(CordovaWebViewImpl.class, webView, "nativeToJsMessageQueue");
        // In this mode messages stay in the queue until they are pulled, which lets drain take
        // them.
        queue.setBridgeMode(0); // the page polls, as with cordova.js's polling mode
    }

    public jsBridgePlugin plugin() {
        return (jsBridgePlugin) pluginManager.getPlugin("jsBridgePlugin");
    }

    /** cordova.exec(ok, fail, "jsBridgePlugin", action, args): answers the callback id. */
    public String exec(String action, String argsJson) {
        String id = "jsBridgePlugin" + (++nextId);
        pluginManager.exec("jsBridgePlugin", action, id, argsJson);
        return id;
    }

    /** The next result sent to callbackId within timeoutMs, or null. */
    public PluginResult await(String callbackId, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Runs tasks posted to the main thread, so results that plugins deliver there reach
            // the queue before it is drained.
            ShadowLooper.idleMainLooper();
            drain();
            // Only the first matching result is removed, so repeated awaits on a keepCallback id
            // return its answers in order. Results for other ids wait for their own await.
            for (Iterator<Object[]> it = received.iterator(); it.hasNext(); ) {
                Object[] m = it.next();
                if (callbackId.equals(m[0])) {
                    it.remove();
                    return (PluginResult) m[1];
                }
            }
            // The deadline is checked only after one full pass, so a zero or negative timeout
            // still collects what is already queued.
            if (System.currentTimeMillis() > end) return null;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait like a timeout, returning null.
                return null;
            }
        }
    }

    /** exec, then the first result within 10 s. */
    public PluginResult call(String action, String argsJson) {
        return await(exec(action, argsJson), 10000);
    }

    /** The result's message as the page receives a JSON object. */
    public static JSONObject json(PluginResult r) throws Exception {
        return new JSONObject(r.getMessage());
    }

    public static boolean ok(PluginResult r) {
        // getStatus returns the status as an int, so it is compared with the ordinal of OK.
        return r.getStatus() == PluginResult.Status.OK.ordinal();
    }

    /**
     * Copies each queued message's callback id and result into received, then empties the queue so
     * that no message is taken twice.
     */
    private void drain() {
        @SuppressWarnings("unchecked")
        List<Object> pending = (List<Object>) field(NativeToJsMessageQueue.class, queue, "queue");
        // The queue's own methods lock on the queue object, so holding that lock keeps plugin
        // threads from adding while the list is copied and cleared.
        synchronized (queue) {
            for (Object m : pending) {
                Class<?> c = m.getClass();
                received.add(new Object[]{field(c, m, "jsPayloadOrCallbackId"), field(c, m, "pluginResult")});
            }
            pending.clear();
        }
    }

    public static void setStatic(Class<?> c, String name, Object value) {
        try {
            // getDeclaredField does not search superclasses, so c must be the class that declares
            // the field. A null target selects the static field.
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads a possibly private field declared on c itself, so callers pass the declaring class,
     * such as CordovaActivity for appView.
     */
    public static Object field(Class<?> c, Object o, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
