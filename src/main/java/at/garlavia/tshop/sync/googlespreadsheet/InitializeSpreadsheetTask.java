/*
 * Makes sure the named spreadsheet has the six worksheets the sync code works with, and writes
 * their header rows. doInBackground builds a gdata SpreadsheetService authorised with the bearer
 * token, finds the spreadsheet by exact title and passes it to initializeSheet. initializeSheet
 * adds any missing worksheet, reads the worksheet list again and writes row 1 of each known
 * worksheet. The shared success flag is set only at the very end of initializeSheet, and
 * onPostExecute reads it on the UI thread to call exactly one of the delegate's two methods.
 */
package at.garlavia.tshop.sync.googlespreadsheet;

import android.os.AsyncTask;

import com.google.gdata.client.spreadsheet.CellQuery;
import com.google.gdata.client.spreadsheet.SpreadsheetService;
import com.google.gdata.client.spreadsheet.WorksheetQuery;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.spreadsheet.CellEntry;
import com.google.gdata.data.spreadsheet.CellFeed;
import com.google.gdata.data.spreadsheet.SpreadsheetEntry;
import com.google.gdata.data.spreadsheet.SpreadsheetFeed;
import com.google.gdata.data.spreadsheet.WorksheetEntry;
import com.google.gdata.data.spreadsheet.WorksheetFeed;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.URL;

public class InitializeSpreadsheetTask extends AsyncTask<String, Void, Void> {
    /**
     * Stays false unless initializeSheet reaches its last step, so an unmatched spreadsheet name,
     * a service error or any exception in between all end in receiver.failed().
     */
    private boolean success = false;
    private InitializeSpreadsheetDelegate receiver;

    /**
     * Callback pair called from onPostExecute on the UI thread; each execution calls exactly one
     * of the two.
     */
    public interface InitializeSpreadsheetDelegate {
        void succeeded();

        void failed();
    }

    public InitializeSpreadsheetTask(InitializeSpreadsheetDelegate receiver) {
        this.receiver = receiver;
    }

    /**
     * Works in two passes over the worksheet feed. The first records which of the six expected
     * titles exist, so that only missing worksheets are inserted; the second writes the header
     * cells. Any exception is caught here and printed, which leaves success false; worksheets and
     * cells inserted before the failure remain in the spreadsheet.
     */
    protected void initializeSheet(SpreadsheetService service, SpreadsheetEntry spreadsheet) {
        try {
            WorksheetFeed wsf = service.query(new WorksheetQuery(spreadsheet.getWorksheetFeedUrl()), WorksheetFeed.class);
            boolean hasStock = false;
            boolean hasTax = false;
            boolean hasDiscount = false;
            boolean hasInvoice = false;
            boolean hasInvoicePositions = false;
            boolean hasUsers = false;
            // Titles are matched exactly and case-sensitively, so a worksheet titled "Stock" does
            // not count and a new "stock" worksheet is added beside it.
            for (WorksheetEntry we : wsf.getEntries()) {
                if (we.getTitle().getPlainText().equals("stock")) {
                    hasStock = true;
                } else if (we.getTitle().getPlainText().equals("taxes")) {
                    hasTax = true;
                } else if (we.getTitle().getPlainText().equals("discounts")) {
                    hasDiscount = true;
                } else if (we.getTitle().getPlainText().equals("invoices")) {
                    hasInvoice = true;
                } else if (we.getTitle().getPlainText().equals("invoicepositions")) {
                    hasInvoicePositions = true;
                } else if (we.getTitle().getPlainText().equals("users")) {
                    hasUsers = true;
                }
            }

            if (!hasStock) {
                // New worksheets get 1000 rows and 20 columns; 20 columns is enough for the widest
                // header row written below, the 14 columns of invoices.
                WorksheetEntry we = new WorksheetEntry(1000, 20);
                we.setTitle(new PlainTextConstruct("stock"));
                wsf.insert(we);
            }
            if (!hasTax) {
                WorksheetEntry we = new WorksheetEntry(1000, 20);
                we.setTitle(new PlainTextConstruct("taxes"));
                wsf.insert(we);
            }
            if (!hasDiscount) {
                WorksheetEntry we = new WorksheetEntry(1000, 20);
                we.setTitle(new PlainTextConstruct("discounts"));
                wsf.insert(we);
            }
            if (!hasInvoice) {
                WorksheetEntry we = new WorksheetEntry(1000, 20);
                we.setTitle(new PlainTextConstruct("invoices"));
                wsf.insert(we);
            }
            if (!hasInvoicePositions) {
                WorksheetEntry we = new WorksheetEntry(1000, 20);
                we.setTitle(new PlainTextConstruct("invoicepositions"));
                wsf.insert(we);
            }
            if (!hasUsers) {
                WorksheetEntry we = new WorksheetEntry(1000, 20);
                we.setTitle(new PlainTextConstruct("users"));
                wsf.insert(we);
            }

            // The feed is queried again so that the loop sees the worksheets inserted above,
            // together with their cell feed URLs.
            WorksheetFeed wsf2 = service.query(new WorksheetQuery(spreadsheet.getWorksheetFeedUrl()), WorksheetFeed.class);
            // Header cells are written for every matching worksheet, including worksheets that
            // already existed, so running the task again writes the same labels into row 1 again.
            for (WorksheetEntry we : wsf2.getEntries()) {
                if (we.getTitle().getPlainText().equals("stock")) {
                    CellFeed cf = service.query(new CellQuery(we.getCellFeedUrl()), CellFeed.class);
                    // CellEntry takes row, column and value, with columns counted from 1, and all
                    // headers go into row 1. These labels become the column keys that list-feed
                    // readers use. For example, ReceiveDiscountsTask reads "id", "discountname"
                    // and "percent" from the discounts worksheet, so renaming one of those labels
                    // here breaks that lookup.
                    CellEntry newEntry0 = new CellEntry(1, 1, "id");
                    cf.insert(newEntry0);

                    CellEntry newEntry1 = new CellEntry(1, 2, "title");
                    cf.insert(newEntry1);

                    CellEntry newEntry2 = new CellEntry(1, 3, "description");
                    cf.insert(newEntry2);

                    CellEntry newEntry3 = new CellEntry(1, 4, "price");
                    cf.insert(newEntry3);

                    CellEntry newEntry4 = new CellEntry(1, 5, "costprice");
                    cf.insert(newEntry4);

                    CellEntry newEntry5 = new CellEntry(1, 6, "taxid");
                    cf.insert(newEntry5);

                    CellEntry newEntry6 = new CellEntry(1, 7, "stockqty");
                    cf.insert(newEntry6);

                    CellEntry newEntry7 = new CellEntry(1, 8, "discountid");
                    cf.insert(newEntry7);

                    CellEntry newEntry8 = new CellEntry(1, 9, "category");
                    cf.insert(newEntry8);

                    CellEntry newEntry9 = new CellEntry(1, 10, "attributes");
                    cf.insert(newEntry9);

                    CellEntry newEntry10 = new CellEntry(1, 11, "image");
                    cf.insert(newEntry10);

                } else if (we.getTitle().getPlainText().equals("taxes")) {
                    CellFeed cf = service.query(new CellQuery(we.getCellFeedUrl()), CellFeed.class);
                    CellEntry newEntry0 = new CellEntry(1, 1, "id");
                    cf.insert(newEntry0);

                    CellEntry newEntry1 = new CellEntry(1, 2, "taxname");
                    cf.insert(newEntry1);

                    CellEntry newEntry2 = new CellEntry(1, 3, "percent");
                    cf.insert(newEntry2);

                } else if (we.getTitle().getPlainText().equals("discounts")) {
                    CellFeed cf = service.query(new CellQuery(we.getCellFeedUrl()), CellFeed.class);
                    CellEntry newEntry0 = new CellEntry(1, 1, "id");
                    cf.insert(newEntry0);

                    CellEntry newEntry1 = new CellEntry(1, 2, "discountname");
                    cf.insert(newEntry1);

                    CellEntry newEntry2 = new CellEntry(1, 3, "percent");
                    cf.insert(newEntry2);

                } else if (we.getTitle().getPlainText().equals("invoices")) {
                    CellFeed cf = service.query(new CellQuery(we.getCellFeedUrl()), CellFeed.class);
                    // The invoices worksheet starts with invoicenumber instead of id, and
                    // invoicepositions uses the same invoicenumber label in its column 1.
                    CellEntry newEntry0 = new CellEntry(1, 1, "invoicenumber");
                    cf.insert(newEntry0);

                    CellEntry newEntry1 = new CellEntry(1, 2, "date");
                    cf.insert(newEntry1);

                    CellEntry newEntry2 = new CellEntry(1, 3, "total");
                    cf.insert(newEntry2);

                    CellEntry newEntry3 = new CellEntry(1, 4, "tax");
                    cf.insert(newEntry3);

                    CellEntry newEntry4 = new CellEntry(1, 5, "discount");
                    cf.insert(newEntry4);

                    CellEntry newEntry5 = new CellEntry(1, 6, "givencash");
                    cf.insert(newEntry5);

                    CellEntry newEntry6 = new CellEntry(1, 7, "returnedcash");
                    cf.insert(newEntry6);

                    CellEntry newEntry7 = new CellEntry(1, 8, "checkoutstatus");
                    cf.insert(newEntry7);

                    CellEntry newEntry8 = new CellEntry(1, 9, "checkouttype");
                    cf.insert(newEntry8);

                    CellEntry newEntry9 = new CellEntry(1, 10, "customername");
                    cf.insert(newEntry9);

                    CellEntry newEntry10 = new CellEntry(1, 11, "customeraddress");
                    cf.insert(newEntry10);

                    CellEntry newEntry11 = new CellEntry(1, 12, "customeremail");
                    cf.insert(newEntry11);

                    CellEntry newEntry12 = new CellEntry(1, 13, "table");
                    cf.insert(newEntry12);

                    CellEntry newEntry13 = new CellEntry(1, 14, "user");
                    cf.insert(newEntry13);

                } else if (we.getTitle().getPlainText().equals("invoicepositions")) {
                    CellFeed cf = service.query(new CellQuery(we.getCellFeedUrl()), CellFeed.class);
                    CellEntry newEntry0 = new CellEntry(1, 1, "invoicenumber");
                    cf.insert(newEntry0);

                    CellEntry newEntry1 = new CellEntry(1, 2, "date");
                    cf.insert(newEntry1);

                    CellEntry newEntry2 = new CellEntry(1, 3, "productid");
                    cf.insert(newEntry2);

                    CellEntry newEntry3 = new CellEntry(1, 4, "title");
                    cf.insert(newEntry3);

                    CellEntry newEntry4 = new CellEntry(1, 5, "quantity");
                    cf.insert(newEntry4);

                    CellEntry newEntry5 = new CellEntry(1, 6, "total");
                    cf.insert(newEntry5);

                    CellEntry newEntry6 = new CellEntry(1, 7, "tax");
                    cf.insert(newEntry6);

                    CellEntry newEntry7 = new CellEntry(1, 8, "discount");
                    cf.insert(newEntry7);

                    CellEntry newEntry8 = new CellEntry(1, 9, "costprice");
                    cf.insert(newEntry8);

                    CellEntry newEntry9 = new CellEntry(1, 10, "ordercomment");
                    cf.insert(newEntry9);

                } else if (we.getTitle().getPlainText().equals("users")) {
                    CellFeed cf = service.query(new CellQuery(we.getCellFeedUrl()), CellFeed.class);
                    CellEntry newEntry0 = new CellEntry(1, 1, "name");
                    cf.insert(newEntry0);

                    CellEntry newEntry1 = new CellEntry(1, 2, "passwordMD5");
                    cf.insert(newEntry1);

                    CellEntry newEntry2 = new CellEntry(1, 3, "role");
                    cf.insert(newEntry2);
                }
            }
            // Reached only after every query and insert above has returned without throwing.
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must be executed with the OAuth access token as params[0] and the exact spreadsheet title as
     * params[1].
     */
    @Override
    protected Void doInBackground(String... params) {
        try {
            String token = params[0];
            String spreadsheetName = params[1];

            // Selects version 3 of the spreadsheet feed protocol and sends the token as an
            // Authorization Bearer header on every request.
            SpreadsheetService service = new SpreadsheetService("v1");
            service.setProtocolVersion(SpreadsheetService.Versions.V3);
            service.setHeader("Authorization", "Bearer " + token);

            // Get the spreadsheet
            SpreadsheetFeed feed = service.getFeed(new URL("https://spreadsheets.google.com/feeds/spreadsheets/private/full"), SpreadsheetFeed.class);

            // Only the first spreadsheet with a matching title is initialised. If no title
            // matches, nothing is written and success stays false, so the delegate gets failed().
            for (SpreadsheetEntry entry : feed.getEntries()) {
                // find selected spreadsheet
                if (entry.getTitle().getPlainText().equals(spreadsheetName)) {
                    initializeSheet(service, entry);
                    break;
                }
            }

        } catch (IOException e) {
            //  error sending request to URL
            e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs on the UI thread after doInBackground has finished, so the delegate methods may update
     * views.
     */
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (success) {
            this.receiver.succeeded();
        } else {
            this.receiver.failed();
        }
    }
}
