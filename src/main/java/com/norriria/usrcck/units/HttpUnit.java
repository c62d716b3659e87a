/*
 * Sends one form-encoded POST and returns the response body as text. Every failure, whether a
 * non-200 status, an I/O error or a timeout, becomes an empty string, so callers test for ""
 * instead of catching.
 */
package com.norriria.usrcck.units;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;

/**
 * DESCRIPTION: HTTP 请求工具
 */
public class HttpUnit {
    private static final String TAG = "HttpUnit";
    /**
     * Used for both the connect and the read wait, so each gives up after 10 s.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * Posts the params form-encoded in UTF-8 and returns the response body. Every failure gives "".
     */
    public static String PostForm(String url, Map<String, String> params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            // Keys and values are UTF-8 encoded and joined with &; a null value is sent as an
            // empty field, so {a=1, b=null} becomes a=1&b=.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            // Any status other than 200 yields "", including other 2xx codes such as 204.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                BstLog.w(TAG, "PostForm failed, url:" + url + " code:" + connection.getResponseCode());
                return "";
            }
            // The \A delimiter makes next() return the whole stream as one token; an empty body
            // has no token and yields "".
            try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                return scanner.hasNext() ? scanner.next() : "";
            }
        } catch (Exception e) {
            BstLog.e(TAG, "PostForm error, url:" + url, e);
            return "";
        } finally {
            // Runs on every path, the early returns included.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
