package com.bytedance.ttgame.tob.optional.aweme.api;

import android.util.Log;

import com.bytedance.ttgame.tob.common.host.api.GBCommonSDK;
import com.bytedance.ttgame.tob.optional.aweme.api.callback.DouYinAuthInfo;
import com.bytedance.ttgame.tob.optional.aweme.api.callback.IGameRoleReportResult;
import com.bytedance.ttgame.tob.optional.aweme.api.callback.IGetDouYinAuthCallback;

/**
 * Stand-in for the Douyin game SDK's role service, which is not served here. reportGameRole asks
 * the auth-info delegate kept by IAwemeService and answers with what it gets.
 */
public class IGameRoleService {
    private static final String TAG = "IGameRoleService";

    public void reportGameRole(String accountId, GameAccountRole role, IGameRoleReportResult result) {
        Log.i(TAG, "reportGameRole accountId:" + accountId + " role:" + role);
        GBCommonSDK.getService(IAwemeService.class).getDouYinAuthInfoDelegate().getDouYinAuthInfo(new IGetDouYinAuthCallback() {
            @Override
            public void onSuccess(DouYinAuthInfo authInfo) {
                Log.i(TAG, "reportGameRole auth:" + authInfo);
                result.onSuccess();
            }

            @Override
            public void onFailed(int code, String msg) {
                result.onFailed(code, msg);
            }
        });
    }
}
