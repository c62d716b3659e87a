/*
 * Tests PluginManager as a game uses it, one channel at a time. Each case builds settings JSON,
 * inits through the test base, activates where needed, makes a report and settles before checking.
 * The checks are of two kinds: the text a channel SDK logged under its tag, and the exact form
 * fields the backend recorded for callback_reg, callback_login, callback_pay_start and
 * callback_pay_result. Loops over several settings reset the singleton at the end of each round,
 * so the next init reads its own settings into a fresh manager.
 */
package com.norriria.usrcck.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.norriria.usrcck.PluginTestBase;
import com.norriria.usrcck.units.BstConfig;
import com.qq.gdt.action.GDTAction;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

/**
 * A game's calls through PluginManager: the shipped settings (tag gdt) and, where a call runs
 * through other channels, settings naming them.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest extends PluginTestBase {
    /**
     * Baidu settings with a numeric appId; ChannelRulesTest shows that a non-numeric one sends
     * nothing.
     */
    private static final String BAIDU = "{\"tag\":\"Baidu\",\"appId\":\"123\",\"appKey\":\"key\"}";

    @Test
    public void initReadsTheSettingsAndGdtFallsBackToItsChannelId() throws Exception {
        // With the real application, init reads the app's own shipped settings, tagged gdt;
        // lacking a promoteId there, the promote id is GDTAction's channel id.
        PluginManager manager = PluginManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication());
        assertEquals("gdt", manager.getTag());
        assertEquals(GDTAction.getChannelID(activity), manager.getPromoteId());
        // The expected GDT init line ends with that same promote id, tying the fallback to what
        // GDT was started with.
        assertTrue(logged("GDTAction", "init userActionSetId:10000 appSecretKey:appkey channelType:CHANNEL_TENCENT channelId:" + manager.getPromoteId()));

        // Reset so that the second init reads the given settings, where an explicit promoteId and
        // allianceId are taken as they stand.
        resetPluginManager();
        manager = init("{\"tag\":\"gdt\",\"promoteId\":\"p-9\",\"allianceId\":\"a-1\"}");
        assertEquals("p-9", manager.getPromoteId());
        assertEquals("a-1", manager.getAllianceId());
    }

    @Test
    public void aMissingFileOrAnUnknownTagLeavesNoPlugin() throws Exception {
        // null means no bst_params.json at all; "baidu" in lower case is not recognised while
        // "Baidu" is, so tags match case-sensitively.
        for (String settings : new String[]{null, "{\"tag\":\"baidu\",\"appId\":\"123\",\"appKey\":\"key\"}"}) {
            ShadowLog.clear();
            PluginManager manager = init(settings);
            manager.activate(activity);
            manager.registerReport("enid-1", "p-1");
            manager.payReport(true, "role-1", "goods-1", "Gems", "desc", 6.0, "order-1", "p-1");
            // With no plugin, login returns false and must never call back, since fail() there
            // would end the test.
            assertFalse(manager.login((success, outerUserID, token) -> fail()));
            settle();
            // An empty BaiduAction log shows that the lower-case tag started no Baidu channel, and
            // empty backend lists show that no report went out.
            assertTrue(ShadowLog.getLogsForTag("BaiduAction").isEmpty());
            assertTrue(backend.requests("callback_reg").isEmpty());
            assertTrue(backend.requests("callback_pay_start").isEmpty());
            resetPluginManager();
        }
    }

    @Test
    public void activateStartsEachChannelsSdk() throws Exception {
        // Each row holds the settings, the log tag and the text that activate must log there;
        // Kuaishou's appName comes out empty since none is given.
        String[][] cases = {
                {BAIDU, "BaiduAction", "setPrivacyStatus 1"},
                {"{\"tag\":\"gdt\"}", "GDTAction", "start"},
                {"{\"tag\":\"Juliang\"}", "BDConvert", "init"},
                {"{\"tag\":\"Kuaishou\",\"appId\":\"k-1\",\"promoteId\":\"p-7\"}", "TurboAgent", "init appId:k-1 appName: channel:p-7"},
                {"{\"tag\":\"douyinxsb\"}", "IDataLinkService", "onGameActive"}};
        for (String[] c : cases) {
            init(c[0]).activate(activity);
            assertTrue(c[0], logged(c[1], c[2]));
            resetPluginManager();
        }
    }

    @Test
    public void registerReportSendsTheEventThenCallbackReg() throws Exception {
        // Each row holds the settings, the log tag, the expected event text and the adplatform
        // value the backend must receive.
        String[][] cases = {
                {"{\"tag\":\"gdt\"}", "ActionUtils", "onRegister p-1 true", "腾讯广点通"},
                {BAIDU, "BaiduAction", "logAction REGISTER", "百度营销"}};
        for (String[] c : cases) {
            PluginManager manager = init(c[0]);
            manager.activate(activity);
            manager.registerReport("enid-1", "p-1");
            settle();
            assertTrue(c[0], logged(c[1], c[2]));
            // The backend keeps each request as a map of its form fields, so the whole expected
            // map must equal one recorded request.
            assertTrue(c[0], backend.requests("callback_reg").contains(Map.of("action", "callback_reg", "enid", "enid-1", "adplatform", c[3])));
            resetPluginManager();
        }
    }

    @Test
    public void loginReportSendsTheEventThenCallbackLogin() throws Exception {
        // Juliang and Kuaishou log a login as their register event, and Juliang's line carries its
        // promoteId p-3.
        String[][] cases = {
                {"{\"tag\":\"gdt\"}", "ActionUtils", "onLogin default true", "腾讯广点通"},
                {BAIDU, "BaiduAction", "logAction LOGIN", "百度营销"},
                {"{\"tag\":\"Juliang\",\"promoteId\":\"p-3\"}", "ConvertReportHelper", "onEventRegister p-3 true", "抖音巨量"},
                {"{\"tag\":\"Kuaishou\"}", "TurboAgent", "onRegister", "快手磁力"}};
        for (String[] c : cases) {
            PluginManager manager = init(c[0]);
            manager.activate(activity);
            manager.loginReport("uid-1");
            settle();
            assertTrue(c[0], logged(c[1], c[2]));
            assertTrue(c[0], backend.requests("callback_login").contains(Map.of("action", "callback_login", "uid", "uid-1", "adplatform", c[3])));
            resetPluginManager();
        }
    }

    @Test
    public void roleInfoReportSendsCreateAndLevelUpEvents() throws Exception {
        // Each row holds the settings, the log tag, the creation text and the level-up text; level
        // 12 comes from the second role.
        String[][] cases = {
                {"{\"tag\":\"gdt\"}", "ActionUtils", "onCreateRole hero", "onUpdateLevel 12"},
                {"{\"tag\":\"Kuaishou\"}", "TurboAgent", "onGameCreateRole role-1", "onGameUpgradeRole 12"}};
        for (String[] c : cases) {
            PluginManager manager = init(c[0]);
            manager.activate(activity);
            manager.roleInfoReport(role("创建角色", "1"));
            manager.roleInfoReport(role("升级", "12"));
            assertTrue(c[0], logged(c[1], c[2]));
            assertTrue(c[0], logged(c[1], c[3]));
            resetPluginManager();
        }
    }

    @Test
    public void payReportPostsStartThenThePurchaseThenTheResultUnderTheStartsId() throws Exception {
        PluginManager manager = init("{\"tag\":\"gdt\"}");
        // The failed payment goes first: gdt sends no pay start and no purchase for it, so exactly
        // one of each is counted after the paid one.
        manager.payReport(false, "role-1", "goods-1", "Gems", "desc", 6.0, "order-failed", "p-1");
        manager.payReport(true, "role-1", "goods-1", "Gems", "desc", 6.0, "order-1", "p-1");
        settle();
        assertEquals(1, backend.requests("callback_pay_start").size());
        assertEquals(1, logs("ActionUtils", "onPurchase"));
        Map<String, String> start = backend.requests("callback_pay_start").get(0);
        // The start carries the paid order's id, not the failed one's.
        assertEquals("order-1", start.get("orderid"));
        assertEquals("腾讯广点通", start.get("adplatform"));
        // requestjson holds the amount with its unit appended: 6.0 is written as "6元".
        assertEquals("6元", new JSONObject(start.get("requestjson")).getString("amount"));
        // The purchase value is in hundredths: 6.0 × 100 = 600.
        assertTrue(logged("ActionUtils", "onPurchase type:Gems name:Gems id:goods-1 number:1 channel:平台 currency:CNY value:600 success:true"));
        // The result goes under the id that the backend gave the start, "1" for the first start on
        // a fresh backend, with success "1" and an empty responsejson.
        assertEquals(List.of(Map.of("action", "callback_pay_result", "id", "1", "success", "1", "responsejson", "")),
                backend.requests("callback_pay_result"));
    }

    @Test
    public void payReportScalesByBstPercentAndDropsAmountsAtOrOutsideTheThresholds() throws Exception {
        // bst_percent 50 goes into the app's manifest meta-data through the shadow package
        // manager, stored as an int; getStringMeta would return it as "50".
        Bundle metaData = new Bundle();
        metaData.putInt("bst_percent", 50);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData = metaData;
        PluginManager manager = init("{\"tag\":\"gdt\",\"unreportedValues\":\"6\",\"unreportedValuesMax\":\"648\"}");
        // Worked through at 50 %: 12 gives 6, equal to the lower threshold, and is dropped; 60
        // gives 30 and is kept; 1296 gives 648, equal to the upper threshold, and is dropped. Only
        // order-60 reports, as 30.
        for (double amount : new double[]{12, 60, 1296}) {
            manager.payReport(true, "role-1", "goods-1", "Gems", "desc", amount, "order-" + (int) amount, "p-1");
        }
        settle();
        List<String> reported = new ArrayList<>();
        for (Map<String, String> start : backend.requests("callback_pay_start")) {
            reported.add(start.get("orderid") + " " + new JSONObject(start.get("requestjson")).getString("amount"));
        }
        assertEquals(List.of("order-60 30元"), reported);
    }

    @Test
    public void aPayStartWithNoIdStillSendsThePurchaseButPostsNoResult() throws Exception {
        // A backend started and stopped at once gives an address where nothing listens, so the pay
        // start gets no reply and hence no id.
        BackendServer closed = BackendServer.start(0);
        closed.stop();
        BstConfig.DOMAIN = closed.url();
        PluginManager manager = init("{\"tag\":\"gdt\"}");
        manager.payReport(true, "role-1", "goods-1", "Gems", "desc", 6.0, "order-1", "p-1");
        settle();
        // The purchase event does not wait on the start's reply; the result post is not made, as
        // the two gdt log checks confirm.
        assertTrue(logged("ActionUtils", "onPurchase"));
        assertTrue(logged("gdt", "广告付费结果上报跳过"));
        assertFalse(logged("gdt", "广告付费结果上报请求"));
    }

    @Test
    public void createOrderReportSendsGdtsCheckout() throws Exception {
        // gdt needs no activate for createOrderReport, and its checkout line has no channel field,
        // unlike onPurchase.
        init("{\"tag\":\"gdt\"}").createOrderReport("role-1", "goods-1", "Gems", "desc", 6.0, "order-1", "p-1");
        assertTrue(logged("ActionUtils", "onCheckout type:Gems name:Gems id:goods-1 number:1 currency:CNY success:true"));
    }

    @Test
    public void lifecycleCallsReachTheChannel() throws Exception {
        // onCreate hands the same activity to the SDK twice, through onCreate and setGameActivity,
        // and each line shows the activity's toString.
        init("{\"tag\":\"douyinxsb\"}").onCreate(activity);
        assertTrue(logged("GBCommonSDK", "onCreate " + activity));
        assertTrue(logged("GBCommonSDK", "setGameActivity " + activity));
    }
}
