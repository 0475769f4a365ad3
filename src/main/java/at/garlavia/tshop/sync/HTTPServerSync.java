/*
 * Pushes local sales data to a sync server over HTTP and pulls product stock back. syncInvoices
 * serializes every unsynced invoice, with its customer and positions, into one JSON body for
 * sendPostMsg, which clears the sync flags only when the server replies with the text true.
 * uploadInvoiceDocuments posts each invoice's PDF separately, and receiveStock fetches a product
 * list and passes each entry to registerStock, which updates or creates products in the Model. All
 * requests share the Basic Authorization header and 10 second timeouts, and every error is logged
 * to Monitoring before it is rethrown.
 */
package at.garlavia.tshop.sync;

import android.util.Log;

import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.model.Customer;
import at.garlavia.tshop.model.Discount;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePosition;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.Services;
import at.garlavia.tshop.model.SyncSettings;
import at.garlavia.tshop.model.Tax;

import com.dynatrace.android.callback.Callback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HTTPServerSync {
    /**
     * Returns true only for a non-empty string that java.net.URL accepts; callers use it to skip a
     * request without any error when the configured server URL is missing or malformed.
     */
    private static boolean isUrlWellFormed(String url) {
        if (url != null && !url.isEmpty()) {
            try {
                new URL(url);
                return true;
            } catch (MalformedURLException e) {
                return false;
            }
        } else return false;
    }

    public static void uploadInvoiceDocuments(List<Invoice> documents) throws IOException {
        // If this path is not a directory, or documents is null, nothing is uploaded and no
        // exception is raised.
        File dir = new File(Model.getInstance().getSettings().getFileslocation());

        if(documents != null && dir.isDirectory()) { // send documents to server
            for(Invoice invoice : documents) {
                File file = null;

                // For example, invoice number 1042 gives "1042.pdf", which is both the local file
                // name and the last path segment of the upload URL.
                String fileName = Long.toString(invoice.getInvoiceNr())+".pdf";

                // get invoice as file
                file = new File(dir, fileName);
                // A PDF not yet on disk is generated into the same directory; if savePrivatePdf
                // returns null, that invoice is skipped without a request.
                if(!file.exists()) {
                    file = Services.getInstance().savePrivatePdf(invoice, fileName, dir);
                }

                try {
                    if(file != null && isUrlWellFormed(SyncSettings.getInstance().getSyncServerUrl(SyncSettings.SyncCommand.UPLOAD)+"/"+fileName)) {
                        URLConnection urlCon = new URL(SyncSettings.getInstance().getSyncServerUrl(SyncSettings.SyncCommand.UPLOAD)+"/"+fileName).openConnection();
                        // Opening the connection, the output stream and the response code all pass
                        // through the Dynatrace Callback wrappers, so this connection goes through
                        // that instrumentation at every step.
                        Callback.openConnection(urlCon);
                        HttpURLConnection httpCon = (HttpURLConnection) urlCon;
                        httpCon.setConnectTimeout(10000);
                        httpCon.setReadTimeout(10000);
                        httpCon.setRequestMethod("POST");
                        httpCon.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        httpCon.setRequestProperty("Authorization", SyncSettings.genBasicAuthorizationHeader());
                        httpCon.setDoOutput(true);
                        // Fixed-length streaming makes HttpURLConnection send the body without
                        // buffering it, and it requires exactly file.length() bytes to be written;
                        // the Content-Length header states the same size.
                        httpCon.setFixedLengthStreamingMode(file.length());
                        httpCon.setRequestProperty("Content-Length", String.valueOf(file.length()));
                        // The whole file is held in one array, so its length must fit in an int.
                        byte [] fileData = new byte[(int)file.length()];
                        OutputStream os = new BufferedOutputStream(Callback.getOutputStream(httpCon));
                        InputStream ifs = new BufferedInputStream(new FileInputStream(file));
                        ifs.read(fileData, 0, fileData.length);
                        ifs.close();
                        os.write(fileData);
                        os.flush();
                        os.close();

                        // Reading the response code completes the request; a code of 400 or above
                        // throws, which ends the loop, so the remaining invoices in the list are
                        // not uploaded.
                        int responseCode = Callback.getResponseCode(httpCon);
                        if (responseCode >= 400) {
                            throw new IOException("Document upload failed: HTTP " + responseCode);
                        } else {
                            httpCon.disconnect();
                        }
                    }
                } catch(IOException e) {
                    // Each failure is logged to the exception file and then rethrown unchanged to
                    // the caller.
                    Monitoring.getInstance().logExceptionFile(e);
                    throw e;
                }
            }
        }
    }


    /**
     * Only invoices whose isSync is false are sent; for example, with five invoices of which two
     * are synced, three are serialized and the same three enter syncList, so only their flags can
     * be cleared. If none remain, no request is made.
     */
    public static void syncInvoices(List<Invoice> invoices, String clientuid) throws IOException {
        try {
            List<Invoice> syncList = new ArrayList<>();
            JSONArray jsonInvoices = new JSONArray();
            JSONObject jsonData = new JSONObject();

            // prepare sync message data as JSON
            for(Invoice invoice : invoices) {
                if(!invoice.isSync()) {
                    syncList.add(invoice);

                    // create JSON object for each invoice
                    JSONObject jsonInvoice = new JSONObject();
                    jsonInvoice.put("id", invoice.getInvoiceNr());
                    // The date travels as epoch milliseconds in string form, and the checkout
                    // codes as strings as well; InvoiceCommandHandler reads these same keys back
                    // with getLong and getInt.
                    jsonInvoice.put("date", Long.toString(invoice.getDate().getTime()));
                    jsonInvoice.put("checkoutStatus", Integer.toString(invoice.getCheckoutStatus()));
                    jsonInvoice.put("checkoutType", Integer.toString(invoice.getCheckoutType()));
                    jsonInvoice.put("costPrice", invoice.getCostPrice());
                    jsonInvoice.put("discount", invoice.getDiscount());
                    jsonInvoice.put("givenCash", invoice.getGivenCash());
                    jsonInvoice.put("returnedCash", invoice.getReturnedCash());
                    jsonInvoice.put("total", invoice.getTotal());
                    jsonInvoice.put("tax", invoice.getTax());
                    jsonInvoice.put("table", invoice.getTableName());
                    // The user key is left out rather than sent as null, which matches the
                    // has("user") check in InvoiceCommandHandler.
                    if(invoice.getUserName() != null)
                        jsonInvoice.put("user", invoice.getUserName());
                    // The customer key is always present: a null customer becomes an empty object.
                    JSONObject jsonCustomer = customerAsJson(invoice.getCustomer());
                    jsonInvoice.put("customer", jsonCustomer);
                    JSONArray jsonPositions = positionsAsJson(invoice.getPositions());
                    jsonInvoice.put("positions", jsonPositions);
                    jsonInvoices.put(jsonInvoice);
                }

            }

            if(jsonInvoices.length() > 0) {
                jsonData.put("invoices", jsonInvoices);
                jsonData.put("clientuid", clientuid);

                // send data to server
                Log.d("TabShop", jsonData.toString());
                sendPostMsg(SyncSettings.SyncCommand.INVOICE, jsonData.toString(), syncList);
            }
        } catch (JSONException e) {
            Monitoring.getInstance().logExceptionFile(e);
            // JSON failures become an IOException, so callers deal with a single exception type;
            // the message keeps the original text.
            throw new IOException("JSON error during invoice sync: "+e.getMessage());
        }
    }

    /**
     * Posts jsonData to the server URL for the command and reads the response body as a boolean.
     * Only a trimmed body of "true", in any letter case as Boolean.parseBoolean allows, clears the
     * flags of syncList; any other body below 400 leaves the invoices unsynced for the next run
     * without an error.
     */
    private static void sendPostMsg(SyncSettings.SyncCommand command, String jsonData, List<Invoice> syncList) throws IOException {
        try {
            Log.d("TabShop",jsonData);
            if(isUrlWellFormed(SyncSettings.getInstance().getSyncServerUrl(command))) {
                URLConnection urlCon = new URL(SyncSettings.getInstance().getSyncServerUrl(command)).openConnection();
                Callback.openConnection(urlCon);
                HttpURLConnection httpCon = (HttpURLConnection) urlCon;
                httpCon.setConnectTimeout(10000);
                httpCon.setReadTimeout(10000);
                httpCon.setRequestMethod("POST");
                httpCon.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                httpCon.setRequestProperty("Authorization", SyncSettings.genBasicAuthorizationHeader());
                httpCon.setDoOutput(true);
                // The length is counted in bytes rather than characters, so text with multi-byte
                // characters still matches the fixed streaming length.
                httpCon.setFixedLengthStreamingMode(jsonData.getBytes().length);
                httpCon.setRequestProperty("Content-Length", String.valueOf(jsonData.getBytes().length));
                OutputStream os = new BufferedOutputStream(Callback.getOutputStream(httpCon));
                os.write(jsonData.getBytes());

                // send post message to server
                os.flush();
                os.close();

                int responseCode = Callback.getResponseCode(httpCon);
                // A code of 400 or above throws before the body is read, so the flags stay set.
                if (responseCode < 400) {
                    StringBuffer jsonString = new StringBuffer();
                    InputStream is = new BufferedInputStream(Callback.getInputStream(httpCon));

                    // read response message
                    int readChar = is.read();
                    while(readChar != -1) {
                        // Each byte becomes one char, which is enough for the short true/false
                        // text that parseBoolean checks below.
                        jsonString.append((char)readChar);
                        readChar = is.read();
                    }
                    is.close();

                    boolean success = Boolean.parseBoolean(jsonString.toString().trim());
                    Log.d("TabShop", "Sync: " + success);
                    if(success) {
                        // clear sync flags of the sent invoices
                        for(Invoice invoice : syncList) {
                            SyncModel.clearSyncFlag(invoice);
                        }
                        // This empties the same list object that syncInvoices built and passed in.
                        syncList.clear();
                    }
                    httpCon.disconnect();
                } else {
                    throw new IOException("Server error during POST: HTTP " + responseCode);
                }
            }
        } catch (IOException e) {
            Monitoring.getInstance().logExceptionFile(e);
            throw e;
        }
    }

    private static  JSONObject customerAsJson(Customer customer) throws JSONException {
        JSONObject jsonCustomer = new JSONObject();
        if(customer != null) {
            jsonCustomer.put("name",customer.getName());
            jsonCustomer.put("address",customer.getAddress());
            jsonCustomer.put("email",customer.getEmail());
        }
        return jsonCustomer;
    }

    /**
     * Every position is serialized with the same keys that InvoiceCommandHandler later reads back.
     */
    private static JSONArray positionsAsJson(ArrayList<InvoicePosition> positions) throws JSONException {
        JSONArray jsonPositions = new JSONArray();
        for(InvoicePosition pos : positions) {
            JSONObject jsonPos = new JSONObject();
            // A position without a product carries Product.CUSTOM_PRODUCT_ID;
            // InvoiceCommandHandler recognises that id and rebuilds the product from posTitle.
            if(pos.getProduct() != null)
                jsonPos.put("productId", pos.getProduct().getId());
            else
                jsonPos.put("productId", Product.CUSTOM_PRODUCT_ID);
            // productName and posTitle both carry the position title.
            jsonPos.put("productName", pos.getPosTitle());
            jsonPos.put("costPrice", pos.getCostPrice());
            jsonPos.put("posTitle", pos.getPosTitle());
            jsonPos.put("discount", pos.getDiscount());
            jsonPos.put("qty", pos.getQty());
            jsonPos.put("tax", pos.getTax());
            jsonPos.put("subtotal", pos.getSubtotal());
            jsonPos.put("total", pos.getTotal());
            jsonPos.put("ordercomment", pos.getOrderComment());
            jsonPos.put("taxIdent", pos.getTaxIdent());
            jsonPos.put("productAttrs", pos.getProductAttributes());
            jsonPositions.put(jsonPos);
        }
        return jsonPositions;
    }

    /**
     * Fetches the full product list from the STOCK URL with a GET and applies the entries one by
     * one. registerStock catches its own exceptions, so a bad entry is logged and skipped while
     * the rest are still applied. The finally block disconnects even when an error is thrown.
     */
    public static void receiveStock() throws IOException {
        JSONObject jsonMsg;
        HttpURLConnection httpCon = null;
        try {
            if(isUrlWellFormed(SyncSettings.getInstance().getSyncServerUrl(SyncSettings.SyncCommand.STOCK))) {
                URLConnection urlCon = new URL(SyncSettings.getInstance().getSyncServerUrl(SyncSettings.SyncCommand.STOCK)).openConnection();
                Callback.openConnection(urlCon);
                httpCon = (HttpURLConnection) urlCon;
                httpCon.setConnectTimeout(10000);
                httpCon.setReadTimeout(10000);
                httpCon.setRequestMethod("GET");
                httpCon.setRequestProperty("Authorization", SyncSettings.genBasicAuthorizationHeader());

                int responseCode = Callback.getResponseCode(httpCon);
                if (responseCode >= 400) {
                    throw new IOException("Failed to receive stock: HTTP " + responseCode);
                } else {
                    // The body is decoded as UTF-8 through a Reader, so non-ASCII product text
                    // survives, unlike the byte-per-char read in sendPostMsg.
                    BufferedReader isr = new BufferedReader(new InputStreamReader(Callback.getInputStream(httpCon), StandardCharsets.UTF_8));
                    StringBuffer jsonString = new StringBuffer();
                    int readChar = isr.read();
                    while (readChar != -1) {
                        jsonString.append((char) readChar);
                        readChar = isr.read();
                    }
                    isr.close();

                    jsonMsg = new JSONObject(jsonString.toString());
                    // A response without a products array throws JSONException, which is reported
                    // as an IOException.
                    JSONArray jsonProducts = jsonMsg.getJSONArray("products");
                    Log.d("TabShop", "SyncService Products Loaded: " + jsonProducts.length());
                    for (int i = 0; i < jsonProducts.length(); i++) {
                        registerStock((JSONObject) jsonProducts.get(i));
                    }
                }
            }
        } catch (IOException | JSONException e) {
            Monitoring.getInstance().logExceptionFile(e);
            throw new IOException("Error during stock sync: "+e.getMessage());
        } finally {
           if(httpCon != null) httpCon.disconnect();
        }
    }

    /**
     * An existing product id is overwritten field by field and saved with updateProduct, while an
     * unknown id creates a new product with the same fields. A missing or malformed required field
     * aborts only this entry, because the outer catch logs it and returns.
     */
    public static void registerStock(JSONObject jsonObject) {
        try {
            String productId = jsonObject.getString("id");
            Product product = Model.getInstance().getProduct(productId);
            // title is read before the branch, so a missing title fails both the update and the
            // create path.
            String title  = jsonObject.getString("title");

            if(product != null) {
                product.setTitle(jsonObject.getString("title"));
                product.setDescr(jsonObject.getString("description"));
                product.setPrice(new BigDecimal(jsonObject.getString("price")));
                product.setCost_price(new BigDecimal(jsonObject.getString("costprice")));
                // A taxid that is missing or not numeric is logged and falls back to 0, and the
                // product gets whatever tax the dictionary holds under key 0, possibly null;
                // discountid below works the same way.
                long taxId = 0;
                try {
                    taxId = jsonObject.getLong("taxid");
                } catch (Exception e) {
                    Monitoring.getInstance().logExceptionFile(e);
                }
                product.setTax(Model.getInstance().getAllTaxesAsDictionary().get(taxId));
                product.setStockQty(new BigDecimal(jsonObject.getString("stockqty")));
                long discountId = 0;
                try {
                    discountId = jsonObject.getLong("discountid");
                } catch (Exception e) {
                    Monitoring.getInstance().logExceptionFile(e);
                }
                product.setDiscount(Model.getInstance().getAllDiscountsAsDictionary().get(discountId));
                product.setCategory(jsonObject.getString("category"));
                product.setAttribute(jsonObject.getInt("attribute"));
                // image is optional and becomes an empty string when it is absent.
                product.setImageFileName(jsonObject.has("image") ? jsonObject.getString("image") : "");
                Model.getInstance().updateProduct(product);
            } else {
                String description = jsonObject.getString("description");
                BigDecimal price = new BigDecimal(jsonObject.getString("price"));
                BigDecimal costprice = new BigDecimal(jsonObject.getString("costprice"));
                long taxId = 0;
                try {
                    taxId = jsonObject.getLong("taxid");
                } catch (Exception e) {
                    Monitoring.getInstance().logExceptionFile(e);
                }
                Tax tax = Model.getInstance().getAllTaxesAsDictionary().get(taxId);
                long discountId = 0;
                try {
                    discountId = jsonObject.getLong("discountid");
                } catch (Exception e) {
                    Monitoring.getInstance().logExceptionFile(e);
                }
                Discount discount = Model.getInstance().getAllDiscountsAsDictionary().get(discountId);
                BigDecimal stockqty = new BigDecimal(jsonObject.getString("stockqty"));
                String category  = jsonObject.getString("category");
                int attribute = jsonObject.getInt("attribute");
                String image = jsonObject.has("image") ? jsonObject.getString("image") : "";
                Model.getInstance().createProduct(productId, title, description, price, costprice, stockqty, tax, discount, category, attribute, image);
            }
        } catch(Exception e) {
            Monitoring.getInstance().logExceptionFile(e);
        }
    }
}
