/*
 * Exposes native Android features to the Cordova web page through one plugin: execute maps each
 * action name to a handler, and most handlers take the first argument as a JSON object and reject
 * a null one. A handler then either answers at once or submits its work to Cordova's thread pool.
 * Replies go back through the CallbackContext, mostly built by CallbackResults as a code plus
 * message and payload, where 200 means success and negative codes mark failures, often still sent
 * on the success channel. Device setup, UDP, CoAP, message storage, push aliases and third-party
 * login are passed on to helper classes. A few static fields carry state between calls, such as
 * waitForResume for the Wi‑Fi settings round trip and JPUSHID as a growing request sequence, while
 * shouldAllowBridgeAccess limits which pages may use the bridge at all.
 */
package com.privilin.xp.plugins.jsbridge;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import ab.CoapClient;

import cn.jpush.android.api.JPushInterface;

import com.privilin.xp.receiver.MyReceiver;

import util.CallbackResults;
import fb.RingtoneHelper;
import fb.UpdateHelper;
import util.WifiHelper;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.AppManager;
import pa.ThirdPartyHelper;

import qa.LocalStore;

import ble.config.BaseTask;
import ble.config.ConfigDeviceApTask;
import ble.config.ConnectWifiTask;
import ble.config.ListDeviceApTask;
import ble.config.UdpSocketManager;

public class jsBridgePlugin extends CordovaPlugin {
    /**
     * Key of the boolean stored in the default shared preferences once the user accepts the
     * policy; userAgreedToPrivacyPolicy writes it as true.
     */
    public static final String USER_AGREED_TO_PRIVACY_POLICY = "UserAgreedToPrivacyPolicy";
    public static final int REQUEST_CODE_ACCESS_FINE_LOCATION = 1139;
    /**
     * Request code passed with the fine-location permission request in getLocationEnabled; the
     * answer arrives in that method's anonymous onRequestPermissionResult.
     */
    public static final int REQUEST_CODE_FINE_LOCATION_PERMISSION = 1144;
    /**
     * Shared across threads: changeWifi sets it true and its pool thread polls it every 500 ms.
     * Nothing in this class sets it false, so the poll ends only when other code clears it.
     */
    public static boolean waitForResume = true;
    public static String aliasName = "";
    /**
     * Sequence number for push requests; logout post-increments it twice per call, so each request
     * gets a distinct number, e.g. starting at 1 the alias deletion uses 1 and the tag cleanup
     * uses 2, leaving 3 for the next call.
     */
    public static int JPUSHID = 1;

    public jsBridgePlugin() {
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("listDeviceAp")) {
            this.listDeviceAp(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("connectDeviceAp")) {
            this.connectDeviceAp(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("connectWifi")) {
            this.connectWifi(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("manualConnectDeviceAp")) {
            this.manualConnectDeviceAp(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("toDevice")) {
            this.toDevice(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("toCloud")) {
            this.toCloud(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("registerCallback")) {
            this.registerCallback(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("unregisterCallback")) {
            this.unregisterCallback(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("loadUserDevice")) {
            this.loadUserDevice(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("getDeviceIp")) {
            this.getDeviceIp(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("checkUpdate")) {
            this.checkUpdate(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("sendUdpMessage")) {
            this.sendUdpMessage(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("receiveUdpMessage")) {
            this.receiveUdpMessage(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("closeUdp")) {
            this.closeUdp(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("onUdpError")) {
            this.onUdpError(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("createUdpSocket")) {
            this.createUdpSocket(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("requestCoap")) {
            this.requestCoap(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("onCoap")) {
            this.onCoap(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("endCoap")) {
            this.endCoap(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("closeCoap")) {
            this.closeCoap(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("changeWifi")) {
            this.changeWifi(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("hasNewMessage")) {
            this.hasNewMessage(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("getMessage")) {
            this.getMessage(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("readMessage")) {
            this.readMessage(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("delMessage")) {
            this.delMessage(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("setAlias")) {
            this.setAlias(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("copyToClip")) {
            this.copyToClip(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("getConfig")) {
            this.getConfig(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("updateConfig")) {
            this.updateConfig(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("thirdPartyLogin")) {
            this.thirdPartyLogin(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("getSystemRingtones")) {
            this.getSystemRingtones(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("playSystemRingtone")) {
            this.playSystemRingtone(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("stopSystemRingtone")) {
            this.stopSystemRingtone(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("getCurrentWiFiSSID")) {
            // No argument is read here, so a call with an empty argument array is accepted.
            this.getCurrentWiFiSSID(null, callbackContext);
            return true;
        } else if (action.equals("getBleState")) {
            this.getBleState(null, callbackContext);
            return true;
        } else if (action.equals("openSettings")) {
            // Passes the whole array because openSettings tolerates a missing or non-object first
            // element.
            this.openSettings(args, callbackContext);
            return true;
        } else if (action.equals("socialShare")) {
            this.socialShare(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("logout")) {
            this.logout(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("getAppVersion")) {
            this.getAppVersion(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("getLocationEnabled")) {
            this.getLocationEnabled(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("openLocationSettings")) {
            this.openLocationSettings(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("userAgreedToPrivacyPolicy")) {
            this.userAgreedToPrivacyPolicy(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("exitApp")) {
            this.exitApp(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("getInstalledApplications")) {
            this.getInstalledApplications(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("setLanguage")) {
            // Passes the array so the language can be a plain string at index 0.
            this.setLanguage(args, callbackContext);
            return true;
        } else if (action.equals("getWiFiEnabled")) {
            this.getWiFiEnabled(args, callbackContext);
            return true;
        } else if (action.equals("stopConfig")) {
            this.stopConfig(args, callbackContext);
            return true;
        } else if (action.equals("getLocaleLanguage")) {
            this.getLocaleLanguage(args, callbackContext);
            return true;
        } else if (action.equals("clearCache")) {
            // Takes no options; only the callback is needed.
            this.clearCache(callbackContext);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves the query to Cordova's thread pool so the local storage read does not block the thread
     * that called execute; a null options object is rejected at once.
     */
    public final void getMessage(JSONObject options, CallbackContext callbackContext) {
        if (options != null) {
            this.cordova.getThreadPool().submit(() -> this.queryMessages(options, callbackContext));
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }

    }

    /**
     * Chooses the query from which key is present, checking msgType first, so options carrying
     * both msgType and ids are answered by type and ids is ignored. For msgType, an empty or
     * missing limit (optString yields an empty string) reads all messages of that type, and any
     * other limit string is passed unchanged to the limited query. With neither key the call
     * fails.
     */
    public final void queryMessages(JSONObject options, CallbackContext callbackContext) {
        if (options.has("msgType")) {
            String msgType = options.optString("msgType");
            callbackContext.success(CallbackResults.resultWithArray(200, "OK",
                    TextUtils.isEmpty(options.optString("limit"))
                            ? LocalStore.getMessages(this.cordova.getContext(), msgType)
                            : LocalStore.getMessagesWithLimit(this.cordova.getContext(), msgType, options.optString("limit"))));
        } else if (options.has("ids")) {
            String ids = null;

            try {
                ids = options.getString("ids");
            } catch (Exception e) {
            }

            callbackContext.success(CallbackResults.resultWithArray(200, "OK", LocalStore.getMessagesByIds(this.cordova.getContext(), ids)));
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }

    }

    /**
     * Captures the activity on the calling thread, then builds the ringtone list on a pool thread.
     */
    public final void getSystemRingtones(JSONObject args, CallbackContext callbackContext) {
        Activity context = this.cordova.getActivity();
        this.cordova.getThreadPool().submit(() -> listRingtones(callbackContext, context));
    }

    /**
     * Answers synchronously with the Wi‑Fi radio state as a boolean payload; the WifiManager is
     * taken from the application context rather than the activity.
     */
    public final void getWiFiEnabled(JSONArray args, CallbackContext callbackContext) {
        WifiManager wifiManager = (WifiManager)this.cordova.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        JSONObject obj = CallbackResults.resultWithBoolean(200, "", wifiManager.isWifiEnabled());
        callbackContext.success(obj);
    }

    /**
     * Static so the pool lambda needs only the callback and the activity; the helper's result is
     * wrapped in a JSONArray and returned with code 200.
     */
    public static void listRingtones(final CallbackContext callbackContext, Activity context) {
        callbackContext.success(CallbackResults.resultWithArray(200, "", new JSONArray(RingtoneHelper.getRingtones(context))));
    }

    /**
     * Reads the unread-message summary on the pool and returns the object from LocalStore as the
     * payload with code 200.
     */
    public final void hasNewMessage(JSONObject options, CallbackContext callbackContext) {
        this.cordova.getThreadPool().submit(new Runnable() {
            public void run() {
                JSONObject obj = LocalStore.hasNewMessage(jsBridgePlugin.this.cordova.getContext());
                callbackContext.success(CallbackResults.resultWithObject(200, "OK", obj));
            }
        });
    }

    /**
     * Opens the system Wi‑Fi settings and, on a pool thread, waits for the flag to clear before
     * reporting the SSID connected at that point. The callback is answered only after the wait
     * ends, so the page receives the network name read after the trip to settings, not the one
     * from before it.
     */
    public final void changeWifi(JSONObject options, final CallbackContext callbackContext) {
        if (options != null) {
            this.cordova.getThreadPool().submit(new Runnable() {
                public void run() {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    jsBridgePlugin.this.cordova.getActivity().startActivity(intent);
                    // Raised after launching settings; the loop below holds this pool thread until
                    // another component sets it back to false.
                    jsBridgePlugin.waitForResume = true;

                    // Wait until waitForResume is cleared, then report the SSID picked by the user
                    while(jsBridgePlugin.waitForResume) {
                        try {
                            // Polls twice a second; an interrupt is only logged and the loop keeps
                            // waiting.
                            Thread.sleep(500L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Read after the wait, so the result reflects the network chosen in settings.
                    String wifiName = WifiHelper.getCurrentSsid(jsBridgePlugin.this.cordova.getActivity());
                    JSONObject obj = CallbackResults.resultWithString(200, "OK", wifiName);
                    callbackContext.success(obj);
                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }

    }

    /**
     * Finishes the activity hosting the web view; no callback reply is sent.
     */
    public final void exitApp(JSONObject options, CallbackContext callbackContext) {
        this.cordova.getActivity().finish();
    }

    /**
     * Wraps the activity and web view in weak references before queueing, so the queued task does
     * not keep them reachable on its own. The work runs on the UI thread because WebView methods
     * must be called there.
     */
    public final void clearCache(final CallbackContext callbackContext) {
        final WeakReference<Activity> activity = new WeakReference<>(this.cordova.getActivity());
        final WeakReference<CordovaWebView> webView = new WeakReference<>(this.webView);
        this.cordova.getActivity().runOnUiThread(() -> clearCacheAndReply(activity, webView, callbackContext));
    }

    /**
     * Either reference may have been cleared by the time this runs, and then the helper receives
     * null for it; once the helper returns, the reply is always code 200.
     */
    public static void clearCacheAndReply(WeakReference<Activity> weakActivity, WeakReference<CordovaWebView> weakWebView, CallbackContext callbackContext) {
        UpdateHelper.clearCache(weakActivity.get(), weakWebView.get());
        callbackContext.success(CallbackResults.result(200, ""));
    }

    /**
     * Persists the consent flag with apply, which writes to disk asynchronously, then notifies
     * ThirdPartyHelper with the activity; no reply is sent to the page.
     */
    public final void userAgreedToPrivacyPolicy(JSONObject options, CallbackContext callbackContext) {
        PreferenceManager.getDefaultSharedPreferences(this.cordova.getActivity()).edit().putBoolean(USER_AGREED_TO_PRIVACY_POLICY, true).apply();
        ThirdPartyHelper.onPrivacyAgreed(this.cordova.getActivity());
    }

    /**
     * Looks up the app's own package with flags 0 and returns its versionName; a
     * NameNotFoundException becomes an error reply and is logged.
     */
    public final void getAppVersion(JSONObject options, CallbackContext callbackContext) {
        try {
            String packageName = this.cordova.getActivity().getPackageName();
            PackageManager pm = this.cordova.getActivity().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            callbackContext.success(CallbackResults.resultWithString(200, "", pi.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            callbackContext.error("getAppVersion error");
            e.printStackTrace();
        }

    }

    /**
     * Requires type; text is read with getString, so a missing text throws JSONException and the
     * page gets the share error rather than a share without text.
     */
    public final void socialShare(JSONObject options, final CallbackContext callbackContext) {
        if (options.has("type")) {
            try {
                ThirdPartyHelper.share(this.cordova.getActivity(), options.getString("type"), options.getString("text"));
                callbackContext.success(CallbackResults.result(200, ""));
            } catch (JSONException e) {
                e.printStackTrace();
                callbackContext.error("share error");
            }
        } else {
            callbackContext.error("type == null");
        }

    }

    /**
     * Called from thirdPartyLogin's pool task; ThirdPartyHelper receives the callback and sends
     * the reply itself.
     */
    public final void loginThirdParty(JSONObject args, CallbackContext callbackContext) {
        ThirdPartyHelper.login(args, callbackContext, this.cordova.getActivity());
    }

    /**
     * Creates the device-AP listing task, submits it to the pool and then hands the task its own
     * Future, so the task holds a handle to its running execution. Because the Future is set only
     * after submit returns, the task may already be running when it receives it.
     */
    public final void listDeviceAp(JSONObject params, final CallbackContext callbackContext) {
        if (params != null) {
            BaseTask task = ListDeviceApTask.create(this.cordova, params, callbackContext);
            Future<?> future = this.cordova.getThreadPool().submit(task);
            task.setFuture(future);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }

    }

    public final void filterWifiScanResults(JSONObject params, final CallbackContext callbackContext) {
        if (params != null) {
            this.cordova.getThreadPool().submit(new Runnable() {
                public void run() {
                    List<ScanResult> scanResults;

                    try {
                        scanResults = WifiHelper.getInstance(jsBridgePlugin.this.cordova.getContext()).getScanResults();
                    } catch (Throwable e) {
                        callbackContext.success(e.getMessage());
                        return;
                    }

                    WifiManager wifiManager = WifiHelper.getInstance(jsBridgePlugin.this.cordova.getContext()).wifiManager;
                    WifiInfo info = wifiManager.getConnectionInfo();
                    if (scanResults == null) {
                        callbackContext.success("list null");
                    } else {
                        JSONArray result = new JSONArray();

                        ScanResult scanResult;
                        try {
                            String ssidKey = params.getString("ssidKey");
                            Iterator<ScanResult> results = scanResults.iterator();

                            while(results.hasNext()) {
                                scanResult = results.next();
                                if (scanResult.SSID.startsWith(ssidKey)) {
                                    JSONObject obj = new JSONObject();
                                    obj.put("devName", "dev_" + scanResult.SSID);
                                    obj.put("ssid", scanResult.SSID);
                                    if (info.getLinkSpeed() > 0) {
                                        obj.put("cssid", info.getSSID().replace("\"", ""));
                                    } else {
                                        obj.put("cssid", scanResults.get(0).SSID);
                                    }

                                    result.put(obj);
                                }
                            }
                        } catch (Exception e) {
                            callbackContext.success(e.getMessage());
                            return;
                        }

                        callbackContext.success(result.toString());
                    }
                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }

    }

    /**
     * Reads cached devices synchronously on the calling thread and returns them as a JSON string
     * rather than a CallbackResults object; any exception becomes an error carrying its message.
     * The content of args is never read, only checked for null.
     */
    public final void loadUserDevice(JSONObject args, CallbackContext callbackContext) {
        if (args != null) {
            try {
                JSONObject cachedDevices = LocalStore.loadUserDevices(null);
                callbackContext.success(cachedDevices.toString());
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }

    }

    /**
     * Removes the push alias and the tags, each with its own sequence number from JPUSHID, then
     * logs out of third-party accounts; no reply is sent.
     */
    public final void logout(JSONObject args, CallbackContext callbackContext) {
        JPushInterface.deleteAlias(this.cordova.getContext(), JPUSHID++);
        JPushInterface.cleanTags(this.cordova.getContext(), JPUSHID++);
        ThirdPartyHelper.logout();
    }

    public final void manualConnectDeviceAp(JSONObject params, final CallbackContext callbackContext) {
        if (params != null) {
            callbackContext.success("");
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }

    }

    /**
     * Same submit-then-setFuture pattern as listDeviceAp, with a ConnectWifiTask built from the
     * activity and params.
     */
    public final void connectWifi(JSONObject params, final CallbackContext callbackContext) {
        if (params != null) {
            BaseTask task = ConnectWifiTask.create(this.cordova.getActivity(), params, callbackContext);
            Future<?> future = this.cordova.getThreadPool().submit(task);
            task.setFuture(future);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }

    }

    /**
     * Same submit-then-setFuture pattern as listDeviceAp, with a ConfigDeviceApTask built from the
     * activity and params.
     */
    public final void connectDeviceAp(JSONObject params, final CallbackContext callbackContext) {
        if (params != null) {
            BaseTask task = ConfigDeviceApTask.create(this.cordova.getActivity(), params, callbackContext);
            Future<?> future = this.cordova.getThreadPool().submit(task);
            task.setFuture(future);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }

    }

    /**
     * Passes the call to the AppManager singleton, which owns the reply; null params are rejected
     * here, so the manager never receives them.
     */
    public final void toDevice(JSONObject params, final CallbackContext callbackContext) {
        if (params != null) {
            AppManager.getInstance().toDevice(params, callbackContext);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }

    }

    /**
     * Passes the call to the AppManager singleton, which owns the reply; null params are rejected
     * here.
     */
    public final void toCloud(JSONObject params, final CallbackContext callbackContext) {
        if (params != null) {
            AppManager.getInstance().toCloud(params, callbackContext);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }

    }

    /**
     * Hands the callback to AppManager under pageId and sends no reply here, leaving the callback
     * open for AppManager to use later. A missing pageId makes getString throw, and the page gets
     * the exception message as an error.
     */
    public final void registerCallback(JSONObject params, final CallbackContext callbackContext) {
        if (params != null) {
            try {
                String pageId = params.getString("pageId");
                AppManager.getInstance().registerCallback(pageId, callbackContext);
                return;
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }

    }

    /**
     * Removes the callback registered under pageId; success sends no reply, and only a missing
     * pageId produces an error.
     */
    public final void unregisterCallback(JSONObject params, final CallbackContext callbackContext) {
        if (params != null) {
            try {
                String pageId = params.getString("pageId");
                AppManager.getInstance().unregisterCallback(pageId);
                return;
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }

    }

    public final void getDeviceIp(JSONObject args, final CallbackContext callbackContext) {
        if (args != null) {
            this.cordova.getThreadPool().submit(new Runnable() {
                public void run() {
                    JSONObject obj = new JSONObject();
                    JSONObject data = new JSONObject();

                    try {
                        data.put("devId", "dev01");
                        data.put("devIp", "192.168.1.10");
                        obj.put("code", 200);
                        obj.put("data", data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    callbackContext.success(obj.toString());
                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }

    }

    /**
     * Reads four optional fields, each an empty string when absent, and starts the update check;
     * the result arrives asynchronously through the lambda. Note the argument order: the checkMd5
     * value goes in the second position and the token in the third.
     */
    public final void checkUpdate(JSONObject args, final CallbackContext callbackContext) {
        String model = args.optString("model");
        String token = args.optString("token");
        String checkFile = args.optString("checkMd5");
        String downloadUrl = args.optString("downloadUrl");
        UpdateHelper updateHelper = new UpdateHelper(this.cordova.getActivity());
        updateHelper.checkUpdate(model, checkFile, token, downloadUrl, url -> this.replyUpdateUrl(callbackContext, url));
    }

    /**
     * Turns the URL from the update check into a reply: a null or empty URL becomes an error
     * object with code -1 and a fixed message, and any other URL becomes a success object with
     * code 200 and the url. The JSON puts use non-null keys, so the catch blocks only log.
     */
    public final void replyUpdateUrl(CallbackContext callbackContext, String url) {
        JSONObject result = new JSONObject();
        if (TextUtils.isEmpty(url)) {
            try {
                result.put("code", -1).put("msg", "控制模型下载失败，请联系管理员");
            } catch (JSONException e) {
                Log.e(this.getClass().getSimpleName(), "put long: ", e);
            }

            callbackContext.error(result);
        } else {
            try {
                result.put("code", 200).put("url", url);
            } catch (JSONException e) {
                Log.e(this.getClass().getSimpleName(), "put long: ", e);
            }

            callbackContext.success(result);
        }

    }

    /**
     * Runs the send on the pool; socket, msg, ip and port must all be readable, and a missing one
     * produces an error with code -1 built by UdpSocketManager.errorResult. The reply on success
     * is left to UdpSocketManager.
     */
    public final void sendUdpMessage(JSONObject args, final CallbackContext callbackContext) {
        if (args != null) {
            this.cordova.getThreadPool().submit(new Runnable() {
                public void run() {
                    try {
                        UdpSocketManager.send(args.getString("socket"), args.getString("msg"), args.getString("ip"), args.getInt("port"), callbackContext);
                    } catch (JSONException e) {
                        callbackContext.error(UdpSocketManager.errorResult(-1, e.getMessage()));
                    }

                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }

    }

    /**
     * Passes the socket id and the callback to UdpSocketManager.receive on the pool; only a
     * missing socket key is handled here.
     */
    public final void receiveUdpMessage(JSONObject args, final CallbackContext callbackContext) {
        if (args != null) {
            this.cordova.getThreadPool().submit(new Runnable() {
                public void run() {
                    try {
                        UdpSocketManager.receive(args.getString("socket"), callbackContext);
                    } catch (JSONException e) {
                        callbackContext.error(UdpSocketManager.errorResult(-1, e.getMessage()));
                    }

                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }

    }

    /**
     * Closes the socket with the given id on the pool; only a missing socket key is handled here.
     */
    public final void closeUdp(JSONObject args, final CallbackContext callbackContext) {
        if (args != null) {
            this.cordova.getThreadPool().submit(new Runnable() {
                public void run() {
                    try {
                        UdpSocketManager.close(args.getString("socket"), callbackContext);
                    } catch (JSONException e) {
                        callbackContext.error(UdpSocketManager.errorResult(-1, e.getMessage()));
                    }

                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }

    }

    /**
     * Passes the callback to UdpSocketManager.onError for the given socket id on the pool; a
     * missing id gives an error with code -1.
     */
    public final void onUdpError(JSONObject args, final CallbackContext callbackContext) {
        if (args != null) {
            this.cordova.getThreadPool().submit(new Runnable() {
                public void run() {
                    try {
                        UdpSocketManager.onError(args.getString("socket"), callbackContext);
                    } catch (JSONException e) {
                        callbackContext.error(UdpSocketManager.errorResult(-1, e.getMessage()));
                    }

                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }

    }

    /**
     * The null check is the only use of args; creating the socket and replying are left to
     * UdpSocketManager.
     */
    public final void createUdpSocket(JSONObject args, final CallbackContext callbackContext) {
        if (args != null) {
            this.cordova.getThreadPool().submit(new Runnable() {
                public void run() {
                    UdpSocketManager.createSocket(callbackContext);
                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }

    }

    /**
     * The four CoAP actions share one shape: reject null args, then pass the whole object and the
     * callback to the matching CoapClient method on a pool thread, leaving validation and replies
     * to CoapClient.
     */
    public final void requestCoap(JSONObject args, final CallbackContext callbackContext) {
        if (args != null) {
            this.cordova.getThreadPool().submit(new Runnable() {
                public void run() {
                    CoapClient.requestCoap(args, callbackContext);
                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }

    }

    /**
     * Same shape as requestCoap, calling CoapClient.onCoap.
     */
    public final void onCoap(JSONObject args, final CallbackContext callbackContext) {
        if (args != null) {
            this.cordova.getThreadPool().submit(new Runnable() {
                public void run() {
                    CoapClient.onCoap(args, callbackContext);
                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }

    }

    /**
     * Same shape as requestCoap, calling CoapClient.endCoap.
     */
    public final void endCoap(JSONObject args, final CallbackContext callbackContext) {
        if (args != null) {
            this.cordova.getThreadPool().submit(new Runnable() {
                public void run() {
                    CoapClient.endCoap(args, callbackContext);
                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }

    }

    /**
     * Same shape as requestCoap, calling CoapClient.closeCoap.
     */
    public final void closeCoap(JSONObject args, final CallbackContext callbackContext) {
        if (args != null) {
            this.cordova.getThreadPool().submit(new Runnable() {
                public void run() {
                    CoapClient.closeCoap(args, callbackContext);
                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }

    }

    /**
     * Marks messages read on the pool: by ids when that key is present and by type when msgType is
     * present, each answered with code 200. With neither key nothing is changed and no reply is
     * sent.
     */
    public final void readMessage(JSONObject params, final CallbackContext callbackContext) {
        if (params != null) {
            this.cordova.getThreadPool().submit(new Runnable() {
                public void run() {
                    String ids;
                    if (params.has("ids")) {
                        ids = null;

                        try {
                            ids = params.getString("ids");
                        } catch (Exception e) {
                        }

                        LocalStore.readMessages(ids);
                        callbackContext.success(CallbackResults.result(200, "OK"));
                    }

                    if (params.has("msgType")) {
                        // Reuses the ids variable to hold the msgType value.
                        ids = null;

                        try {
                            ids = params.getString("msgType");
                        } catch (Exception e) {
                        }

                        LocalStore.readMessagesByType(jsBridgePlugin.this.cordova.getContext(), ids);
                        callbackContext.success(CallbackResults.result(200, "OK"));
                    }

                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }

    }

    /**
     * Writes the text to the primary clip synchronously under the label data. An absent text key
     * is an error with code -1, while a present but empty text is copied as is.
     */
    public final void copyToClip(JSONObject params, final CallbackContext callbackContext) {
        if (params != null) {
            Activity context = this.cordova.getActivity();
            if (params.has("text")) {
                ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("data", params.optString("text"));
                clipboard.setPrimaryClip(clip);
                callbackContext.success(CallbackResults.result(200, "OK"));
            } else {
                callbackContext.error(CallbackResults.result(-1, "请传入内容"));
            }
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }

    }

    /**
     * Deletes on the pool; a missing or unreadable ids key is reported on the success channel with
     * code -1, so the page must check the code.
     */
    public final void delMessage(JSONObject params, final CallbackContext callbackContext) {
        if (params != null) {
            this.cordova.getThreadPool().submit(new Runnable() {
                public void run() {
                    String ids = null;
                    if (params.has("ids")) {
                        try {
                            ids = params.getString("ids");
                        } catch (Exception e) {
                        }
                    }

                    if (ids != null) {
                        LocalStore.deleteMessages(ids);
                        callbackContext.success(CallbackResults.result(200, "OK"));
                    } else {
                        callbackContext.success(CallbackResults.result(-1, "未选中消息"));
                    }

                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }

    }

    /**
     * Captures the activity first, then on the pool saves the alias locally before passing it to
     * MyReceiver, answering 200 only after both calls return. Any exception, or a missing alias,
     * is answered on the success channel with code -1 and a fixed message.
     */
    public final void setAlias(JSONObject params, final CallbackContext callbackContext) {
        if (params != null) {
            Activity context = this.cordova.getActivity();
            this.cordova.getThreadPool().submit(new Runnable() {
                public void run() {
                    if (params.has("alias")) {
                        try {
                            String alias = params.getString("alias");
                            LocalStore.saveAlias(context, alias);
                            MyReceiver.setAlias(context, alias);
                            callbackContext.success(CallbackResults.result(200, "OK"));
                        } catch (Exception e) {
                            callbackContext.success(CallbackResults.result(-1, "请设置别名"));
                            return;
                        }
                    } else {
                        callbackContext.success(CallbackResults.result(-1, "请设置别名"));
                    }

                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }

    }

    /**
     * Takes the language as a plain string at index 0; optString yields an empty string when it is
     * absent, and that is still passed on. No reply is sent.
     */
    public final void setLanguage(JSONArray args, final CallbackContext callbackContext) {
        MyReceiver.setLanguage(this.cordova.getActivity(), args.optString(0));
    }

    /**
     * The config value must be a string holding JSON; it is parsed into a JSONObject before
     * saving, so malformed JSON or a missing key gives code -1 on the success channel.
     */
    public final void updateConfig(JSONObject params, final CallbackContext callbackContext) {
        if (params != null) {
            this.cordova.getThreadPool().submit(new Runnable() {
                public void run() {
                    if (params.has("config")) {
                        try {
                            String configStr = params.getString("config");
                            JSONObject config = new JSONObject(configStr);
                            LocalStore.saveConfig(jsBridgePlugin.this.cordova.getContext(), config);
                            callbackContext.success(CallbackResults.result(200, "OK"));
                        } catch (Exception e) {
                            callbackContext.success(CallbackResults.result(-1, "请传入内容"));
                            return;
                        }
                    } else {
                        callbackContext.success(CallbackResults.result(-1, "请传入内容"));
                    }

                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }

    }

    /**
     * Tells two failures apart by code: 100 when LocalStore returns no config and -100 when
     * reading throws; both arrive on the success channel.
     */
    public final void getConfig(JSONObject params, final CallbackContext callbackContext) {
        if (params != null) {
            Context activity = this.cordova.getActivity();
            this.cordova.getThreadPool().submit(new Runnable() {
                public void run() {
                    try {
                        JSONObject result = LocalStore.getConfig(activity);
                        if (result == null) {
                            callbackContext.success(CallbackResults.result(100, "未取到配置"));
                        } else {
                            callbackContext.success(CallbackResults.resultWithObject(200, "OK", result));
                        }
                    } catch (Exception e) {
                        callbackContext.success(CallbackResults.result(-100, "未取到配置"));
                        return;
                    }

                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }

    }

    /**
     * Wraps what ThirdPartyHelper returns in a new JSONObject and answers with it as the payload
     * and code 200.
     */
    public final void getInstalledApplications(JSONObject args, CallbackContext callbackContext) {
        JSONObject params = new JSONObject(ThirdPartyHelper.getInstalledApplications(this.cordova.getActivity()));
        callbackContext.success(CallbackResults.resultWithObject(200, "", params));
    }

    /**
     * From Android N on, the first entry of the default LocaleList is used; earlier versions fall
     * back to Locale.getDefault. Either way the value is a BCP 47 tag from toLanguageTag, such as
     * en-US.
     */
    public final void getLocaleLanguage(JSONArray args, CallbackContext callbackContext) {
        JSONObject obj;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            obj = CallbackResults.resultWithString(200, "", LocaleList.getDefault().get(0).toLanguageTag());
            callbackContext.success(obj);
            Log.e("getLocaleLanguage", "onCreate lang0: " + LocaleList.getDefault().get(0).toLanguageTag());
        } else {
            obj = CallbackResults.resultWithString(200, "", Locale.getDefault().toLanguageTag());
            callbackContext.success(obj);
        }

        Log.e("getLocaleLanguage", "onCreate lang0: " + Locale.getDefault().toLanguageTag());
    }

    /**
     * Answers with an int payload: 0 when location is usable, -1 when permission is held but the
     * GPS provider is off, -2 when the user denies the permission. Below Android P the provider is
     * not checked, and 0 is returned whenever permission is held. Without permission it asks for
     * it and answers from the result callback, so the reply waits until the user responds.
     */
    public final void getLocationEnabled(JSONObject args, final CallbackContext callbackContext) {
        final LocationManager locationManager = (LocationManager)this.cordova.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (this.cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                callbackContext.success(CallbackResults.resultWithInt(200, "", !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? -1 : 0));
            } else {
                callbackContext.success(CallbackResults.resultWithInt(200, "", 0));
            }
        } else {
            // An anonymous CordovaPlugin receives the permission result, so the callback context
            // and location manager are captured by the closure instead of being stored in fields.
            this.cordova.requestPermission(new CordovaPlugin() {
                @Override
                public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                    // Only the first grant result is read, matching the single permission
                    // requested.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            callbackContext.success(CallbackResults.resultWithInt(200, "", !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? -1 : 0));
                        } else {
                            callbackContext.success(CallbackResults.resultWithInt(200, "", 0));
                        }
                    } else {
                        callbackContext.success(CallbackResults.resultWithInt(200, "", -2));
                    }

                }
            }, REQUEST_CODE_FINE_LOCATION_PERMISSION, Manifest.permission.ACCESS_FINE_LOCATION);
        }

    }

    /**
     * Opens the system location settings with FLAG_ACTIVITY_NEW_TASK; no reply is sent.
     */
    public final void openLocationSettings(JSONObject args, CallbackContext callbackContext) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.cordova.getActivity().startActivity(intent);
    }

    /**
     * Reads the SSID synchronously; a null name becomes an error with an empty message rather than
     * a success without a payload.
     */
    public final void getCurrentWiFiSSID(JSONObject args, CallbackContext callbackContext) {
        String wifiName = WifiHelper.getCurrentSsid(this.cordova.getActivity());
        if (wifiName != null) {
            JSONObject obj = CallbackResults.resultWithString(200, "", wifiName);
            callbackContext.success(obj);
        } else {
            callbackContext.error("");
        }

    }

    /**
     * Int payload, always with code 200: -3 when the device has no Bluetooth adapter, 0 when it is
     * enabled, -1 when it is disabled.
     */
    public final void getBleState(JSONObject args, CallbackContext callbackContext) {
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            callbackContext.success(CallbackResults.resultWithInt(200, "", -3));
            return;
        }

        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            callbackContext.success(CallbackResults.resultWithInt(200, "", 0));
        } else {
            callbackContext.success(CallbackResults.resultWithInt(200, "", -1));
        }

    }

    /**
     * Starts from the app-details settings action and adjusts it by the page field of the first
     * argument. location and permission add a package URI for this app, so its own details screen
     * opens, while wifi switches to the Wi‑Fi settings action. Any other page, an empty page or a
     * missing argument keeps the app-details action with no data, and every path replies 200 after
     * launching.
     */
    public final void openSettings(JSONArray args, CallbackContext callbackContext) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        if (args != null && args.optJSONObject(0) != null) {
            String page = args.optJSONObject(0).optString("page", "");
            switch(page) {
                case "location":
                case "permission":
                    intent.setData(Uri.fromParts("package", this.cordova.getActivity().getPackageName(), null));
                    break;
                case "wifi":
                    intent.setAction(Settings.ACTION_WIFI_SETTINGS);
                    break;
            }
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.cordova.getActivity().startActivity(intent);
        callbackContext.success(CallbackResults.result(200, ""));
    }

    /**
     * RingtoneHelper.play returns null on success and an error message otherwise, and that message
     * is passed straight to error. The index defaults to 0 and the name to an empty string.
     */
    public final void playSystemRingtone(final JSONObject params, final CallbackContext callbackContext) {
        int index = params.optInt("index", 0);
        String name = params.optString("name");
        String result = RingtoneHelper.play(this.cordova.getActivity(), name, index);
        if (result == null) {
            callbackContext.success(CallbackResults.result(200, ""));
        } else {
            callbackContext.error(result);
        }

    }

    /**
     * Stops playback through RingtoneHelper and always replies 200.
     */
    public final void stopSystemRingtone(final JSONObject params, final CallbackContext callbackContext) {
        RingtoneHelper.stop();
        callbackContext.success(CallbackResults.result(200, ""));
    }

    /**
     * Registers this plugin as the activity-result receiver before the login starts, so a result
     * from an activity launched during the login reaches onActivityResult below; the login itself
     * runs on the pool.
     */
    public final void thirdPartyLogin(final JSONObject args, final CallbackContext callbackContext) {
        this.cordova.setActivityResultCallback(this);
        this.cordova.getThreadPool().submit(() -> {
            this.loginThirdParty(args, callbackContext);
        });
    }

    /**
     * Lets the base class handle the result first, then forwards every result to ThirdPartyHelper.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ThirdPartyHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stops the configuration task returned by BaseTask.getInstance if there is one; with no
     * instance nothing happens, and no reply is sent in either case.
     */
    public final void stopConfig(JSONArray args, CallbackContext callbackContext) {
        BaseTask task = BaseTask.getInstance();
        if (task != null) {
            task.stop();
        }

    }

    // Only plain-http pages served from private IPv4 ranges get bridge access
    @Override
    public Boolean shouldAllowBridgeAccess(String url) {
        // Returning null instead of false gives no opinion for empty URLs and for anything not
        // starting with the lowercase http: prefix, including https: pages, so Cordova's default
        // handling decides those.
        if (TextUtils.isEmpty(url) || !url.startsWith("http:")) {
            return null;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        // A URL without a host is refused outright.
        if (host == null) {
            return Boolean.FALSE;
        }
        // Splitting with limit -1 keeps trailing empty parts, so a host ending in a dot yields an
        // empty fourth part that parseOctet rejects instead of dropping. Hostnames with other than
        // four dot-separated parts, such as a two-label name, are refused.
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4) {
            return Boolean.FALSE;
        }
        int[] octets = new int[4];
        // All four parts must be decimal numbers from 0 to 255, and parseOctet's -1 result ends
        // the check at the first bad part.
        for (int i = 0; i < 4; i++) {
            octets[i] = parseOctet(parts[i]);
            if (octets[i] < 0) {
                return Boolean.FALSE;
            }
        }
        // Second octet 16 through 31 covers the 172 private block: 172 followed by 20 passes,
        // while 172 followed by 32 falls through to false.
        if (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31) {
            return Boolean.TRUE;
        }
        // First octet 192 with second octet 168, or any address whose first octet is 10; e.g.
        // octets 10, 0, 0, 1 pass, while 192 followed by 169 falls through to false.
        if ((octets[0] == 192 && octets[1] == 168) || octets[0] == 10) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Returns the value of a one- to three-digit decimal string, or -1. Checking every character
     * first keeps signs out, since Integer.parseInt would accept +1 or -1, and the three-digit cap
     * keeps the value at most 999, so parsing cannot overflow. Leading zeros are accepted, so 010
     * reads as 10.
     */
    private static int parseOctet(String part) {
        if (part.isEmpty() || part.length() > 3) {
            return -1;
        }
        for (int i = 0; i < part.length(); i++) {
            char c = part.charAt(i);
            if (c < '0' || c > '9') {
                return -1;
            }
        }
        int value = Integer.parseInt(part);
        // Values from 256 to 999 pass the digit checks and are rejected here.
        return value <= 255 ? value : -1;
    }
}
