// Stand-in for the WooCommerce REST API v3 as the app's shop sync calls it, with "Authorization: Basic
// base64(consumer key:consumer secret)" (401 for other keys): GET /wp-json/wc/v3/taxes and /wp-json/wc/v3/products
// in pages of ten (?page=N, headers X-WP-Total and X-WP-TotalPages) and POST /wp-json/wc/v3/orders, answered with
// 201 and the created order (an empty body, which WordPress leaves unparsed, gives an empty order). It holds the
// taxes and products it is given and the orders posted to it, in memory.
// Start: mvn -q compile exec:java -Dexec.mainClass=servers.WooCommerce -Dexec.args="<port> <consumer key> <consumer secret> [shop.json]"
// (shop.json: {"taxes": [...], "products": [...]} in the API's own form)
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WooCommerce {
    private static final int PER_PAGE = 10;

    private final HttpServer server;
    private final String authorization;
    private final List<Map<String, Object>> taxes = new ArrayList<>();
    private final List<Map<String, Object>> products = new ArrayList<>();
    private final List<Map<String, Object>> orders = new ArrayList<>();

    public WooCommerce(int port, String consumerKey, String consumerSecret) throws IOException {
        authorization = "Basic " + Base64.getEncoder().encodeToString((consumerKey + ":" + consumerSecret).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/wp-json/wc/v3/", this::request);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        WooCommerce shop = new WooCommerce(Integer.parseInt(args[0]), args[1], args[2]);
        if (args.length > 3) {
            shop.stock(new String(Files.readAllBytes(Paths.get(args[3])), StandardCharsets.UTF_8));
        }
        System.out.println("WooCommerce stand-in on http://127.0.0.1:" + shop.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Adds the taxes and products of {"taxes": [...], "products": [...]}. */
    @SuppressWarnings("unchecked")
    public synchronized void stock(String shopJson) {
        Map<String, Object> shop = (Map<String, Object>) Json.parse(shopJson);
        for (Object tax : (List<?>) shop.getOrDefault("taxes", new ArrayList<>())) {
            taxes.add((Map<String, Object>) tax);
        }
        for (Object product : (List<?>) shop.getOrDefault("products", new ArrayList<>())) {
            products.add((Map<String, Object>) product);
        }
    }

    /** The orders created so far, as the API returned them. */
    public synchronized List<Map<String, Object>> orders() {
        return new ArrayList<>(orders);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void request(HttpExchange exchange) throws IOException {
        String resource = exchange.getRequestURI().getPath().substring("/wp-json/wc/v3/".length());
        String method = exchange.getRequestMethod();
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer(exchange, 401, error("woocommerce_rest_cannot_view", "Sorry, you cannot list resources.", 401));
        } else if ("GET".equals(method) && (resource.equals("taxes") || resource.equals("products"))) {
            page(exchange, resource.equals("taxes") ? taxes : products);
        } else if ("POST".equals(method) && resource.equals("orders")) {
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                order(exchange, body.isEmpty() ? Json.object() : Json.parse(body)); // WordPress leaves an empty body unparsed
            } catch (RuntimeException e) {
                answer(exchange, 400, error("rest_invalid_json", "Invalid JSON body passed.", 400));
            }
        } else {
            answer(exchange, 404, error("rest_no_route", "No route was found matching the URL and request method.", 404));
        }
    }

    private void page(HttpExchange exchange, List<Map<String, Object>> items) throws IOException {
        int page = 1;
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query != null ? query.split("&") : new String[0]) {
            if (pair.startsWith("page=")) {
                page = Integer.parseInt(pair.substring("page=".length()));
            }
        }
        int pages = (items.size() + PER_PAGE - 1) / PER_PAGE;
        List<Map<String, Object>> onPage = new ArrayList<>();
        for (int i = (page - 1) * PER_PAGE; i >= 0 && i < items.size() && i < page * PER_PAGE; i++) {
            onPage.add(items.get(i));
        }
        exchange.getResponseHeaders().set("X-WP-Total", Integer.toString(items.size()));
        exchange.getResponseHeaders().set("X-WP-TotalPages", Integer.toString(pages));
        answer(exchange, 200, onPage);
    }

    private void order(HttpExchange exchange, Object body) throws IOException {
        if (!(body instanceof Map)) {
            answer(exchange, 400, error("rest_invalid_json", "Invalid JSON body passed.", 400));
            return;
        }
        Map<?, ?> request = (Map<?, ?>) body;
        List<Object> lineItems = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        for (Object item : (List<?>) (request.containsKey("line_items") ? request.get("line_items") : new ArrayList<Object>())) {
            Object productId = ((Map<?, ?>) item).get("product_id");
            Map<String, Object> product = null;
            for (Map<String, Object> candidate : products) {
                if (productId != null && new BigDecimal(String.valueOf(candidate.get("id"))).compareTo(new BigDecimal(String.valueOf(productId))) == 0) {
                    product = candidate;
                }
            }
            if (product == null) {
                answer(exchange, 400, error("woocommerce_rest_invalid_product_id", "Invalid product ID " + productId + ".", 400));
                return;
            }
            BigDecimal quantity = new BigDecimal(String.valueOf(((Map<?, ?>) item).get("quantity")));
            BigDecimal price = new BigDecimal(String.valueOf(product.get("price")));
            total = total.add(price.multiply(quantity));
            lineItems.add(Json.object("id", lineItems.size() + 1, "name", product.get("name"), "product_id", product.get("id"),
                    "quantity", quantity, "price", price, "total", price.multiply(quantity).toPlainString()));
        }
        Map<String, Object> order = Json.object("id", 1000 + orders.size(), "status", request.containsKey("status") ? request.get("status") : "pending",
                "payment_method", request.get("payment_method"), "meta_data", request.containsKey("meta_data") ? request.get("meta_data") : new ArrayList<>(),
                "billing", request.containsKey("billing") ? request.get("billing") : Json.object(), "line_items", lineItems,
                "total", total.toPlainString());
        orders.add(order);
        answer(exchange, 201, order);
    }

    private static Map<String, Object> error(String code, String message, int status) {
        return Json.object("code", code, "message", message, "data", Json.object("status", status));
    }

    private static void answer(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] bytes = Json.write(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
