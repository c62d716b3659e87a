/*
 * Checks the rules each channel applies to its reports: which payments and role events it sends
 * and in what units. activated() inits and activates one channel; pay() sends one payment and
 * settles, so backend counts are final when read. Role checks read the SDK logs straight after
 * each call without settling. Cases that switch settings reset the singleton first, as in the
 * Baidu test.
 */
package com.norriria.usrcck.plugin.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norriria.usrcck.PluginTestBase;
import com.norriria.usrcck.plugin.PluginManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The rules each channel applies to its reports.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelRulesTest extends PluginTestBase {

    private PluginManager activated(String settings) throws Exception {
        PluginManager manager = init(settings);
        manager.activate(activity);
        return manager;
    }

    private void pay(PluginManager manager, boolean success, double amount, String orderId) throws Exception {
        manager.payReport(success, "role-1", "goods-1", "Gems", "desc", amount, orderId, "p-1");
        settle();
    }

    @Test
    public void baiduNeedsANumericAppIdReportsOnlySuccessfulPaymentsInFen() throws Exception {
        // appId "abc" is not a number, so the register report logs nothing under BaiduAction and
        // posts no callback_reg.
        PluginManager manager = activated("{\"tag\":\"Baidu\",\"appId\":\"abc\",\"appKey\":\"key\"}");
        manager.registerReport("enid-1", "p-1");
        settle();
        assertTrue(ShadowLog.getLogsForTag("BaiduAction").isEmpty());
        assertTrue(backend.requests("callback_reg").isEmpty());

        resetPluginManager();
        manager = activated("{\"tag\":\"Baidu\",\"appId\":\"123\",\"appKey\":\"key\"}");
        // Only the paid order reaches the backend, and Baidu logs its amount in fen: 6.0 × 100 =
        // 600.
        pay(manager, false, 6.0, "order-failed");
        pay(manager, true, 6.0, "order-paid");
        assertEquals("order-paid", backend.requests("callback_pay_start").get(0).get("orderid"));
        assertEquals(1, backend.requests("callback_pay_start").size());
        assertTrue(logged("BaiduAction", "logAction PURCHASE {\"purchase_money\":600}"));
        assertEquals("1", backend.requests("callback_pay_result").get(0).get("success"));
    }

    @Test
    public void juliangRoundsToWholeYuanSkipsZeroAndReportsTheResultFromItsSendCallback() throws Exception {
        PluginManager manager = activated("{\"tag\":\"Juliang\"}");
        // 0.4 rounds to 0 and is skipped; 6.5 rounds up to 7, so one start is posted and the
        // logged amount is 7.
        pay(manager, true, 0.4, "order-zero");
        pay(manager, true, 6.5, "order-1");
        assertEquals(1, backend.requests("callback_pay_start").size());
        assertTrue(logged("ConvertReportHelper", "currency:¥ success:true amount:7"));
        // Juliang posts its result from the SDK's send callback, so responsejson carries that
        // callback's JSON, here with eventName purchase, under the start's id "1".
        Map<String, String> result = backend.requests("callback_pay_result").get(0);
        assertEquals("1", result.get("id"));
        assertEquals("1", result.get("success"));
        assertEquals("purchase", new JSONObject(result.get("responsejson")).getString("eventName"));
    }

    @Test
    public void kuaishouSkipsFailedPaymentsAndTellsCreateFromUpgrade() throws Exception {
        PluginManager manager = activated("{\"tag\":\"Kuaishou\"}");
        pay(manager, false, 6.0, "order-failed");
        pay(manager, true, 6.0, "order-paid");
        assertEquals(1, backend.requests("callback_pay_start").size());
        assertTrue(logged("TurboAgent", "onPay 6.0"));
        assertEquals("1", backend.requests("callback_pay_result").get(0).get("success"));

        // role("2", "5") and role("建号", "5") each log a creation, giving the count of 2, and
        // neither may also log an upgrade at level 5; role("进入游戏", "8") must log an upgrade at
        // level 8.
        manager.roleInfoReport(role("2", "5"));
        manager.roleInfoReport(role("建号", "5"));
        manager.roleInfoReport(role("进入游戏", "8"));
        manager.roleInfoReport(role("升级", "x"));
        assertEquals(2, logs("TurboAgent", "onGameCreateRole role-1"));
        assertTrue(logged("TurboAgent", "onGameUpgradeRole 8"));
        assertFalse(logged("TurboAgent", "onGameUpgradeRole 5"));
    }

    @Test
    public void gdtChecksLevelEventsFirstAndFallsBackToLevelOne() throws Exception {
        // The five calls yield just three lines, in order: level 4 from the first, whose level
        // event is checked before creation; level 1 from the second, whose level "x" is not a
        // number; and a single creation line from the last three.
        PluginManager manager = activated("{\"tag\":\"gdt\"}");
        manager.roleInfoReport(role("创建并升级", "4"));
        manager.roleInfoReport(role("3", "x"));
        manager.roleInfoReport(role("注册", "1"));
        manager.roleInfoReport(role("", "9"));
        manager.roleInfoReport(role("进入游戏", "9"));
        List<String> events = ShadowLog.getLogsForTag("ActionUtils").stream().map(item -> item.msg).collect(Collectors.toList());
        assertEquals(List.of("onUpdateLevel 4", "onUpdateLevel 1", "onCreateRole hero"), events);
    }
}
