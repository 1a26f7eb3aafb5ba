package dropbox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Dropbox's content server (a sign-in service that can't be reached here): it plays
 * the upload call that the Dropbox uploader (DropboxService) makes, POST /2/files/upload, on
 * 127.0.0.1. An upload with the one access key it knows is kept under its folder at the path of
 * the Dropbox-API-Arg header; any other key gets 401. The uploader's "url" setting points at
 * {@link #address()}. Run alone: java dropbox.DropboxStandIn folder key [port].
 */
public final class DropboxStandIn {
    final File folder;
    final String key;
    final HttpServer server;

    public DropboxStandIn(File folder, String key, int port) throws IOException {
        this.folder = folder;
        this.key = key;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/2/files/upload", this::upload);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    void upload(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "{\"error\":\"method\"}");
            } else if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, "{\"error_summary\":\"invalid_access_token/\"}");
            } else {
                String path = new JSONObject(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg")).getString("path");
                File target = new File(folder, path);
                if (path.contains("..") || !path.startsWith("/")) {
                    answer(exchange, 400, "{\"error_summary\":\"path/malformed_path/\"}");
                    return;
                }
                target.getParentFile().mkdirs();
                long size = 0;
                try (OutputStream out = new FileOutputStream(target)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; size += n) out.write(buf, 0, n);
                }
                answer(exchange, 200, new JSONObject().put("name", target.getName()).put("path_display", path)
                        .put("size", size).toString());
            }
        } catch (JSONException | NullPointerException e) {
            answer(exchange, 400, "{\"error_summary\":\"bad_request\"}");
        }
    }

    static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        DropboxStandIn standIn = new DropboxStandIn(new File(args[0]), args[1], args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("Dropbox stand-in at " + standIn.address());
    }
}
