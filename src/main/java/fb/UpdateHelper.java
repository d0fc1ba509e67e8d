package fb;

import android.app.Activity;
import android.content.Context;

import org.apache.cordova.CordovaWebView;

public class UpdateHelper {
    public interface Callback {
        void onResult(String url);
    }
    public UpdateHelper(Activity activity) { throw new UnsupportedOperationException("todo"); }
    public void checkUpdate(String model, String checkMd5, String token, String downloadUrl, Callback callback) { throw new UnsupportedOperationException("todo"); }
    public static void clearCache(Context context, CordovaWebView webView) { throw new UnsupportedOperationException("todo"); }
}
