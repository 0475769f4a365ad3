// Stand-in for the bitcoin exchange-rate ticker (GET /ticker): serves the rates it is given, the price of one
// bitcoin per currency, in the ticker's JSON form {"EUR":{"15m":..,"last":..,"buy":..,"sell":..,"symbol":"EUR"},..}.
// Start: java stubs/servers/ExchangeRateTicker.java <port> EUR=50000 USD=54000 ...
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class ExchangeRateTicker {
    private final HttpServer server;
    private final Map<String, BigDecimal> rates;

    public ExchangeRateTicker(int port, Map<String, BigDecimal> rates) throws IOException {
        this.rates = new LinkedHashMap<>(rates);
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/ticker", this::ticker);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void ticker(HttpExchange exchange) throws IOException {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, BigDecimal> rate : rates.entrySet()) {
            String p = rate.getValue().toPlainString();
            if (json.length() > 1) {
                json.append(',');
            }
            json.append('"').append(rate.getKey()).append("\":{\"15m\":").append(p).append(",\"last\":").append(p)
                    .append(",\"buy\":").append(p).append(",\"sell\":").append(p)
                    .append(",\"symbol\":\"").append(rate.getKey()).append("\"}");
        }
        byte[] body = json.append('}').toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        Map<String, BigDecimal> rates = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] rate = args[i].split("=");
            rates.put(rate[0], new BigDecimal(rate[1]));
        }
        ExchangeRateTicker ticker = new ExchangeRateTicker(Integer.parseInt(args[0]), rates);
        System.out.println("Exchange-rate ticker on http://127.0.0.1:" + ticker.getPort() + "/ticker");
    }
}
