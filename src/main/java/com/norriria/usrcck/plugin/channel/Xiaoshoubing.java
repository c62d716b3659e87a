/*
 * Connects the host plugin lifecycle to GBCommonSDK. onCreate hands the activity to the SDK, and
 * activate starts the SDK and sets isInit. Login only proceeds once isInit is set, and asks for
 * authorization through IAwemeService. The auth code from login becomes userId, loginResult later
 * stores the access token, and the delegate registered after init returns both to the SDK or
 * clears them. loginReport stores the account id in fid, which roleInfoReport reuses. payReport
 * sends successful payments to IDataLinkService only after an advertising callback has started.
 */
package com.norriria.usrcck.plugin.channel;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.norriria.proxy.ProxyRole;
import com.norriria.usrcck.plugin.BasePlugin;
import com.norriria.usrcck.plugin.OnLoginCallback;
import com.norriria.usrcck.plugin.SDKParams;
import com.norriria.usrcck.units.BstLog;
import com.bytedance.ttgame.tob.common.host.api.GBCommonSDK;
import com.bytedance.ttgame.tob.common.host.api.callback.InitCallback;
import com.bytedance.ttgame.tob.optional.aweme.api.GameAccountRole;
import com.bytedance.ttgame.tob.optional.aweme.api.IAwemeService;
import com.bytedance.ttgame.tob.optional.aweme.api.IGameRoleService;
import com.bytedance.ttgame.tob.optional.aweme.api.callback.AwemeAuthCallback;
import com.bytedance.ttgame.tob.optional.aweme.api.callback.DouYinAuthInfo;
import com.bytedance.ttgame.tob.optional.aweme.api.callback.IDouYinAuthInfoDelegate;
import com.bytedance.ttgame.tob.optional.aweme.api.callback.IGameRoleReportResult;
import com.bytedance.ttgame.tob.optional.aweme.api.callback.IGetDouYinAuthCallback;
import com.bytedance.ttgame.tob.optional.aweme.api.responce.AuthResponse;
import com.bytedance.ttgame.tob.optional.datalink.api.IDataLinkService;

import org.json.JSONObject;

public class Xiaoshoubing extends BasePlugin {

    /**
     * Set from the authorization code of a successful login. Read by payReport and by the
     * auth-info delegate, which resets it to null.
     */
    private String userId;
    /**
     * Filled by loginResult from the login response JSON. It is null before that and again after
     * the SDK asks for an update.
     */
    private String access_token;
    /**
     * Platform label passed to reportAdvertisingCallbackStart for every successful payment.
     */
    private String adplatform = "抖音小手柄";

    /**
     * Account id stored by loginReport and used for each role event and role report. It stays null
     * if loginReport has not run.
     */
    private String fid;

    public Xiaoshoubing(SDKParams params) {
        super(params);
    }

    /**
     * No work happens here, because SDK setup needs an Activity and is done in onCreate and
     * activate.
     */
    @Override
    public void init(Application application) {

    }

    @Override
    public void onCreate(Activity activity) {
        super.onCreate(activity);
        // Gives the SDK the lifecycle event and the game activity.
        GBCommonSDK.onCreate(activity);
        GBCommonSDK.setGameActivity(activity);
    }

    @Override
    public void activate(Activity activity) {
        super.activate(activity);
        try {
            // Loading the class by name turns a missing SDK into a ClassNotFoundException, which
            // the catch below logs instead of crashing.
            Class sdkClass = Class.forName("com.bytedance.ttgame.tob.common.host.api.GBCommonSDK");
            if (sdkClass == null) {
                return;
            }
            GBCommonSDK.init(activity, new InitCallback() {
                @Override
                public void onSuccess() {
                    // isInit becomes true only in this asynchronous success callback, so login is
                    // refused until init has finished. On failure it stays false.
                    isInit = true;
                    // Installs the delegate that hands the stored token and user id back to the
                    // SDK.
                    douyinSdkInitSuccess();
                    // Reports game activation to the data link service. The boolean result is only
                    // logged.
                    boolean result = GBCommonSDK.getService(IDataLinkService.class).onGameActive();
                    Log.e(TAG, "onGameActive result:" + result);
                }

                @Override
                public void onFailed(int code, String msg) {
                    Log.e(TAG, "init onFailed code:" + code + " -- msg:" + msg);
                }
            });
        } catch (UnsatisfiedLinkError | SecurityException | ClassNotFoundException e) {
            BstLog.e(TAG, "initXiaoshoubingSDK init error", e);
        } catch (Exception e) {
            BstLog.e(TAG, "initXiaoshoubingSDK init error", e);
        }

    }

    @Override
    public void login(OnLoginCallback onLoginCallback) {
        super.login(onLoginCallback);
        try {
            // Without a finished init, the callback receives a failure at once and no
            // authorization is attempted.
            if (isInit) {
                IAwemeService iAwemeService = GBCommonSDK.getService(IAwemeService.class);
                AwemeAuthCallback authCallback = new AwemeAuthCallback() {
                    @Override
                    public void onResponse(AuthResponse authResponse) {
                        // Each outcome (success, cancel or error) ends in one onLoginResult call.
                        // Only success passes an id, which is the auth code stored as userId.
                        if (authResponse.isSuccess()) {
                            try {
                                userId = authResponse.authCode;
                                callback.onLoginResult(true, userId, "登录成功");
                            } catch (Exception e) {
                                Log.e(TAG, "login onFinish error", e);
                                callback.onLoginResult(false, "", "登录失败");
                            }
                        } else if (authResponse.isCancel()) {
                            Toast.makeText(activity, "取消授权将无法进入游戏", Toast.LENGTH_LONG).show();
                            callback.onLoginResult(false, "", "取消授权将无法进入游戏");
                        } else {
                            Toast.makeText(activity, authResponse.errorMsg, Toast.LENGTH_LONG).show();
                            callback.onLoginResult(false, "", authResponse.errorMsg);
                        }
                    }
                };
                // authorize returns 1 when authorization is unavailable
                int accessRes = iAwemeService.authorize(activity, "user_info", authCallback);
                // For any other return value, the login result is left to authCallback.
                if (accessRes == 1) {
                    Toast.makeText(activity, "授权功能不可用", Toast.LENGTH_LONG).show();
                    callback.onLoginResult(false, "", "授权功能不可用");
                }
            } else {
                BstLog.e(TAG, "The sdk needs to be initialized before logging in");
                callback.onLoginResult(false, "", "请先初始化小手柄sdk");
            }
        } catch (Exception e) {
            // Any exception here, such as a null service, becomes a failed login result instead of
            // propagating.
            BstLog.e(TAG, "initBaiduSDK init error", e);
            callback.onLoginResult(false, "", "登录出现异常");
        }
    }

    @Override
    public void loginResult(String data) {
        super.loginResult(data);
        try {
            Log.i(TAG, "loginResult");
            // data must be valid JSON, and a parse error is only logged, leaving access_token
            // unchanged. optString yields an empty string when the key is absent, and the delegate
            // then treats the token as missing.
            JSONObject jsonObject = new JSONObject(data);
            access_token = jsonObject.optString("douyinxsb_accesstoken");
        } catch (Exception e) {
            Log.e(TAG, "loginResult -- error:", e);
        }
    }

    @Override
    public void logout() {
        super.logout();
        Log.i(TAG, "logout");
        // Clears the auth info held by the SDK. The userId and access_token fields here keep their
        // values.
        IAwemeService iAwemeService = GBCommonSDK.getService(IAwemeService.class);
        iAwemeService.clearDouYinAuthInfo();
    }

    /**
     * Registration is reported from loginReport instead, which sends onAccountRegister on every
     * login.
     */
    @Override
    public void registerReport(String enid, String promotionId) {
    }

    @Override
    public void loginReport(String uid) {
        // Stored for roleInfoReport. Each call reports both a registration and a login for the
        // same uid, the login using the current time in milliseconds.
        fid = uid;
        boolean result = GBCommonSDK.getService(IDataLinkService.class).onAccountRegister(uid);
        Log.i(TAG, "registerReport -- uid:" + uid + " -- result:" + result);
        result = GBCommonSDK.getService(IDataLinkService.class).onAccountLogin(uid, System.currentTimeMillis());
        Log.i(TAG, "loginReport -- uid:" + uid + " -- result:" + result);
    }

    @Override
    public void roleInfoReport(ProxyRole proxyRole) {
        Log.i(TAG, "roleInfoReport -- role:" + proxyRole);
        // Example: "2", or a name containing 创, gives onRoleRegister. "1", or a name containing 进,
        // gives onRoleLogin with time 0. Any other or empty name skips both. The register check
        // runs first, so a name containing both characters counts as a registration.
        String eventname = proxyRole.getEventname();
        if (!TextUtils.isEmpty(eventname)) {
            if (eventname.contains("创") || TextUtils.equals("2", eventname)) {
                GBCommonSDK.getService(IDataLinkService.class).onRoleRegister(fid, proxyRole.getRoleid());
            } else if (eventname.contains("进") || TextUtils.equals("1", eventname)) {
                GBCommonSDK.getService(IDataLinkService.class).onRoleLogin(fid, proxyRole.getRoleid(), 0L);
            }
        }

        // The role report is sent for every event, including empty event names. It passes an empty
        // string as the sixth argument and an empty JSON object as extra data.
        GameAccountRole role = new GameAccountRole(
                proxyRole.getRoleid(),
                proxyRole.getRolename(),
                proxyRole.getRolelevel(),
                proxyRole.getServerid(),
                proxyRole.getServername(),
                "",
                new JSONObject());
        // The outcome of the role report is only logged.
        GBCommonSDK.getService(IGameRoleService.class).reportGameRole(
                fid,
                role,
                new IGameRoleReportResult() {
                    @Override
                    public void onSuccess() {
                        Log.i(TAG, "roleInfoReport -- onSuccess");
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        Log.i(TAG, "roleInfoReport -- onFailed errorCode：" + errorCode + " -- errorMsg：" + errorMsg);
                    }
                });
    }

    @Override
    public void createOrderReport(String roleId, String goodsID, String goodsName, String goodsDesc, double amount, String orderId, String promotionId) {

    }

    @Override
    public void payReport(boolean isSuccess, String roleId, String goodsID, String goodsName, String goodsDesc, double amount, String orderId, String promotionId) {
        Log.i(TAG, "payReport -- isSuccess:" + isSuccess + " -- roleId:" + roleId + " -- goodsID:" + goodsID + " -- goodsName:" + goodsName + " -- goodsDesc:" + goodsDesc + " -- amount:" + amount + " -- orderId:" + orderId);
        // Failed payments are logged and nothing is reported.
        if (!isSuccess) {
            return;
        }
        // Converts to the nearest whole number of hundredths (6.0 becomes 600, 19.99 becomes 1999).
        // This value goes to onPay, while the JSON below keeps the formatted yuan amount.
        long finalAmount = Math.round(amount * 100);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userId", userId);
            jsonObject.put("roleId", roleId);
            jsonObject.put("orderId", orderId);
            // The JSON carries the amount through formatAmountYuan, while onPay gets finalAmount
            // in hundredths.
            jsonObject.put("amount", formatAmountYuan(amount));
            jsonObject.put("goodsID", goodsID);
            jsonObject.put("goodsName", goodsName);
            jsonObject.put("goodsDesc", goodsDesc);
            // onPay runs only when the start listener fires with a callbackId, and its result is
            // reported back under that same id.
            reportAdvertisingCallbackStart(orderId, adplatform, jsonObject.toString(), new AdvertisingCallbackStartListener() {
                @Override
                public void onCallbackStart(String callbackId) {
                    try {
                        // userId is read when the callback runs, so it reflects the latest login
                        // at that moment rather than at payReport time.
                        boolean result = GBCommonSDK.getService(IDataLinkService.class).onPay(userId, roleId, orderId, finalAmount, goodsID, goodsName, goodsDesc);
                        // 1 = success, 2 = failure
                        reportAdvertisingCallbackResult(callbackId, result ? 1 : 2, "");
                    } catch (Exception e) {
                        // An exception is also reported as failure code 2, so every started
                        // callback receives a result.
                        reportAdvertisingCallbackResult(callbackId, 2, "");
                        BstLog.e(TAG, "xiaoshoubing payReport callback error", e);
                    }
                }
            });
        } catch (Exception e) {
            BstLog.e(TAG, "xiaoshoubing payReport error", e);
        }
    }

    private void douyinSdkInitSuccess() {
        Log.e(TAG, "douyinSdkInitSuccess");
        // The SDK calls this delegate to fetch or invalidate the auth info kept in userId and
        // access_token.
        GBCommonSDK.getService(IAwemeService.class).setDouYinAuthInfoDelegate(new IDouYinAuthInfoDelegate() {
            @Override
            public void getDouYinAuthInfo(IGetDouYinAuthCallback getDouYinAuthCallback) {
                Log.e(TAG, "getDouYinAuthInfo hasAccessToken:" + !TextUtils.isEmpty(access_token) + " -- hasUserId:" + !TextUtils.isEmpty(userId));
                // Both values must be present. For example, after login but before loginResult the
                // token is still null, so the SDK receives onFailed with -1.
                if (TextUtils.isEmpty(access_token) || TextUtils.isEmpty(userId)) {
                    getDouYinAuthCallback.onFailed(-1, "获取授权信息失败");
                } else {
                    getDouYinAuthCallback.onSuccess(new DouYinAuthInfo(access_token, userId));
                }
            }

            @Override
            public void updateDouYinAuthInfo(IGetDouYinAuthCallback iGetDouYinAuthCallback) {
                Log.e(TAG, "updateDouYinAuthInfo");
                // After clearing, the next getDouYinAuthInfo fails until login and loginResult run
                // again. The callback passed in here is never invoked.
                userId = null;
                access_token = null;
            }
        });
    }
}
