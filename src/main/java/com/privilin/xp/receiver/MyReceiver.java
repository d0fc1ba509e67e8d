/*
 * Receives push broadcasts, saves each message through LocalStore, and forwards the stored form to
 * every page registered in AppManager; it also sets the push alias and the language tag.
 */
package com.privilin.xp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.privilin.xp.plugins.jsbridge.jsBridgePlugin;

import java.util.Collections;

import app.AppManager;
import qa.LocalStore;

public class MyReceiver extends BroadcastReceiver {
    private static final String TAG = "MyReceiver";

    // 推送消息：存入本地，再转给已注册的页面
    @Override
    public void onReceive(Context context, Intent intent) {
        String msgType = intent.getStringExtra(JPushInterface.EXTRA_CONTENT_TYPE);
        String content = intent.getStringExtra(JPushInterface.EXTRA_MESSAGE);
        Log.i(TAG, "message " + msgType + ": " + content);
        AppManager.getInstance().dispatchMessage(LocalStore.saveMessage(context, msgType, content));
    }

    public static void setAlias(Context context, String alias) {
        // Each call takes the next jsBridgePlugin.JPUSHID as its sequence number, so every alias
        // or tag request has its own number; the counter is shared with setLanguage.
        JPushInterface.setAlias(context, jsBridgePlugin.JPUSHID++, alias);
    }

    // 语言作为推送标签
    public static void setLanguage(Context context, String lang) {
        // A single-tag set replaces the previous tags, so only the current language remains.
        JPushInterface.setTags(context, jsBridgePlugin.JPUSHID++, Collections.singleton(lang));
    }
}
