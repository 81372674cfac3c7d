// Stand-in for ByteDance AppLog (no registry here serves it): each event goes to the log, as the collector would receive it.
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class AppLog {

    private static final String TAG = "AppLog";

    public static void init(Context context, InitConfig config) {
        Log.i(TAG, "init appId=" + config.appId + " channel=" + config.channel);
    }

    public static void onEventV3(String event, JSONObject params) {
        Log.i(TAG, event + " " + params);
    }

    //由收集端分配，这里没有收集端
    public static String getUserUniqueID() {
        return null;
    }

    public static String getSsid() {
        return null;
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
