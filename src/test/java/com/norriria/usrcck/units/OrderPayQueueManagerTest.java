/*
 * Tests the unpaid-order queue against the local backend. Records are kept one per id and stored
 * under order_pay_queue in the localStore preferences. Polling queries each open order, and a paid
 * order goes to the listener with its saved report data. An expired order is dropped without a
 * query. Each test stops polling at its end, and restarted clears the static instance to force a
 * reload from storage.
 */
package com.norriria.usrcck.units;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norriria.usrcck.PluginTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The unpaid-order queue and its polling against the backend's order query.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderPayQueueManagerTest extends PluginTestBase {

    /**
     * Stops any polling a test started, so it does not keep querying the backend after the test
     * ends.
     */
    @After
    public void stopPolling() {
        OrderPayQueueManager.getInstance(activity).stopPolling();
    }

    private OrderPayQueueManager restarted() throws Exception {
        OrderPayQueueManager.getInstance(activity).stopPolling();
        // Clearing the private static instance makes the next getInstance build a new manager,
        // which the first test expects to restore its queue from preferences.
        Field instance = OrderPayQueueManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return OrderPayQueueManager.getInstance(activity);
    }

    private JSONArray stored() throws Exception {
        // Reads the stored queue directly; the "[]" default makes a queue that was never written
        // count as an empty array of length 0.
        return new JSONArray(activity.getSharedPreferences("localStore", Context.MODE_PRIVATE).getString("order_pay_queue", "[]"));
    }

    @Test
    public void theQueueKeepsOneRecordAnIdNewestFirstAcrossRestarts() throws Exception {
        OrderPayQueueManager queue = OrderPayQueueManager.getInstance(activity);
        queue.enqueueOrder("order-1");
        queue.enqueueOrder("order-2");
        queue.savePayReportData("order-1", new JSONObject().put("goodsID", "goods-1"));
        queue.savePayReportData("order-9", new JSONObject().put("goodsID", "goods-9"));
        // Enqueuing order-2 a second time must not add a second record, so two records are
        // expected in storage.
        queue.enqueueOrder("order-2");

        queue = restarted();
        assertEquals("order-2", queue.getLatestOrderId());
        assertEquals(2, stored().length());
        assertEquals("goods-1", queue.getPayReportData("order-1").getString("goodsID"));
        // Report data saved for an id that was never enqueued is expected not to survive the
        // restart.
        assertNull(queue.getPayReportData("order-9"));
        queue.removeOrder("order-2");
        assertEquals("order-1", queue.getLatestOrderId());
        // Settling is expected to succeed only the first time for the same order.
        assertTrue(queue.trySettleOrder("order-1"));
        assertFalse(queue.trySettleOrder("order-1"));
    }

    @Test
    public void aPaidOrderReachesTheListenerOnceWithItsDataAndLeavesTheQueue() throws Exception {
        OrderPayQueueManager queue = OrderPayQueueManager.getInstance(activity);
        List<String> paid = new CopyOnWriteArrayList<>();
        queue.setPayResultListener((orderId, payReportData) -> paid.add(orderId + " " + payReportData));
        queue.enqueueOrder("order-open");
        queue.enqueueOrder("order-paid");
        queue.savePayReportData("order-paid", new JSONObject().put("goodsID", "goods-1"));
        // At least two queries are made before the order is marked paid, so polling has already
        // seen it as unpaid.
        waitFor(() -> backend.requests("query_order_h5").size() >= 2);
        backend.markPaid("order-paid");
        waitFor(() -> !paid.isEmpty());
        // Removal of the paid order is waited for separately from the listener call.
        waitFor(() -> "order-open".equals(queue.getLatestOrderId()));
        assertEquals(List.of("order-paid {\"goodsID\":\"goods-1\"}"), paid);
        assertEquals("order-open", queue.getLatestOrderId());
        assertEquals(1, stored().length());
        // Each query is expected to carry exactly the action and out_trade_no fields.
        assertTrue(backend.requests("query_order_h5").contains(Map.of("action", "query_order_h5", "out_trade_no", "order-open")));
    }

    @Test
    public void anExpiredOrderIsDroppedWithoutAQuery() throws Exception {
        // The record is written before getInstance so the manager loads it. Its order_time is old
        // enough to count as expired, and is_pay 0 marks it unpaid. commit writes it
        // synchronously.
        activity.getSharedPreferences("localStore", Context.MODE_PRIVATE).edit().putString("order_pay_queue",
                "[{\"order_id\":\"order-old\",\"is_pay\":0,\"order_time\":\"2020-01-01 00:00:00\"}]").commit();
        OrderPayQueueManager queue = OrderPayQueueManager.getInstance(activity);
        queue.startPollingIfNeeded();
        // An empty latest id means the expired record was removed, and no order query may have
        // been sent for it.
        waitFor(() -> "".equals(queue.getLatestOrderId()));
        assertTrue(backend.requests("query_order_h5").isEmpty());
    }
}
