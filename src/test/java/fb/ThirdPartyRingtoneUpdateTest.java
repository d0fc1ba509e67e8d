/*
 * Exercises jsBridgePlugin actions for third-party login, sharing, installed apps, system
 * ringtones, model updates and cache clearing, each through a fresh Bridge. The tests stand in for
 * the outside services: a shadowed activity result for login, a content provider registered under
 * the media authority for ringtones, and a local HttpServer for downloads. Argument strings use
 * single quotes and unquoted keys, which the org.json parser behind Cordova's argument handling
 * accepts.
 */
package fb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

import android.content.*;
import android.content.pm.PackageInfo;
import android.database.*;
import android.media.AudioManager;
import android.net.Uri;

import com.privilin.xp.test.Bridge;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = com.privilin.xp.test.ShadowServiceWorkerController.class)
public class ThirdPartyRingtoneUpdateTest {
    /**
     * Starts a login for platform wx, replies to the activity it opened for a result with the
     * given result code, and returns the plugin's answer message.
     */
    private String login(Bridge b, int result) throws Exception {
        String id = b.exec("thirdPartyLogin", "[{platform:'wx'}]");
        ShadowActivity sa = shadowOf(b.activity);
        ShadowActivity.IntentForResult r = null;
        // Polls up to 500 times at 10 ms, about 5 s, because the plugin may start the login
        // activity after exec has returned.
        for (int i = 0; i < 500 && r == null; i++, Thread.sleep(10)) r = sa.getNextStartedActivityForResult();
        assertEquals("wx", r.intent.getStringExtra("platform"));
        sa.receiveResult(r.intent, result, new Intent().putExtra("openid", "u1"));
        return b.await(id, 5000).getMessage();
    }

    @Test
    public void thirdPartyLogin() throws Exception {
        Bridge b = new Bridge();
        // -1 is Activity.RESULT_OK, so the reply's openid is passed back. 0 is RESULT_CANCELED,
        // which gives code -1.
        assertTrue(login(b, -1).contains("\"openid\":\"u1\""));
        assertTrue(login(b, 0).contains("\"code\":-1"));
    }

    @Test
    public void shareAndInstalledApps() throws Exception {
        Bridge b = new Bridge();
        b.call("socialShare", "[{type:'text/plain',text:'hi'}]");
        // The activity started is a chooser, and the send intent itself is carried in its
        // EXTRA_INTENT.
        Intent send = shadowOf(b.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("hi", send.getStringExtra(Intent.EXTRA_TEXT));
        // Without a type the action fails with the message "type == null".
        assertEquals("\"type == null\"", b.call("socialShare", "[{}]").getMessage());
        PackageInfo p = new PackageInfo();
        p.packageName = "com.demo";
        shadowOf(b.activity.getPackageManager()).installPackage(p);
        // The label can only be set after installPackage, since a new PackageInfo has no
        // applicationInfo until then. The plugin lists installed apps as a map from package name
        // to label.
        p.applicationInfo.nonLocalizedLabel = "Demo";
        assertEquals("Demo", Bridge.json(b.call("getInstalledApplications", "[{}]")).getJSONObject("data").get("com.demo"));
    }

    // The media store's ringtones, all internal
    public static class Media extends ContentProvider {
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "title", "uri", "title_key"});
            if (uri.getPath().contains("internal")) for (Object[] r : new Object[][]{{5, "Alpha", "", "a"}, {4, "Beta", "", "b"}}) c.addRow(r);
            return c;
        }
        public boolean onCreate() { return true; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void ringtones() throws Exception {
        // Registers Media under the "media" authority, so MediaStore queries in the plugin reach
        // it.
        Robolectric.setupContentProvider(Media.class, "media");
        List<ShadowMediaPlayer> ps = new ArrayList<>();
        // Gives every data source default media info, so the shadowed players can prepare and
        // start.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        // Collects each new player's shadow in creation order, so ps.get(0) is the first ringtone
        // played.
        ShadowMediaPlayer.setCreateListener((p, s) -> ps.add(s));
        Bridge b = new Bridge();
        ((AudioManager) b.activity.getSystemService("audio")).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        assertEquals("[\"Alpha\",\"Beta\"]", Bridge.json(b.call("getSystemRingtones", "[{}]")).get("data").toString());
        assertTrue(Bridge.ok(b.call("playSystemRingtone", "[{name:'Beta'}]")));
        assertTrue(Bridge.ok(b.call("playSystemRingtone", "[{index:0}]")));
        // The URI is the internal audio URI plus the row id: i = 0 gives id 4, Beta, played by
        // name and ended by the next play. i = 1 gives id 5, Alpha, played by index 0 and still
        // started.
        for (int i = 0; i < 2; i++) { // Beta, then Alpha, which stopped Beta
            Uri u = Uri.parse("content://media/internal/audio/media/" + (4 + i));
            assertEquals(DataSource.toDataSource(b.activity, u), ps.get(i).getDataSource());
            assertEquals(i == 0 ? END : STARTED, ps.get(i).getState());
        }
        // A name that matches no row gives an error message naming the title.
        assertEquals("\"ringtone not found: Gamma\"", b.call("playSystemRingtone", "[{name:'Gamma'}]").getMessage());
        b.call("stopSystemRingtone", "[{}]");
        assertEquals(END, ps.get(1).getState());
    }

    /**
     * Base URL of the local server, set before update is called.
     */
    private String url;

    /**
     * The model name is also the file name the plugin keeps under the files directory.
     */
    private JSONObject update(Bridge b, String model, String md5) throws Exception {
        return Bridge.json(b.call("checkUpdate", "[{model:'" + model + "',token:'t1',checkMd5:'" + md5 + "',downloadUrl:'" + url + "'}]"));
    }

    @Test
    public void checkUpdateAndClearCache() throws Exception {
        String md5 = "8d11adf54ba2233ec63cd5b7356778d7"; // of "model-v2"
        // Port 0 binds any free port, which is read back below.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            // Answers 200 only when the token header is t1, otherwise 403. The body length of 8 is
            // the length of "model-v2".
            x.sendResponseHeaders("t1".equals(x.getRequestHeaders().getFirst("token")) ? 200 : 403, 8);
            x.getResponseBody().write("model-v2".getBytes());
            x.close();
        });
        s.start();
        url = "http://127.0.0.1:" + s.getAddress().getPort();
        Bridge b = new Bridge();
        // The first check downloads the body, its MD5 matches, and the answer gives the file URL
        // of filesDir/m.
        assertEquals("file://" + b.activity.getFilesDir() + "/m", update(b, "m", md5).get("url"));
        // A checkMd5 of "0" matches no download, so the answer has code -1.
        assertEquals(-1, update(b, "n", "0").get("code"));
        s.stop(0); // the kept file needs no download
        // With the server stopped, a kept file whose MD5 matches still answers 200, while a
        // mismatch answers -1.
        assertEquals(200, update(b, "m", md5).get("code"));
        assertEquals(-1, update(b, "m", "0").get("code"));
        File d = new File(b.activity.getCacheDir(), "d");
        assertTrue(d.mkdirs() && new File(d, "f").createNewFile());
        // clearCache removes subdirectories and their files too, leaving the cache directory
        // empty.
        assertEquals(200, Bridge.json(b.call("clearCache", "[]")).get("code"));
        assertEquals(0, b.activity.getCacheDir().list().length);
    }
}
