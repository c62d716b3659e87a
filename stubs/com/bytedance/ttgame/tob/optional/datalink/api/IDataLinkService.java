package com.bytedance.ttgame.tob.optional.datalink.api;

import android.util.Log;

/**
 * Stand-in for the Douyin game SDK's data-link service, which is not served here. Each report is
 * logged and answers true, as the SDK does when it accepts it.
 */
public class IDataLinkService {
    private static final String TAG = "IDataLinkService";

    public boolean onGameActive() {
        Log.i(TAG, "onGameActive");
        return true;
    }

    public boolean onAccountRegister(String accountId) {
        Log.i(TAG, "onAccountRegister " + accountId);
        return true;
    }

    public boolean onAccountLogin(String accountId, long loginTime) {
        Log.i(TAG, "onAccountLogin " + accountId + " " + loginTime);
        return true;
    }

    public boolean onRoleRegister(String accountId, String roleId) {
        Log.i(TAG, "onRoleRegister " + accountId + " " + roleId);
        return true;
    }

    public boolean onRoleLogin(String accountId, String roleId, long loginTime) {
        Log.i(TAG, "onRoleLogin " + accountId + " " + roleId + " " + loginTime);
        return true;
    }

    public boolean onPay(String accountId, String roleId, String orderId, long amount, String goodsId, String goodsName, String goodsDesc) {
        Log.i(TAG, "onPay accountId:" + accountId + " roleId:" + roleId + " orderId:" + orderId + " amount:" + amount
                + " goodsId:" + goodsId + " goodsName:" + goodsName + " goodsDesc:" + goodsDesc);
        return true;
    }
}
