/*
 * Reports user events to the TurboAgent SDK. activate does all setup. It builds a TurboConfig from
 * sdkParams appId and appName, uses the BstConfig promotion id as the channel, applies the debug
 * flag, and sets isInit only after TurboAgent.init returns. Login is sent as
 * TurboAgent.onRegister, and role events are sent as create-role or upgrade. A successful payment
 * goes through the advertising callback flow with the yuan amount. Each report checks isInit first
 * and logs exceptions.
 */
package com.norriria.usrcck.plugin.channel;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.norriria.proxy.ProxyRole;
import com.norriria.usrcck.plugin.BasePlugin;
import com.norriria.usrcck.plugin.SDKParams;
import com.norriria.usrcck.units.BstConfig;
import com.norriria.usrcck.units.BstLog;
import com.kwai.monitor.log.TurboAgent;
import com.kwai.monitor.log.TurboConfig;

import org.json.JSONObject;

/**
 * 快手
 * */

public class Kuaishou extends BasePlugin {

    /**
     * Platform label passed with login and purchase callback reports.
     */
    private String adplatform = "快手磁力";

    public Kuaishou(SDKParams sdkParams) {
        super(sdkParams);
    }


    /**
     * Does nothing. Setup is in activate, because TurboConfigBuilder.create takes the activity.
     */
    @Override
    public void init(Application application) {
    }

    @Override
    public void activate(Activity activity) {
        super.activate(activity);
        try{
            BstLog.e(TAG,"kwaiInit init");
            Class<?> clazz = Class.forName("com.kwai.monitor.log.TurboAgent");
            if(clazz == null) return ;
            // The promotion id read through the activity becomes the SDK channel.
            String promoteId = BstConfig.getPromotionId(activity);

            boolean enableDebug = BstLog.getDebugMode();
            TurboAgent.init(TurboConfig.TurboConfigBuilder.create(activity)
                    .setAppId(sdkParams.appId)
                    .setAppName(sdkParams.appName)
                    .setAppChannel(promoteId)
                    .setEnableDebug(enableDebug)
                    .build());
            // Reached only when TurboAgent.init returned normally. If init throws, isInit stays
            // false and reports are skipped.
            isInit = true;
            BstLog.e(TAG, "kwaiInit init success appId:" + sdkParams.appId + " -- appName:" + sdkParams.appName + " -- channel:" + promoteId + " -- enableDebug:" + enableDebug);
        } catch(Exception e) {
            BstLog.e(TAG, "kwai init error", e);
        }
    }

    @Override
    public void registerReport(String enid, String promotionId) {

    }

    @Override
    public void loginReport(String uid) {
        try {
            if(!isInit) {
                BstLog.e(TAG, "The registerReport event requires the sdk to be initialized first");
                return;
            }
            // If onRegister throws, the method returns before the login callback result is
            // reported.
            TurboAgent.onRegister();
        } catch (Exception e) {
            BstLog.e(TAG, "kwaiRegist error", e);
            return;
        }
        try {
            // Exceptions from the callback report are swallowed.
            reportLoginCallbackResult(uid, adplatform);
        } catch (Exception e) {

        }
    }

    @Override
    public void roleInfoReport(ProxyRole role) {
        try {
            if(isInit) {
                String eventName = role.getEventname();
                BstLog.e(TAG, "upRoleInfo eventName:" + eventName);
                // Names containing 创 or 建, or exactly "2", report role creation with the role id.
                // Every other event reports an upgrade with the parsed level. For example, "5"
                // with level "12" calls onGameUpgradeRole(12). A null event name or non-numeric
                // level throws and is only logged, so nothing is sent.
                if(eventName.contains("创") || eventName.contains("建") || TextUtils.equals(eventName, "2")) {
                    TurboAgent.onGameCreateRole(role.getRoleid());
                } else {
                    TurboAgent.onGameUpgradeRole(Integer.parseInt(role.getRolelevel()));
                }
            } else {
                BstLog.e(TAG, "The roleInfoReport event requires the sdk to be initialized first");
            }
        } catch (Exception e) {
            BstLog.e(TAG, "upRoleInfo error", e);
        }
    }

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
            BstLog.e(TAG, "kwaiPay amount:" + amount + " isSuccess:" + isSuccess);
            // A failed payment is logged but never sent to the SDK or reported back.
            if(!isSuccess) return;
            BstLog.e(TAG, "kwaiPay amount:" + amount);
            JSONObject jsonObject = new JSONObject();
            // The summary holds only the yuan amount string.
            jsonObject.put("amount", formatAmountYuan(amount));
            reportAdvertisingCallbackStart(orderId, adplatform, jsonObject.toString(), new AdvertisingCallbackStartListener() {
                @Override
                public void onCallbackStart(String callbackId) {
                    try {
                        // onPay receives the yuan double as is, with no conversion to fen. Result
                        // 1 is reported after it returns and 2 if it throws.
                        TurboAgent.onPay(amount);
                        reportAdvertisingCallbackResult(callbackId, 1, "");
                    } catch (Exception e) {
                        reportAdvertisingCallbackResult(callbackId, 2, "");
                        BstLog.e(TAG, "kwaiPay callback error", e);
                    }
                }
            });
        } catch (Exception e) {
            BstLog.e(TAG, "kwaiPay error", e);
        }
    }


}
