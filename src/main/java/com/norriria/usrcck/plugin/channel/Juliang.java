/*
 * Reports user events to the BDConvert conversion SDK. All setup happens in activate: it builds a
 * BDConvertConfig with a lifecycle callback and initializes BDConvert with the activity. isInit
 * becomes true only when the SDK calls onInitSuccess, so any report made before then returns
 * early. Login is sent through ConvertReportHelper.onEventRegister. Purchases are sent
 * asynchronously. payReport queues the order id, and the send-success or send-failure callback for
 * a purchase event dequeues an id to report the outcome by order id.
 */
package com.norriria.usrcck.plugin.channel;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.norriria.proxy.ProxyRole;
import com.norriria.usrcck.plugin.BasePlugin;
import com.norriria.usrcck.plugin.PluginManager;
import com.norriria.usrcck.plugin.SDKParams;
import com.norriria.usrcck.units.BstLog;
import com.bytedance.ads.convert.BDConvert;
import com.bytedance.ads.convert.callback.BDConvertLifecycleCallback;
import com.bytedance.ads.convert.config.BDConvertConfig;
import com.bytedance.ads.convert.event.ConvertReportHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONObject;

/**
 * 巨量应用
 * */

public class Juliang extends BasePlugin {

    /**
     * Platform label passed with login and purchase callback reports.
     */
    private String adplatform = "抖音巨量";

    public Juliang(SDKParams sdkParams) {
        super(sdkParams);
    }

    /**
     * Does nothing. SDK setup is in activate, which has the Activity that BDConvert.init takes.
     */
    @Override
    public void init(Application application) {
    }

    @Override
    public void activate(Activity activity) {
        super.activate(activity);
        try {
            // Class.forName throws ClassNotFoundException when the SDK is absent. That is caught
            // below and only logged, so the plugin stays uninitialized.
            Class<?> clazz = Class.forName("com.bytedance.ads.convert.config.BDConvertConfig");
            if (clazz == null) return;
            Class<?> bdClazz = Class.forName("com.bytedance.ads.convert.BDConvert");
            if (bdClazz == null) return;
            BstLog.e(TAG, "BDConvert start init");

            BDConvertConfig bdConvertConfig = new BDConvertConfig();
            // SDK logging follows the BstLog debug mode.
            bdConvertConfig.setEnableLog(BstLog.getDebugMode());
            // Callbacks may arrive after activate returns. They are the only place isInit is set
            // and the only place purchase results are reported.
            bdConvertConfig.setLifecycleCallback(new BDConvertLifecycleCallback() {
                @Override
                public void onOtherError(int requestType, Throwable throwable) {
                    // Errors here are only logged and do not touch the pending order queue.
                    BstLog.e(TAG, "onOtherError: " + requestType, throwable);
                }

                @Override
                public void onEventSendFailure(String eventName, int statusCode, String requestId,
                                               Throwable throwable) {
                    BstLog.e(TAG, "onEventSendFailure: " + eventName + "-" + statusCode + " " + requestId,
                            throwable);
                    // Purchase events carry no order id. Each result is paired with an entry from
                    // pollPendingAdvertisingCallbackOrder, which payReport fills through
                    // enqueuePendingAdvertisingCallbackOrder. Any exception here is swallowed; a null
                    // throwable leaves the error empty.
                    if (TextUtils.equals(eventName, "purchase")) {
                        try {
                            String orderId = pollPendingAdvertisingCallbackOrder();
                            JSONObject jsonObject=new JSONObject();
                            jsonObject.put("eventName", eventName);
                            jsonObject.put("requestId", requestId);
                            jsonObject.put("success", "2");
                            jsonObject.put("error", throwable == null ? "" : throwable.getMessage());
                            reportAdvertisingCallbackResultByOrderId(orderId, 2, jsonObject.toString());
                        } catch (Exception e) {

                        }
                    }
                }

                @Override
                public void onInitFailure(int summary, Throwable throwable) {
                    // An init failure only logs, so isInit stays false and every report method
                    // returns early.
                    BstLog.e(TAG, "onInitFailure: " + summary, throwable);
                }

                @Override
                public void onInitSuccess() {
                    BstLog.e(TAG, "onInitSuccess");
                    // Set from the SDK callback rather than after init, so isInit can become true
                    // some time after activate returns.
                    isInit = true;
                }

                @Override
                public void onEventSendSuccess(String eventName, String requestId) {
                    BstLog.e(TAG, "onEventSendSuccess: " + eventName + "-" + requestId);
                    // Only purchase events consume a pending order. Other event names are logged
                    // only.
                    if (TextUtils.equals(eventName, "purchase")) {
                        try {
                            // Success reports result 1 with the event name and request id. Unlike
                            // the failure path, no error field is added.
                            String orderId = pollPendingAdvertisingCallbackOrder();
                            JSONObject jsonObject=new JSONObject();
                            jsonObject.put("eventName", eventName);
                            jsonObject.put("requestId", requestId);
                            jsonObject.put("success", "1");
                            reportAdvertisingCallbackResultByOrderId(orderId, 1, jsonObject.toString());
                        } catch (Exception e) {

                        }
                    }
                }
            });
            // The same activity is passed as both the first and third argument.
            BDConvert.INSTANCE.init(activity, bdConvertConfig, activity);

        } catch (ClassNotFoundException e) {
            BstLog.e(TAG, "AppLog init error", e);
        } catch (Exception e) {
            BstLog.e(TAG, "AppLog init error", e);
        }
    }

    @Override
    public void registerReport(String enid, String promotionId) {
        // Only logs; no SDK event or callback report is sent on register.
        BstLog.e(TAG, "douyin_reg registerReport:" + promotionId);
    }

    @Override
    public void loginReport(String uid) {
        try {
            if (!isInit) {
                BstLog.e(TAG, "The loginReport event requires the sdk to be initialized first");
                return;
            }
            // The promote id comes from PluginManager and is read once for logging and again for
            // the call.
            BstLog.e(TAG, "douyin_reg loginReport promoteId:" + PluginManager.getInstance().getPromoteId());

            // The login is sent to the SDK as onEventRegister with the promote id and true.
            ConvertReportHelper.onEventRegister(PluginManager.getInstance().getPromoteId(), true);
        } catch (Exception e) {
            BstLog.e(TAG, "douyin_reg error", e);
            return;
        }
        try {
            // Reached only when the SDK call returned normally. Exceptions from the callback
            // report are swallowed.
            reportLoginCallbackResult(uid, adplatform);
        } catch (Exception e) {

        }
    }

    @Override
    public void roleInfoReport(ProxyRole role) {

    }

    @Override
    public void createOrderReport(String roleId, String goodsID, String goodsName, String goodsDesc, double amount, String orderId, String promotionId) {

    }

    @Override
    public void payReport(final boolean isSuccess, String roleId, final String goodsID, final String goodsName, String goodsDesc, final double amount, final String orderId, final String promotionId) {
        try {
            if (!isInit) {
                BstLog.e(TAG, "The payReport event requires the sdk to be initialized first");
                return;
            }
            if (!isSuccess) return;
            BstLog.i(TAG, "onPay -- onEventRegister goodsName：" + goodsName + " -- amount：" + amount);
            // Going through the string form keeps the decimal as printed, so 0.1 stays 0.1 instead
            // of its binary expansion.
            // Whole yuan, rounded half up, for example 6.5 gives 7 and 0.4 gives 0.
            final int money = new BigDecimal(amount + "").setScale(0, RoundingMode.HALF_UP).intValue();//四舍五入保留整数
            BstLog.i(TAG, "onPay -- onEventRegister goodsName：" + goodsName + " -- money：" + money);
            // Amounts that round to 0, such as 0.4, are skipped entirely: no SDK event and no
            // callback start.
            if (money > 0) {

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", goodsName);
                jsonObject.put("name", goodsName);
                jsonObject.put("id", goodsID);
                jsonObject.put("number", 1);
                jsonObject.put("promotionId", promotionId);
                // The same currency symbol is passed to onEventPurchase.
                jsonObject.put("currency", "¥");
                // isSuccess is always true here, since failed payments returned above.
                jsonObject.put("success", isSuccess);
                jsonObject.put("amount", formatAmountYuan(amount));
                // The summary carries the unrounded yuan string, while the SDK receives the
                // whole-yuan money.
                reportAdvertisingCallbackStart(orderId, adplatform, jsonObject.toString(), new AdvertisingCallbackStartListener() {
                    @Override
                    public void onCallbackStart(String callbackId) {
                        try {
                            // The order is queued before the purchase is sent, so the send
                            // callbacks can dequeue it. On a normal return nothing is reported
                            // here; the result comes from onEventSendSuccess or
                            // onEventSendFailure.
                            enqueuePendingAdvertisingCallbackOrder(orderId);
                            ConvertReportHelper.onEventPurchase(goodsName, goodsName, goodsID, 1, promotionId, "¥", isSuccess, money);
                        } catch (Exception e) {
                            // If the send throws, the queued entry is removed and the failure is
                            // reported directly by callbackId.
                            removePendingAdvertisingCallbackOrder(orderId);
                            reportAdvertisingCallbackResult(callbackId, 2, "");
                            BstLog.e(TAG, "douyin payReport callback error", e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            BstLog.e(TAG, "douyin_reg error", e);
        }
    }


}
