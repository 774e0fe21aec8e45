/*
 * STAND-IN for the two servers the app talks to, one HTTPS server on this machine only
 * (127.0.0.1:443; stubs/hosts and the build's trust store point the names at it):
 * - portal.example: the licence API /<folder>/api/offline.php. It is a licence server, so it
 *   always refuses, with the error body the app reads (ok:false, error, message).
 * - updates.example: serves files from a folder (downloads/apps/version.json and the APK).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LocalServer {
    static HttpsServer server;
    /** The folder that updates.example serves. */
    public static volatile File updatesRoot;

    public static synchronized void start(File root) throws Exception {
        updatesRoot = root;
        if (server != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stubs.serverKeys"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", LocalServer::handle);
        server.start();
    }

    /** Writes root/downloads/apps/version.json for apk, with its size and SHA-256 unless sha256 is given. */
    public static void publish(File root, File apk, int code, String name, String sha256) throws Exception {
        byte[] bytes = Files.readAllBytes(apk.toPath());
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        String entry = new org.json.JSONObject().put("code", code).put("name", name)
                .put("url", "https://updates.example/downloads/apps/" + apk.getName()).put("size", bytes.length)
                .put("sha256", sha256 != null ? sha256 : hex.toString()).put("notes", "Fixes and improvements.").toString();
        Files.write(new File(root, "downloads/apps/version.json").toPath(),
                ("{\"android\":{\"com.obvovia.superapp\":" + entry + "}}").getBytes(StandardCharsets.UTF_8));
    }

    static void handle(HttpExchange exchange) throws java.io.IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        exchange.getRequestBody().readAllBytes();
        int status;
        byte[] body;
        if (host.equals("portal.example") && path.endsWith("/api/offline.php")) {
            status = 403;
            body = "{\"ok\":false,\"error\":\"license_refused\",\"message\":\"This licence server refuses every request.\"}"
                    .getBytes(StandardCharsets.UTF_8);
        } else if (host.equals("updates.example") && updatesRoot != null && !path.contains("..")
                && new File(updatesRoot, path).isFile()) {
            status = 200;
            body = Files.readAllBytes(new File(updatesRoot, path).toPath());
        } else {
            status = 404;
            body = "not found".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
