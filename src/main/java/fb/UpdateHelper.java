/*
 * Keeps a downloaded model file in the app's files directory up to date, and clears caches.
 * checkUpdate runs fetch on a new thread and passes the result to the Callback on that thread. The
 * result is a file URI when the local file matches checkMd5, possibly after downloading it again,
 * or an empty string on any failure. clearCache empties the WebView cache and the app cache
 * directory.
 */
package fb;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.apache.cordova.CordovaWebView;

public class UpdateHelper {
    private static final String TAG = "UpdateHelper";
    private final Activity activity;

    public interface Callback {
        void onResult(String url);
    }

    public UpdateHelper(Activity activity) {
        this.activity = activity;
    }

    // 控制模型：本地文件 MD5 一致就直接用，否则下载后校验；失败回调 ""
    public void checkUpdate(String model, String checkMd5, String token, String downloadUrl, Callback callback) {
        new Thread(() -> callback.onResult(fetch(model, checkMd5, token, downloadUrl))).start();
    }

    private String fetch(String model, String checkMd5, String token, String downloadUrl) {
        File file = new File(activity.getFilesDir(), model);
        try {
            // A missing file or a hash mismatch triggers a download; a local file that matches
            // skips the network entirely.
            if (!file.isFile() || !checkMd5.equalsIgnoreCase(md5(file))) {
                // The download goes to a .tmp file, so a failed or partial download never replaces
                // the current file.
                File tmp = new File(file.getPath() + ".tmp");
                HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
                conn.setRequestProperty("token", token);
                if (conn.getResponseCode() != 200) throw new IOException("HTTP " + conn.getResponseCode());
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                    copy(in, out);
                }
                // A hash mismatch and a failed rename both delete the temp file and end in the
                // same error.
                if (!checkMd5.equalsIgnoreCase(md5(tmp)) || !tmp.renameTo(file)) {
                    tmp.delete();
                    throw new IOException("md5 mismatch: " + model);
                }
            }
            return Uri.fromFile(file).toString();
        } catch (Exception e) {
            Log.e(TAG, "checkUpdate", e);
            return "";
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        // Stops when read returns -1 at the end of the stream.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }

    private static String md5(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
        }
        // %032x pads with the leading zeros that BigInteger drops, so a digest starting with byte
        // 0x0a still gives 32 hex digits beginning with 0a.
        return String.format("%032x", new BigInteger(1, md.digest()));
    }

    public static void clearCache(Context context, CordovaWebView webView) {
        webView.clearCache();
        empty(context.getCacheDir());
    }

    private static void empty(File dir) {
        // Null for a plain file or an unreadable directory, which ends the recursion.
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            empty(f);
            // Children are removed first, since a directory is deleted only when empty; the cache
            // directory itself stays.
            f.delete();
        }
    }
}
