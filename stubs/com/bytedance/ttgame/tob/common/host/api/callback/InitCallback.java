package com.bytedance.ttgame.tob.common.host.api.callback;

/**
 * Stand-in for the Douyin game SDK's init callback, which is not served here.
 */
public interface InitCallback {
    void onSuccess();

    void onFailed(int code, String msg);
}
