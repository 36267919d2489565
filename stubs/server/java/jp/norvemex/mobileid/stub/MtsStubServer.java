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
 * paths asked for and the bodies of the status reports. Its home pack (pack 13, switchable) holds
 * one of each kind of content: an APK it builds with aapt, a wallpaper, a WAV ringtone it writes,
 * a bookmarks file, a home-screen layout that names the wallpaper, an edge-panel layout and a file
 * to send to a content uri (sendToUri); its grant payload answers x-pack-id 13. It also serves the packs a
 * test puts in (see packs), made of those files.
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
    public static final String HOME_PACK_ID = "13";
    public static final String APP_PACKAGE = "jp.norvemex.stubapp";
    public static final String BOOKMARK_URL = "http://127.0.0.1/carrier";
    public static final String RINGTONE_FILE = "chime.wav";
    public static final String SENT_FILE = "carrier.cfg";
    /** Where the home pack sends its file SENT_FILE. */
    public static final String SEND_TO_AUTHORITY = "jp.norvemex.mobileid.stksync.mtsprocess";
    /** A tenth of a second of a 440 Hz tone: 8 kHz, 8-bit mono PCM in a RIFF/WAVE file. */
    public static final byte[] RINGTONE = wav();
    /** A 1x1 PNG. */
    public static final byte[] WALLPAPER = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    public static final String CATEGORIES =
            "{\"categoriesList\":[{\"id\":\"7\",\"name\":\"Games\",\"order\":\"1\",\"focus\":true,\"content\":[]}]}";

    private final HttpServer mServer;
    public final List<String> paths = new CopyOnWriteArrayList<String>();
    /** The version of pack 12 the server holds; a test raises it to publish an update. */
    public volatile String packVersion = "3";
    /** The version of the core pack the server holds; a test raises it to publish an update. */
    public volatile String coreVersion = "3";
    public final List<String> reports = new CopyOnWriteArrayList<String>();
    /**
     * Pack lists a test puts in, by pack id: each is the grant payload for its x-pack-id (the one marked isDefault
     * for DEFAULT_DRM), and the md5sum of each of its files is the x-file-md5 the server sends with that file.
     */
    public final java.util.Map<String, String> packs = new java.util.concurrent.ConcurrentHashMap<String, String>();
    /** The files of the home pack by path. */
    private final java.util.Map<String, byte[]> mFiles = new java.util.HashMap<String, byte[]>();

    public MtsStubServer(final boolean reject) throws IOException {
        mFiles.put("/content/stubapp.apk", buildApk());
        mFiles.put("/content/" + RINGTONE_FILE, RINGTONE);
        mFiles.put("/content/bookmarks.xml", ("<bookmarks><bookmark title=\"Carrier\" url=\"" + BOOKMARK_URL
                + "\"/></bookmarks>").getBytes(StandardCharsets.UTF_8));
        mFiles.put("/content/layout.xml", "<layout><wallpaper src=\"home.png\"/></layout>".getBytes(StandardCharsets.UTF_8));
        mFiles.put("/content/home.png", WALLPAPER);
        mFiles.put("/content/edge-layout.xml", ("<layout><application package=\"" + APP_PACKAGE + "\" class=\".MainActivity\""
                + " itemPosition=\"0\"/></layout>").getBytes(StandardCharsets.UTF_8));
        mFiles.put("/content/" + SENT_FILE, "carrier settings".getBytes(StandardCharsets.UTF_8));
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            paths.add(exchange.getRequestMethod() + " " + path);
            String held = packs.getOrDefault(String.valueOf(exchange.getRequestHeaders().getFirst("x-pack-id")),
                    "DEFAULT_DRM".equals(exchange.getRequestHeaders().getFirst("x-type")) ? packs.values().stream()
                    .filter(p -> p.contains("\"isDefault\":\"true\"")).findFirst().orElse("") : "");
            if (path.equals("/drm/v1/grant/payload/" + CONTEXT_ID) && !held.isEmpty()) {
                send(exchange, 200, held);
            } else if (path.equals("/oem/v1/device/register")) {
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
                    && HOME_PACK_ID.equals(exchange.getRequestHeaders().getFirst("x-pack-id"))) {
                send(exchange, 200, homePackList());
            } else if (path.equals("/drm/v1/grant/payload/" + CONTEXT_ID)
                    && "CORE".equals(exchange.getRequestHeaders().getFirst("x-type"))) {
                send(exchange, 200, corePackList());
            } else if (path.equals("/drm/v1/grant/payload/" + CONTEXT_ID)
                    && "DEFAULT_DRM".equals(exchange.getRequestHeaders().getFirst("x-type"))) {
                send(exchange, 200, pack(DEFAULT_PACK_ID, "Carrier", "3", "switchable\",\"isDefault\":\"true", "",
                        content("21", WALLPAPER_PATH, "wall.png", "wallpaper")));
            } else if (path.equals("/market/v1/pack/version")) {
                // The body is the installed pack ids, e.g. [12]; packs 12 and 1 (the core pack) are known here.
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String versions = (body.matches(".*\\b" + PACK_ID + "\\b.*")
                        ? "{\"id\":\"" + PACK_ID + "\",\"version\":\"" + packVersion + "\",\"statusCode\":\"0\"}," : "")
                        + (body.matches(".*\\b" + CORE_PACK_ID + "\\b.*")
                        ? "{\"id\":\"" + CORE_PACK_ID + "\",\"version\":\"" + coreVersion + "\",\"statusCode\":\"0\"}" : "");
                send(exchange, 200, "{\"versions\":[" + versions.replaceAll(",$", "") + "]}");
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
            } else if (mFiles.containsKey(path)) {
                // The checksum recorded for the file in a pack put in, else the file's own.
                java.util.regex.Matcher recorded = java.util.regex.Pattern.compile(java.util.regex.Pattern.quote("\"url\":\"" + url() + path
                        + "\",\"md5sum\":\"") + "(\\w*)\"").matcher(String.join("", packs.values()));
                exchange.getResponseHeaders().set("x-file-md5", recorded.find() ? recorded.group(1) : md5(mFiles.get(path)));
                exchange.sendResponseHeaders(200, mFiles.get(path).length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(mFiles.get(path));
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
        return pack(CORE_PACK_ID, "Core", coreVersion, "core", terms("8", "\"locale\":\"en_US\",\"default\":\"yes\""), "");
    }

    /** The home pack: an app, a wallpaper, a ringtone, bookmarks, the layout, the edge panel's layout and a file to send on. */
    public String homePackList() {
        return pack(HOME_PACK_ID, "Home", "1", "switchable", "",
                homeContent("31", "stubapp.apk", "application", "\"package\":\"" + APP_PACKAGE + "\"") + ","
                + homeContent("32", "home.png", "wallpaper", "") + ","
                + homeContent("33", RINGTONE_FILE, "ringtone", "\"mimeType\":\"audio/wav\",\"isRingtone\":\"true\"") + ","
                + homeContent("34", "bookmarks.xml", "bookmark", "") + ","
                + homeContent("35", "layout.xml", "layout", "") + ","
                + homeContent("36", "edge-layout.xml", "layout", "") + ","
                + homeContent("37", SENT_FILE, "configuration", "\"sendToUri\":{\"scheme\":\"content\",\"authority\":\""
                + SEND_TO_AUTHORITY + "\"}"));
    }

    public String homeContent(String id, String file, String type, String attributes) {
        byte[] bytes = mFiles.get("/content/" + file);
        return "{\"id\":\"" + id + "\",\"size\":\"" + bytes.length + "\",\"url\":\"" + url() + "/content/" + file
                + "\",\"md5sum\":\"" + md5(bytes) + "\",\"name\":\"" + file + "\",\"filename\":\"" + file
                + "\",\"ver\":\"1\",\"type\":\"" + type + "\",\"attributes\":{" + attributes + "}}";
    }

    /** An APK holding only the manifest of APP_PACKAGE, version 1 (aapt against the framework resources). */
    private static byte[] buildApk() throws IOException {
        java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("mts-apk");
        java.nio.file.Path manifest = dir.resolve("AndroidManifest.xml");
        java.nio.file.Path apk = dir.resolve("stubapp.apk");
        java.nio.file.Files.writeString(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + APP_PACKAGE + "\" android:versionCode=\"1\" android:versionName=\"1\">"
                + "<application android:label=\"Stub app\"><activity android:name=\".MainActivity\" android:exported=\"true\"/>"
                + "</application></manifest>");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.toString(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.toString()).redirectErrorStream(true).start();
        String output = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (aapt.waitFor() != 0) {
                throw new IOException("aapt failed: " + output);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return java.nio.file.Files.readAllBytes(apk);
    }

    private static byte[] wav() {
        int samples = 800;
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + samples).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int i = 0; i < samples; i++) {
            wav.put((byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        }
        return wav.array();
    }

    private String terms(String id, String attributes) {
        return "{\"id\":\"" + id + "\",\"size\":\"" + TOS.length() + "\",\"url\":\"" + url() + TOS_PATH + "\",\"md5sum\":\""
                + md5(TOS) + "\",\"name\":\"tos.html\",\"filename\":\"tos.html\",\"ver\":\"1\",\"type\":\"TERMSANDCOND\","
                + "\"attributes\":{" + attributes + "}}";
    }

    public String pack(String id, String name, String version, String type, String tandc, String content) {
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
