package com.bytedance.ads.convert.event;

import android.util.Log;

import com.bytedance.ads.convert.BDConvert;

import java.util.UUID;

/**
 * Stand-in for the Juliang conversion SDK's ConvertReportHelper, which is not served here. It logs
 * each event; a purchase is reported as sent to the lifecycle callback.
 */
public class ConvertReportHelper {
    private static final String TAG = "ConvertReportHelper";

    public static void onEventRegister(String method, boolean success) {
        Log.i(TAG, "onEventRegister " + method + " " + success);
    }

    public static void onEventPurchase(String type, String name, String id, int number, String channel, String currency, boolean success, int amount) {
        Log.i(TAG, "onEventPurchase type:" + type + " name:" + name + " id:" + id + " number:" + number + " channel:" + channel + " currency:" + currency + " success:" + success + " amount:" + amount);
        BDConvert.INSTANCE.getConfig().getLifecycleCallback().onEventSendSuccess("purchase", UUID.randomUUID().toString());
    }
}
