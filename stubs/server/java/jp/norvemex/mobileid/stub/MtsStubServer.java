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
 * (rejected with errorCode 5018 when built with reject = true), the category list, the keep-alive
 * page and one content file (with its MD5 in x-file-md5). It records the paths asked for.
 */
public class MtsStubServer {

    public static final String CONTEXT_ID = "ctx-stub";
    public static final String KEEP_ALIVE_PAGE = "/keepalive";
    public static final String CONTENT_PATH = "/content/5";
    public static final String CONTENT = "pack content";
    public static final String CATEGORIES =
            "{\"categoriesList\":[{\"id\":\"7\",\"name\":\"Games\",\"order\":\"1\",\"focus\":true,\"content\":[]}]}";

    private final HttpServer mServer;
    public final List<String> paths = new CopyOnWriteArrayList<String>();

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
            } else if (path.equals(KEEP_ALIVE_PAGE)) {
                send(exchange, 200, "keepAliveResponse");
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

    public void stop() {
        mServer.stop(0);
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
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
