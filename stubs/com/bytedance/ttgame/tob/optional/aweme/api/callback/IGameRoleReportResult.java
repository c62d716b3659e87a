package com.bytedance.ttgame.tob.optional.aweme.api.callback;

/**
 * Stand-in for the Douyin game SDK's role-report result, which is not served here.
 */
public interface IGameRoleReportResult {
    void onSuccess();

    void onFailed(int errorCode, String errorMsg);
}
