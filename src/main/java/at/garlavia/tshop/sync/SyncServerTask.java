/*
 * Runs a small HTTP/1.0 server on one background thread that answers sync requests from other
 * tills. start binds the port and launches run, which accepts one connection at a time and hands
 * it to serve; stop closes the socket, which ends the loop. serve parses the request and lets
 * /home through without credentials. It rejects everything else unless Basic credentials are
 * valid, then dispatches by resource to invoice handling, file upload, or JSON dumps of stock,
 * taxes and discounts.
 */
package at.garlavia.tshop.sync;

import android.util.Log;

import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.model.Discount;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.SyncSettings;
import at.garlavia.tshop.model.Tax;
import at.garlavia.tshop.sync.http.HttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sync server of a till in receive mode. It answers, one connection after the other on its own
 * thread, what the other tills ask for: PingTask's /home, HTTPServerSync's /invoice, /stock and
 * /upload, SyncClientTask's /tax and /discount. Every command but /home needs the server's user and
 * password (Basic auth).
 */
public class SyncServerTask implements Runnable {
    /**
     * Fixed at construction; start binds to it on all interfaces.
     */
    private final int port;
    /**
     * Null until start, and its closed state is what ends run's loop.
     */
    private ServerSocket serverSocket;

    public SyncServerTask(int port) {
        this.port = port;
    }

    public void start() {
        try {
            serverSocket = new ServerSocket();
            // Set before bind so that a restart can rebind a port still held in TIME_WAIT.
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(port));
            // Started only after a successful bind; if binding fails, no thread starts and the
            // error is only logged.
            new Thread(this, "SyncServerTask").start();
            Log.d("TabShop", "Sync server listening on port " + port);
        } catch (IOException e) {
            Monitoring.getInstance().logExceptionFile(e);
        }
    }

    public void stop() {
        try {
            if (serverSocket != null) {
                // Closing makes a blocked accept throw, and run takes that as the signal to stop.
                serverSocket.close();
            }
        } catch (IOException e) {
            Monitoring.getInstance().logExceptionFile(e);
        }
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                try {
                    // Each read waits at most 10 s, so a silent client cannot hold up the single
                    // accept loop forever.
                    client.setSoTimeout(10000);
                    serve(client);
                } catch (Exception e) {
                    // A failing request is logged, and the loop goes on to serve the next client.
                    Monitoring.getInstance().logExceptionFile(e);
                } finally {
                    // Closing also marks the end of the response for the client.
                    client.close();
                }
            } catch (IOException e) {
                // stop() closed the socket
            }
        }
    }

    private void serve(Socket client) throws Exception {
        HttpRequest request = new HttpRequest();
        request.parseHttpRequest(client);
        String resource = request.getResource();
        String authorization = request.getHttpProperty(SyncSettings.AUTHORIZATION_HEADER);
        boolean post = request.getMethod() == HttpRequest.HttpMethod.POST;

        // Checked before authorization so that a ping works without credentials.
        if (resource.equals("/" + SyncSettings.HOME_CMD)) {
            answer(client, "200 OK", "text/plain", "true");
        } else if (authorization == null || !SyncSettings.checkBasicAuthorization(authorization)) {
            answer(client, "401 Unauthorized", "text/plain", "false");
        } else if (post && resource.equals("/" + SyncSettings.INVOICE_CMD)) {
            InvoiceCommandHandler.handle(request, client);
        } else if (post && resource.startsWith("/" + SyncSettings.UPLOAD_CMD + "/")) {
            // getName keeps only the last path segment, so /upload/img/a.png is saved as a.png
            // directly in the files location, replacing any file of that name.
            File file = new File(Model.getInstance().getSettings().getFileslocation(), new File(resource).getName());
            FileOutputStream out = new FileOutputStream(file);
            out.write(request.getPayloadBytes());
            out.close();
            answer(client, "200 OK", "text/plain", "true");
        } else if (resource.equals("/" + SyncSettings.STOCK_CMD)) {
            answer(client, "200 OK", "application/json", stockAsJson().toString());
        } else if (resource.equals("/" + SyncSettings.TAX_CMD)) {
            JSONArray taxes = new JSONArray();
            for (Tax tax : Model.getInstance().getTaxes()) {
                taxes.put(percentageAsJson(tax.getId(), tax.getName(), tax.getPercent().toPlainString()));
            }
            answer(client, "200 OK", "application/json", new JSONObject().put("taxes", taxes).toString());
        } else if (resource.equals("/" + SyncSettings.DISCOUNT_CMD)) {
            JSONArray discounts = new JSONArray();
            for (Discount discount : Model.getInstance().getDiscounts()) {
                discounts.put(percentageAsJson(discount.getId(), discount.getName(), discount.getPercent().toPlainString()));
            }
            answer(client, "200 OK", "application/json", new JSONObject().put("discounts", discounts).toString());
        } else {
            answer(client, "404 Not Found", "text/plain", "false");
        }
    }

    // the fields HTTPServerSync.registerStock reads
    private static JSONObject stockAsJson() throws JSONException {
        // Null descriptions and categories become "", and amounts go out as plain strings, so 1E+1
        // is sent as "10"; tax and discount are sent by id only.
        JSONArray products = new JSONArray();
        for (Product product : Model.getInstance().getProducts()) {
            JSONObject jsonProduct = new JSONObject();
            jsonProduct.put("id", product.getId());
            jsonProduct.put("title", product.getTitle());
            jsonProduct.put("description", product.getDescr() != null ? product.getDescr() : "");
            jsonProduct.put("price", product.getPrice().toPlainString());
            jsonProduct.put("costprice", product.getCost_price().toPlainString());
            // Each product needs a tax and a discount here, since their ids are read.
            jsonProduct.put("taxid", product.getTax().getId());
            jsonProduct.put("stockqty", product.getStockQty().toPlainString());
            jsonProduct.put("discountid", product.getDiscount().getId());
            jsonProduct.put("category", product.getCategory() != null ? product.getCategory() : "");
            jsonProduct.put("attribute", product.getAttribute());
            jsonProduct.put("image", product.getImageFileName());
            products.put(jsonProduct);
        }
        return new JSONObject().put("products", products);
    }

    /**
     * Taxes and discounts share this shape, with the rate as a plain decimal string.
     */
    private static JSONObject percentageAsJson(long id, String name, String percentage) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("percentage", percentage);
        json.put("id", id);
        return json;
    }

    private static void answer(Socket client, String status, String contentType, String body) throws IOException {
        // Content-Length counts UTF-8 bytes, not characters: "ä" is one character but 2 bytes.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = client.getOutputStream();
        // The header is ASCII-encoded, and the content type names utf-8 to match the body bytes.
        out.write(("HTTP/1.0 " + status + "\r\n"
                + "Content-Type: " + contentType + "; charset=utf-8\r\n"
                + "Content-Length: " + bytes.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }
}
