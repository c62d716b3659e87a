package com.bytedance.ttgame.tob.optional.aweme.api.callback;

/**
 * Stand-in for the Douyin game SDK's auth-info delegate, which is not served here.
 */
public interface IDouYinAuthInfoDelegate {
    void getDouYinAuthInfo(IGetDouYinAuthCallback callback);

    void updateDouYinAuthInfo(IGetDouYinAuthCallback callback);
}
