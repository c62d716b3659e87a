package com.bytedance.ttgame.tob.optional.aweme.api.callback;

/**
 * Stand-in for the Douyin game SDK's auth-info callback, which is not served here.
 */
public interface IGetDouYinAuthCallback {
    void onSuccess(DouYinAuthInfo authInfo);

    void onFailed(int code, String msg);
}
