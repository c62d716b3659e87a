/*
 * errorMsg is empty for code 0; otherwise it is a message naming the code.
 */
package com.bytedance.ttgame.tob.optional.aweme.api.responce;

/**
 * Stand-in for the Douyin game SDK's authorisation response, which is not served here.
 */
public class AuthResponse {
    public static final int SUCCESS = 0;
    public static final int CANCEL = -2;

    public final int errorCode;
    public final String errorMsg;
    public final String authCode;

    public AuthResponse(int errorCode, String authCode) {
        this.errorCode = errorCode;
        this.errorMsg = errorCode == SUCCESS ? "" : "auth failed, code " + errorCode;
        this.authCode = authCode;
    }

    public boolean isSuccess() {
        return errorCode == SUCCESS;
    }

    public boolean isCancel() {
        return errorCode == CANCEL;
    }
}
