/*
 * Stand-in for the carrier's coupon API and its sign-in page: a small HTTP server on loopback,
 * answering from its own state, which starts from stubs/couponapi/data.json. Sign-in is not
 * rebuilt: the authorization page redirects at once with a new token.
 */
package couponapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Serves the authorization, coupon and packet-log paths from one shared JSON state, and every
 * handler is synchronized on the server. A PUT to the coupon path writes couponUse and connected
 * flags into that state, so later GETs of coupons and packet logs show them. Each GET reply is a
 * deep copy trimmed for its endpoint, so trimming never alters the state. Issued tokens are held
 * only in memory and never expire.
 */
public final class CouponApiServer {
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final JsonObject state;
    private final Set<String> tokens = new HashSet<String>();
    private final SecureRandom random = new SecureRandom();

    private CouponApiServer(JsonObject state) throws IOException {
        this.state = state;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/mobile/d/v1/authorization/", this::authorize);
        server.createContext("/mobile/d/v2/coupon/", this::coupon);
        server.createContext("/mobile/d/v2/log/packet/", this::packetLog);
        server.start();
    }

    /** Starts a server on a free loopback port with the state of the data file. */
    public static CouponApiServer start() throws IOException {
        String data = new String(Files.readAllBytes(Paths.get("stubs/couponapi/data.json")), StandardCharsets.UTF_8);
        return new CouponApiServer(GSON.fromJson(data, JsonObject.class));
    }

    /** The base URL, for the system property mio.api. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                query.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        if (!"token".equals(query.get("response_type")) || query.get("client_id") == null
                || query.get("state") == null || query.get("redirect_uri") == null) {
            send(exchange, 400, "{\"returnCode\":\"Bad Request\"}");
            return;
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        tokens.add(token.toString());
        exchange.getResponseHeaders().add("Location",
                query.get("redirect_uri") + "#access_token=" + token + "&state=" + query.get("state"));
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private synchronized void coupon(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        if (exchange.getRequestMethod().equals("PUT")) {
            JsonObject body = GSON.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
            for (JsonElement sent : body.getAsJsonArray("couponInfo")) {
                apply(sent.getAsJsonObject(), "hdoInfo", "hdoServiceCode", "couponUse");
                apply(sent.getAsJsonObject(), "hduInfo", "sessionId", "connected");
            }
            send(exchange, 200, "{\"returnCode\":\"OK\"}");
            return;
        }
        JsonObject reply = reply("couponInfo");
        for (JsonElement info : reply.getAsJsonArray("couponInfo")) {
            strip(info.getAsJsonObject(), "hdoInfo", "packetLog");
            strip(info.getAsJsonObject(), "hduInfo", "packets");
        }
        send(exchange, 200, GSON.toJson(reply));
    }

    private synchronized void packetLog(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        JsonObject reply = reply("packetLogInfo");
        for (JsonElement info : reply.getAsJsonArray("packetLogInfo")) {
            JsonObject log = info.getAsJsonObject();
            log.remove("plan");
            log.remove("coupon");
            log.remove("remains");
            keep(log, "hdoInfo", "hdoServiceCode", "packetLog");
            keep(log, "hduInfo", "sessionId", "packets");
        }
        send(exchange, 200, GSON.toJson(reply));
    }

    private boolean authorized(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("X-IIJmio-Authorization");
        // Any non-null developer header passes, because its value is never checked against a
        // registered application.
        if (exchange.getRequestHeaders().getFirst("X-IIJmio-Developer") == null || !tokens.contains(token)) {
            send(exchange, 403, "{\"returnCode\":\"User Authorization Failure\"}");
            return false;
        }
        return true;
    }

    /** A copy of the state's account list under the given name, with returnCode OK. */
    private JsonObject reply(String listName) {
        JsonObject reply = new JsonObject();
        reply.addProperty("returnCode", "OK");
        reply.add(listName, state.getAsJsonArray("couponInfo").deepCopy());
        return reply;
    }

    /** Sets the flag of the state's entries whose code matches a sent entry. */
    private void apply(JsonObject sent, String listName, String codeName, String flagName) {
        if (!sent.has(listName)) {
            return;
        }
        for (JsonElement entry : sent.getAsJsonArray(listName)) {
            String code = entry.getAsJsonObject().get(codeName).getAsString();
            for (JsonElement info : state.getAsJsonArray("couponInfo")) {
                for (JsonElement line : list(info.getAsJsonObject(), listName)) {
                    if (line.getAsJsonObject().get(codeName).getAsString().equals(code)) {
                        line.getAsJsonObject().add(flagName, entry.getAsJsonObject().get(flagName));
                    }
                }
            }
        }
    }

    private static void strip(JsonObject info, String listName, String field) {
        for (JsonElement line : list(info, listName)) {
            line.getAsJsonObject().remove(field);
        }
    }

    private static void keep(JsonObject info, String listName, String code, String log) {
        JsonArray kept = new JsonArray();
        for (JsonElement line : list(info, listName)) {
            JsonObject entry = new JsonObject();
            entry.add(code, line.getAsJsonObject().get(code));
            entry.add(log, line.getAsJsonObject().get(log));
            kept.add(entry);
        }
        info.add(listName, kept);
    }

    private static JsonArray list(JsonObject info, String listName) {
        return info.has(listName) ? info.getAsJsonArray(listName) : new JsonArray();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
