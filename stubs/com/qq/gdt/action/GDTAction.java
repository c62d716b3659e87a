package com.qq.gdt.action;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the GDT action SDK's GDTAction, which is not served here. It logs what it is given
 * and returns as the SDK does on success.
 */
public class GDTAction {
    private static final String TAG = "GDTAction";
    /**
     * The channel id that a packed APK would carry; the stand-in has this one.
     */
    private static final String CHANNEL_ID = "gdt_channel";

    public static void init(Context context, String userActionSetId, String appSecretKey, ChannelType channelType, String channelId) {
        Log.i(TAG, "init userActionSetId:" + userActionSetId + " appSecretKey:" + appSecretKey + " channelType:" + channelType + " channelId:" + channelId);
    }

    public static void start() {
        Log.i(TAG, "start");
    }

    public static String getChannelID(Context context) {
        return CHANNEL_ID;
    }
}
