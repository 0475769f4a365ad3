// Stand-in for the promo-code server (GET /checkcode.php?c=<code>, body "true" for a good code) and the licence server
// (GET /verify_license?license_key=<key>, JSON with "status", "valid" for a good key) that InAppStoreActivity asks.
// It refuses every code and key: "false" and {"status":"invalid"}; it keeps what it was asked.
// Start: java stubs/servers/ProCodeServer.java <port>
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ProCodeServer {
    private final HttpServer server;
    private final List<String> promoCodes = new ArrayList<>();
    private final List<String> licenceKeys = new ArrayList<>();

    public ProCodeServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/checkcode.php", exchange -> {
            String code = parameter(exchange, "c");
            synchronized (this) {
                if (code != null) promoCodes.add(code);
            }
            answer(exchange, code == null ? 400 : 200, "false");
        });
        server.createContext("/verify_license", exchange -> {
            String key = parameter(exchange, "license_key");
            synchronized (this) {
                if (key != null) licenceKeys.add(key);
            }
            answer(exchange, key == null ? 400 : 200, "{\"status\":\"invalid\"}");
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The promo codes asked for, in order. */
    public synchronized List<String> promoCodes() {
        return new ArrayList<>(promoCodes);
    }

    /** The licence keys asked for, in order. */
    public synchronized List<String> licenceKeys() {
        return new ArrayList<>(licenceKeys);
    }

    public void stop() {
        server.stop(0);
    }

    private static String parameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        ProCodeServer server = new ProCodeServer(Integer.parseInt(args[0]));
        System.out.println("Promo-code and licence server (refuses all) on port " + server.getPort());
    }
}
