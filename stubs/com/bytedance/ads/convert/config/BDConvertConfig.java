/*
 * A plain holder for the log flag and callback that BDConvert.init reads.
 */
package com.bytedance.ads.convert.config;

import com.bytedance.ads.convert.callback.BDConvertLifecycleCallback;

/**
 * Stand-in for the Juliang conversion SDK's BDConvertConfig, which is not served here.
 */
public class BDConvertConfig {
    private boolean enableLog;
    private BDConvertLifecycleCallback lifecycleCallback;

    public boolean isEnableLog() {
        return enableLog;
    }

    public void setEnableLog(boolean enableLog) {
        this.enableLog = enableLog;
    }

    public BDConvertLifecycleCallback getLifecycleCallback() {
        return lifecycleCallback;
    }

    public void setLifecycleCallback(BDConvertLifecycleCallback lifecycleCallback) {
        this.lifecycleCallback = lifecycleCallback;
    }
}
