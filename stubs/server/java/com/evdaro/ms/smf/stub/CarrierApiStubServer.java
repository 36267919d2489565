package com.evdaro.ms.smf.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the carrier API server that the SMF library's in-process ServiceHandler calls, on
 * 127.0.0.1 (port 0): the OAuth token endpoint (client-credentials, password and refresh grants,
 * revoke; it issues bearer tokens and checks them on every API call), the remote endpoints the
 * program calls (accounts, subscribers, options, cross-provisioned status, devices, content
 * pricing/purchase/refund, carrier billing eligibility/purchase/refund, unbilled usage, token
 * validation, Wi-Fi calling status), answering from its configuration and the request.
 *
 * Configuration keys: client_id, client_secret, username, password (the credentials it accepts),
 * lockout_after (bad client logins before it answers lockout code 12), lockout_minutes, ban (the
 * account it holds, none when unset), account ("brand,accountType,accountSubtype,startDate,
 * preferredLanguage" of that account), mdn (its subscriber, none when unset), xp (cross-provisioned
 * status), socs ("CODE:category,..." current options), scope (granted with every token), ttl
 * (meta.ttl in minutes of query answers, 0 = none), rate ("max,refillMs,amount" for meta.rate,
 * empty = none), vowifi ("Status,AddrStatus,TC_Status").
 * Content and carrier billing answer as a carrier on whose account no purchase was ever made:
 * prices need a purchase, billing eligibility opens a session for its subscriber, purchases are declined,
 * refunds find nothing.
 * It records each request as "METHOD path?query".
 */
public class CarrierApiStubServer {

    public final List<String> requests = new CopyOnWriteArrayList<String>();

    private final HttpServer mServer;
    private final Properties mConfig;
    /** access token -> scope; refresh token -> access token it was issued with */
    private final Map<String, String> mTokens = new ConcurrentHashMap<String, String>();
    private final Map<String, String> mRefreshTokens = new ConcurrentHashMap<String, String>();
    private int mBadLogins;

    public CarrierApiStubServer(Properties config) throws IOException {
        mConfig = config;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, error(1, e.toString()));
            }
        });
        mServer.start();
    }

    /** The base URL to store as the library's server URL. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private String config(String key, String fallback) {
        return mConfig.getProperty(key, fallback);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/(quv|qvu)", "");
        String query = exchange.getRequestURI().getRawQuery();
        String body = read(exchange.getRequestBody());
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        Map<String, String> params = form(query);
        if (body.startsWith("{")) {
            Matcher m = Pattern.compile("\"(\\w+)\":\"?([^\",}]*)").matcher(body);
            while (m.find()) params.put(m.group(1), m.group(2));
        } else {
            params.putAll(form(body));
        }

        if (path.equals("/oauth/token")) {
            token(exchange, params);
            return;
        }
        if (path.equals("/oauth/revoke")) {
            if (!clientValid(params)) {
                send(exchange, 401, error(5, "invalid_client"));
                return;
            }
            String token = params.get("token");
            mTokens.remove(token);
            mRefreshTokens.values().remove(token);
            send(exchange, 200, "{}");
            return;
        }

        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String scope = authorization == null ? null : mTokens.get(authorization.replaceFirst("^Bearer ", ""));
        if (scope == null) {
            send(exchange, 401, error(6, "invalid_token"));
            return;
        }
        if (path.equals("/smf/2.0/validate")) {
            send(exchange, 200, "{\"data\":[" + scope.contains(params.getOrDefault("scope", "-")) + "]}");
            return;
        }
        if (path.startsWith("/smf/2.0/services/")) {
            if (!scope.contains("access_deg_info")) {
                send(exchange, 403, error(5, "insufficient_scope"));
                return;
            }
            String[] v = config("vowifi", "0,1,1").split(",");
            send(exchange, 200, "{\"VoWiFi\":{\"Status\":" + v[0] + ",\"AddrStatus\":" + v[1] + ",\"TC_Status\":" + v[2]
                    + ",\"AddrUpdate_URL\":\"" + url() + "/e911\",\"AddrUpdate_POST_Data\":\"mdn=" + config("mdn", "") + "\"}}");
            return;
        }
        String data = data(path, params);
        if (data == null) {
            send(exchange, 404, error(1, "not_found"));
        } else if (data.startsWith("{\"errors\"")) {
            send(exchange, 400, data);
        } else {
            send(exchange, 200, "{\"" + (path.equals("/smf/2.0/accounts") ? "accounts" : "data") + "\":" + data + meta() + "}");
        }
    }

    private void token(HttpExchange exchange, Map<String, String> params) throws IOException {
        String grant = params.getOrDefault("grant_type", "");
        if (!clientValid(params)) {
            synchronized (this) {
                if (++mBadLogins >= Integer.parseInt(config("lockout_after", "3"))) {
                    send(exchange, 403, error(12, config("lockout_minutes", "1")));
                    return;
                }
            }
            send(exchange, 401, error(5, "invalid_client"));
            return;
        }
        boolean refreshable = false;
        if (grant.equals("client_credentials")) {
            // nothing more to check
        } else if (grant.equals("password")) {
            if (!config("username", "").equals(params.get("username"))
                    || !config("password", "").equals(params.get("password"))) {
                send(exchange, 401, error(5, "invalid_grant"));
                return;
            }
            refreshable = true;
        } else if (grant.equals("refresh_token")) {
            String old = mRefreshTokens.remove(params.getOrDefault("refresh_token", ""));
            if (old == null) {
                send(exchange, 401, error(5, "invalid_grant"));
                return;
            }
            mTokens.remove(old);
            refreshable = true;
        } else {
            // no authorization codes are ever handed out here
            send(exchange, 400, error(5, "invalid_grant"));
            return;
        }
        String access = UUID.randomUUID().toString();
        String scope = config("scope", "");
        mTokens.put(access, scope);
        String refresh = "";
        if (refreshable) {
            String r = UUID.randomUUID().toString();
            mRefreshTokens.put(r, access);
            refresh = ",\"refresh_token\":\"" + r + "\"";
        }
        send(exchange, 200, "{\"access_token\":\"" + access + "\",\"token_type\":\"bearer\",\"expires_in\":3600,"
                + "\"issued_at\":" + System.currentTimeMillis() + ",\"scope\":\"" + scope + "\"" + refresh + "}");
    }

    private boolean clientValid(Map<String, String> params) {
        return config("client_id", "").equals(params.get("client_id"))
                && config("client_secret", "").equals(params.get("client_secret"));
    }

    /** The "data" of a remote endpoint's answer, an error body, or null for an unknown path. */
    private String data(String path, Map<String, String> p) {
        String ban = config("ban", "");
        String mdn = config("mdn", "");
        if (path.equals("/smf/2.0/accounts")) {
            String[] a = config("account", ",,,,").split(",", -1);
            return ban.isEmpty() ? "[]" : "[{\"accountNumber\":\"" + ban + "\",\"brand\":\"" + a[0] + "\",\"status\":\"ACTIVE\",\"accountType\":\""
                    + a[1] + "\",\"accountSubtype\":\"" + a[2] + "\",\"activeSubscriberCount\":1,\"startDate\":\"" + a[3]
                    + "\",\"preferredLanguage\":\"" + a[4] + "\"}]";
        }
        if ((!ban.isEmpty() && path.equals("/smf/2.0/accounts/" + ban + "/subscribers")) || path.equals("/smf/2.0/subscribers")) {
            String subscriber = "{\"subscriberId\":\"" + mdn + "\",\"mdn\":\"" + mdn + "\",\"status\":\"ACTIVE\",\"xp\":"
                    + config("xp", "0") + "}";
            return path.startsWith("/smf/2.0/accounts") ? "[" + subscriber + "]" : subscriber;
        }
        if (path.equals("/smf/2.0/subscribers/options")) {
            StringBuilder list = new StringBuilder("[");
            if ("current".equalsIgnoreCase(p.get("type"))) {
                for (String soc : config("socs", "").split(",")) {
                    String[] s = soc.split(":");
                    if (soc.isEmpty() || (p.get("category") != null && !p.get("category").equals(s[1]))) continue;
                    if (list.length() > 1) list.append(',');
                    list.append("{\"code\":\"").append(s[0]).append("\",\"category\":\"").append(s[1])
                            .append("\",\"active\":0}");
                }
            }
            return list.append(']').toString();
        }
        if (path.equals("/smf/2.0/subscribers/usage/unbilled")) {
            return "{\"usage\":[]}";
        }
        if (path.startsWith("/smf/2.0/devices")) {
            String deviceId = p.getOrDefault("deviceId", path.replaceAll(".*/", ""));
            return path.endsWith("/validate") ? "{\"statusCode\":2}"
                    : "{\"imei\":\"" + deviceId + "\",\"deviceStatus\":\"ACTIVE\",\"lockStatus\":\"LOCKED\"}";
        }
        if (path.equals("/smf/2.0/subscribers/content/pricing")) {
            return "{\"type\":\"PRICE_POINTS\",\"product\":{\"id\":\"" + p.getOrDefault("product_id", "")
                    + "\"},\"pricePoints\":[{\"licenseId\":\"1\",\"licenseType\":\"PURCHASE\",\"price\":\"0.99\"}]}";
        }
        if (path.equals("/smf/2.0/subscribers/billing/eligibility")) {
            return mdn.isEmpty() ? null : "{\"ptn\":\"" + mdn + "\",\"sessionId\":\"" + UUID.randomUUID() + "\"}";
        }
        if (path.endsWith("/purchase")) {
            return error(11, "purchase_declined");
        }
        if (path.endsWith("/refund") || path.endsWith("/subscriptions/remove")) {
            return error(11, "purchase_not_found");
        }
        return null;
    }

    private String meta() {
        String rate = config("rate", "");
        String ttl = config("ttl", "0");
        if (rate.isEmpty() && ttl.equals("0")) return "";
        StringBuilder meta = new StringBuilder(",\"meta\":{\"ttl\":").append(ttl);
        if (!rate.isEmpty()) {
            String[] r = rate.split(",");
            meta.append(",\"rate\":{\"maxAmount\":").append(r[0]).append(",\"refillTime\":").append(r[1])
                    .append(",\"refillAmount\":").append(r[2]).append('}');
        }
        return meta.append('}').toString();
    }

    private static String error(int code, String message) {
        return "{\"errors\":[{\"code\":" + code + ",\"message\":\"" + message + "\"}]}";
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> map = new HashMap<String, String>();
        if (encoded == null || encoded.isEmpty()) return map;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
