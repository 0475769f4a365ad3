/*
 * Uploads one invoice to the configured Google spreadsheet. It appends a summary row to the
 * "invoices" worksheet, then one row per position to the "invoicepositions" worksheet. Both
 * worksheets must exist before anything is written. The invoice row goes first and the positions
 * follow one insert at a time. Summary amounts are formatted with the app's number formatter,
 * while position amounts are written as plain decimal strings. The delegate is told success or
 * failure from onPostExecute.
 */
package at.garlavia.tshop.sync.googlespreadsheet;

import android.os.AsyncTask;

import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.model.GoogleSheetsSyncSettings;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePosition;
import at.garlavia.tshop.model.Model;

import com.google.gdata.client.spreadsheet.SpreadsheetService;
import com.google.gdata.data.spreadsheet.ListEntry;
import com.google.gdata.data.spreadsheet.ListFeed;
import com.google.gdata.data.spreadsheet.SpreadsheetEntry;
import com.google.gdata.data.spreadsheet.SpreadsheetFeed;
import com.google.gdata.data.spreadsheet.WorksheetEntry;

import java.net.URL;
import java.text.NumberFormat;
import java.util.List;

public class UploadInvoiceTask extends AsyncTask<String, Void, Void> {

    public interface UploadInvoiceDelegate {
        public void success();
        public void failed();
    }

    private UploadInvoiceDelegate receiver = null;
    private boolean success = false;
    /**
     * The invoice to upload, given to the constructor and read only in the background.
     */
    private Invoice invoice = null;

    public UploadInvoiceTask(UploadInvoiceDelegate receiver, Invoice invoiceToUpload) {
        this.receiver = receiver;
        this.invoice = invoiceToUpload;
    }

    @Override
    protected Void doInBackground(String... param) {
        // The first execute argument must be the access token.
        String token = param[0];

        try {
            SpreadsheetService service = new SpreadsheetService("v1");

            service.setProtocolVersion(SpreadsheetService.Versions.V3);

            URL feedUrl = new URL("https://spreadsheets.google.com/feeds/spreadsheets/private/full");

            service.setHeader("Authorization", "Bearer " + token);

            SpreadsheetFeed feed = service.getFeed(feedUrl, SpreadsheetFeed.class);

            List<SpreadsheetEntry> spreadsheets = feed.getEntries();

            SpreadsheetEntry spreadsheet = null;

            for (SpreadsheetEntry e : spreadsheets) {
                if (e.getTitle().getPlainText().equals(GoogleSheetsSyncSettings.getInstance().getSpreadsheetName())) {
                    spreadsheet = e;
                    break;
                }
            }
            if (spreadsheet != null) {
                List<WorksheetEntry> worksheets = spreadsheet.getWorksheets();
                WorksheetEntry invoiceSheet = null;
                WorksheetEntry invoicePosSheet = null;

                // The loop has no break, so both titles are searched through the whole list. If a
                // title appears twice, the last worksheet with it wins.
                for (WorksheetEntry w : worksheets) {
                    if (w.getTitle().getPlainText().equals("invoices")) {
                        invoiceSheet = w;
                    } else if (w.getTitle().getPlainText().equals("invoicepositions")) {
                        invoicePosSheet = w;
                    }
                }
                // If either worksheet is missing, nothing is written and failed() is reported.
                if (invoiceSheet != null && invoicePosSheet != null) {
                    URL listFeedUrl = invoiceSheet.getListFeedUrl();
                    ListFeed listFeed = service.getFeed(listFeedUrl, ListFeed.class);


                    ListEntry entry = new ListEntry();

                    // The formatter is limited to at most four and at least zero decimal places.
                    // For example, 12.50 becomes "12.5", 3.14159 becomes "3.1416", and 7.00
                    // becomes "7".
                    NumberFormat numberFormat = Model.getInstance().getSettings().getNumberFormatter();
                    numberFormat.setMaximumFractionDigits(4);
                    numberFormat.setMinimumFractionDigits(0);

                    Model.getInstance().getSettings().getDateFormatter();

                    entry.getCustomElements().setValueLocal("invoicenumber", Long.toString(this.invoice.getInvoiceNr()));
                    // The date is written using the invoice date object's own toString form.
                    entry.getCustomElements().setValueLocal("date", this.invoice.getDate().toString());
                    entry.getCustomElements().setValueLocal("total", numberFormat.format(this.invoice.getTotal()));
                    entry.getCustomElements().setValueLocal("tax", numberFormat.format(this.invoice.getTax()));
                    entry.getCustomElements().setValueLocal("discount", numberFormat.format(this.invoice.getDiscount()));
                    entry.getCustomElements().setValueLocal("givencash", numberFormat.format(this.invoice.getGivenCash()));
                    entry.getCustomElements().setValueLocal("returnedcash", numberFormat.format(this.invoice.getReturnedCash()));
                    entry.getCustomElements().setValueLocal("checkoutstatus", Integer.toString(this.invoice.getCheckoutStatus()));
                    // The checkout status is written as its number, while the checkout type is
                    // written as its payment name from the settings.
                    entry.getCustomElements().setValueLocal("checkouttype", Model.getInstance().getSettings().getPaymentName(this.invoice.getCheckoutType()));
                    // Customer data is optional. Missing customer fields are simply not set, which
                    // leaves those cells empty.
                    if (this.invoice.getCustomer() != null) {
                        if (this.invoice.getCustomer().getName() != null) {
                            entry.getCustomElements().setValueLocal("customername", this.invoice.getCustomer().getName());
                        }
                        if (this.invoice.getCustomer().getAddress() != null) {
                            entry.getCustomElements().setValueLocal("customeraddress", this.invoice.getCustomer().getAddress());
                        }
                        if (this.invoice.getCustomer().getEmail() != null) {
                            entry.getCustomElements().setValueLocal("customeremail", this.invoice.getCustomer().getEmail());
                        }
                    }
                    entry.getCustomElements().setValueLocal("table", this.invoice.getTableName());
                    if (this.invoice.getUserName() != null) {
                        entry.getCustomElements().setValueLocal("user", this.invoice.getUserName());
                    }

                    // The invoice row is inserted before any position. If a later insert fails,
                    // this row stays in the sheet while the delegate still gets failed().
                    ListEntry invoiceResult = service.insert(invoiceSheet.getListFeedUrl(), entry);

                    ListFeed posFeed = null;
                    // On OutOfMemoryError, the message is logged and sync is turned off in the
                    // settings. The position inserts below still run.
                    try {
                        posFeed = service.getFeed(invoicePosSheet.getListFeedUrl(), ListFeed.class);
                    }catch (OutOfMemoryError ex)
                    {
                        // Adding "" turns a null message into the text "null" instead of passing
                        // null to the logger.
                        Monitoring.getInstance().logString(ex.getMessage() + "");
                        GoogleSheetsSyncSettings.getInstance().setIsSyncEnabled(false);
                    }
                    // Each position is a separate insert and is linked to its invoice only by the
                    // invoicenumber and date columns.
                    for (InvoicePosition pos : this.invoice.getPositions()) {

                        ListEntry posEntry = new ListEntry();

                        posEntry.getCustomElements().setValueLocal("invoicenumber", Long.toString(this.invoice.getInvoiceNr()));
                        posEntry.getCustomElements().setValueLocal("date", this.invoice.getDate().toString());
                        posEntry.getCustomElements().setValueLocal("productid", pos.getProduct().getId());
                        posEntry.getCustomElements().setValueLocal("title", pos.getPosTitle());
                        // toPlainString avoids exponent notation, so 1E+1 is written as "10".
                        // Unlike the invoice row, these values do not go through the locale number
                        // formatter.
                        posEntry.getCustomElements().setValueLocal("quantity", pos.getQty().toPlainString());
                        posEntry.getCustomElements().setValueLocal("total", pos.getTotal().toPlainString());
                        posEntry.getCustomElements().setValueLocal("tax", pos.getTax().toPlainString());
                        posEntry.getCustomElements().setValueLocal("discount", pos.getDiscount().toPlainString());
                        posEntry.getCustomElements().setValueLocal("costprice", pos.getCostPrice().toPlainString());
                        posEntry.getCustomElements().setValueLocal("ordercomment", pos.getOrderComment());

                        service.insert(invoicePosSheet.getListFeedUrl(), posEntry);
                    }

                    this.success = true;
                }
            }
        } catch (Exception e) {
            this.success = false;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Called on the UI thread, so the delegate may update the screen directly.
        if(this.success)
        {
            this.receiver.success();
        }
        else
        {
            this.receiver.failed();
        }
    }
}
