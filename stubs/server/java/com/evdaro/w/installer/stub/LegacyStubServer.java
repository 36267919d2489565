/*
 * Stand-in for the older ID installer's servers, for the tests: on 127.0.0.1 it serves a real SPK
 * pack it builds (a jar with pack-info.xml, layout.xml and a wallpaper) at /pack.spk, the
 * delivery report server at /delivery/report (answers "1", accepted, and keeps each report body),
 * the keyword lookup at /delivery/keyword (a hands-free request D7 for that pack),
 * the PSI content server's browse at /psi/DRM (one folder, one pack, featured too) and search at
 * /psi/drmweb/search (that pack for any key), the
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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class LegacyStubServer {

    public static final String PACK_ID = "com.example.pack";

    /** The pack's id on the PSI content server. */
    public static final String PSI_ID = "P100";

    /** Bodies of the reports posted to /delivery/report. */
    public final List<String> reports = new CopyOnWriteArrayList<>();

    private final HttpServer server;

    /** Port 0 takes a free port; else the port of the setting the program reads. */
    public LegacyStubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final byte[] spk = spk();
        server.createContext("/pack.spk", ex -> send(ex, 200, spk));
        server.createContext("/delivery/report", ex -> {
            reports.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            send(ex, 200, "1".getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/delivery/keyword", ex -> send(ex, 200, ("{\"id\":\"D7\",\"t\":1,\"h\":1,\"pn\":\"Example\","
                + "\"u\":\"" + url("/pack.spk") + "\"}").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/psi/DRM", ex -> send(ex, 200, ("<r><l id=\"FLD2\" n=\"Games\"/>"
                + "<p id=\"" + PSI_ID + "\" n=\"Example\" t=\"SPK\"/><f id=\"" + PSI_ID
                + "\" n=\"Example\" t=\"SPK\"/></r>").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/psi/drmweb/search", ex -> send(ex, 200, ("<r><item><id>" + PSI_ID
                + "</id><title>Example</title></item></r>").getBytes(StandardCharsets.UTF_8)));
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

    public void stop() {
        server.stop(0);
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    /** The SPK: pack-info.xml, an empty home screen layout and one wallpaper (a 1x1 PNG). */
    public static byte[] spk() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bos)) {
            put(jar, "pack-info.xml", ("<pack-info><id>" + PACK_ID + "</id><name>Example</name>"
                    + "<version code=\"2\">1.2</version><author>Example author</author></pack-info>")
                    .getBytes(StandardCharsets.UTF_8));
            put(jar, "layout.xml", "<layout></layout>".getBytes(StandardCharsets.UTF_8));
            put(jar, "wallpapers/wp1.png", java.util.Base64.getDecoder().decode(
                    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="));
        }
        return bos.toByteArray();
    }

    private static void put(JarOutputStream jar, String name, byte[] data) throws IOException {
        jar.putNextEntry(new JarEntry(name));
        jar.write(data);
        jar.closeEntry();
    }
}
