package com.privilin.xp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) { throw new UnsupportedOperationException("todo"); }
    public static void setAlias(Context context, String alias) { throw new UnsupportedOperationException("todo"); }
    public static void setLanguage(Context context, String lang) { throw new UnsupportedOperationException("todo"); }
}
