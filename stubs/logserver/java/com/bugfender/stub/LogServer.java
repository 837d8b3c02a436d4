/*
 * Stand-in for the Bugfender log server, which cannot be had here. It speaks the JSON-over-HTTP
 * protocol of com.bugfender.sdk.internal.logging.task.handler.NetworkSender (paths in
 * Resources), keeps what it receives (log entries, issues, device key-values) in memory and
 * answers the device status from its own settings (send enabled, latest SDK version).
 * Requests without a token (Authorization: Bearer ...) are refused with 401.
 * GET /received shows everything kept, as JSON.
 *
 * In-process (tests): LogServer server = LogServer.start(0); ... server.url(); server.logs(); server.stop();
 * holdStatus() makes device-status replies wait until releaseStatus().
 * On its own (main):  system properties logserver.port (default 8089), logserver.sendEnabled (default true),
 * logserver.latestSdkVersion (default 0)
 */
package com.bugfender.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class LogServer {

    private final HttpServer server;
    private volatile boolean sendEnabled = true;
    private volatile int latestSdkVersion = 0;
    private final List<JSONObject> logs = new CopyOnWriteArrayList<>();
    private final List<JSONObject> issues = new CopyOnWriteArrayList<>();
    private final Map<String, Map<String, Object>> keyValues = new ConcurrentHashMap<>();
    private final AtomicInteger statusRequests = new AtomicInteger();
    private volatile CompletableFuture<Void> statusHold = CompletableFuture.completedFuture(null);

    private LogServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static LogServer start(int port) throws IOException {
        return new LogServer(port);
    }

    public static void main(String[] args) throws IOException {
        LogServer server = start(Integer.getInteger("logserver.port", 8089));
        server.setSendEnabled(Boolean.parseBoolean(System.getProperty("logserver.sendEnabled", "true")));
        server.latestSdkVersion = Integer.getInteger("logserver.latestSdkVersion", 0);
        System.out.println("Log server stand-in at " + server.url() + " (GET " + server.url() + "received)");
    }

    /** The base URL to give Resources, ending with "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        releaseStatus();
        server.stop(0);
    }

    public void setSendEnabled(boolean sendEnabled) {
        this.sendEnabled = sendEnabled;
    }

    public void holdStatus() {
        statusHold = new CompletableFuture<>();
    }

    public void releaseStatus() {
        statusHold.complete(null);
    }

    /** Log entries received, in arrival order, each with the sending device's "deviceId" added. */
    public List<JSONObject> logs() {
        return new ArrayList<>(logs);
    }

    public List<JSONObject> issues() {
        return new ArrayList<>(issues);
    }

    public Map<String, Object> keyValues(String deviceId) {
        Map<String, Object> values = keyValues.get(deviceId);
        return values == null ? Map.of() : Map.copyOf(values);
    }

    public int statusRequests() {
        return statusRequests.get();
    }

    public JSONObject received() throws JSONException {
        return new JSONObject()
                .put("statusRequests", statusRequests.get())
                .put("logs", new JSONArray(logs))
                .put("issues", new JSONArray(issues))
                .put("keyValues", new JSONObject(keyValues));
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JSONObject reply = new JSONObject();
        try {
            String path = exchange.getRequestURI().getPath();
            String token = exchange.getRequestHeaders().getFirst("Authorization");
            if (exchange.getRequestMethod().equals("GET") && path.equals("/received")) {
                reply = received();
            } else if (token == null || token.trim().equals("Bearer") || !token.startsWith("Bearer ")) {
                code = 401;
                reply.put("error", "no token");
            } else {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                reply = answer(path, body);
                if (reply == null) {
                    code = 404;
                    reply = new JSONObject().put("error", "unknown path " + path);
                }
            }
        } catch (JSONException e) {
            code = 400;
            reply = new JSONObject();
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String path, JSONObject body) throws JSONException {
        switch (path) {
            case "/device/status":
                statusRequests.incrementAndGet();
                statusHold.join();
                return new JSONObject().put("sendEnabled", sendEnabled).put("latestSdkVersion", latestSdkVersion);
            case "/logs":
            case "/issues":
                String kind = path.substring(1);
                String deviceId = body.getJSONObject("session").getJSONObject("device").getString("deviceId");
                JSONArray entries = body.getJSONArray(kind);
                for (int i = 0; i < entries.length(); i++) {
                    (kind.equals("logs") ? logs : issues).add(entries.getJSONObject(i).put("deviceId", deviceId));
                }
                return new JSONObject().put("received", entries.length());
            case "/device/keyvalues":
                JSONObject values = body.getJSONObject("values");
                Map<String, Object> device = keyValues.computeIfAbsent(deviceId(body), k -> new ConcurrentHashMap<>());
                for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    device.put(key, values.get(key));
                }
                return new JSONObject();
            case "/device/keyvalues/remove":
                JSONArray keys = body.getJSONArray("keys");
                for (int i = 0; i < keys.length(); i++) {
                    keyValues.getOrDefault(deviceId(body), new ConcurrentHashMap<>()).remove(keys.getString(i));
                }
                return new JSONObject();
            default:
                return null;
        }
    }

    private String deviceId(JSONObject body) throws JSONException {
        return body.getJSONObject("device").getString("deviceId");
    }

}
