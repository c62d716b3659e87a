/*
 * Drives the plug-in through one game session against a local backend. It builds a Robolectric
 * activity, points BstConfig.DOMAIN at the backend, then calls PluginManager's lifecycle, login
 * and report methods in the order a game would. Plug-ins call back on the main looper, which
 * Robolectric runs only when told, so waitFor idles it until the backend has recorded an expected
 * action. OrderPayQueueManager then gets two order ids and a listener that turns saved pay-report
 * data back into a payReport call. Teardown reverses startup, and the requests recorded per action
 * are printed last.
 */
package com.norriria.usrcck.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.norriria.proxy.ProxyRole;
import com.norriria.usrcck.plugin.PluginManager;
import com.norriria.usrcck.units.BstConfig;
import com.norriria.usrcck.units.OrderPayQueueManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * The host's part, as a game does it: Robolectric is its Android, the backend replacement in
 * stubs/ its server. The channel is whatever assets/bst_params.json names. Run: mvn -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        BackendServer backend = BackendServer.start(0);
        // DOMAIN is set before init, as the BstConfig field requires; url() carries whatever port
        // start(0) got.
        BstConfig.DOMAIN = backend.url();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        PluginManager pluginManager = PluginManager.getInstance();
        pluginManager.init(activity.getApplication());
        pluginManager.onCreate(activity);
        pluginManager.activate(activity);
        pluginManager.onStart();
        pluginManager.onResume();
        // The boolean only says whether a sign-in began; the callback prints the actual outcome
        // whenever the channel calls it.
        boolean loginStarted = pluginManager.login((success, outerUserID, token) ->
                System.out.println("example: login result success:" + success + " outerUserID:" + outerUserID + " token:" + token));
        System.out.println("example: login returned " + loginStarted);
        // Hands the plug-in the game's login JSON, here an access token under the
        // douyinxsb_accesstoken key.
        pluginManager.loginResult("{\"douyinxsb_accesstoken\":\"access-token-1\"}");
        pluginManager.registerReport("enid-1", "promotion-1");
        pluginManager.loginReport("uid-1");
        pluginManager.roleInfoReport(role("创建角色", "1"));
        pluginManager.roleInfoReport(role("角色升级", "2"));
        pluginManager.createOrderReport("role-1", "goods-1", "60 gems", "a pack of gems", 6.0, "order-1", "promotion-1");
        pluginManager.payReport(true, "role-1", "goods-1", "60 gems", "a pack of gems", 6.0, "order-1", "promotion-1");
        // Waits for a callback_pay_result request from the payReport above; on timeout waitFor
        // returns quietly and the run goes on.
        waitFor(() -> !backend.requests("callback_pay_result").isEmpty());

        OrderPayQueueManager queue = OrderPayQueueManager.getInstance(activity);
        // Replays an order's saved data as a successful payReport under that order id; null data
        // is skipped.
        queue.setPayResultListener((orderId, data) -> {
            if (data != null) {
                pluginManager.payReport(true, data.optString("roleId"), data.optString("goodsID"), data.optString("goodsName"),
                        data.optString("goodsDesc"), data.optDouble("amount"), orderId, data.optString("promotionId"));
            }
        });
        // Only order-2 gets saved pay-report data below; order-3 is queued without any.
        queue.enqueueOrder("order-2");
        queue.enqueueOrder("order-3");
        queue.savePayReportData("order-2", new JSONObject().put("roleId", "role-1").put("goodsID", "goods-2")
                .put("goodsName", "300 gems").put("goodsDesc", "a chest of gems").put("amount", 30.0).put("promotionId", "promotion-1"));
        System.out.println("example: latest order " + queue.getLatestOrderId() + ", order-2's pay-report data " + queue.getPayReportData("order-2"));
        // At least two query_order_h5 requests must be recorded before polling is stopped.
        waitFor(() -> backend.requests("query_order_h5").size() >= 2);
        queue.stopPolling();

        // Teardown runs in reverse order: logout, then pause, stop and destroy, and the backend
        // stops only after the plug-in is done.
        pluginManager.logout();
        pluginManager.onPause();
        pluginManager.onStop();
        pluginManager.onDestroy();
        backend.stop();
        for (String action : new String[]{"callback_reg", "callback_login", "callback_pay_start", "callback_pay_result", "query_order_h5"}) {
            System.out.println("example: backend kept " + action + " " + backend.requests(action));
        }
    }

    /**
     * Fixed role-1 on server s1; only the event name and level change between calls.
     */
    private static ProxyRole role(String eventname, String rolelevel) {
        ProxyRole role = new ProxyRole();
        role.setEventname(eventname);
        role.setRoleid("role-1");
        role.setRolename("hero");
        role.setRolelevel(rolelevel);
        role.setServerid("s1");
        role.setServername("server one");
        return role;
    }

    /**
     * Idles the main looper, where the plug-ins call back, until the condition holds or 10 s pass.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks every 50 ms, so there are up to about 200 rounds in 10 000 ms; unlike the test
        // base's waitFor, it never fails on timeout.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
