/*
 * Keeps a queue of pending payment orders, stored as one JSON array in SharedPreferences with the
 * newest first, and polls a remote query endpoint until each order is confirmed paid, expires or
 * is removed. enqueueOrder writes an unpaid record and starts a single-thread scheduled poller.
 * savePayReportData attaches extra JSON to an existing record, and the poller hands that JSON to
 * PayResultListener when payment is confirmed. Each poll works from a snapshot, drops orders older
 * than fifteen minutes, queries the rest and claims each paid order through trySettleOrder before
 * notifying. Every queue change reads, rebuilds and rewrites the whole array while holding
 * queueLock, and polling stops once the array is empty.
 */
package com.norriria.usrcck.units;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderPayQueueManager {
    private static final String TAG = "OrderPayQueueManager";
    private static final String STORE_NAME = "localStore";
    private static final String QUEUE_KEY = "order_pay_queue";
    private static final String QUERY_PATH = "/controller/gameorder.ashx?action=query_order_h5";
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * 15 * 60 * 1000 = 900000 ms, compared against the time elapsed since the record's order_time.
     */
    private static final long ORDER_TIMEOUT_MS = 15 * 60 * 1000L;
    /**
     * A fixed delay counts from the end of one poll to the start of the next, so a slow HTTP query
     * spaces rounds apart instead of overlapping them.
     */
    private static final long POLL_DELAY_SECONDS = 5L;

    private static final String FIELD_ORDER_ID = "order_id";
    private static final String FIELD_IS_PAY = "is_pay";
    private static final String FIELD_ORDER_TIME = "order_time";
    /**
     * Only present on a record after savePayReportData matched its order id.
     */
    private static final String FIELD_PAY_REPORT_JSON = "pay_report_json";

    private final Context context;
    private final SharedPreferences sharedPreferences;
    /**
     * queueLock guards every read-modify-write of the stored array, taskLock guards
     * executorService and pollFuture, and settleLock guards settledOrderIds; no method shown holds
     * two of them at once.
     */
    private final Object queueLock = new Object();
    private final Object taskLock = new Object();
    private final Object settleLock = new Object();
    /**
     * Ids are added by trySettleOrder and never removed here, so an id claimed once stays claimed
     * for the lifetime of the singleton.
     */
    private final Set<String> settledOrderIds = new HashSet<>();

    /**
     * volatile is what makes the double-checked locking in getInstance publish a fully constructed
     * object to other threads.
     */
    private static volatile OrderPayQueueManager instance;

    private ScheduledExecutorService executorService;
    private ScheduledFuture<?> pollFuture;
    private PayResultListener payResultListener;

    private OrderPayQueueManager(Context context) {
        // The application context is kept so the singleton does not hold on to the caller's
        // Activity.
        this.context = context.getApplicationContext();
        this.sharedPreferences = this.context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Only the context passed on the first call is used; later calls return the same instance and
     * ignore their argument.
     */
    public static OrderPayQueueManager getInstance(Context context) {
        if (instance == null) {
            synchronized (OrderPayQueueManager.class) {
                if (instance == null) {
                    instance = new OrderPayQueueManager(context);
                }
            }
        }
        return instance;
    }

    public void setPayResultListener(PayResultListener payResultListener) {
        // No lock is taken; notifyOrderPaid reads the field once into a local, so a concurrent
        // change affects only later notifications.
        this.payResultListener = payResultListener;
        BstLog.i(TAG, "订单查询监听已设置:" + (payResultListener != null));
    }

    /**
     * Enqueuing an id that is already queued replaces its record, resetting order_time and
     * dropping any saved pay_report_json; for example, queue [B, A] plus enqueueOrder(A) becomes
     * [A(new), B].
     */
    public void enqueueOrder(String orderId) {
        if (TextUtils.isEmpty(orderId)) {
            BstLog.w(TAG, "订单入队跳过，订单号为空");
            return;
        }
        synchronized (queueLock) {
            JSONArray oldQueue = readQueueLocked();
            JSONArray newQueue = new JSONArray();
            JSONObject order = new JSONObject();
            boolean oldRecordRemoved = false;
            try {
                order.put(FIELD_ORDER_ID, orderId);
                order.put(FIELD_IS_PAY, 0);
                order.put(FIELD_ORDER_TIME, nowTimeString());
                // Newest order goes to the head of the queue
                newQueue.put(order);

                for (int i = 0; i < oldQueue.length(); i++) {
                    JSONObject item = oldQueue.optJSONObject(i);
                    // Entries that are not JSON objects are skipped and so vanish when the array
                    // is rewritten.
                    if (item == null) {
                        continue;
                    }
                    if (TextUtils.equals(orderId, item.optString(FIELD_ORDER_ID))) {
                        oldRecordRemoved = true;
                        continue;
                    }
                    newQueue.put(item);
                }
                saveQueueLocked(newQueue);
                BstLog.i(TAG, "订单入队完成，orderId:" + orderId
                        + "，旧队列长度:" + oldQueue.length()
                        + "，新队列长度:" + newQueue.length()
                        + "，是否移除旧记录:" + oldRecordRemoved);
            } catch (Exception e) {
                BstLog.e(TAG, "订单入队失败，orderId:" + orderId, e);
                // Returning here skips startPollingIfNeeded when the record could not be written.
                return;
            }
        }
        // Called after leaving queueLock, because startPollingIfNeeded takes queueLock and
        // taskLock one after the other.
        startPollingIfNeeded();
    }

    /**
     * Leaves the stored queue untouched when no record matches orderId; every matching record gets
     * its own copy of the payload.
     */
    public void savePayReportData(String orderId, JSONObject payReportData) {
        if (TextUtils.isEmpty(orderId) || payReportData == null) {
            BstLog.w(TAG, "保存插件付费上报参数跳过，orderId或payReportData为空，orderId:" + orderId);
            return;
        }
        synchronized (queueLock) {
            JSONArray oldQueue = readQueueLocked();
            JSONArray newQueue = new JSONArray();
            boolean updated = false;
            try {
                for (int i = 0; i < oldQueue.length(); i++) {
                    JSONObject item = oldQueue.optJSONObject(i);
                    if (item == null) {
                        continue;
                    }
                    // Each item is re-parsed from its string form, so the new array holds copies
                    // rather than the objects read from storage.
                    JSONObject newItem = new JSONObject(item.toString());
                    if (TextUtils.equals(orderId, newItem.optString(FIELD_ORDER_ID))) {
                        // Copying payReportData means later changes by the caller do not alter
                        // what was queued.
                        newItem.put(FIELD_PAY_REPORT_JSON, new JSONObject(payReportData.toString()));
                        updated = true;
                    }
                    newQueue.put(newItem);
                }
                if (updated) {
                    saveQueueLocked(newQueue);
                    BstLog.i(TAG, "已保存插件付费上报参数到本地队列，orderId:" + orderId
                            + "，payReportData:" + payReportData);
                } else {
                    BstLog.w(TAG, "保存插件付费上报参数未命中本地订单，orderId:" + orderId);
                }
            } catch (Exception e) {
                BstLog.e(TAG, "保存插件付费上报参数异常，orderId:" + orderId, e);
            }
        }
    }

    /**
     * Returns a copy, or null when the id is empty, has no record, has no saved payload or cannot
     * be copied.
     */
    public JSONObject getPayReportData(String orderId) {
        if (TextUtils.isEmpty(orderId)) {
            return null;
        }
        synchronized (queueLock) {
            JSONArray queue = readQueueLocked();
            for (int i = 0; i < queue.length(); i++) {
                JSONObject item = queue.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                if (TextUtils.equals(orderId, item.optString(FIELD_ORDER_ID))) {
                    JSONObject payReportData = item.optJSONObject(FIELD_PAY_REPORT_JSON);
                    if (payReportData == null) {
                        BstLog.w(TAG, "本地订单未保存插件付费上报参数，orderId:" + orderId);
                        return null;
                    }
                    try {
                        return new JSONObject(payReportData.toString());
                    } catch (Exception e) {
                        BstLog.e(TAG, "复制插件付费上报参数异常，orderId:" + orderId, e);
                        return null;
                    }
                }
            }
        }
        BstLog.w(TAG, "读取插件付费上报参数未命中本地订单，orderId:" + orderId);
        return null;
    }

    /**
     * The queue is rewritten even when nothing matched, and polling is stopped once the result is
     * empty; the poller itself calls this, so stopPolling may run on the executor thread.
     */
    public void removeOrder(String orderId) {
        if (TextUtils.isEmpty(orderId)) {
            BstLog.w(TAG, "移除订单跳过，订单号为空");
            return;
        }
        boolean removed = false;
        int oldLength;
        int newLength;
        boolean queueEmpty;
        synchronized (queueLock) {
            JSONArray oldQueue = readQueueLocked();
            JSONArray newQueue = new JSONArray();
            oldLength = oldQueue.length();
            for (int i = 0; i < oldQueue.length(); i++) {
                JSONObject item = oldQueue.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                if (TextUtils.equals(orderId, item.optString(FIELD_ORDER_ID))) {
                    removed = true;
                    continue;
                }
                newQueue.put(item);
            }
            saveQueueLocked(newQueue);
            newLength = newQueue.length();
            queueEmpty = newLength == 0;
        }
        BstLog.i(TAG, "移除订单完成，orderId:" + orderId + "，是否命中:" + removed
                + "，旧队列长度:" + oldLength
                + "，新队列长度:" + newLength);
        if (queueEmpty) {
            BstLog.i(TAG, "队列已空，准备停止订单轮询");
            stopPolling();
        }
    }

    public String getLatestOrderId() {
        synchronized (queueLock) {
            JSONArray queue = readQueueLocked();
            // Index 0 holds the most recently enqueued order; an empty queue or a non-object head
            // yields "".
            JSONObject item = queue.optJSONObject(0);
            String orderId = item == null ? "" : item.optString(FIELD_ORDER_ID);
            BstLog.i(TAG, "读取最新订单号，orderId:" + orderId + "，队列长度:" + queue.length());
            return orderId;
        }
    }

    /**
     * Claims the settlement of an order; only the first caller for a given order id gets true.
     */
    public boolean trySettleOrder(String orderId) {
        if (TextUtils.isEmpty(orderId)) {
            BstLog.w(TAG, "抢占支付结算跳过，订单号为空");
            return false;
        }
        synchronized (settleLock) {
            if (settledOrderIds.contains(orderId)) {
                BstLog.i(TAG, "重复支付结算已忽略，orderId:" + orderId);
                return false;
            }
            settledOrderIds.add(orderId);
            BstLog.i(TAG, "支付结算抢占成功，orderId:" + orderId);
            return true;
        }
    }

    /**
     * An empty queue also tears down any existing executor instead of scheduling a loop that would
     * only stop itself.
     */
    public void startPollingIfNeeded() {
        if (isQueueEmpty()) {
            BstLog.i(TAG, "启动轮询跳过，本地订单队列为空");
            stopPolling();
            return;
        }
        synchronized (taskLock) {
            // A live future means a loop is already scheduled, so a second one is not added.
            if (pollFuture != null && !pollFuture.isCancelled() && !pollFuture.isDone()) {
                BstLog.i(TAG, "订单轮询已在运行，跳过重复启动");
                return;
            }
            // stopPolling shuts down and nulls the executor, so a restart after a stop needs a
            // fresh one.
            if (executorService == null || executorService.isShutdown() || executorService.isTerminated()) {
                executorService = Executors.newSingleThreadScheduledExecutor();
            }
            // Initial delay 0 runs the first poll at once, then every POLL_DELAY_SECONDS after
            // each run finishes.
            pollFuture = executorService.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    pollOnceSafely();
                }
            }, 0L, POLL_DELAY_SECONDS, TimeUnit.SECONDS);
            BstLog.i(TAG, "订单轮询已启动，间隔秒:" + POLL_DELAY_SECONDS);
        }
    }

    public void stopPolling() {
        synchronized (taskLock) {
            boolean hadFuture = pollFuture != null;
            boolean hadExecutor = executorService != null;
            if (pollFuture != null) {
                // cancel(false) does not interrupt a round in progress, which matters because
                // stopPolling is also called from inside pollOnce on the executor thread.
                pollFuture.cancel(false);
                pollFuture = null;
            }
            if (executorService != null) {
                // shutdown lets the running task finish; no further rounds start.
                executorService.shutdown();
                executorService = null;
            }
            if (hadFuture || hadExecutor) {
                BstLog.i(TAG, "订单轮询已停止");
            }
        }
    }

    /**
     * Catching here keeps the schedule alive, since scheduleWithFixedDelay suppresses all later
     * runs once a run throws.
     */
    private void pollOnceSafely() {
        try {
            pollOnce();
        } catch (Exception e) {
            BstLog.e(TAG, "订单轮询执行异常", e);
        }
    }

    private void pollOnce() {
        // The snapshot holds the records as read at the start of the round, so a payload saved
        // later is not seen until the next round.
        List<JSONObject> snapshot = getQueueSnapshot();
        BstLog.i(TAG, "订单轮询开始，本轮快照数量:" + snapshot.size());
        if (snapshot.isEmpty()) {
            BstLog.i(TAG, "订单轮询发现队列为空，准备停止");
            stopPolling();
            return;
        }
        for (JSONObject order : snapshot) {
            // enqueueOrder always writes is_pay as 0; records with any other value are skipped but
            // left in the queue.
            if (order == null || order.optInt(FIELD_IS_PAY, 0) != 0) {
                BstLog.i(TAG, "订单轮询跳过无效或已支付快照:" + order);
                continue;
            }
            String orderId = order.optString(FIELD_ORDER_ID);
            if (TextUtils.isEmpty(orderId)) {
                BstLog.w(TAG, "订单轮询跳过订单号为空的快照:" + order);
                continue;
            }
            String orderTime = order.optString(FIELD_ORDER_TIME);
            // Expiry is checked before the query, so expired orders never reach the network.
            if (isOrderTimeout(orderTime)) {
                BstLog.i(TAG, "订单已超过15分钟，移出队列，orderId:" + orderId
                        + "，orderTime:" + orderTime);
                removeOrder(orderId);
                continue;
            }
            // The order may have been removed by another callback since the snapshot was taken
            if (!containsOrder(orderId)) {
                BstLog.i(TAG, "订单轮询跳过，订单已被其他回调移除，orderId:" + orderId);
                continue;
            }
            if (queryOrderPaid(orderId)) {
                BstLog.i(TAG, "订单查询确认已支付，准备移除，orderId:" + orderId);
                // A false claim means another path already settled this order, so the record is
                // removed without notifying the listener again.
                if (!trySettleOrder(orderId)) {
                    BstLog.i(TAG, "订单查询已支付但结算已被其他路径处理，仅移除队列，orderId:" + orderId);
                    removeOrder(orderId);
                    continue;
                }
                // The listener runs on the poller thread before removeOrder, so getPayReportData
                // can still find the record inside the callback.
                notifyOrderPaid(orderId, order.optJSONObject(FIELD_PAY_REPORT_JSON));
                removeOrder(orderId);
            } else {
                BstLog.i(TAG, "订单查询未确认支付，保留等待下一轮，orderId:" + orderId);
            }
        }
        // Re-checks storage rather than the snapshot, since orders may have been added or removed
        // during the round.
        if (isQueueEmpty()) {
            BstLog.i(TAG, "订单轮询结束后队列为空，准备停止");
            stopPolling();
        } else {
            BstLog.i(TAG, "订单轮询结束，队列仍有订单，等待下一轮");
        }
    }

    /**
     * Reports paid only when the response has both status == 1 and is_pay == 1; missing fields
     * read as 0 through optInt. An empty domain, empty response or unparsable JSON gives false,
     * and the order waits for the next round.
     */
    private boolean queryOrderPaid(String orderId) {
        String domain = BstConfig.DOMAIN;
        if (TextUtils.isEmpty(domain)) {
            BstLog.w(TAG, "订单查询跳过，游戏联盟域名为空，orderId:" + orderId);
            return false;
        }
        Map<String, String> params = new HashMap<>();
        params.put("out_trade_no", orderId);
        String url = joinUrl(domain, QUERY_PATH);
        BstLog.i(TAG, "订单查询请求开始，url:" + url + "，out_trade_no:" + orderId);
        String result = HttpUnit.PostForm(url, params);
        BstLog.i(TAG, "订单查询请求返回，orderId:" + orderId + "，result:" + result);
        if (TextUtils.isEmpty(result)) {
            BstLog.w(TAG, "订单查询返回为空，orderId:" + orderId);
            return false;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            int status = jsonObject.optInt("status");
            int isPay = jsonObject.optInt("is_pay");
            boolean paid = status == 1 && isPay == 1;
            BstLog.i(TAG, "订单查询解析完成，orderId:" + orderId
                    + "，status:" + status
                    + "，is_pay:" + isPay);
            return paid;
        } catch (Exception e) {
            BstLog.e(TAG, "订单查询解析失败，orderId:" + orderId + "，result:" + result, e);
            return false;
        }
    }

    private void notifyOrderPaid(String orderId, JSONObject payReportData) {
        PayResultListener listener = payResultListener;
        if (listener != null) {
            BstLog.i(TAG, "订单查询先返回支付成功，通知SDK onPay，orderId:" + orderId);
            listener.onOrderQueryPaid(orderId, payReportData);
        } else {
            BstLog.w(TAG, "订单查询已支付但监听为空，orderId:" + orderId);
        }
    }

    private List<JSONObject> getQueueSnapshot() {
        List<JSONObject> snapshot = new ArrayList<>();
        synchronized (queueLock) {
            JSONArray queue = readQueueLocked();
            for (int i = 0; i < queue.length(); i++) {
                JSONObject item = queue.optJSONObject(i);
                if (item != null) {
                    snapshot.add(item);
                }
            }
        }
        return snapshot;
    }

    private boolean isQueueEmpty() {
        synchronized (queueLock) {
            return readQueueLocked().length() == 0;
        }
    }

    private boolean containsOrder(String orderId) {
        synchronized (queueLock) {
            JSONArray queue = readQueueLocked();
            for (int i = 0; i < queue.length(); i++) {
                JSONObject item = queue.optJSONObject(i);
                if (item != null && TextUtils.equals(orderId, item.optString(FIELD_ORDER_ID))) {
                    return true;
                }
            }
        }
        return false;
    }

    // Callers must hold queueLock
    private JSONArray readQueueLocked() {
        // "[]" is the default when nothing is stored; a stored value that does not parse gives an
        // empty array, which the next save overwrites.
        String queueJson = sharedPreferences.getString(QUEUE_KEY, "[]");
        try {
            return new JSONArray(queueJson);
        } catch (Exception e) {
            BstLog.e(TAG, "读取订单队列失败，queueJson:" + queueJson, e);
            return new JSONArray();
        }
    }

    // Callers must hold queueLock
    private void saveQueueLocked(JSONArray queue) {
        // commit writes synchronously before returning, unlike apply; its boolean result is not
        // checked.
        sharedPreferences.edit().putString(QUEUE_KEY, queue.toString()).commit();
        BstLog.i(TAG, "订单队列已保存:" + queue.toString());
    }

    /**
     * An empty or unparsable time counts as expired so such records get removed. Example:
     * order_time 10:00:00 and now 10:15:01 gives 901000 > 900000, so it has expired; at exactly
     * 10:15:00 it has not.
     */
    private boolean isOrderTimeout(String orderTime) {
        if (TextUtils.isEmpty(orderTime)) {
            BstLog.w(TAG, "订单创建时间为空，按超时处理");
            return true;
        }
        try {
            // A new formatter is built per call because SimpleDateFormat is not thread-safe; the
            // same pattern, locale and default time zone are used by nowTimeString, so stored
            // times parse back consistently.
            SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.CHINA);
            Date date = format.parse(orderTime);
            boolean timeout = date == null || System.currentTimeMillis() - date.getTime() > ORDER_TIMEOUT_MS;
            BstLog.i(TAG, "订单超时检查，orderTime:" + orderTime + "，是否超时:" + timeout);
            return timeout;
        } catch (ParseException e) {
            BstLog.e(TAG, "解析订单创建时间失败，按超时处理，orderTime:" + orderTime, e);
            return true;
        }
    }

    private String nowTimeString() {
        SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.CHINA);
        return format.format(new Date());
    }

    /**
     * Joins with exactly one slash: "a.com/" + "/p" gives "a.com/p", "a.com" + "p" gives
     * "a.com/p", and mixed cases are concatenated as they are.
     */
    private String joinUrl(String domain, String path) {
        if (domain.endsWith("/") && path.startsWith("/")) {
            return domain.substring(0, domain.length() - 1) + path;
        }
        if (!domain.endsWith("/") && !path.startsWith("/")) {
            return domain + "/" + path;
        }
        return domain + path;
    }

    /**
     * Called from the polling thread, not the main thread, once per order that this poller claims
     * through trySettleOrder.
     */
    public interface PayResultListener {
        void onOrderQueryPaid(String orderId, JSONObject payReportData);
    }
}
