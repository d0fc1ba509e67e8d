/*
 * Stores the alias, tags and init flag at once, unlike the JPush SDK, whose calls register with
 * its push service asynchronously.
 */
package cn.jpush.android.api;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/*
 * Stand-in for the JPush SDK, which no registry serves: it keeps the alias, the tags and whether init ran,
 * and delivers nothing itself. A message arrives as the broadcast the SDK would send (ACTION_MESSAGE_RECEIVED).
 * */
public class JPushInterface {
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_CONTENT_TYPE = "cn.jpush.android.CONTENT_TYPE";
    public static boolean initialised;
    public static String alias;
    public static Set<String> tags = new HashSet<>();

    public static void init(Context context) {
        initialised = true;
    }

    public static void setAlias(Context context, int sequence, String name) {
        alias = name;
    }

    public static void deleteAlias(Context context, int sequence) {
        alias = null;
    }

    public static void setTags(Context context, int sequence, Set<String> newTags) {
        tags = new HashSet<>(newTags);
    }

    public static void cleanTags(Context context, int sequence) {
        tags = new HashSet<>();
    }
}
