package jp.norvemex.mobileid.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the pack installer's catalog server (MTS) on 127.0.0.1: device registration
 * (rejected with errorCode 5018 when built with reject = true), the category list (category 7 holds
 * pack 12), pack 12 by id and its version, the keep-alive
 * page, content files (with their MD5 in x-file-md5), the grant payload and the search answer for
 * the pack it holds (pack 12: a wallpaper with its thumb, an icon, two screenshots (listed in reverse of
 * their order attribute) and its terms), the core pack (terms of service)
 * and the default pack (a wallpaper), and status reports (200). It records the
 * paths asked for and the bodies of the status reports.
 */
public class MtsStubServer {

    public static final String CONTEXT_ID = "ctx-stub";
    public static final String KEEP_ALIVE_PAGE = "/keepalive";
    public static final String CONTENT_PATH = "/content/5";
    public static final String CONTENT = "pack content";
    public static final String PACK_ID = "12";
    public static final String WALLPAPER_PATH = "/content/wall.png";
    public static final String ICON_PATH = "/content/icon.png";
    public static final String THUMB_PATH = "/content/thumb.png";
    /** Screenshot n of pack 12 is SHOT_PATH + n + ".png". */
    public static final String SHOT_PATH = "/content/shot";
    public static final String CORE_PACK_ID = "1";
    public static final String DEFAULT_PACK_ID = "20";
    public static final String TOS_PATH = "/content/tos.html";
    public static final String TOS = "<p>Terms of service</p>";
    /** A 1x1 PNG. */
    public static final byte[] WALLPAPER = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    public static final String CATEGORIES =
            "{\"categoriesList\":[{\"id\":\"7\",\"name\":\"Games\",\"order\":\"1\",\"focus\":true,\"content\":[]}]}";

    private final HttpServer mServer;
    public final List<String> paths = new CopyOnWriteArrayList<String>();
    /** The version of pack 12 the server holds; a test raises it to publish an update. */
    public volatile String packVersion = "3";
    public final List<String> reports = new CopyOnWriteArrayList<String>();

    public MtsStubServer(final boolean reject) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            paths.add(exchange.getRequestMethod() + " " + path);
            if (path.equals("/oem/v1/device/register")) {
                if (reject) {
                    send(exchange, 400, "{\"errorCode\":\"5018\"}");
                } else {
                    send(exchange, 200, "{\"device\":{\"deviceContextId\":\"" + CONTEXT_ID + "\"}}");
                }
            } else if (path.equals("/market/v1/category/discovery/" + CONTEXT_ID)) {
                send(exchange, 200, CATEGORIES);
            } else if (path.equals("/market/v1/bundle/byCatDiscovery/7")
                    || path.equals("/market/v1/pack/discovery/" + CONTEXT_ID + "/pack/" + PACK_ID)) {
                send(exchange, 200, packList());
            } else if (path.equals("/drm/v1/grant/payload/" + CONTEXT_ID)
                    && PACK_ID.equals(exchange.getRequestHeaders().getFirst("x-pack-id"))) {
                send(exchange, 200, packList());
            } else if (path.equals("/drm/v1/grant/payload/" + CONTEXT_ID)
                    && "CORE".equals(exchange.getRequestHeaders().getFirst("x-type"))) {
                send(exchange, 200, corePackList());
            } else if (path.equals("/drm/v1/grant/payload/" + CONTEXT_ID)
                    && "DEFAULT_DRM".equals(exchange.getRequestHeaders().getFirst("x-type"))) {
                send(exchange, 200, pack(DEFAULT_PACK_ID, "Carrier", "3", "switchable\",\"isDefault\":\"true", "",
                        content("21", WALLPAPER_PATH, "wall.png", "wallpaper")));
            } else if (path.equals("/market/v1/pack/version")) {
                // The body is the installed pack ids, e.g. [12]; only pack 12 is known here.
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                send(exchange, 200, "{\"versions\":[" + (body.matches(".*\\b" + PACK_ID + "\\b.*")
                        ? "{\"id\":\"" + PACK_ID + "\",\"version\":\"" + packVersion + "\",\"statusCode\":\"0\"}" : "") + "]}");
            } else if (path.equals("/market/v1/pack/search")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                send(exchange, 200, body.contains("Sports") ? packList() : "{\"packList\":[]}");
            } else if (path.matches("/drm/v1/device/[^/]+/status")) {
                reports.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                send(exchange, 200, "{}");
            } else if (path.equals(KEEP_ALIVE_PAGE)) {
                send(exchange, 200, "keepAliveResponse");
            } else if (path.equals(WALLPAPER_PATH) || path.equals(ICON_PATH) || path.equals(THUMB_PATH)
                    || path.equals(SHOT_PATH + "1.png") || path.equals(SHOT_PATH + "2.png")) {
                exchange.getResponseHeaders().set("x-file-md5", md5(WALLPAPER));
                exchange.sendResponseHeaders(200, WALLPAPER.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(WALLPAPER);
                }
            } else if (path.equals(TOS_PATH)) {
                exchange.getResponseHeaders().set("x-file-md5", md5(TOS));
                send(exchange, 200, TOS);
            } else if (path.equals(CONTENT_PATH)) {
                exchange.getResponseHeaders().set("x-file-md5", md5(CONTENT));
                send(exchange, 200, CONTENT);
            } else {
                send(exchange, 404, "");
            }
        });
        mServer.start();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** The pack list holding pack 12. */
    public String packList() {
        return pack(PACK_ID, "Sports", packVersion, "contentonly", terms("9", ""), content("5", WALLPAPER_PATH, "wall.png", "wallpaper")
                + "," + content("7", THUMB_PATH, "thumb.png", "thumb", "\"relation\":\"5\""));
    }

    /** The core pack: a terms of service (en_US, the default one) and no content. */
    public String corePackList() {
        return pack(CORE_PACK_ID, "Core", "3", "core", terms("8", "\"locale\":\"en_US\",\"default\":\"yes\""), "");
    }

    private String terms(String id, String attributes) {
        return "{\"id\":\"" + id + "\",\"size\":\"" + TOS.length() + "\",\"url\":\"" + url() + TOS_PATH + "\",\"md5sum\":\""
                + md5(TOS) + "\",\"name\":\"tos.html\",\"filename\":\"tos.html\",\"ver\":\"1\",\"type\":\"TERMSANDCOND\","
                + "\"attributes\":{" + attributes + "}}";
    }

    private String pack(String id, String name, String version, String type, String tandc, String content) {
        return "{\"packList\":[{\"packInfo\":{\"packId\":\"" + id + "\",\"name\":\"" + name + "\","
                + "\"desc\":\"" + name + " pack\",\"ver\":\"" + version + "\",\"tandc\":[" + tandc + "],\"logo\":[],\"icon\":["
                + content("6", ICON_PATH, "icon.png", "icon") + "],\"screenshot\":[" + (id.equals(PACK_ID)
                ? content("32", SHOT_PATH + "2.png", "shot2.png", "SCREENSHOT", "\"order\":\"2\"") + ","
                + content("31", SHOT_PATH + "1.png", "shot1.png", "SCREENSHOT", "\"order\":\"1\"") : "") + "],"
                + "\"author\":[],\"attributes\":{\"pack_id\":\"" + id + "\",\"pack_type\":\"" + type + "\"}},"
                + "\"content\":[" + content + "]}]}";
    }

    private String content(String id, String path, String file, String type) {
        return content(id, path, file, type, "");
    }

    private String content(String id, String path, String file, String type, String attributes) {
        return "{\"id\":\"" + id + "\",\"size\":\"" + WALLPAPER.length + "\",\"url\":\"" + url() + path
                + "\",\"md5sum\":\"" + md5(WALLPAPER) + "\",\"name\":\"" + file + "\",\"filename\":\"" + file
                + "\",\"ver\":\"1\",\"type\":\"" + type + "\",\"attributes\":{" + attributes + "}}";
    }

    public void stop() {
        mServer.stop(0);
    }

    private static String md5(String text) {
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
