package zentarix;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the Zentarix cloud account server (a sign-in service this machine cannot reach),
 * for the Cloud streaming page's requests (utils/ZentarixRequest). An HTTPS server on 127.0.0.1,
 * at a free port, with a certificate made at start by the JDK's keytool; it keeps its accounts in
 * memory. registration stores a login and password (10005 for a login it has), sessions checks
 * them (10001), roster registers a device name under a known login (10004 for an unknown login,
 * 10005 for a name it has) and gives the device a new uin and password. Answers are JSON:
 * success, and response with code and code_alias, or with what was asked for.
 */
public final class ZentarixServer {
    /** Trusts this server's certificate alone: for the clients of the start and the tests. */
    public final SSLContext clientContext;
    final HttpsServer server;
    final SecureRandom random = new SecureRandom();
    final Map<String, String> passwords = new HashMap<>();
    /** The device names registered under each login. */
    public final Map<String, Set<String>> devices = new HashMap<>();
    long lastUin = 100000;

    public ZentarixServer() throws Exception {
        char[] pass = Long.toHexString(random.nextLong()).toCharArray();
        File file = File.createTempFile("zentarix", ".p12");
        file.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "zentarix", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "30", "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(pass))
                .redirectErrorStream(true).start();
        keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, pass);
        } finally {
            file.delete();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("zentarix", keys.getCertificate("zentarix"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/3.1/public/", this::handle);
        server.start();
    }

    /** The address for the ZentarixServer setting. */
    public String address() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/3.1/public/";
    }

    public void stop() {
        server.stop(0);
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String path = exchange.getRequestURI().getPath().substring("/3.1/public/".length());
        String login = form.getOrDefault("login", ""), password = form.get("password");
        JSONObject response = new JSONObject();
        int code = 0;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                code = 10000;
            } else if (path.equals("registration") && !login.isEmpty() && password != null) {
                if (passwords.containsKey(login)) code = 10005;
                else passwords.put(login, password);
            } else if (path.equals("sessions")) {
                if (password != null && password.equals(passwords.get(login))) response.put("session_id", token());
                else code = 10001;
            } else if (path.equals("roster") && form.get("name") != null) {
                if (!passwords.containsKey(login)) code = 10004;
                else if (!devices.computeIfAbsent(login, l -> new HashSet<>()).add(form.get("name"))) code = 10005;
                else response.put("uin", ++lastUin).put("password", token());
            } else {
                code = 10000;
            }
            if (code != 0) response.put("code", code).put("code_alias", alias(path, code));
            answer(exchange, new JSONObject().put("success", code == 0).put("response", response));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    static String alias(String path, int code) {
        switch (code) {
            case 10001: return "WRONG_CREDENTIALS";
            case 10004: return "UNKNOWN_LOGIN";
            case 10005: return path.equals("roster") ? "NAME_TAKEN" : "LOGIN_TAKEN";
            default: return "BAD_REQUEST";
        }
    }

    String token() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    static void answer(HttpExchange exchange, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
