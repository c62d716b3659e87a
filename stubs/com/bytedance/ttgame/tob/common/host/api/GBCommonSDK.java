/*
 * Fills one shared object per service class at class load. getService returns that same object on
 * every call, and null for any other class. init calls onSuccess at once.
 */
package com.bytedance.ttgame.tob.common.host.api;

import android.app.Activity;
import android.util.Log;

import com.bytedance.ttgame.tob.common.host.api.callback.InitCallback;
import com.bytedance.ttgame.tob.optional.aweme.api.IAwemeService;
import com.bytedance.ttgame.tob.optional.aweme.api.IGameRoleService;
import com.bytedance.ttgame.tob.optional.datalink.api.IDataLinkService;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Douyin game SDK's GBCommonSDK, which is not served here. init answers success,
 * and getService hands out one stand-in of each service.
 */
public class GBCommonSDK {
    private static final String TAG = "GBCommonSDK";
    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put(IAwemeService.class, new IAwemeService());
        SERVICES.put(IGameRoleService.class, new IGameRoleService());
        SERVICES.put(IDataLinkService.class, new IDataLinkService());
    }

    public static void onCreate(Activity activity) {
        Log.i(TAG, "onCreate " + activity);
    }

    public static void setGameActivity(Activity activity) {
        Log.i(TAG, "setGameActivity " + activity);
    }

    public static void init(Activity activity, InitCallback callback) {
        Log.i(TAG, "init " + activity);
        callback.onSuccess();
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        return (T) SERVICES.get(clazz);
    }
}
