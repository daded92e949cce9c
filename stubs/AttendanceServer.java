/*
 * Stand-in for the attendance server's insert_or_update.php, which cannot be had here. An HTTPS
 * server on 127.0.0.1:443 with a certificate for www.attendance-server.example
 * (stubs/server.p12, password changeit). A form POST with N, an optional shift and one of check1,
 * check2, check3 inserts the record for N or updates its shift and that check field, then answers
 * 200; a post without N or without a check field answers 400. Each stored record is logged.
 *
 * Start, from the project's folder: java stubs/AttendanceServer.java
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AttendanceServer {

    private static final String[] CHECK_FIELDS = {"check1", "check2", "check3"};

    /** The stored records by N, each holding shift and the check fields that arrived. */
    public final Map<String, Map<String, String>> records = new LinkedHashMap<>();

    private final HttpsServer server;

    public AttendanceServer() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/insert_or_update.php", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 405;
        if ("POST".equals(exchange.getRequestMethod())) {
            status = store(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)) ? 200 : 400;
        }
        byte[] reply = (status == 200 ? "OK" : "Error").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private synchronized boolean store(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        String n = form.get("N");
        String checkField = null;
        for (String field : CHECK_FIELDS) {
            if (form.containsKey(field)) {
                checkField = field;
            }
        }
        if (n == null || n.isEmpty() || checkField == null) {
            return false;
        }
        Map<String, String> record = records.computeIfAbsent(n, key -> new LinkedHashMap<>());
        if (form.containsKey("shift")) {
            record.put("shift", form.get("shift"));
        }
        record.put(checkField, form.get(checkField));
        System.out.println("stored N=" + n + " " + record);
        return true;
    }

    public static void main(String[] args) throws Exception {
        new AttendanceServer();
        System.out.println("attendance server stand-in listening on https://127.0.0.1:443");
    }
}
