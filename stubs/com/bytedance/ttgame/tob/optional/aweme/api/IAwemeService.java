package com.bytedance.ttgame.tob.optional.aweme.api;

import android.app.Activity;
import android.util.Log;

import com.bytedance.ttgame.tob.optional.aweme.api.callback.AwemeAuthCallback;
import com.bytedance.ttgame.tob.optional.aweme.api.callback.IDouYinAuthInfoDelegate;
import com.bytedance.ttgame.tob.optional.aweme.api.responce.AuthResponse;

import java.util.UUID;

/**
 * Stand-in for the Douyin game SDK's authorisation service, which is not served here. authorize
 * answers with the user's choice: consent (a generated auth code) unless authErrorCode says the
 * user cancelled (-2) or the authorisation failed (any other non-zero code).
 */
public class IAwemeService {
    private static final String TAG = "IAwemeService";
    public int authErrorCode = AuthResponse.SUCCESS;
    private IDouYinAuthInfoDelegate delegate;

    public int authorize(Activity activity, String scope, AwemeAuthCallback callback) {
        Log.i(TAG, "authorize scope:" + scope);
        String authCode = authErrorCode == AuthResponse.SUCCESS ? UUID.randomUUID().toString() : "";
        callback.onResponse(new AuthResponse(authErrorCode, authCode));
        return 0;
    }

    public void setDouYinAuthInfoDelegate(IDouYinAuthInfoDelegate delegate) {
        Log.i(TAG, "setDouYinAuthInfoDelegate");
        this.delegate = delegate;
    }

    public IDouYinAuthInfoDelegate getDouYinAuthInfoDelegate() {
        return delegate;
    }

    public void clearDouYinAuthInfo() {
        Log.i(TAG, "clearDouYinAuthInfo");
    }
}
