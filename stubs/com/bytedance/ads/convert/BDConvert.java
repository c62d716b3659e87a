package com.bytedance.ads.convert;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.bytedance.ads.convert.config.BDConvertConfig;

/**
 * Stand-in for the Juliang conversion SDK's BDConvert, which is not served here. init keeps the
 * config and reports success to its lifecycle callback.
 */
public class BDConvert {
    public static final BDConvert INSTANCE = new BDConvert();

    private BDConvertConfig config;

    public void init(Context context, BDConvertConfig config, Activity activity) {
        Log.i("BDConvert", "init enableLog:" + config.isEnableLog());
        this.config = config;
        config.getLifecycleCallback().onInitSuccess();
    }

    public BDConvertConfig getConfig() {
        return config;
    }
}
