/*
 * Stand-in for the older ID installer's servers, for the tests: on 127.0.0.1 it serves a real SPK
 * pack it builds (a jar with pack-info.xml, layout.xml, a wallpaper, also the pack's icon, and a WAV ringtone) at /pack.spk, an
 * app (an APK built with aapt) at /app.apk, the
 * delivery report server at /delivery/report (answers "1", accepted, and keeps each report body),
 * the keyword lookup at /delivery/keyword (the hands-free request its keyword finds: "example" finds D7,
 * a download of that pack; {"e":...} for a keyword it does not hold), the delivery server
 * at /delivery/request (the request whose code "r" is posted, an error for codes it does not hold;
 * keeps each posted body),
 * the PSI content server at /psi/DRM: browse (the folders and packs of the folder it holds under that
 * id, packs featured too; FLD1 holds FLD2 "Games" and the pack P100, the carrier's default-pack folder
 * and the vault hold P100; an error for other folders), vault, pricequote (the free pack P100 comes with
 * its licence; the priced pack P200 with a licence offer) and purchase (billing answers as a carrier with
 * no purchase made: unpaid), search at /psi/drmweb/search (the packs whose title holds the key) and
 * previews at /psi/dme/Preview (a PNG); the meta server's pack info and pack terms at /psi/dme/getpackinfo
 * and /psi/dme/getpacktc (general terms at /meta/dme/getpacktc); the download server's /redirect (content
 * and install-notify URLs of a pack), its content at /content/<id> (the SPK, with Range: 206) and the install
 * notifications posted to /notify/<id> (kept); packs it does not hold are not found. The tests may add
 * packs, folders, keywords and requests to what it holds. An RSS catalog at /rss (one item: that pack); the
 * developer portal at /Warhol/resources/warhols/<MDN>,<token>,<MEID> (a year of developer
 * permissions for the token it issued, 403 for others); the
 * self-update description at /updates/<maker>/<model>_<build>/latest.json (a newer version of the
 * program, not forced) and the connectivity check at / (200).
 */
package com.evdaro.w.installer.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class LegacyStubServer {

    public static final String PACK_ID = "com.example.pack";

    /** The pack's id on the PSI content server (a free pack). */
    public static final String PSI_ID = "P100";

    /** A priced pack on the PSI content server. */
    public static final String PAID_ID = "P200";

    /** The developer token the portal issued. */
    public static final String DEV_TOKEN = "T1";

    /** Titles of the packs (by PSI id) and folders it holds. */
    public final Map<String, String> titles = new ConcurrentHashMap<>(Map.of(PSI_ID, "Example", PAID_ID, "Premium", "FLD2", "Games"));

    /** The folders it holds (the vault and the carrier's default-pack folder too): the ids of their folders and packs. */
    public final Map<String, List<String>> folders = new ConcurrentHashMap<>(Map.of("FLD1", List.of("FLD2", PSI_ID),
            "FLD2", List.of(), "FLD116657", List.of(PSI_ID), "vault:/SprintID", List.of(PSI_ID)));

    /** The keywords it holds (lower case; a lookup ignores case): the code of the delivery request each finds. */
    public final Map<String, String> keywords = new ConcurrentHashMap<>(Map.of("example", "D7"));

    /** The delivery requests it holds: the name of the pack each downloads (the SPK). */
    public final Map<String, String> deliveries = new ConcurrentHashMap<>(Map.of("D7", "Example"));

    /** Bodies of the reports posted to /delivery/report. */
    public final List<String> reports = new CopyOnWriteArrayList<>();

    /** Bodies of the requests posted to the delivery server, /delivery/request. */
    public final List<String> deliveryRequests = new CopyOnWriteArrayList<>();

    /** Every request this server answered, as its path and query. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /** Bodies of the install notifications posted to /notify/<id>. */
    public final List<String> notices = new CopyOnWriteArrayList<>();

    private final HttpServer server;

    /** Port 0 takes a free port; else the port of the setting the program reads. */
    public LegacyStubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final byte[] spk = spk();
        server.createContext("/pack.spk", ex -> send(ex, 200, spk));
        server.createContext("/app.apk", ex -> send(ex, 200, apk()));
        server.createContext("/delivery/report", ex -> {
            reports.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            send(ex, 200, "1".getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/delivery/keyword", ex -> send(ex, 200, delivery(keywords.get(String.valueOf(query(ex, "q")).toLowerCase())).getBytes(StandardCharsets.UTF_8)));
        server.createContext("/delivery/request", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            deliveryRequests.add(body);
            send(ex, 200, delivery(body.replaceAll("(?s).*\"r\"\\s*:\\s*\"([^\"]*)\".*", "$1")).getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/psi/DRM", ex -> {
            String action = query(ex, "action"), product = query(ex, "product");
            if ("pricequote".equals(action) && isPack(product)) {
                send(ex, 200, ("<r><product t=\"" + titles.get(product) + "\" img-src=\"" + url("/psi/dme/Preview?t=HS&id=" + product)
                        + "\" descr=\"An example pack\"/>" + (!PAID_ID.equals(product) ? "<drm l=\"L" + product + "\"/>"
                        : "<license id=\"L" + product + "\"/>") + "</r>").getBytes(StandardCharsets.UTF_8));
            } else if ("purchase".equals(action)) {
                send(ex, 200, "402 Payment required".getBytes(StandardCharsets.UTF_8));
            } else if (("browse".equals(action) || "vault".equals(action)) && folders.containsKey(query(ex, "id"))) {
                StringBuilder r = new StringBuilder("<r>");
                for (String id : folders.get(query(ex, "id"))) {
                    String n = "id=\"" + id + "\" n=\"" + titles.get(id) + "\"";
                    r.append(folders.containsKey(id) ? "<l " + n + "/>" : "<p " + n + " t=\"SPK\"/><f " + n + " t=\"SPK\"/>");
                }
                send(ex, 200, r.append("</r>").toString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "<error code=\"400\"/>".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/psi/dme/getpackinfo", ex -> send(ex, 200, (!isPack(query(ex, "pk")) ? "<r><rs cd=\"1\" msg=\"Unknown pack\"/></r>" : "<r><rs cd=\"0\" msg=\"OK\"/><pk by=\"Example author\""
                + " ve=\"1.2\" s1=\"\" s2=\"\" vi=\"\" sw=\"http://example.com\" se=\"dev@example.com\"><ds>An example pack</ds>"
                + "</pk></r>").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/psi/dme/getpacktc", ex -> send(ex, 200, (!isPack(query(ex, "pk")) ? "<r/>" : "<r><tc>Terms of pack "
                + query(ex, "pk") + "</tc></r>").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/meta/dme/getpacktc", ex -> send(ex, 200, "<r><tc>General terms</tc></r>".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/psi/dme/Preview", ex -> send(ex, 200, PNG));
        server.createContext("/redirect", ex -> send(ex, isPack(query(ex, "download")) ? 200 : 404, ("Content-URL: " + url("/content/" + query(ex, "download"))
                + "\r\nContent-Install-Notify: " + url("/notify/" + query(ex, "download"))).getBytes(StandardCharsets.UTF_8)));
        server.createContext("/content/", ex -> {
            if (!isPack(ex.getRequestURI().getPath().substring("/content/".length()))) {
                send(ex, 404, new byte[0]);
                return;
            }
            String range = ex.getRequestHeaders().getFirst("Range");
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            if (range != null) {
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (spk.length - 1) + "/" + spk.length);
            }
            send(ex, range == null ? 200 : 206, java.util.Arrays.copyOfRange(spk, from, spk.length));
        });
        server.createContext("/notify/", ex -> {
            notices.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            send(ex, 200, new byte[0]);
        });
        server.createContext("/rss", ex -> send(ex, 200, ("<rss version=\"2.0\" xmlns:sop=\"http://developer.evdaro.com/dtds/sop-1.0.dtd\">"
                + "<channel><title>Example catalog</title><description>Packs</description><item><title>Example</title>"
                + "<sop:id>" + PACK_ID + "</sop:id><sop:icon url=\"" + url("/psi/dme/Preview?t=HS&amp;id=" + PSI_ID) + "\"/>"
                + "<sop:version name=\"1.2\" code=\"2\"/><link>" + url("/pack.spk") + "</link><terms>Terms of the example pack</terms>"
                + "</item></channel></rss>").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/Warhol/resources/warhols/", ex -> send(ex, ex.getRequestURI().getPath().contains("," + DEV_TOKEN + ",") ? 200 : 403, ("{\"eUrl\":true,\"lSd\":true,"
                + "\"lUrl\":true,\"lc\":true,\"dUrl\":\"" + url("/") + "\",\"tLive\":" + (System.currentTimeMillis() + 365L * 86400000L)
                + "}").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/psi/drmweb/search", ex -> {
            StringBuilder r = new StringBuilder("<r>");
            titles.forEach((id, title) -> {
                if (isPack(id) && title.toLowerCase().contains(query(ex, "key").toLowerCase())) {
                    r.append("<item><id>").append(id).append("</id><title>").append(title).append("</title></item>");
                }
            });
            send(ex, 200, r.append("</r>").toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/updates/", ex -> send(ex, ex.getRequestURI().getPath().endsWith("/latest.json") ? 200 : 404,
                ("{\"response\":{\"ttl\":1440,\"retryInterval\":60,\"maxRetryCount\":3,\"entries\":[{"
                        + "\"packageName\":\"com.evdaro.w.installer\",\"versionName\":\"99.0\","
                        + "\"versionCode\":2140000000}]}}").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/", ex -> send(ex, 200, new byte[0]));
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The delivery request of that code it holds, a hands-free download of the SPK; an error for others. */
    private String delivery(String code) {
        return code == null || !deliveries.containsKey(code) ? "{\"e\":\"Unknown delivery request\"}" : "{\"id\":\"" + code
                + "\",\"t\":1,\"h\":1,\"pn\":\"" + deliveries.get(code) + "\",\"u\":\"" + url("/pack.spk") + "\"}";
    }

    /** Whether it holds a pack of that PSI id. */
    private boolean isPack(String id) {
        return id != null && titles.containsKey(id) && !folders.containsKey(id);
    }

    public void stop() {
        server.stop(0);
    }

    private static String query(HttpExchange ex, String key) {
        String q = ex.getRequestURI().getQuery();
        for (String kv : q == null ? new String[0] : q.split("&")) {
            if (kv.startsWith(key + "=")) return kv.substring(key.length() + 1);
        }
        return null;
    }

    private void send(HttpExchange ex, int code, byte[] body) throws IOException {
        requests.add(ex.getRequestURI().toString());
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    /** The SPK: pack-info.xml, an empty home screen layout, one wallpaper (a 1x1 PNG, also the icon) and one ringtone. */
    public static byte[] spk() throws IOException {
        return spk(null);
    }

    /** The SPK, holding also the app {@code app-stub.apk} when one is given. */
    public static byte[] spk(byte[] apk) throws IOException {
        return spk(apk, PACK_ID, "Example", "<layout></layout>", PNG);
    }

    /** The SPK of a pack of its own: its id, name, layout.xml and wallpaper (with the ringtone and app as above). */
    public static byte[] spk(byte[] apk, String id, String name, String layout, byte[] wallpaper) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bos)) {
            if (apk != null) {
                put(jar, "app-stub.apk", apk);
            }
            put(jar, "pack-info.xml", ("<pack-info><id>" + id + "</id><name>" + name + "</name><icon>wallpapers/wp1.png</icon>"
                    + "<version code=\"2\">1.2</version><author>Example author</author></pack-info>")
                    .getBytes(StandardCharsets.UTF_8));
            put(jar, "layout.xml", layout.getBytes(StandardCharsets.UTF_8));
            put(jar, "wallpapers/wp1.png", wallpaper);
            // the ringtone's file comes before ringtones.xml, which the installer reads after extracting it
            put(jar, "ringtones/chime.wav", wav());
            put(jar, "ringtones/ringtones.xml", ("<ringtones><ringtone src=\"chime.wav\" title=\"Chime\""
                    + " mimeType=\"audio/x-wav\" default=\"true\"/></ringtones>").getBytes(StandardCharsets.UTF_8));
        }
        return bos.toByteArray();
    }

    /** An app: the APK of {@code com.example.stubapp} that the device API stand-in builds with aapt. */
    public static byte[] apk() throws IOException {
        try {
            return com.evdaro.installer.stub.DeviceApiStubServer.buildApk(java.nio.file.Files.createTempDirectory("apk").toFile());
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** A WAV file: a tenth of a second of a 440 Hz tone, 8 kHz, 8-bit mono PCM. */
    private static byte[] wav() {
        int n = 800;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        for (int i = 0; i < n; i++) {
            b.put((byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        }
        return b.array();
    }

    private static void put(JarOutputStream jar, String name, byte[] data) throws IOException {
        jar.putNextEntry(new JarEntry(name));
        jar.write(data);
        jar.closeEntry();
    }
}
