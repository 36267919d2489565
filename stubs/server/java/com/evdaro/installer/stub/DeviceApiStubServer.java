package com.evdaro.installer.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the current version's device API server (base {@code https://<host>/MCM/}) on
 * 127.0.0.1. It serves one host name over HTTPS with a certificate it makes for that name (keytool)
 * and takes the connections through an HTTP proxy port of its own (CONNECT): {@link #route()} sets
 * the JVM's HTTPS proxy and trust store settings (on a device: the global proxy and a user CA) so
 * the program's fixed host reaches it. It answers:
 * <ul>
 * <li>{@code POST oem/v1/device/token}: a new bearer token for the clientId/secretKey it is
 * configured with, 401 for others;</li>
 * <li>{@code POST oem/v1/device/register} (Bearer): the payload of its {@link #items} (at first an
 * APK it builds with aapt, a ringtone, a wallpaper) with layout, app-tray folder, bookmark, trigger
 * config, device config, app-usage config and deleted-app reporting list, where the caller's
 * {@link #parts} take the place of these, or the error it was told to give once ({@link #failRegister});</li>
 * <li>{@code POST drm/v1/device/{contextId}/status} and {@code .../appUsagestatus} (Bearer): kept in
 * {@link #reports} and {@link #appUsage};</li>
 * <li>{@code GET content/{id}/{file}} (Basic auth, {@code x-content-id}, {@code Range: bytes=n-}).</li>
 * </ul>
 * Tokens it did not issue get 401. {@link #corrupt} serves other bytes
 * than the checksum in the payload says.
 */
public class DeviceApiStubServer {

    public static final long CONTEXT_ID = 4711L;
    public static final String APP_PACKAGE = "com.example.stubapp";

    /** One content item of the payload. */
    public static final class Item {
        public final long id;
        public final String type;
        public final String filename;
        public final String packageName;
        public final byte[] bytes;
        /** installContentState in the payload (2; in a transition 200 for a new app, 300/301 for installed ones). */
        public int state = 2;

        public Item(long id, String type, String filename, String packageName, byte[] bytes) {
            this.id = id;
            this.type = type;
            this.filename = filename;
            this.packageName = packageName;
            this.bytes = bytes;
        }
    }

    public final List<Item> items = new ArrayList<Item>();
    /** Payload parts by name ("Layout", "Bookmarks", "TriggerConfig", ...) that the caller puts in. */
    public final Map<String, Object> parts = new LinkedHashMap<String, Object>();
    public final List<String> registrations = new CopyOnWriteArrayList<String>();
    public final List<String> reports = new CopyOnWriteArrayList<String>();
    public final List<String> appUsage = new CopyOnWriteArrayList<String>();
    /** "id range" of each content request that was served. */
    public final List<String> downloads = new CopyOnWriteArrayList<String>();
    public final Set<Long> corrupt = ConcurrentHashMap.newKeySet();

    private final String mHost;
    private final String mClientId;
    private final String mSecretKey;
    private final String mBasicAuth;
    private final Set<String> mTokens = ConcurrentHashMap.newKeySet();
    private final HttpsServer mServer;
    private final ServerSocket mProxy;
    private final File mStore;
    private final Gson mGson = new Gson();
    private volatile int mFailStatus;
    private volatile long mFailCode;

    public DeviceApiStubServer(String host, String clientId, String secretKey, String basicAuth) throws Exception {
        mHost = host;
        mClientId = clientId;
        mSecretKey = secretKey;
        mBasicAuth = basicAuth;
        File dir = Files.createTempDirectory("device-api").toFile();
        mStore = new File(dir, "server.p12");
        run(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "server",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host,
                "-storetype", "PKCS12", "-keystore", mStore.getPath(), "-storepass", "changeit", "-keypass", "changeit");
        items.add(new Item(101, "APPLICATION", "stubapp.apk", APP_PACKAGE, buildApk(dir)));
        items.add(new Item(102, "RINGTONE", "chime.mp3", null, "ID3 chime".getBytes(StandardCharsets.UTF_8)));
        items.add(new Item(103, "WALLPAPER", "wall.png", null, Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")));

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(mStore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/MCM/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, e.toString());
            }
        });
        mServer.start();
        mProxy = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        daemon(this::acceptTunnels);
    }

    /** The JVM's HTTPS proxy and trust store point at this server (as a device's proxy and CA settings). */
    public void route() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(mProxy.getLocalPort()));
        System.setProperty("javax.net.ssl.trustStore", mStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    /** The next registration fails with this HTTP status and error code. */
    public void failRegister(int status, long errorCode) {
        mFailCode = errorCode;
        mFailStatus = status;
    }

    public void stop() {
        for (String name : Arrays.asList("https.proxyHost", "https.proxyPort", "javax.net.ssl.trustStore",
                "javax.net.ssl.trustStorePassword")) {
            System.clearProperty(name);
        }
        mServer.stop(0);
        try {
            mProxy.close();
        } catch (IOException ignored) {
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/MCM/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (path.equals("oem/v1/device/token")) {
            JsonObject request = mGson.fromJson(body, JsonObject.class);
            if (!mClientId.equals(text(request, "clientId")) || !mSecretKey.equals(text(request, "secretKey"))) {
                send(exchange, 401, error(401, "Invalid client"));
                return;
            }
            String token = "token-" + java.util.UUID.randomUUID();
            mTokens.add(token);
            send(exchange, 200, "{\"token\":\"" + token + "\"}");
        } else if (path.startsWith("content/")) {
            serveContent(exchange, path, auth);
        } else if (!auth.startsWith("Bearer ") || !mTokens.contains(auth.substring(7))) {
            send(exchange, 401, error(401, "Invalid token"));
        } else if (path.equals("oem/v1/device/register")) {
            registrations.add(body);
            if (mFailStatus != 0) {
                int status = mFailStatus;
                mFailStatus = 0;
                send(exchange, status, error(mFailCode, "Registration refused"));
            } else {
                send(exchange, 200, mGson.toJson(payload()));
            }
        } else if (path.equals("drm/v1/device/" + CONTEXT_ID + "/status")) {
            reports.add(body);
            send(exchange, 200, "");
        } else if (path.equals("drm/v1/device/" + CONTEXT_ID + "/appUsagestatus")) {
            appUsage.add(body);
            send(exchange, 200, "");
        } else {
            send(exchange, 404, error(404, "Not found"));
        }
    }

    private void serveContent(HttpExchange exchange, String path, String auth) throws IOException {
        Item item = null;
        for (Item i : items) {
            if (path.equals("content/" + i.id + "/" + i.filename)) {
                item = i;
            }
        }
        if (!auth.equals("Basic " + mBasicAuth)) {
            send(exchange, 401, error(401, "Invalid credentials"));
            return;
        }
        if (item == null || !String.valueOf(item.id).equals(exchange.getRequestHeaders().getFirst("x-content-id"))) {
            send(exchange, 404, error(404, "No such content"));
            return;
        }
        byte[] bytes = item.bytes;
        if (corrupt.contains(item.id)) {
            bytes = Arrays.copyOf(bytes, bytes.length);
            bytes[0] ^= 1;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = range != null && range.startsWith("bytes=") ? Integer.parseInt(range.substring(6, range.indexOf('-'))) : 0;
        downloads.add(item.id + " " + (range == null ? "" : range));
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (from > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        }
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, bytes.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes, from, bytes.length - from);
        }
    }

    private Map<String, Object> payload() {
        List<Object> content = new ArrayList<Object>();
        for (Item item : items) {
            Map<String, Object> c = map("id", item.id, "checksum", md5(item.bytes), "size", item.bytes.length,
                    "url", "https://" + mHost + "/MCM/content/" + item.id + "/" + item.filename, "filename", item.filename,
                    "ver", "3", "type", item.type, "installContentState", item.state, "priority", "1");
            if (item.packageName != null) {
                c.put("packageName", item.packageName);
            }
            content.add(c);
        }
        String activity = APP_PACKAGE + ".MainActivity";
        Map<String, Object> app = map("screenpriority", "1", "x", "0", "y", "0", "applicationpackage", APP_PACKAGE,
                "applicationclass", activity);
        Map<String, Object> folderApp = map("screenpriority", "1", "x", "1", "y", "0", "applicationpackage", APP_PACKAGE,
                "applicationclass", activity, "title", "Stub app");
        Map<String, Object> layout = map(
                "appstrayLayout", map("folder", List.of(map("isAppsPreloadedFolder", true, "title", "Carrier",
                        "application", List.of(map("applicationpackage", APP_PACKAGE, "applicationclass", activity))))),
                "application", List.of(app),
                "folder", List.of(map("screenpriority", "1", "x", "1", "y", "0", "title", "Carrier", "application", List.of(folderApp))),
                "widget", List.of(), "shortcut", List.of());
        Map<String, Object> payload = map("Device", map("deviceContextId", CONTEXT_ID),
                "Pack", List.of(map("content", content)),
                "TriggerConfig", List.of(map("packageName", APP_PACKAGE, "triggeredCLS", activity, "triggerType", "activity",
                        "triggerFirstTime", 0, "triggerExtraData", "kick", "id", 201, "ver", 1)),
                "DeviceConfig", map("isAppTryAvailable", true, "clientMaxRetryCount", 3, "clientMinRetryInterval", 60000,
                        "clientPeriodicUpdatePoll", map("interval", 7, "unit", "D"), "smfTimeout", 30),
                "Layout", layout,
                "Bookmarks", List.of(map("id", 301, "ver", 1, "title", "Carrier home", "url", "https://" + mHost + "/home", "operation", 1)),
                "AppUsageConfig", map("collectInterval", 1, "featureEnable", true, "appUsageRequestInfo",
                        List.of(map("id", 401, "packageName", APP_PACKAGE, "interval", "0", "ver", 1, "startDate", 0,
                                "recurringEnable", true, "enableCollect", true, "isEnabled", true))),
                "AppDeletedReporting", List.of(APP_PACKAGE));
        payload.putAll(parts);
        return payload;
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static String text(JsonObject object, String name) {
        return object != null && object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    private String error(long code, String description) {
        return mGson.toJson(map("errorCode", code, "errorDescription", description, "errorLabel", "ERROR"));
    }

    public static byte[] buildApk(File dir) throws Exception {
        return buildApk(dir, APP_PACKAGE);
    }

    /** An APK holding only the manifest of the package, version 3 (aapt against the framework resources). */
    public static byte[] buildApk(File dir, String packageName) throws Exception {
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + packageName + "\" android:versionCode=\"3\" android:versionName=\"3\">"
                + "<application android:label=\"Stub app\"><activity android:name=\".MainActivity\" android:exported=\"true\"/>"
                + "</application></manifest>");
        File apk = new File(dir, "stubapp.apk");
        run("aapt", "package", "-f", "-M", manifest.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", apk.getPath());
        return Files.readAllBytes(apk.toPath());
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException(command[0] + " failed: " + output);
        }
    }

    /** The proxy: each CONNECT tunnel goes to the HTTPS server. */
    private void acceptTunnels() {
        while (!mProxy.isClosed()) {
            try {
                Socket client = mProxy.accept();
                daemon(() -> tunnel(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void tunnel(Socket client) {
        try (Socket c = client; Socket server = new Socket("127.0.0.1", mServer.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
            }
            if (!head.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT " + mHost + ":")) {
                c.getOutputStream().write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            Thread back = daemon(() -> pump(server, c));
            pump(c, server);
            back.join();
        } catch (Exception ignored) {
        }
    }

    private static void pump(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "device-api-stub");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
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
