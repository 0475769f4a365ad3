/*
 * Background task that lays out a spreadsheet for the shop and reports readiness to a delegate. It
 * adds the stock, taxes, discounts, invoices, invoicepositions and users tabs and writes a header
 * row into each. The stock, taxes and discounts tabs also get a sample row. Append results are
 * ignored; success depends only on whether the users tab can be read at the end.
 */
package at.garlavia.tshop.sync.googlespreadsheet.v4;

import android.os.AsyncTask;

public class InitializeSpreadsheetTask extends AsyncTask<String, Void, Void> {

    /**
     * Set only in the background step, and read in onPostExecute after that step has finished.
     */
    private boolean success;
    private InitializeSpreadsheetDelegate receiver;
    public interface InitializeSpreadsheetDelegate {
        void succeeded();
        void failed();
    }

    /**
     * receiver must be non-null, because onPostExecute always calls it.
     */
    public InitializeSpreadsheetTask(InitializeSpreadsheetDelegate receiver) {
        this.success = false;
        this.receiver = receiver;
    }

    /**
     * Rows are appended to a tab only when createSheet returned true for it. A tab that could not
     * be added, for example because it already exists, gets no duplicate header. Each header is
     * appended before its sample row, so headers land in row 1; updateStockQuantity counts rows
     * and picks column G on that layout.
     */
    protected void initializeSheet(String accessToken, String spreadsheetName, String spreadsheetId) {
        // One client id serves every call in this pass; the final users read decides success even
        // if some tabs or rows were not added.
        String clientId = GoogleApiGlobals.getClientId();

        // create stock sheet
        if (GoogleSheetsOperations.createSheet(clientId, accessToken, spreadsheetId, "stock")) {
            // add headers
            GoogleSheetsOperations.appendRowToSheet(clientId, accessToken, spreadsheetId, "stock",
                    "{ \"majorDimension\": \"ROWS\", \"values\": [[\"id\", \"title\", \"description\", \"price\", " +
                            "\"costprice\", \"taxid\", \"stockqty\", \"discountid\", \"category\", \"attributes\", \"image\"]] }\n");

            // add sample product
            GoogleSheetsOperations.appendRowToSheet(clientId, accessToken, spreadsheetId, "stock",
                    "{ \"majorDimension\": \"ROWS\", \"values\": [[\"99\", \"Classic Burger\", \"A classic cheese " +
                            "burger\", \"5.99\", \"1.99\", \"10\", \"100\", \"10\", \"/food/burger\", \"0\", \"burger.jpg\"]] }\n");
        }

        // create taxes sheet
        if (GoogleSheetsOperations.createSheet(clientId, accessToken, spreadsheetId, "taxes")) {
            // add headers
            GoogleSheetsOperations.appendRowToSheet(clientId, accessToken, spreadsheetId, "taxes",
                    "{ \"majorDimension\": \"ROWS\", \"values\": [[\"id\", \"taxname\", \"percent\"]] }\n");

            // add sample tax
            GoogleSheetsOperations.appendRowToSheet(clientId, accessToken, spreadsheetId, "taxes",
                    "{ \"majorDimension\": \"ROWS\", \"values\": [[\"10\", \"VAT\", \"10\"]] }\n");
        }

        // create discounts sheet
        if (GoogleSheetsOperations.createSheet(clientId, accessToken, spreadsheetId, "discounts")) {
            // add headers
            GoogleSheetsOperations.appendRowToSheet(clientId, accessToken, spreadsheetId, "discounts",
                    "{ \"majorDimension\": \"ROWS\", \"values\": [[\"id\", \"discountname\", \"percent\"]] }\n");

            // add sample discount
            GoogleSheetsOperations.appendRowToSheet(clientId, accessToken, spreadsheetId, "discounts",
                    "{ \"majorDimension\": \"ROWS\", \"values\": [[\"10\", \"Summer sale\", \"5\"]] }\n");
        }

        // create invoices sheet
        if (GoogleSheetsOperations.createSheet(clientId, accessToken, spreadsheetId, "invoices")) {
            // add headers
            GoogleSheetsOperations.appendRowToSheet(clientId, accessToken, spreadsheetId, "invoices",
                    "{ \"majorDimension\": \"ROWS\", \"values\": [[\"invoicenumber\", \"date\", \"total\", \"tax\", \"discount\", " +
                            "\"givencash\", \"returnedcash\", \"checkoutstatus\", \"checkouttype\", " +
                            "\"customername\", \"customeraddress\", \"customeremail\", \"table\", \"user\"]] }\n");
        }

        // create invoice positions sheet
        if (GoogleSheetsOperations.createSheet(clientId, accessToken, spreadsheetId, "invoicepositions")) {
            // add headers
            GoogleSheetsOperations.appendRowToSheet(clientId, accessToken, spreadsheetId, "invoicepositions",
                    "{ \"majorDimension\": \"ROWS\", \"values\": [[\"invoicenumber\", \"date\", \"productid\", \"title\", \"quantity\", " +
                            "\"total\", \"tax\", \"discount\", \"costprice\", " +
                            "\"ordercomment\"]] }\n");
        }

        // create users sheet
        if (GoogleSheetsOperations.createSheet(clientId, accessToken, spreadsheetId, "users")) {
            // add headers
            GoogleSheetsOperations.appendRowToSheet(clientId, accessToken, spreadsheetId, "users",
                    "{ \"majorDimension\": \"ROWS\", \"values\": [[\"name\", \"passwordMD5\", \"role\"]] }\n");
        }

        // ready when the sheets can be read, whether added now or before
        this.success = GoogleSheetsOperations.retrieveCellData(clientId, accessToken, spreadsheetId, "users") != null;
    }

    @Override
    protected Void doInBackground(String[] params) {
        // The caller passes the access token, the spreadsheet name and the spreadsheet id in that
        // order; fewer than three params throw ArrayIndexOutOfBoundsException.
        this.initializeSheet(params[0], params[1], params[2]);
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        // Runs on the UI thread, so the delegate may update views directly.
        if (this.success) {
            this.receiver.succeeded();
        } else {
            this.receiver.failed();
        }
    }

}
