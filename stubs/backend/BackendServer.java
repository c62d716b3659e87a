package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Replacement for the game's backend, which can't be had here: a small HTTP server on 127.0.0.1
 * that answers the ad-callback reports and the order query. It keeps every request it gets and
 * prints it. The order query answers unpaid unless a test's own call marks the order paid.
 */
public class BackendServer {
    private final HttpServer server;
    private final List<Map<String, String>> requests = new ArrayList<>();
    private final Map<String, Map<String, String>> payRecords = new ConcurrentHashMap<>();
    private final Set<String> paidOrderIds = ConcurrentHashMap.newKeySet();
    private final AtomicInteger lastPayId = new AtomicInteger();

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/controller/", this::handle);
        server.start();
    }

    /**
     * Starts the server on the given port, or on a free one for 0.
     */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Marks an order paid, so that the order query answers is_pay 1 for it.
     */
    public void markPaid(String orderId) {
        paidOrderIds.add(orderId);
    }

    /**
     * The kept requests of one action, oldest first, each as its form fields.
     */
    public List<Map<String, String>> requests(String action) {
        List<Map<String, String>> result = new ArrayList<>();
        synchronized (requests) {
            for (Map<String, String> request : requests) {
                if (action.equals(request.get("action"))) {
                    result.add(request);
                }
            }
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
        params.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String action = params.get("action");
        String reply;
        if ("callback_pay_start".equals(action)) {
            String id = String.valueOf(lastPayId.incrementAndGet());
            payRecords.put(id, new HashMap<>(params));
            reply = "{\"status\":1,\"id\":\"" + id + "\"}";
        } else if ("callback_pay_result".equals(action)) {
            Map<String, String> record = payRecords.get(params.get("id"));
            if (record != null) {
                record.put("success", params.get("success"));
                record.put("responsejson", params.get("responsejson"));
            }
            reply = "{\"status\":" + (record == null ? 0 : 1) + "}";
        } else if ("callback_reg".equals(action) || "callback_login".equals(action)) {
            reply = "{\"status\":1}";
        } else if ("query_order_h5".equals(action)) {
            reply = "{\"status\":1,\"is_pay\":" + (paidOrderIds.contains(params.get("out_trade_no")) ? 1 : 0) + "}";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        synchronized (requests) {
            requests.add(params);
        }
        System.out.println("backend " + exchange.getRequestURI().getPath() + " " + params + " -> " + reply);
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> result = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return result;
        }
        for (String pair : form.split("&")) {
            int split = pair.indexOf('=');
            String key = split < 0 ? pair : pair.substring(0, split);
            String value = split < 0 ? "" : pair.substring(split + 1);
            result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }
}
