/*
 * Stand-in for the web servers the app talks to (vendor APIs, forum, ads, uploads, pages, the DVR's CGI):
 * one HTTP/HTTPS front on 127.0.0.1 that the hosts setting (stubs/hosts) points every named host at.
 * Each area's stand-in registers its routes by host and path; a request goes to the longest matching prefix.
 */
package com.car.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubHttp {
    private static final Map<String, HttpHandler> routes = new ConcurrentHashMap<>();
    private static final Map<Integer, HttpServer> servers = new HashMap<>();

    private StubHttp() {
    }

    /** http :80, https :443 and http :10000, once per JVM. */
    public static synchronized void start() {
        listen(80, false);
        listen(443, true);
        listen(10000, false);
    }

    /** Serves the routes on one more port of 127.0.0.1 (once per port). */
    public static synchronized void listen(int port, boolean https) {
        if (servers.containsKey(port)) {
            return;
        }
        try {
            InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
            HttpServer server;
            if (https) {
                HttpsServer secure = HttpsServer.create(address, 50);
                secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
                server = secure;
            } else {
                server = HttpServer.create(address, 50);
            }
            server.createContext("/", StubHttp::dispatch);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            servers.put(port, server);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server on port " + port, e);
        }
    }

    /** Routes requests for host (without port) whose path starts with pathPrefix to handler. */
    public static void route(String host, String pathPrefix, HttpHandler handler) {
        routes.put(host + pathPrefix, handler);
    }

    private static void dispatch(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String key = host + ex.getRequestURI().getPath();
        HttpHandler best = null;
        int bestLength = -1;
        for (Map.Entry<String, HttpHandler> e : routes.entrySet()) {
            if (key.startsWith(e.getKey()) && e.getKey().length() > bestLength) {
                best = e.getValue();
                bestLength = e.getKey().length();
            }
        }
        try {
            if (best == null) {
                reply(ex, 404, "text/plain", ("no stand-in for " + key).getBytes(StandardCharsets.UTF_8));
            } else {
                best.handle(ex);
            }
        } finally {
            ex.close();
        }
    }

    public static void reply(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The query string's parameters, decoded. */
    public static Map<String, String> query(HttpExchange ex) {
        Map<String, String> params = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    public static byte[] body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(out);
        }
        return out.toByteArray();
    }

    private static SSLContext tls() throws Exception {
        String password = System.getProperty("javax.net.ssl.trustStorePassword");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
