/*
 * Synchronises the POS with a WooCommerce shop through its REST API v3, using the shop URL,
 * consumer key and consumer secret from WooCommerceSyncSettings as HTTP Basic credentials.
 * loadTaxes and loadProducts page through the list endpoints, read the page count from the
 * X-WP-TotalPages header, and turn each JSON entry into a Tax or Product that SyncModel registers
 * or updates. syncInvoices works the other way: getInvoiceOrderString builds order JSON for each
 * invoice, which is POSTed, and the invoice's sync flag is cleared only when the shop answers 201
 * Created. Failures are printed and swallowed, so callers get no error signal.
 */
package at.garlavia.tshop.sync.woocommerce;

import android.util.Base64;
import android.util.Log;

import at.garlavia.tshop.model.Customer;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePosition;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.Tax;
import at.garlavia.tshop.model.settings.WooCommerceSyncSettings;
import at.garlavia.tshop.sync.SyncModel;

import com.dynatrace.android.callback.Callback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In this class the API access to the internet shop via REST request will be handled.
 */

public class WooCommerceIntegration {


    /*
     * BASE 64 encoded basic auth header
     */
    private static String base64(String str) {
        byte[] encodedBytes = null;
        try {
            encodedBytes = str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "error encoding while building the basic auth header";
        }
        // NO_WRAP keeps the encoded "key:secret" on a single line, as an HTTP header value needs.
        String basicAuthorization = Base64.encodeToString(encodedBytes, Base64.NO_WRAP);

        return basicAuthorization.trim();
    }

    /**
     * Loads the available taxes via a REST API from the online shop.
     */
    public static void loadTaxes() {
        // Pages are 1-based; totalPages starts at 1 so the first page is always requested, and its
        // response header then sets the real count.
        int page = 1;

        HttpURLConnection conn = null;
        try {
            int totalPages = 1;
            while (page <= totalPages) {
                try {
                    URL url = new URL(WooCommerceSyncSettings.getInstance().getWoocommerceUrl() + "/wp-json/wc/v3/taxes?page=" + Integer.toString(page));
                    URLConnection urlConnection = url.openConnection();
                    Callback.openConnection(urlConnection);
                    conn = (HttpURLConnection) urlConnection;
                    conn.setRequestProperty("Authorization", "Basic " + base64(WooCommerceSyncSettings.getInstance().getWoocommerceConsumerKey() + ":" + WooCommerceSyncSettings.getInstance().getWoocommerceConsumerSecret()));
                    conn.setRequestMethod("GET");

                    BufferedReader br = null;

                    // Any status above 200 ends paging, including other 2xx codes; taxes from
                    // pages already read stay registered.
                    if (Callback.getResponseCode(conn) > HttpURLConnection.HTTP_OK) {
                        br = new BufferedReader(new InputStreamReader(Callback.getErrorStream(conn), StandardCharsets.UTF_8));
                        break;
                    } else {
                        // A missing header makes parseInt(null) throw NumberFormatException, which
                        // the catch below turns into the end of paging.
                        totalPages = Integer.parseInt(Callback.getHeaderField(conn, "X-WP-TotalPages"));

                        // Read response
                        br = new BufferedReader(new InputStreamReader(Callback.getInputStream(conn), StandardCharsets.UTF_8));

                        StringBuffer buffer = new StringBuffer();
                        // Collects the whole page as text before parsing it as one JSON array.
                        int ch = br.read();


                        while (ch != -1) {
                            buffer.append((char) ch);
                            ch = br.read();
                        }
                        br.close();

                        JSONArray jsonArray = new JSONArray(buffer.toString());
                        Log.d("TabShop", "WooCommerce taxes loaded: " + jsonArray.length());
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each element must be a JSON object, or the cast throws and paging
                            // ends; errors inside registerTax skip only that tax.
                            Object jsonTax = jsonArray.get(i);
                            registerTax((JSONObject) jsonTax);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
                page++;
            }
        } finally {
            // conn holds the connection opened for the last page requested.
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Copies id and name and turns the shop's percent rate into a fraction: "20.0000" parses to 20
     * and dividing by ten twice gives 0.2, while "7.5" gives 0.075. Both divisors are ten, so the
     * exact BigDecimal divide always terminates. A missing field or an unparsable rate prints the
     * exception and leaves the tax unregistered.
     */
    private static void registerTax(JSONObject jsonTax) {
        Tax tax = new Tax();

        try {
            tax.setId(jsonTax.getLong("id"));
            tax.setName(jsonTax.getString("name"));
            String taxRate = jsonTax.getString("rate");
            // Format the taxrate to the normal 0.xx value
            Number n = NumberFormat.getInstance(Locale.US).parse(taxRate);
            tax.setPercent((new BigDecimal(n.toString())).divide(BigDecimal.TEN).divide(BigDecimal.TEN));
            SyncModel.registerOrUpdateTax(tax);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads all product stock values corresponding to their ID together with the product quantities via a REST API from the online shop.
     */
    public static void loadProducts() {
        // Same paging and error handling as loadTaxes, against the products endpoint, with each
        // product passed to registerStock.
        int page = 1;

        HttpURLConnection conn = null;
        try {
            int totalPages = 1;
            while (page <= totalPages) {
                try {
                    URL url = new URL(WooCommerceSyncSettings.getInstance().getWoocommerceUrl() + "/wp-json/wc/v3/products?page=" + Integer.toString(page));
                    URLConnection urlConnection = url.openConnection();
                    Callback.openConnection(urlConnection);
                    conn = (HttpURLConnection) urlConnection;
                    conn.setRequestProperty("Authorization", "Basic " + base64(WooCommerceSyncSettings.getInstance().getWoocommerceConsumerKey() + ":" + WooCommerceSyncSettings.getInstance().getWoocommerceConsumerSecret()));
                    conn.setRequestMethod("GET");

                    BufferedReader br = null;

                    // As for taxes, a status above 200 stops paging at this page.
                    if (Callback.getResponseCode(conn) > HttpURLConnection.HTTP_OK) {
                        br = new BufferedReader(new InputStreamReader(Callback.getErrorStream(conn), StandardCharsets.UTF_8));
                        break;
                    } else {
                        totalPages = Integer.parseInt(Callback.getHeaderField(conn, "X-WP-TotalPages"));

                        // Read response
                        br = new BufferedReader(new InputStreamReader(Callback.getInputStream(conn), StandardCharsets.UTF_8));

                        StringBuffer buffer = new StringBuffer();
                        int ch = br.read();


                        while (ch != -1) {
                            buffer.append((char) ch);
                            ch = br.read();
                        }
                        br.close();

                        JSONArray jsonArray = new JSONArray(buffer.toString());
                        Log.d("TabShop", "WooCommerce products loaded: " + jsonArray.length());
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Object jsonProduct = jsonArray.get(i);
                            registerStock((JSONObject) jsonProduct);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
                page++;
            }
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Builds a Product from one shop product and hands it to SyncModel; any exception, such as a
     * missing key or an empty price (new BigDecimal("") throws), skips the whole product.
     */
    private static void registerStock(JSONObject jsonProduct) {
        Product product = new Product();

        try {
            product.setId(jsonProduct.getString("id"));
            product.setTitle(jsonProduct.getString("name"));
            product.setDescr(jsonProduct.getString("short_description"));
            product.setPrice(new BigDecimal(jsonProduct.getString("price")));

            // getString can hand back a JSON null as the text "null", which is why that text is
            // compared; the stock quantity then stays unset.
            String jsonStockQty = jsonProduct.getString("stock_quantity");
            if (jsonStockQty != null && !jsonStockQty.equals("null")) // It can also be null!
                product.setStockQty(new BigDecimal(jsonStockQty));

            // Image
            JSONArray jsonImages = jsonProduct.getJSONArray("images");
            // Only the first image's src is kept, as the image file name.
            if (jsonImages != null && jsonImages.length() > 0) {
                JSONObject jsonImage = jsonImages.getJSONObject(0);
                if (jsonImage != null)
                    product.setImageFileName(jsonImage.getString("src"));
            }

            // Attributes
            Boolean purchasable = jsonProduct.getBoolean("purchasable");
            // setAttribute replaces the value, so the purchasable flag is set first and the
            // backorder flag is ORed onto the result.
            if (purchasable)
                product.setAttribute(Product.ATTR_PURCHASABLE);
            Boolean backorders_allowed = jsonProduct.getBoolean("backorders_allowed");
            if (backorders_allowed)
                product.setAttribute(product.getAttribute() | Product.ATTR_BACKORDER_PRODUCT);

            SyncModel.registerOrUpdateProductStock(product);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sync the documentation of a sold order from the POS to the internet shop
     *
     * @param invoices invoices to send as orders
     */
    public static void syncInvoices(List<Invoice> invoices) {
        // Each invoice uses its own connection and its errors are caught inside the loop, so one
        // failure does not stop the rest.
        for (Invoice invoice : invoices) {
            Log.d("TabShop", "" + invoice.getInvoiceNr());

            try {
                // Create json object for post request
                String jsonOrder = getInvoiceOrderString(invoice);
                if (jsonOrder.isEmpty())
                    continue; // the order could not be built: the invoice stays out of sync
                Log.d("TabShop", jsonOrder);

                URL url = new URL(WooCommerceSyncSettings.getInstance().getWoocommerceUrl() + "/wp-json/wc/v3/orders");

                URLConnection urlConnection = url.openConnection();
                Callback.openConnection(urlConnection);
                HttpURLConnection conn = (HttpURLConnection) urlConnection;
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("Authorization", "Basic " + base64(WooCommerceSyncSettings.getInstance().getWoocommerceConsumerKey() + ":" + WooCommerceSyncSettings.getInstance().getWoocommerceConsumerSecret()));

                conn.setDoOutput(true);
                // The streaming length and Content-Length both use the byte count of getBytes(),
                // the same bytes written below, so the declared length matches the body.
                conn.setFixedLengthStreamingMode(jsonOrder.getBytes().length);
                conn.setRequestProperty("Content-Length", String.valueOf(jsonOrder.getBytes().length));

                OutputStream os = new BufferedOutputStream(Callback.getOutputStream(conn));
                os.write(jsonOrder.getBytes());
                os.flush();
                os.close();

                BufferedInputStream br;
                // Any status other than 201 Created reads the error stream, whose body is only
                // logged.
                if (Callback.getResponseCode(conn) != HttpURLConnection.HTTP_CREATED)
                    br = new BufferedInputStream(Callback.getErrorStream(conn));
                else
                    br = new BufferedInputStream(Callback.getInputStream(conn));

                StringBuffer buffer = new StringBuffer();
                int ch = br.read();


                while (ch != -1) {
                    buffer.append((char) ch);
                    ch = br.read();
                }

                br.close();
                Log.d("TabShop", "WooCommerce sync: " + buffer.toString());
                // The flag is cleared only on 201, so an invoice whose POST failed remains
                // flagged.
                if (Callback.getResponseCode(conn) == HttpURLConnection.HTTP_CREATED)
                    SyncModel.clearSyncFlag(invoice);
                conn.disconnect(); // clear resources
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Builds the order JSON for one invoice: payment method, POS metadata (invoice number, POS id,
     * currency symbol), optional billing and line items. Status is set to completed only for
     * charged or finished invoices and left out otherwise. Any exception returns an empty string,
     * which syncInvoices takes as a reason to skip the invoice.
     */
    private static String getInvoiceOrderString(Invoice invoice) {
        try {
            JSONObject jsonOrder = new JSONObject();

            jsonOrder.put("payment_method", Model.getInstance().getSettings().getPaymentName(invoice.getCheckoutType()));

            JSONArray jsonMetaData = new JSONArray();

            JSONObject invoiceMetaData = new JSONObject();
            invoiceMetaData.put("key", "pos_invoice_id");
            invoiceMetaData.put("value", Long.toString(invoice.getInvoiceNr()));
            jsonMetaData.put(invoiceMetaData);

            JSONObject clientMetaData = new JSONObject();
            clientMetaData.put("key", "pos_client");
            clientMetaData.put("value", "TabShop POS: " + Model.getInstance().getSettings().getPos_id());
            jsonMetaData.put(clientMetaData);

            JSONObject currencyMetaData = new JSONObject();
            currencyMetaData.put("key", "pos_currency");
            currencyMetaData.put("value", Model.getInstance().getSettings().getCurrencySymbol());
            jsonMetaData.put(currencyMetaData);

            jsonOrder.put("meta_data", jsonMetaData);

            // Customer Data
            if (invoice.getCustomer() != null && invoice.getCustomer().getName() != null && !invoice.getCustomer().getName().equals("")
                    && invoice.getCustomer().getEmail() != null && invoice.getCustomer().getEmail().contains("@")) {
                // Billing is sent only when the customer has a non-empty name and an email
                // containing "@"; otherwise the order has no billing block.
                Customer customer = invoice.getCustomer();
                JSONObject billing = new JSONObject();
                billing.put("first_name", customer.getName());
                billing.put("address_1", customer.getAddress());
                billing.put("email", customer.getEmail());
                jsonOrder.put("billing", billing);
            }

            // Order state
            if (invoice.getCheckoutStatus() == Invoice.CHECKOUT_STATUS_CHARGED || invoice.getCheckoutStatus() == Invoice.CHECKOUT_STATUS_FINISHED)
                jsonOrder.put("status", "completed");

            // Line items
            JSONArray jsonLineItems = new JSONArray();
            for (InvoicePosition ip : invoice.getPositions()) {
                JSONObject jsonLineItem = new JSONObject();
                // Product ids are strings here; a non-numeric id throws NumberFormatException, and
                // the whole order becomes an empty string.
                jsonLineItem.put("product_id", Long.parseLong(ip.getProduct().getId()));
                // Quantities are sent as double, so 1.5 stays 1.5 but very precise BigDecimal
                // values are rounded.
                jsonLineItem.put("quantity", ip.getQty().doubleValue());
                jsonLineItems.put(jsonLineItem);
            }
            jsonOrder.put("line_items", jsonLineItems);

            return jsonOrder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }
}
