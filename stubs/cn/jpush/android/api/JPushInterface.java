package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

public class JPushInterface {
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_CONTENT_TYPE = "cn.jpush.android.CONTENT_TYPE";
    public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";
    public static void init(Context context) { throw new UnsupportedOperationException("todo"); }
    public static void setAlias(Context context, int sequence, String alias) { throw new UnsupportedOperationException("todo"); }
    public static void deleteAlias(Context context, int sequence) { throw new UnsupportedOperationException("todo"); }
    public static void setTags(Context context, int sequence, Set<String> tags) { throw new UnsupportedOperationException("todo"); }
    public static void cleanTags(Context context, int sequence) { throw new UnsupportedOperationException("todo"); }
}
