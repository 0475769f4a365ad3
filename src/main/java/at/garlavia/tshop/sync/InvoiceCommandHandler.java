/*
 * Answers one incoming invoice sync request on a raw socket. It parses the payload's invoices
 * array into Invoice objects, applies them to the Model, and replies with a minimal HTTP/1.0
 * response whose body is true or false. All invoices are parsed before any is stored, so malformed
 * JSON changes nothing in the model. A storage error, however, can leave earlier invoices of the
 * same request already stored.
 */
package at.garlavia.tshop.sync;

import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.model.Customer;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePosition;
import at.garlavia.tshop.model.InvoicePositionFinished;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.sync.http.HttpRequest;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceCommandHandler {
    public static void handle(HttpRequest request, Socket client) throws IOException {
        // The status line is always 200, and success or failure is carried only in the body text.
        boolean success = parseInvoiceList(request.getPayload());

        PrintWriter out = new PrintWriter(client.getOutputStream(), true);
        String responseBody = Boolean.toString(success);

        out.print("HTTP/1.0 200\r\n");
        out.print("Content-Type: text/plain\r\n");
        // The body is ASCII "true" or "false", so its declared length is 4 or 5 bytes.
        out.print("Content-Length: "+responseBody.length()+"\r\n");
        out.print("\r\n");
        out.print(responseBody+"\r\n");
        out.flush();
        // One request and one reply per connection: the socket is closed after every answer.
        client.close();
    }

    private static boolean parseInvoiceList(String requestContent) {
        // A request without a payload is answered false without touching the model.
        if(requestContent == null) return false;
        List<Invoice> invoiceList = new ArrayList<>();

        try {
            // extract invoices from request string
            JSONObject jsonMsg = new JSONObject(requestContent);

            // parse received content for invoices and pass it to Model.storeInvoice()
            JSONArray jsonInvoices = jsonMsg.getJSONArray("invoices");

            for(int i=0;i < jsonInvoices.length();i++) {
                JSONObject jsonInvoice = (JSONObject)jsonInvoices.get(i);

                Invoice invoice = new Invoice();
                invoice.setInvoiceNr(jsonInvoice.getLong("id"));
                // getLong also accepts the numeric string that HTTPServerSync writes for the date.
                invoice.setDate(new Date(jsonInvoice.getLong("date")));
                JSONObject jsonCustomer = jsonInvoice.getJSONObject("customer");
                // The customer object and its three keys are required; if any is missing, a
                // JSONException rejects the whole request with false.
                invoice.setCustomer(new Customer(jsonCustomer.getString("name"), jsonCustomer.getString("address"), jsonCustomer.getString("email")));
                invoice.setCheckoutType(jsonInvoice.getInt("checkoutType"));
                invoice.setCheckoutStatus(jsonInvoice.getInt("checkoutStatus"));
                invoice.setGivenCash(new BigDecimal(jsonInvoice.getString("givenCash")));
                invoice.setReturnedCash(new BigDecimal(jsonInvoice.getString("returnedCash")));
                invoice.setTableName(jsonInvoice.getString("table"));
                if(jsonInvoice.has("user")) invoice.setUserName(jsonInvoice.getString("user"));
                // An isSync of false is the state that syncInvoices selects for upload, so the
                // invoice is included in the next outgoing sync.
                invoice.setSync(false);

                JSONArray jsonPositions = jsonInvoice.getJSONArray("positions");
                for(int j=0;j < jsonPositions.length();j++) {
                    JSONObject jsonPosition = (JSONObject)jsonPositions.get(j);
                    Product product = null;
                    // A custom position gets a fresh Product that holds only the id and title;
                    // other positions are looked up by id and are null when the id is unknown
                    // locally.
                    if(jsonPosition.getString("productId").equals(Product.CUSTOM_PRODUCT_ID)) {
                        product = new Product();
                        product.setId(Product.CUSTOM_PRODUCT_ID);
                        product.setTitle(jsonPosition.getString("posTitle"));
                    } else {
                        product = Model.getInstance().getProduct(jsonPosition.getString("productId"));
                    }
                    InvoicePositionFinished position =
                            new InvoicePositionFinished(
                                    1, product,
                                    new BigDecimal(jsonPosition.getString("qty")),
                                    new BigDecimal(jsonPosition.getString("subtotal")),
                                    new BigDecimal(jsonPosition.getString("total")),
                                    new BigDecimal(jsonPosition.getString("tax")),
                                    new BigDecimal(jsonPosition.getString("discount")),
                                    new BigDecimal(jsonPosition.getString("costPrice")),
                                    jsonPosition.getString("posTitle"),
                                    jsonPosition.getString("ordercomment"),
                                    jsonPosition.getString("taxIdent"),
                                    jsonPosition.getInt("productAttrs"));
                    invoice.getPositions().add(position);
                }
                invoiceList.add(invoice);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Monitoring.getInstance().logExceptionFile(e);
            return false;
        }

        // store invoices in model
        try {
            for(Invoice invoice : invoiceList) {
                // The invoice number decides the path: a known invoice only gets a storno or
                // refund applied, and any other status is ignored, while an unknown one is stored
                // as new.
                Invoice existing = Model.getInstance().loadInvoice(invoice.getInvoiceNr());
                if(existing != null) {
                    // already known invoice: only apply undo states 12 and 11
                    if(invoice.getCheckoutStatus() == Invoice.CHECKOUT_STATUS_STORNO) {
                        Model.getInstance().undoInvoice(existing, Invoice.CHECKOUT_STATUS_STORNO);
                    } else if(invoice.getCheckoutStatus() == Invoice.CHECKOUT_STATUS_REFUND) {
                        Model.getInstance().undoInvoice(existing, Invoice.CHECKOUT_STATUS_REFUND);
                    }
                } else {
                    // adjust product stock quantities
                    for(InvoicePosition pos : invoice.getPositions()) {
                        // Stock falls by each position's quantity, so qty 2 lowers it by 2. A
                        // product not found locally is null here; the call throws, and the request
                        // answers false after the earlier invoices are already stored.
                        pos.getProduct().decStockQty(pos.getQty());
                    }
                    Model.getInstance().storeInvoice(invoice);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            Monitoring.getInstance().logExceptionFile(e);
            return false;
        }

        return true;
    }
}
