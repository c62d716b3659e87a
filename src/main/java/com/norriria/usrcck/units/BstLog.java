package com.norriria.usrcck.units;

import android.util.Log;

/**
 * DESCRIPTION: 日志工具，输出到 android.util.Log
 */
public class BstLog {
    private static final String TAG = "BstLog";

    /**
     * Debug mode follows Android's own switch for the "BstLog" tag (setprop log.tag.BstLog DEBUG).
     */
    public static boolean getDebugMode() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
