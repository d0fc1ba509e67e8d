/*
 * Tests the inbox, push alias and tags, and settings actions of jsBridgePlugin, feeding messages
 * in as the push broadcast that the JPush stub's constants name. setUp clears static
 * LocalStore.helper and the stub's init flag before each new Bridge, so stored state and the init
 * check start fresh in every test. The helpers wrap call and pull out the message contents or the
 * unread count.
 */
package qa;

import static org.junit.Assert.*;

import android.content.Intent;
import android.preference.PreferenceManager;

import cn.jpush.android.api.JPushInterface;

import com.privilin.xp.test.Bridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = com.privilin.xp.test.ShadowServiceWorkerController.class)
public class MessagesTest {
    private Bridge b;

    @Before
    public void setUp() {
        Bridge.setStatic(LocalStore.class, "helper", null);
        JPushInterface.initialised = false;
        b = new Bridge();
    }

    // the push SDK's broadcast
    public static void push(Bridge b, String msgType, String content) {
        // The category is the app's package, and idling the main looper runs the receiver before
        // push returns.
        b.activity.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory("com.privilin.xp")
                .putExtra(JPushInterface.EXTRA_CONTENT_TYPE, msgType).putExtra(JPushInterface.EXTRA_MESSAGE, content));
        ShadowLooper.idleMainLooper();
    }

    private JSONObject call(String action, String args) throws Exception {
        return Bridge.json(b.call(action, args));
    }

    /**
     * Joins the content of each returned row, in answer order, with spaces, giving "" for no rows.
     */
    private String contents(String args) throws Exception {
        JSONArray rows = call("getMessage", args).getJSONArray("data");
        String s = "";
        for (int i = 0; i < rows.length(); i++) s += " " + rows.getJSONObject(i).getString("content");
        return s.trim();
    }

    private int unread() throws Exception {
        return call("hasNewMessage", "[{}]").getJSONObject("data").getInt("count");
    }

    @Test
    public void inbox() throws Exception {
        // Messages get ids 1, 2 and 3 in arrival order: a1, n1, a2.
        push(b, "alarm", "a1");
        push(b, "notice", "n1");
        push(b, "alarm", "a2");
        assertEquals(3, unread());
        // Lists run newest first, so the alarm messages come as a2 a1, and limit 1 keeps only a2.
        assertEquals("a2 a1", contents("[{msgType:'alarm'}]"));
        assertEquals("a2", contents("[{msgType:'alarm',limit:'1'}]"));
        assertEquals("n1 a1", contents("[{ids:'1,2'}]"));
        // Reading id 1 leaves 2 unread, and reading every notice leaves only a2 unread.
        call("readMessage", "[{ids:'1'}]");
        assertEquals(2, unread());
        call("readMessage", "[{msgType:'notice'}]");
        assertEquals(1, unread());
        call("delMessage", "[{ids:'1,2'}]");
        // After ids 1 and 2 are deleted, asking for ids 1 to 3 finds only a2. A delete with
        // neither ids nor type answers -1.
        assertEquals("a2", contents("[{ids:'1,2,3'}]"));
        assertEquals(-1, call("delMessage", "[{}]").getInt("code"));
    }

    @Test
    public void pushIdentity() throws Exception {
        call("setAlias", "[{alias:'u1'}]");
        assertEquals("u1", JPushInterface.alias);
        // The alias is both passed to the push stub and stored locally under "alias".
        assertEquals("u1", LocalStore.get(b.activity, "alias"));
        assertEquals(-1, call("setAlias", "[{}]").getInt("code"));
        // setLanguage takes a bare string argument, which becomes the whole tag set. It is checked
        // right after exec without awaiting an answer.
        b.exec("setLanguage", "['en-US']");
        assertEquals("[en-US]", JPushInterface.tags.toString());
        // logout clears both the alias and the tags in the push stub.
        b.exec("logout", "[{}]");
        assertNull(JPushInterface.alias);
        assertTrue(JPushInterface.tags.isEmpty());
    }

    @Test
    public void settings() throws Exception {
        // With nothing stored yet, getConfig answers code 100.
        assertEquals(100, call("getConfig", "[{}]").getInt("code"));
        // The config argument is itself a JSON string. A value that is not JSON, such as dark,
        // answers -1.
        call("updateConfig", "[{config:'{\"theme\":\"dark\"}'}]");
        assertEquals("dark", call("getConfig", "[{}]").getJSONObject("data").getString("theme"));
        assertEquals(-1, call("updateConfig", "[{config:'dark'}]").getInt("code"));
        // Agreeing stores the UserAgreedToPrivacyPolicy preference and starts push initialisation.
        b.exec("userAgreedToPrivacyPolicy", "[{}]");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(b.activity).getBoolean("UserAgreedToPrivacyPolicy", false));
        assertTrue(JPushInterface.initialised);
    }
}
