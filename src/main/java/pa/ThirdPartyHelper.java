/*
 * Connects the page to push, sharing, the list of installed apps and an external login screen.
 * login starts the login activity and keeps the page callback in loginCallback. onActivityResult
 * answers and clears that callback when it is given the REQUEST_LOGIN result. Only one login can
 * be pending at a time.
 */
package pa;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

import util.CallbackResults;

/*
 * 第三方：推送、分享、已装应用、登录。登录服务不在本应用内，login 只启动它的登录页（ACTION_LOGIN）等待结果
 * */
public class ThirdPartyHelper {
    // 登录页（由登录服务提供）的 action 与请求码
    public static final String ACTION_LOGIN = "com.privilin.xp.action.THIRD_PARTY_LOGIN";
    public static final int REQUEST_LOGIN = 1001;
    /**
     * Only one login is pending at a time: a new login replaces this callback, and the earlier one
     * is never answered.
     */
    private static CallbackContext loginCallback;

    // 用户同意隐私政策后才启动推送
    public static void onPrivacyAgreed(Activity activity) {
        JPushInterface.init(activity.getApplicationContext());
    }

    public static void share(Activity activity, String type, String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_TEXT, text);
        // A null title leaves the chooser with its default heading.
        activity.startActivity(Intent.createChooser(send, null));
    }

    public static Map<String, String> getInstalledApplications(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        Map<String, String> apps = new HashMap<>();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            // Keyed by package name, so each app appears once, with its visible label.
            apps.put(info.packageName, pm.getApplicationLabel(info).toString());
        }
        return apps;
    }

    public static void login(JSONObject args, CallbackContext callback, Activity activity) {
        Intent intent = new Intent(ACTION_LOGIN);
        for (Iterator<String> it = args.keys(); it.hasNext(); ) {
            String key = it.next();
            // Every arg is passed as a string extra, so numbers and booleans arrive as text.
            intent.putExtra(key, args.optString(key));
        }
        loginCallback = callback;
        activity.startActivityForResult(intent, REQUEST_LOGIN);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        CallbackContext cb = loginCallback;
        if (requestCode != REQUEST_LOGIN || cb == null) return;
        // Cleared before answering, so a repeated result cannot answer the same callback twice.
        loginCallback = null;
        if (resultCode != Activity.RESULT_OK) {
            cb.error(CallbackResults.result(-1, "login cancelled"));
            return;
        }
        Map<String, Object> result = new HashMap<>();
        Bundle extras = data == null ? null : data.getExtras();
        if (extras != null) {
            // All result extras are copied as they are into the JSON sent back.
            for (String key : extras.keySet()) result.put(key, extras.get(key));
        }
        cb.success(CallbackResults.resultWithObject(200, "", new JSONObject(result)));
    }

    public static void logout() {
        // Drops any pending login callback without answering it.
        loginCallback = null;
    }
}
