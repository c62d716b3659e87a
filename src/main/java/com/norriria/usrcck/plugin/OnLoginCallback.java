/*
 * Receives a channel sign-in's outcome: success flag, outer user id, token.
 */
package com.norriria.usrcck.plugin;

/**
 * DESCRIPTION: 渠道登录结果回调
 */
public interface OnLoginCallback {
    void onLoginResult(boolean success, String outerUserID, String token);
}
