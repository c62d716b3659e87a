package com.bytedance.ttgame.tob.optional.aweme.api.callback;

/**
 * Stand-in for the Douyin game SDK's auth info, which is not served here.
 */
public class DouYinAuthInfo {
    private final String accessToken;
    private final String userId;

    public DouYinAuthInfo(String accessToken, String userId) {
        this.accessToken = accessToken;
        this.userId = userId;
    }

    @Override
    public String toString() {
        return "accessToken:" + accessToken + " userId:" + userId;
    }
}
