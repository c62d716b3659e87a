/*
 * Base class for one advertising-channel plugin. Subclasses implement the report hooks, while the
 * shared helpers send paid, register and login callback reports as form POSTs to BstConfig.DOMAIN
 * on one static single-thread executor, so those requests run one at a time in submission order
 * across all plugin instances. A paid flow starts with reportAdvertisingCallbackStart, whose
 * response id is kept per order id in callbackIdMap and in callbackId/callbackOrderId.
 * reportAdvertisingCallbackResultByOrderId later looks that id up to send the outcome. A FIFO
 * queue lets a subclass hold order ids that still await a result, and most lifecycle hooks are
 * empty defaults.
 */
package com.norriria.usrcck.plugin;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.norriria.proxy.ProxyRole;
import com.norriria.usrcck.units.BstConfig;
import com.norriria.usrcck.units.BstLog;
import com.norriria.usrcck.units.HttpUnit;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * DESCRIPTION: 渠道插件抽象接口
 * 一个 BasePlugin 表示一个接入的渠道（广点通、百度、头条等）插件
 */
public abstract class BasePlugin {
    // 广告回调上报在单独的单线程池中按顺序执行
    private final static String CALLBACK_START_PATH = "/controller/advertising.ashx?action=callback_pay_start";
    private final static String CALLBACK_RESULT_PATH = "/controller/advertising.ashx?action=callback_pay_result";
    private final static String CALLBACK_REGISTER_PATH = "/controller/advertising.ashx?action=callback_reg";
    private final static String CALLBACK_LOGIN_PATH = "/controller/advertising.ashx?action=callback_login";
    /**
     * Shared by every instance with a single worker thread, so a result report queued after its
     * start report is sent only after the start request has returned.
     */
    private final static ExecutorService AD_CALLBACK_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Used to deliver the start listener's call on the main thread.
     */
    private final static Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Replaced in the constructor by sdkParams.tag and used as the log tag.
     */
    protected String TAG = "BasePlugin";

    protected SDKParams sdkParams;
    protected OnLoginCallback callback;
    protected Activity activity;
    protected boolean isInit;
    /**
     * Holds the latest start-report outcome, written on the executor thread and volatile so other
     * threads see the newest value. It is empty while a start request is in flight or after it
     * failed.
     */
    protected volatile String callbackId = "";
    protected volatile String callbackOrderId = "";
    /**
     * Maps the order id (null mapped to empty) to its callback id. It is filled only when a start
     * report returned a non-empty id, so a missing entry means the start failed or has not
     * finished yet.
     */
    private final Map<String, String> callbackIdMap = new ConcurrentHashMap<>();
    /**
     * FIFO of order ids awaiting a result; duplicates are allowed and empty ids are never added.
     */
    private final Queue<String> pendingCallbackOrderIds = new ConcurrentLinkedQueue<>();

    /**
     * sdkParams must be non-null, since its tag is read here.
     */
    public BasePlugin(SDKParams sdkParams) {
        this.sdkParams = sdkParams;
        TAG = sdkParams.tag;
    }

    public abstract void init(Application application);

    /**
     * Keeps only the first Activity given and ignores later calls, unlike onCreate, which always
     * replaces it.
     */
    public void activate(Activity activity) {
        if (this.activity == null) {
            this.activity = activity;
        }
    }

    public abstract void registerReport(String enid, String promotionId);

    public abstract void loginReport(String uid);

    public abstract void roleInfoReport(ProxyRole role);

    public abstract void payReport(boolean isSuccess, String roleId, String goodsID, String goodsName, String goodsDesc, double amount, String orderId, String promotionId);

    public abstract void createOrderReport(String roleId, String goodsID, String goodsName, String goodsDesc,
                                           double amount, String orderId, String promotionId);

    public void loginResult(String json) {
    }

    public void login(OnLoginCallback loginCallback) {
        // Only stores the callback for subclasses; the base class never invokes it.
        this.callback = loginCallback;
    }

    public void logout() {
    }

    public void onCreate(Activity activity) {
        this.activity = activity;
    }

    public void onRestart() {
    }

    public void onStart() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    /**
     * Receives the callback id from a start report on the main thread, or an empty id when none
     * was obtained.
     */
    protected interface AdvertisingCallbackStartListener {
        void onCallbackStart(String callbackId);
    }

    /**
     * DESCRIPTION: 上报广告付费开始
     */
    protected void reportAdvertisingCallbackStart(String orderId, String adplatform, String requestJson,
                                                  AdvertisingCallbackStartListener listener) {
        // Drops any id from an earlier start for the same order, so a result lookup made before
        // this request finishes finds nothing instead of a stale id.
        callbackIdMap.remove(emptyIfNull(orderId));
        callbackId = "";
        callbackOrderId = emptyIfNull(orderId);
        // The request runs off the calling thread, so the caller learns the id only through the
        // listener or the map.
        AD_CALLBACK_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String startCallbackId = doReportAdvertisingCallbackStart(orderId, adplatform, requestJson);
                // Reassigned after the request because a later start call may have reset these
                // fields on the caller thread meanwhile; the last task to finish wins.
                callbackId = startCallbackId;
                callbackOrderId = emptyIfNull(orderId);
                if (TextUtils.isEmpty(callbackId)) {
                    callbackIdMap.remove(emptyIfNull(orderId));
                    BstLog.w(TAG, "广告付费开始上报超时或失败，未获取callbackId，后续结果上报将跳过，orderId:" + orderId);
                } else {
                    callbackIdMap.put(emptyIfNull(orderId), callbackId);
                    BstLog.i(TAG, "广告付费开始上报已完成，callbackId:" + callbackId + "，orderId:" + orderId);
                }
                // The listener is notified even on failure, with an empty id.
                notifyAdvertisingCallbackStart(listener, startCallbackId);
            }
        });
    }

    /**
     * Returns the response's id field only when its status is 1. An empty domain, an empty
     * response, any other status or a parse error each give an empty string.
     */
    private String doReportAdvertisingCallbackStart(String orderId, String adplatform, String requestJson) {
        String domain = BstConfig.DOMAIN;
        if (TextUtils.isEmpty(domain)) {
            BstLog.w(TAG, "广告付费开始上报跳过，域名为空，orderId:" + orderId);
            return "";
        }

        Map<String, String> params = new HashMap<>();
        params.put("orderid", emptyIfNull(orderId));
        params.put("adplatform", adplatform);
        params.put("event_type", "付费");
        params.put("outereventid", "");
        // Milliseconds since the epoch at the moment the request is built.
        params.put("eventtimestamp", String.valueOf(System.currentTimeMillis()));
        params.put("requestjson", emptyIfNull(requestJson));
        params.put("callbackamount", "");

        String url = joinUrl(domain, CALLBACK_START_PATH);
        BstLog.i(TAG, "广告付费开始上报请求，url:" + url + "，params:" + params.toString());
        String result = HttpUnit.PostForm(url, params);
        BstLog.i(TAG, "广告付费开始上报返回，orderId:" + orderId + "，result:" + result);
        if (TextUtils.isEmpty(result)) {
            return "";
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.optInt("status") == 1) {
                return jsonObject.optString("id");
            }
            BstLog.w(TAG, "广告付费开始上报失败，orderId:" + orderId + "，result:" + result);
        } catch (Exception e) {
            BstLog.e(TAG, "广告付费开始上报解析失败，orderId:" + orderId + "，result:" + result, e);
        }
        return "";
    }

    private void notifyAdvertisingCallbackStart(AdvertisingCallbackStartListener listener, String startCallbackId) {
        if (listener == null) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                listener.onCallbackStart(startCallbackId);
            }
        };
        // Calls from the executor are never on the main looper, so the listener is posted; the
        // direct path covers a caller already on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN_HANDLER.post(runnable);
        }
    }

    /**
     * DESCRIPTION: 上报广告付费结果
     */
    protected void reportAdvertisingCallbackResult(String callbackId, int success, String responseJson) {
        // Nothing is queued without a callback id, so a failed start makes the matching result
        // report a no-op.
        if (TextUtils.isEmpty(callbackId)) {
            BstLog.w(TAG, "广告付费结果上报跳过，开始上报超时或失败未获取callbackId，success:" + success);
            return;
        }
        AD_CALLBACK_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The domain is read when the task runs, not when it is queued.
                String domain = BstConfig.DOMAIN;
                if (TextUtils.isEmpty(domain)) {
                    BstLog.w(TAG, "广告付费结果上报跳过，域名为空，callbackId:" + callbackId);
                    return;
                }

                Map<String, String> params = new HashMap<>();
                params.put("id", callbackId);
                params.put("success", String.valueOf(success));
                params.put("responsejson", emptyIfNull(responseJson));

                String url = joinUrl(domain, CALLBACK_RESULT_PATH);
                BstLog.i(TAG, "广告付费结果上报请求，url:" + url + "，params:" + params.toString());
                // The response is only logged; nothing is retried or parsed.
                String result = HttpUnit.PostForm(url, params);
                BstLog.i(TAG, "广告付费结果上报返回，callbackId:" + callbackId + "，result:" + result);
            }
        });
    }

    /**
     * DESCRIPTION: 上报广告注册结果
     */
    protected void reportRegisterCallbackResult(String enid, String adplatform) {
        // Queued behind any earlier callback reports; null arguments are sent as empty strings.
        AD_CALLBACK_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String domain = BstConfig.DOMAIN;
                if (TextUtils.isEmpty(domain)) {
                    BstLog.w(TAG, "广告注册结果上报跳过，域名为空，enid:" + enid);
                    return;
                }

                Map<String, String> params = new HashMap<>();
                params.put("enid", emptyIfNull(enid));
                params.put("adplatform", emptyIfNull(adplatform));
                String url = joinUrl(domain, CALLBACK_REGISTER_PATH);
                BstLog.i(TAG, "广告注册结果上报请求，url:" + url + "，params:" + params.toString());
                String result = HttpUnit.PostForm(url, params);
                BstLog.i(TAG, "广告注册结果上报返回，enid:" + enid + "，result:" + result);
            }
        });
    }

    /**
     * DESCRIPTION: 上报广告登录结果
     */
    protected void reportLoginCallbackResult(String uid, String adplatform) {
        // Same flow as the register report, using the login path and the uid.
        AD_CALLBACK_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String domain = BstConfig.DOMAIN;
                if (TextUtils.isEmpty(domain)) {
                    BstLog.w(TAG, "广告登录结果上报跳过，域名为空，uid:" + uid);
                    return;
                }

                Map<String, String> params = new HashMap<>();
                params.put("uid", emptyIfNull(uid));
                params.put("adplatform", emptyIfNull(adplatform));
                String url = joinUrl(domain, CALLBACK_LOGIN_PATH);
                BstLog.i(TAG, "广告登录结果上报请求，url:" + url + "，params:" + params.toString());
                String result = HttpUnit.PostForm(url, params);
                BstLog.i(TAG, "广告登录结果上报返回，uid:" + uid + "，result:" + result);
            }
        });
    }

    /**
     * DESCRIPTION: 按 orderId 查找对应的 callbackId 上报广告付费结果
     */
    protected void reportAdvertisingCallbackResultByOrderId(String orderId, int success, String responseJson) {
        // The lookup happens on the caller's thread, so it finds an id only after the start task
        // for this order has stored it.
        String callbackId = callbackIdMap.get(emptyIfNull(orderId));
        if (TextUtils.isEmpty(callbackId)) {
            BstLog.w(TAG, "广告付费结果上报跳过，orderId对应的callbackId为空，可能开始上报超时或失败，orderId:" + orderId + "，success:" + success);
            return;
        }
        reportAdvertisingCallbackResult(callbackId, success, responseJson);
    }

    protected void enqueuePendingAdvertisingCallbackOrder(String orderId) {
        if (TextUtils.isEmpty(orderId)) {
            BstLog.w(TAG, "广告付费待结果队列入队跳过，orderId为空");
            return;
        }
        pendingCallbackOrderIds.offer(orderId);
        BstLog.i(TAG, "广告付费待结果队列入队，orderId:" + orderId);
    }

    protected void removePendingAdvertisingCallbackOrder(String orderId) {
        if (TextUtils.isEmpty(orderId)) {
            return;
        }
        // Removes a single matching entry, so if the id was queued twice, one copy stays.
        boolean removed = pendingCallbackOrderIds.remove(orderId);
        BstLog.i(TAG, "广告付费待结果队列移除，orderId:" + orderId + "，removed:" + removed);
    }

    protected String pollPendingAdvertisingCallbackOrder() {
        // Returns null when the queue is empty.
        String orderId = pendingCallbackOrderIds.poll();
        BstLog.i(TAG, "广告付费待结果队列出队，orderId:" + orderId);
        return orderId;
    }

    /**
     * DESCRIPTION: null 转为空字符串
     */
    protected String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

    protected String formatAmountYuan(double amount) {
        // valueOf uses the double's shortest decimal form, and stripping zeros plus toPlainString
        // avoids exponent notation: 12.50 gives 12.5元, and 100.0 gives 100元.
        BigDecimal value = BigDecimal.valueOf(amount).stripTrailingZeros();
        return value.toPlainString() + "元";
    }

    private String joinUrl(String domain, String path) {
        // Joins with exactly one slash at the seam: host/ with /p gives host/p, and host with p
        // gives host/p. The mixed forms are concatenated as they are.
        if (domain.endsWith("/") && path.startsWith("/")) {
            return domain.substring(0, domain.length() - 1) + path;
        }
        if (!domain.endsWith("/") && !path.startsWith("/")) {
            return domain + "/" + path;
        }
        return domain + path;
    }
}
