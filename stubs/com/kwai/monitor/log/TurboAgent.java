package com.kwai.monitor.log;

import android.util.Log;

/**
 * Stand-in for the Kuaishou monitor SDK's TurboAgent, which is not served here. It logs each call.
 */
public class TurboAgent {
    private static final String TAG = "TurboAgent";

    public static void init(TurboConfig config) {
        Log.i(TAG, "init appId:" + config.appId + " appName:" + config.appName + " channel:" + config.appChannel + " debug:" + config.enableDebug);
    }

    public static void onRegister() {
        Log.i(TAG, "onRegister");
    }

    public static void onGameCreateRole(String roleId) {
        Log.i(TAG, "onGameCreateRole " + roleId);
    }

    public static void onGameUpgradeRole(int level) {
        Log.i(TAG, "onGameUpgradeRole " + level);
    }

    public static void onPay(double amount) {
        Log.i(TAG, "onPay " + amount);
    }
}
