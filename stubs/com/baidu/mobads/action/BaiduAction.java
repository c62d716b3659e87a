package com.baidu.mobads.action;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * Stand-in for the Baidu marketing SDK's BaiduAction, which is not served here. It logs what it is
 * given and returns as the SDK does on success.
 */
public class BaiduAction {
    private static final String TAG = "BaiduAction";

    public static void setPrintLog(boolean printLog) {
        Log.i(TAG, "setPrintLog " + printLog);
    }

    public static void init(Context context, long appId, String appKey) {
        Log.i(TAG, "init appId:" + appId + " appKey:" + appKey);
    }

    public static void setActivateInterval(Context context, int days) {
        Log.i(TAG, "setActivateInterval " + days);
    }

    public static void setPrivacyStatus(int status) {
        Log.i(TAG, "setPrivacyStatus " + status);
    }

    public static void logAction(String type) {
        Log.i(TAG, "logAction " + type);
    }

    public static void logAction(String type, JSONObject param) {
        Log.i(TAG, "logAction " + type + " " + param);
    }
}
