package com.bytedance.ads.convert.callback;

/**
 * Stand-in for the Juliang conversion SDK's lifecycle callback, which is not served here.
 */
public interface BDConvertLifecycleCallback {
    void onOtherError(int requestType, Throwable throwable);

    void onEventSendFailure(String eventName, int statusCode, String requestId, Throwable throwable);

    void onInitFailure(int summary, Throwable throwable);

    void onInitSuccess();

    void onEventSendSuccess(String eventName, String requestId);
}
