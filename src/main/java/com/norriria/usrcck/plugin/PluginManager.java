/*
 * Process-wide singleton that reads the plugin section of assets/bst_params.json, picks one
 * BasePlugin subclass by its tag and forwards app events to it. init must run first; until a
 * plugin is set, every forwarding method does nothing and login returns false. payReport scales
 * the amount by the bst_percent value and drops amounts outside the unreportedValues and
 * unreportedValuesMax bounds before the plugin sees them. Tag, promote id and alliance id are kept
 * for the getters.
 */
package com.norriria.usrcck.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.norriria.proxy.ProxyRole;
import com.norriria.usrcck.plugin.channel.Baidu;
import com.norriria.usrcck.plugin.channel.GDT;
import com.norriria.usrcck.plugin.channel.Juliang;
import com.norriria.usrcck.plugin.channel.Kuaishou;
import com.norriria.usrcck.plugin.channel.Xiaoshoubing;
import com.norriria.usrcck.units.BstConfig;
import com.norriria.usrcck.units.BstLog;
import com.norriria.usrcck.util.AssetsUtils;
import com.qq.gdt.action.GDTAction;

import org.json.JSONObject;

/**
 * DESCRIPTION: 渠道插件管理器
 */
public class PluginManager {
    /**
     * volatile so that the double-checked lock in getInstance publishes a fully built instance.
     */
    private volatile static PluginManager pluginManager = null;
    private OnLoginCallback callback;
    private BasePlugin plugin;
    private String tag;
    private String promoteId;
    private String allianceId;
    private Context context;
    /**
     * Amounts at or below this are not pay-reported; it is 0 when unset.
     */
    private double unreportedValues;
    /**
     * When non-zero, amounts at or above this are not pay-reported; 0 disables the upper bound.
     */
    private double unreportedValuesMax;

    private PluginManager() {
    }

    public static PluginManager getInstance() {
        if (pluginManager == null) {
            synchronized (PluginManager.class) {
                if (pluginManager == null) {
                    pluginManager = new PluginManager();
                }
            }
        }
        return pluginManager;
    }

    public void init(Application application) {
        try {
            this.context = application;
            // 读取 assets/bst_params.json
            String params = AssetsUtils.readAssetsString(application, "bst_params.json");
            // A missing plugin object leaves pluginObj null, so the next call throws; the outer
            // catch logs it and plugin stays null.
            JSONObject pluginObj = new JSONObject(params).optJSONObject("plugin");
            // 初始化渠道插件
            SDKParams sdkParams = new SDKParams();
            tag = pluginObj.optString("tag");
            sdkParams.tag = tag;
            sdkParams.appId = pluginObj.optString("appId");
            sdkParams.appName = pluginObj.optString("appName");
            sdkParams.appKey = pluginObj.optString("appKey");
            sdkParams.expand = pluginObj.optJSONObject("expand");
            promoteId = pluginObj.optString("promoteId");
            allianceId = pluginObj.optString("allianceId");
            // Parsed separately so that a bad number keeps the default 0 without aborting init. If
            // the first value parses and the second fails, only the first is kept.
            String unreportedValuesStr = pluginObj.optString("unreportedValues");
            String unreportedValuesMaxStr = pluginObj.optString("unreportedValuesMax");
            try {
                if (!TextUtils.isEmpty(unreportedValuesStr)) {
                    this.unreportedValues = Double.parseDouble(unreportedValuesStr);
                }
                if (!TextUtils.isEmpty(unreportedValuesMaxStr)) {
                    this.unreportedValuesMax = Double.parseDouble(unreportedValuesMaxStr);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            BstLog.i("PluginManager", "params :" + params);
            // Exact, case-sensitive match against Tag. A missing tag reads as empty, and an
            // unknown one leaves plugin null.
            switch (tag) {
                case Tag.baidu:
                    plugin = new Baidu(sdkParams);
                    break;
                case Tag.juliang:
                    plugin = new Juliang(sdkParams);
                    break;
                case Tag.kuaishou:
                    plugin = new Kuaishou(sdkParams);
                    break;
                case Tag.xiaoshoubing:
                    plugin = new Xiaoshoubing(sdkParams);
                    break;
                case Tag.gdt:
                    plugin = new GDT(sdkParams);
                    // promoteId 未配置时取广点通的渠道号
                    if (TextUtils.isEmpty(promoteId)) {
                        // Falls back to GDTAction.getChannelID only for the gdt tag and only when
                        // the config gave no promoteId.
                        promoteId = GDTAction.getChannelID(application);
                        BstLog.e("PluginManager", "GDT promoteId:" + promoteId);
                    }
                    break;
                default:
                    break;
            }
            // If plugin.init throws, plugin stays set and the error is only logged.
            if (plugin != null) {
                plugin.init(application);
            }
        } catch (Exception e) {
            BstLog.e("PluginManager", "init error", e);
        }
    }

    public void activate(Activity activity) {
        if (plugin != null) {
            plugin.activate(activity);
        }
    }

    /**
     * Values as they must appear in the config's tag field.
     */
    public class Tag {
        public final static String baidu = "Baidu";
        public final static String juliang = "Juliang";
        public final static String kuaishou = "Kuaishou";
        public final static String gdt = "gdt";
        public final static String xiaoshoubing = "douyinxsb";
    }

    public void registerReport(String enid, String promotionId) {
        if (plugin != null) {
            plugin.registerReport(enid, promotionId);
        }
    }

    public void loginReport(String uid) {
        if (plugin != null) {
            plugin.loginReport(uid);
        }
    }

    public void roleInfoReport(ProxyRole role) {
        if (plugin != null) {
            plugin.roleInfoReport(role);
        }
    }

    public void payReport(boolean isSuccess,
                          String roleId, String goodsID,
                          String goodsName, String goodsDesc,
                          double amount, String orderId, String promotionId) {
        if (plugin != null) {
            // A missing or unparsable value leaves percent at 0.
            String bst_percent = BstConfig.getStringMeta(context, "bst_percent");
            double percent = 0d;
            if (!TextUtils.isEmpty(bst_percent)) {
                try {
                    percent = Double.parseDouble(bst_percent);
                } catch (Exception e) {
                    BstLog.e("PluginManager", "payReport percent error", e);
                }
            }
            BstLog.i("PluginManager", "payReport percent：" + percent + " -- amount:" + amount + " -- unreportedValues:" + this.unreportedValues + " -- unreportedValuesMax:" + this.unreportedValuesMax);
            // A percent of 0 or less leaves amount unchanged; 50 turns 100 into 50.
            if (percent > 0) {
                amount = amount * percent / 100;
            }
            // Reported only when amount exceeds unreportedValues and, if unreportedValuesMax is
            // non-zero, stays below it. With 6 and 648, 6 is dropped, 6.01 and 647 pass, and 648
            // is dropped.
            if (amount > this.unreportedValues && !(this.unreportedValuesMax != 0 && amount >= this.unreportedValuesMax)) {
                plugin.payReport(isSuccess, roleId, goodsID, goodsName, goodsDesc, amount, orderId, promotionId);
            }
        }
    }

    public void createOrderReport(String roleId, String goodsID,
                                  String goodsName, String goodsDesc,
                                  double amount, String orderId, String promotionId) {
        if (plugin != null) {
            plugin.createOrderReport(roleId, goodsID, goodsName, goodsDesc, amount, orderId, promotionId);
        }
    }

    public void loginResult(String json) {
        if (plugin != null) {
            plugin.loginResult(json);
        }
    }

    public void logout() {
        if (plugin != null) {
            plugin.logout();
        }
    }

    public boolean login(OnLoginCallback loginCallback) {
        this.callback = loginCallback;
        if (plugin != null) {
            // The wrapper reads the callback field when the result arrives, so a later login call
            // sends earlier pending results to the newest callback.
            plugin.login(new OnLoginCallback() {
                @Override
                public void onLoginResult(boolean success, String outerUserID, String token) {
                    if (callback != null){
                        callback.onLoginResult(success, outerUserID, token);
                    }
                }
            });
            // True only means the request was handed to a plugin, not that login succeeded.
            return true;
        }
        return false;
    }

    public String getTag() {
        return tag;
    }

    public String getPromoteId() {
        return promoteId;
    }

    public String getAllianceId() {
        return allianceId;
    }

    public void onCreate(Activity activity) {
        if (plugin!= null){
            plugin.onCreate(activity);
        }
    }

    public void onRestart() {
        if (plugin!= null){
            plugin.onRestart();
        }
    }

    public void onStart() {
        if (plugin!= null){
            plugin.onStart();
        }
    }

    public void onPause() {
        if (plugin!= null){
            plugin.onPause();
        }
    }

    public void onResume() {
        if (plugin!= null){
            plugin.onResume();
        }
    }

    public void onStop() {
        if (plugin!= null){
            plugin.onStop();
        }
    }

    public void onDestroy() {
        if (plugin!= null){
            plugin.onDestroy();
        }
    }
}
