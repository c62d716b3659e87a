/*
 * Each event only logs its arguments. onCheckout leaves isVirtual and virtualCurrency out of its
 * log line.
 */
package com.qq.gdt.action;

import android.util.Log;

/**
 * Stand-in for the GDT action SDK's ActionUtils, which is not served here. It logs each event.
 */
public class ActionUtils {
    private static final String TAG = "ActionUtils";

    public static void onRegister(String method, boolean success) {
        Log.i(TAG, "onRegister " + method + " " + success);
    }

    public static void onLogin(String method, boolean success) {
        Log.i(TAG, "onLogin " + method + " " + success);
    }

    public static void onCreateRole(String roleName) {
        Log.i(TAG, "onCreateRole " + roleName);
    }

    public static void onUpdateLevel(int level) {
        Log.i(TAG, "onUpdateLevel " + level);
    }

    public static void onCheckout(String type, String name, String id, int number, boolean isVirtual, String virtualCurrency, String currency, boolean success) {
        Log.i(TAG, "onCheckout type:" + type + " name:" + name + " id:" + id + " number:" + number + " currency:" + currency + " success:" + success);
    }

    public static void onPurchase(String type, String name, String id, int number, String channel, String currency, int value, boolean success) {
        Log.i(TAG, "onPurchase type:" + type + " name:" + name + " id:" + id + " number:" + number + " channel:" + channel + " currency:" + currency + " value:" + value + " success:" + success);
    }
}
