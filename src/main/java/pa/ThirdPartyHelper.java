package pa;

import android.app.Activity;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public class ThirdPartyHelper {
    // 用户同意隐私政策后才启动推送
    public static void onPrivacyAgreed(Activity activity) {
        JPushInterface.init(activity.getApplicationContext());
    }
    public static void share(Activity activity, String type, String text) { throw new UnsupportedOperationException("todo"); }
    public static Map<String, String> getInstalledApplications(Activity activity) { throw new UnsupportedOperationException("todo"); }
    public static void login(JSONObject args, CallbackContext callback, Activity activity) { throw new UnsupportedOperationException("todo"); }
    public static void onActivityResult(int requestCode, int resultCode, Intent data) { throw new UnsupportedOperationException("todo"); }
    public static void logout() { throw new UnsupportedOperationException("todo"); }
}
