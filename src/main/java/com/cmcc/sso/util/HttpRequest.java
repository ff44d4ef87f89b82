package com.cmcc.sso.util;

import android.net.Network;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * One HTTP exchange on a background thread. Every response header (first value, whatever the
 * status) goes to the callback, in a map whose keys ignore case as header names do; no answer at
 * all is a transport failure.
 */
public class HttpRequest {
    private final String url;
    private final Map headers;
    private final String body;
    private final HttpCallback2 callback;

    public HttpRequest(final String url, final Map headers, final String body, final HttpCallback2 callback) {
        this.url = url;
        this.headers = headers;
        this.body = body;
        this.callback = callback;
    }

    public void send(final Network network) {
        new Thread(() -> this.exchange(network)).start();
    }

    /**
     * The same exchange; an https URL makes it over TLS.
     */
    public void sendSecure(final Network network) {
        this.send(network);
    }

    private void exchange(final Network network) {
        HttpURLConnection conn = null;
        final Map<String, String> response = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        try {
            final URL u = new URL(this.url);
            conn = (HttpURLConnection) (network != null ? network.openConnection(u) : u.openConnection());
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            for (final Map.Entry entry : (Set<Map.Entry>) this.headers.entrySet()) {
                conn.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
            }
            if (this.body != null) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(this.body.getBytes("UTF-8"));
                }
            }
            conn.getResponseCode();
            for (final Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
                if (field.getKey() != null && !field.getValue().isEmpty()) {
                    response.put(field.getKey(), field.getValue().get(0));
                }
            }
        } catch (Exception e) {
            Logger2.warn("request to " + this.url + " failed: " + e);
            this.callback.onFailure(e);
            return;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        this.callback.onResponse(response);
    }
}
