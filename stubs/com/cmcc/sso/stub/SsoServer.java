/*
 * STAND-IN for the SSO server, a sign-in service that can't be had here; JDK only. It serves one
 * subscriber (msisdn, SIP password) and one update package on a free port of this machine:
 * /sso/auth and /sso/wp answer signed requests, issuing key sets or the update; /download serves
 * the package; /sso/report keeps and prints the source reports it receives.
 */
package com.cmcc.sso.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class SsoServer {
    private static final byte[] KEY = "CmccSsoSharedKey".getBytes(StandardCharsets.UTF_8);
    private static final Pattern PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final HttpServer server;
    private final String msisdn;
    private final String sipPassword;
    private final File update;
    private final String updateVersion;
    private final AtomicLong sqn = new AtomicLong();
    /** The parameters of each auth request received, in order. */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    /** Each source report received, as "sourceid: xml". */
    public final List<String> reports = new CopyOnWriteArrayList<>();
    public final AtomicInteger downloads = new AtomicInteger();

    public SsoServer(String msisdn, String sipPassword, File update, String updateVersion) throws IOException {
        this.msisdn = msisdn;
        this.sipPassword = sipPassword;
        this.update = update;
        this.updateVersion = updateVersion;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sso/", this::auth);
        server.createContext("/sso/report", this::report);
        server.createContext("/download", this::download);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void auth(HttpExchange ex) throws IOException {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        Headers out = ex.getResponseHeaders();
        if (header == null || !sign(header).equals(ex.getRequestHeaders().getFirst("signature"))) {
            out.add("resultCode", "103101"); // signature refused
            answer(ex, 200, new byte[0]);
            return;
        }
        int space = header.indexOf(' ');
        String type = space > 0 && !header.substring(0, space).contains("=") ? header.substring(0, space) : null;
        Map<String, String> params = new HashMap<>();
        for (Matcher m = PARAM.matcher(header); m.find(); ) {
            params.put(m.group(1), m.group(2));
        }
        requests.add(params);
        out.add("resultCode", "103000");
        if (type == null) {
            // NV: the update this server was started with
            out.add("new_version", updateVersion);
            out.add("new_url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/download");
            out.add("filedir", update.getParentFile().getName());
            out.add("timestamp", update.getName());
            out.add("new_hash", String.format("%032x", new BigInteger(1, digest("MD5", Files.readAllBytes(update.toPath())))));
        } else {
            boolean sim = type.equals("HS") || type.equals("GBA") || type.equals("WP");
            String user = params.getOrDefault("username", sim ? msisdn : null);
            String name = type.equals("WP") ? encrypt(user) : user;
            String number = type.equals("WP") ? encrypt(msisdn) : msisdn;
            String value = type + " BTID=\"" + UUID.randomUUID() + "\",sqn=\"" + sqn.incrementAndGet()
                    + "\",lifetime=\"86400\",Nonce=\"" + UUID.randomUUID() + "\",passid=\"p" + Integer.toHexString(user.hashCode())
                    + "\",username=\"" + name + "\",msisdn=\"" + number + "\",spassword=\"" + encrypt(sipPassword) + "\"";
            out.add("WWW-Authenticate", value);
            out.add("mac", sign(value));
        }
        answer(ex, 200, new byte[0]);
    }

    private void report(HttpExchange ex) throws IOException {
        String line = ex.getRequestHeaders().getFirst("sourceid") + ": "
                + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        reports.add(line);
        System.out.println("report received " + line);
        ex.getResponseHeaders().add("resultCode", "103000");
        answer(ex, 200, new byte[0]);
    }

    private void download(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        if (!update.getParentFile().getName().equals(query.get("filedir")) || !update.getName().equals(query.get("filename"))) {
            answer(ex, 404, new byte[0]);
            return;
        }
        downloads.incrementAndGet();
        answer(ex, 200, Files.readAllBytes(update.toPath()));
    }

    private static void answer(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            return String.format("%064x", new BigInteger(1, mac.doFinal(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
