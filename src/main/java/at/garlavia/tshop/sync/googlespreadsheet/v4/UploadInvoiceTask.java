package at.garlavia.tshop.sync.googlespreadsheet.v4;

import android.os.AsyncTask;

import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePosition;
import at.garlavia.tshop.model.Model;

import java.util.List;

import org.json.JSONObject;

/**
 * This {@link AsyncTask} is responsible for uploading an invoice asynchronously.
 *
 */
public class UploadInvoiceTask extends AsyncTask<String, Void, Void> {

    /**
     * Interface to be implemented by its caller to receive various notifications.
     */
    public interface UploadInvoiceDelegate {
        void success();
        void failed();
    }

    // reports success of task to caller
    private boolean success = false;
    // reference to the class to receive various notifications
    private UploadInvoiceDelegate receiver;
    // invoice to be uploaded
    private Invoice invoice;

    /**
     * Constructs a new {@link UploadInvoiceTask}.
     *
     * @param receiver Class to receive various notifications.
     * @param invoice The invoice to be uploaded.
     */
    public UploadInvoiceTask(UploadInvoiceDelegate receiver, Invoice invoice) {
        this.receiver = receiver;
        this.invoice = invoice;
    }

    // escapes a value so it can be placed inside a JSON string literal
    private static String escapeJson(Object value) {
        // quote wraps the text in quotes and escapes it. Stripping the first and last character
        // leaves only the escaped body, to place between the quotes built by hand. For example,
        // a"b becomes a\"b. A null value is written as the text null.
        String quoted = JSONObject.quote(String.valueOf(value));
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Executes the {@link UploadInvoiceTask}.
     *
     * @param invoice The invoice to be uploaded.
     * @param authToken     Google authentication token.
     * @param spreadsheetName Name of the spreadsheet.
     * @param spreadsheetId Id of the spreadsheet where the invoice will be uploaded to.
     * @return true if the invoice and all its positions were uploaded.
     */
    public static boolean run(Invoice invoice, String authToken, String spreadsheetName, String spreadsheetId) {
        // The value from getClientId is passed as the client id to every append.
        String clientId = GoogleApiGlobals.getClientId();
        try {
            // Numbers are turned into text with toPlainString so no exponent form appears; for
            // example, 1E+2 is written as 100. These values are embedded without escaping.
            String invoiceNr = Long.toString(invoice.getInvoiceNr());
            String date = invoice.getDate().toString();
            String total = invoice.getTotal().toPlainString();
            String tax = invoice.getTax().toPlainString();
            String discount = invoice.getDiscount().toPlainString();
            String givenCash = invoice.getGivenCash().toPlainString();
            String returnedCash = invoice.getReturnedCash().toPlainString();
            String checkoutStatus = Integer.toString(invoice.getCheckoutStatus());
            String checkoutType = Model.getInstance().getSettings().getPaymentName(invoice.getCheckoutType());
            String customerName = "";
            String customerAddress = "";
            String customerEmail = "";
            if (invoice.getCustomer() != null) {
                customerName = invoice.getCustomer().getName() != null ? invoice.getCustomer().getName() : "";
                customerAddress = invoice.getCustomer().getAddress() != null ? invoice.getCustomer().getAddress() : "";
                customerEmail = invoice.getCustomer().getEmail() != null ? invoice.getCustomer().getEmail() : "";
            }
            String tableName = invoice.getTableName();
            String userName = invoice.getUserName() != null ? invoice.getUserName() : "";

            // Access a Google Spreadsheet using the OAuth 2 access token via REST
            if (!GoogleSheetsOperations.appendRowToSheet(clientId, authToken, spreadsheetId, "invoices", "{ \"majorDimension\": \"ROWS\", \"values\": [[\"" + invoiceNr + "\", \"" + date + "\", \"" + total + "\", \"" + tax + "\", \"" + discount + "\", \"" + givenCash + "\", \"" + returnedCash + "\", \"" + checkoutStatus + "\", \"" + escapeJson(checkoutType) + "\", \"" + escapeJson(customerName) + "\", \"" + escapeJson(customerAddress) + "\", \"" + escapeJson(customerEmail) + "\", \"" + escapeJson(tableName) + "\", \"" + escapeJson(userName) + "\"]] }\n")) {
                return false;
            }

            List<InvoicePosition> invoicePositions = invoice.getPositions();
            // Each position is appended as its own row, keyed by invoice number and date. If a
            // later append fails, run returns false, but rows already appended stay in the sheet.
            for (InvoicePosition invoicePosition : invoicePositions) {
                if (!GoogleSheetsOperations.appendRowToSheet(clientId, authToken, spreadsheetId, "invoicepositions", "{ \"majorDimension\": \"ROWS\", \"values\": [[\"" + invoiceNr + "\", \"" + date + "\", \"" + escapeJson(invoicePosition.getProduct().getId()) + "\", \"" + escapeJson(invoicePosition.getPosTitle()) + "\", \"" + invoicePosition.getQty().toPlainString() + "\", \"" + invoicePosition.getTotal().toPlainString() + "\", \"" + invoicePosition.getTax().toPlainString() + "\", \"" + invoicePosition.getDiscount().toPlainString() + "\", \"" + invoicePosition.getCostPrice().toPlainString() + "\", \"" + escapeJson(invoicePosition.getOrderComment()) + "\"]] }\n")) {
                    return false;
                }
            }
        } catch (Exception ex) {
            return false;
        }

        return true;
    }

    @Override
    protected Void doInBackground(String... args) {

        String authToken = args[0];
        String spreadsheetName = args[1];
        String spreadsheetId = args[2];

        // The outcome is stored so that onPostExecute can pick the callback on the UI thread.
        success = run(invoice, authToken, spreadsheetName, spreadsheetId);

        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        super.onPostExecute(param);

        if (success) {
            this.receiver.success();
        } else {
            this.receiver.failed();
        }
    }
}
