/*
 * Reports user events to the BaiduAction SDK. init checks that the SDK class loads and parses
 * appId as a long. It initializes the SDK only when that number is nonzero and appKey is
 * non-empty, and sets isInit, which every report method checks first. Register and login each log
 * one SDK action and then report the callback result under the platform label. A successful
 * payment goes through the advertising callback flow, which reports the purchase outcome back by
 * callbackId.
 */
package com.norriria.usrcck.plugin.channel;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.baidu.mobads.action.BaiduAction;
import com.norriria.proxy.ProxyRole;
import com.norriria.usrcck.plugin.BasePlugin;
import com.norriria.usrcck.plugin.SDKParams;
import com.norriria.usrcck.units.BstLog;

import org.json.JSONObject;

/**
 * 百度营销
 * */

public class Baidu extends BasePlugin {

    /**
     * Platform label passed with every register, login and purchase callback report from this
     * plugin.
     */
    private String adplatform = "百度营销";

    public Baidu(SDKParams sdkParams) {
        super(sdkParams);
    }


    @Override
    public void init(Application application) {
        try {
            Class<?> clazz = Class.forName("com.baidu.mobads.action.BaiduAction");
            if (clazz == null) return;
            BstLog.e(TAG, "initBaiduSDK init");
            // A null or non-numeric appId makes parseLong throw NumberFormatException; the
            // Throwable catch handles it and isInit stays false.
            long baidu_appId = Long.parseLong(sdkParams.appId);
            String baidu_appKey = sdkParams.appKey;
            // Both values are required; a zero appId or an empty key only logs and leaves the
            // plugin uninitialized.
            if(baidu_appId != 0 && !TextUtils.isEmpty(baidu_appKey )) {
                BaiduAction.setPrintLog(BstLog.getDebugMode());
                BaiduAction.init(application, baidu_appId, baidu_appKey);
                BaiduAction.setActivateInterval(application, 7);
                isInit = true;
            } else {
                BstLog.e(TAG, "initBaiduSDK sdk appid and appkey is null");
            }
        } catch (UnsatisfiedLinkError | SecurityException | ClassNotFoundException e) {
            BstLog.e(TAG,"initBaiduSDK init error", e);
        } catch (Throwable e) {
            BstLog.e(TAG,"initBaiduSDK init error", e);
        }
    }

    @Override
    public void activate(Activity activity) {
        // The base activate runs first, even when the SDK never initialized.
        super.activate(activity);
        try {
            if(isInit) {
                // Called only after a successful init; otherwise the call is skipped and logged.
                BaiduAction.setPrivacyStatus(1);
            } else {
                BstLog.e(TAG, "The activation event requires the sdk to be initialized first");
            }
        } catch (Exception e) {
            BstLog.e(TAG,"initBaiduSDK init error", e);
        }
    }

    @Override
    public void registerReport(String enid, String promotionId) {
        try {
            if(!isInit) {
                BstLog.e(TAG, "The registerReport event requires the sdk to be initialized first");
                return;
            }
            BstLog.e(TAG, "registerReport");
            // If logAction throws, the method returns before reportRegisterCallbackResult, so only
            // actions the SDK accepted are reported back.
            BaiduAction.logAction("REGISTER");
        } catch (Exception e) {
            BstLog.e(TAG,"baiduRegist error", e);
            return;
        }
        try {
            // enid is the id reported back. Failures of this report are swallowed so they never
            // reach the caller.
            reportRegisterCallbackResult(enid, adplatform);
        } catch (Exception e) {

        }
    }

    @Override
    public void loginReport(String uid) {
        try {
            if(!isInit) {
                BstLog.e(TAG, "The loginReport event requires the sdk to be initialized first");
                return;
            }
            BstLog.e(TAG, "loginReport");
            BaiduAction.logAction("LOGIN");
        } catch (Exception e) {
            BstLog.e(TAG,"baiduLogin error", e);
            return;
        }
        try {
            reportLoginCallbackResult(uid, adplatform);
        } catch (Exception e) {

        }
    }

    /**
     * No Baidu event is sent for role updates.
     */
    @Override
    public void roleInfoReport(ProxyRole role) {

    }

    /**
     * No Baidu event is sent when an order is created.
     */
    @Override
    public void createOrderReport(String roleId, String goodsID, String goodsName, String goodsDesc, double amount, String orderId, String promotionId) {

    }

    @Override
    public void payReport(final boolean isSuccess, String roleId, final String goodsID, final String goodsName, String goodsDesc, final double amount, final String orderId, final String promotionId) {
        try {
            if(!isInit) {
                BstLog.e(TAG, "The payReport event requires the sdk to be initialized first");
                return;
            }
            BstLog.e(TAG, "baiduPay amount:" + amount + " isSuccess:" + isSuccess);
            // A failed payment is logged but never sent to the SDK or reported back.
            if(!isSuccess) {
                return;
            }
            // purchase_money is sent in fen, rounded, for example amount 6.0 gives 600.
            int price = (int) Math.round(amount * 100);
            BstLog.e(TAG, "baiduPay price:" + price);

            // Declared final so the listener can read it when the callback starts later.
            final JSONObject actionParam = new JSONObject();
            actionParam.put("purchase_money", price);

            JSONObject jsonObject=new JSONObject();
            jsonObject.put("actionType","PURCHASE");
            // The summary carries the yuan amount from formatAmountYuan, while the SDK receives
            // the fen value in purchase_money.
            jsonObject.put("amount",formatAmountYuan(amount));
            // The Baidu purchase is logged only after a callbackId is delivered. The result is 1
            // when logAction returns and 2 when it throws.
            reportAdvertisingCallbackStart(orderId, adplatform, jsonObject.toString(), new AdvertisingCallbackStartListener() {
                @Override
                public void onCallbackStart(String callbackId) {
                    try {
                        BaiduAction.logAction("PURCHASE", actionParam);
                        reportAdvertisingCallbackResult(callbackId, 1, "");
                    } catch (Exception e) {
                        reportAdvertisingCallbackResult(callbackId, 2, "");
                        BstLog.e(TAG, "baiduPay callback error", e);
                    }
                }
            });
        } catch (Exception e) {
            // Catches JSON errors and failures from reportAdvertisingCallbackStart. In those cases
            // the purchase is never logged.
            BstLog.e(TAG,"baiduPay error", e);
        }
    }


}
