/*
 * Reports user events to the GDT action SDK. init marks the plugin ready and calls GDTAction.init
 * with the app id and key, the Tencent channel type and the PluginManager promote id. activate
 * then calls GDTAction.start. Register, login, role, checkout and purchase events go through
 * ActionUtils. Each is guarded by isInit and wrapped so that exceptions are only logged. Register
 * and login report their callback result after the SDK call succeeds. A successful payment goes
 * through the advertising callback flow keyed by order id.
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
import com.qq.gdt.action.ActionUtils;
import com.qq.gdt.action.ChannelType;
import com.qq.gdt.action.GDTAction;

import org.json.JSONObject;

/**
 * 广点通
 * */

public class GDT extends BasePlugin {
    /**
     * Platform label passed with register, login and purchase callback reports.
     */
    private String adplatform = "腾讯广点通";

    public GDT(SDKParams sdkParams) {
        super(sdkParams);
    }

    @Override
    public void init(Application application) {
        // isInit is set before GDTAction.init runs, and nothing here catches an exception from
        // init. If init throws, the exception reaches the caller with isInit already true.
        isInit = true;
        GDTAction.init(application, sdkParams.appId, sdkParams.appKey, ChannelType.CHANNEL_TENCENT, PluginManager.getInstance().getPromoteId());
    }

    @Override
    public void activate(Activity activity) {
        super.activate(activity);
        GDTAction.start();
    }

    @Override
    public void registerReport(String enid, String promotionId) {
        try {
            if(!isInit) {
                BstLog.e(TAG, "The registerReport event requires the sdk to be initialized first");
                return;
            }
            BstLog.i( "gdt registerReport default");
            // A null or empty promotionId is sent as "default".
            ActionUtils.onRegister(TextUtils.isEmpty(promotionId)?"default":promotionId, true);
        } catch (Exception e) {
            BstLog.e(TAG,"registerReport error", e);
            return;
        }
        try {
            // Runs only when onRegister returned normally. Exceptions from the callback report are
            // swallowed.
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
            BstLog.i( "gdt loginReport default");// 登录回传所有用户都渠道为default
            ActionUtils.onLogin("default", true);
        } catch (Exception e) {
            BstLog.e(TAG,"loginReport error", e);
            return;
        }
        try {
            // Like register, the login callback result is reported only after the SDK call
            // succeeded.
            reportLoginCallbackResult(uid, adplatform);
        } catch (Exception e) {

        }
    }

    @Override
    public void roleInfoReport(ProxyRole role) {
        try {
            if(isInit) {
                String event = role.getEventname();
                // A null or empty event name sends nothing.
                if(TextUtils.isEmpty(event)) return;
                // The level-up test runs first, so a name matching both groups counts as a
                // level-up. For example, an event of "3" calls onUpdateLevel, "创建角色" calls
                // onCreateRole, and any other name sends nothing.
                if(event.contains("级") || event.contains("升") || event.equals("3")) {
                    int level = 1;
                    try {
                        // A null or non-numeric role level keeps the default of 1. For example,
                        // "abc" reports level 1.
                        level = Integer.parseInt(role.getRolelevel());
                    } catch (Exception e) {

                    }
                    BstLog.i("gdt roleInfoReport onUpdateLevel:" + level);
                    ActionUtils.onUpdateLevel(level);
                } else if(event.contains("注") || event.contains("建") || event.contains("创") || event.equals("2")) {
                    BstLog.i("gdt roleInfoReport onCreateRole:" + role.getRolename());
                    ActionUtils.onCreateRole(role.getRolename());
                }
            } else {
                BstLog.e(TAG, "The roleInfoReport event requires the sdk to be initialized first");
            }
        } catch (Exception e) {
            BstLog.e(TAG,"roleInfoReport error", e);
        }
    }

    @Override
    public void createOrderReport(String roleId, String goodsID, String goodsName, String goodsDesc, double amount, String orderId, String promotionId) {
        try {
            if(!isInit) {
                BstLog.e(TAG, "The createOrderReport event requires the sdk to be initialized first");
                return;
            }
            BstLog.i("gdt createOrderReport onCheckout - goodsName:" + goodsName + " -- goodsID:" + goodsID);
            // goodsName fills both of the first two arguments and the quantity is fixed at 1. The
            // order amount is not part of this call.
            ActionUtils.onCheckout(goodsName, goodsName, goodsID, 1, false, "", "CNY", true);
        } catch (Exception e) {
            BstLog.e(TAG,"createOrderReport error", e);
        }
    }

    /**
     * Only successful payments are reported, each as a purchase with success true.
     */
    @Override
    public void payReport(final boolean isSuccess, String roleId, final String goodsID, final String goodsName, String goodsDesc, double amount, final String orderId, final String promotionId) {
        try {
            if(!isInit) {
                BstLog.e(TAG, "The payReport event requires the sdk to be initialized first");
                return;
            }
            // A failed payment returns silently, with no log and no callback.
            if(!isSuccess) return;
            // For example, 6.0 yuan gives 600, rounded to the nearest fen.
            final int money = (int) Math.round(amount * 100); // 单位：分
            BstLog.i("gdt payReport onPurchase - goodsName:" + goodsName + " -- goodsID:" + goodsID + " -- money:" + money);

            // The summary repeats the onPurchase arguments, but amount is the yuan string from
            // formatAmountYuan while onPurchase receives fen.
            JSONObject jsonObject=new JSONObject();
            jsonObject.put("type", goodsName);
            jsonObject.put("name", goodsName);
            jsonObject.put("id", goodsID);
            jsonObject.put("number", 1);
            jsonObject.put("channel","平台");
            jsonObject.put("currency", "CNY");
            jsonObject.put("amount", formatAmountYuan(amount));
            jsonObject.put("success", true);

            reportAdvertisingCallbackStart(orderId, adplatform, jsonObject.toString(), new AdvertisingCallbackStartListener() {
                @Override
                public void onCallbackStart(String callbackId) {
                    try {
                        // onPurchase runs only after a callbackId is delivered. The result is 2
                        // if it throws.
                        ActionUtils.onPurchase(goodsName, goodsName, goodsID, 1, "平台", "CNY", money, true);
                        reportAdvertisingCallbackResult(callbackId, 1, "");
                    } catch (Exception e) {
                        // The failure is reported back before it is logged.
                        reportAdvertisingCallbackResult(callbackId, 2, "");
                        BstLog.e(TAG, "payReport callback error", e);
                    }
                }
            });
        } catch (Exception e) {
            BstLog.e(TAG,"payReport error", e);
        }
    }


}
