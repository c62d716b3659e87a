package com.norriria.usrcck.units;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.norriria.usrcck.plugin.PluginManager;

/**
 * DESCRIPTION: 插件配置
 */
public class BstConfig {
    /**
     * The backend's base address. The host sets it before init; it stays empty until then.
     */
    public static String DOMAIN = "";

    /**
     * The app's manifest meta-data value as a string, numbers included. Empty when absent.
     */
    public static String getStringMeta(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = info.metaData == null ? null : info.metaData.get(key);
            return value == null ? "" : String.valueOf(value);
        } catch (Exception e) {
            BstLog.e("BstConfig", "getStringMeta error, key:" + key, e);
            return "";
        }
    }

    /**
     * The promote id that PluginManager read from bst_params.json.
     */
    public static String getPromotionId(Context context) {
        return PluginManager.getInstance().getPromoteId();
    }
}
