package com.bytedance.ttgame.tob.optional.aweme.api.callback;

import com.bytedance.ttgame.tob.optional.aweme.api.responce.AuthResponse;

/**
 * Stand-in for the Douyin game SDK's authorisation callback, which is not served here.
 */
public interface AwemeAuthCallback {
    void onResponse(AuthResponse authResponse);
}
