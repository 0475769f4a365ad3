/*
 * Reads the "taxes" worksheet of the configured Google spreadsheet and turns each row into a Tax
 * with an id, a name and a fractional rate. It uses the same lookup order as the other sync tasks:
 * all spreadsheets, then the one with the configured title, then the named worksheet, then its
 * list feed. The background result is kept in fields, and onPostExecute passes it to the delegate
 * on the UI thread.
 */
package at.garlavia.tshop.sync.googlespreadsheet;

import android.os.AsyncTask;

import at.garlavia.tshop.model.GoogleSheetsSyncSettings;
import at.garlavia.tshop.model.Tax;

import com.google.gdata.client.spreadsheet.SpreadsheetService;
import com.google.gdata.data.spreadsheet.CustomElementCollection;
import com.google.gdata.data.spreadsheet.ListEntry;
import com.google.gdata.data.spreadsheet.ListFeed;
import com.google.gdata.data.spreadsheet.SpreadsheetEntry;
import com.google.gdata.data.spreadsheet.SpreadsheetFeed;
import com.google.gdata.data.spreadsheet.WorksheetEntry;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ReceiveTaxesTask extends AsyncTask<String, Void, Void> {

    public interface ReceiveTaxesDelegate {
        public void taxesReceived(List<Tax> taxList);

        public void failed();
    }

    private ReceiveTaxesDelegate receiver = null;
    private final List<Tax> taxList = new ArrayList<>();
    private boolean success = false;

    public ReceiveTaxesTask(ReceiveTaxesDelegate receiver) {
        this.receiver = receiver;
    }

    @Override
    protected Void doInBackground(String... param) {

        // The first execute argument must be the access token, which is sent as a bearer header.
        String token = param[0];

        try {
            SpreadsheetService service = new SpreadsheetService("v1");

            service.setProtocolVersion(SpreadsheetService.Versions.V3);
            URL feedUrl = new URL("https://spreadsheets.google.com/feeds/spreadsheets/private/full");
            service.setHeader("Authorization", "Bearer " + token);

            SpreadsheetFeed feed = service.getFeed(feedUrl, SpreadsheetFeed.class);

            List<SpreadsheetEntry> spreadsheets = feed.getEntries();

            SpreadsheetEntry spreadsheet = null;

            // The first spreadsheet with exactly the configured title is used.
            for (SpreadsheetEntry e : spreadsheets) {
                if (e.getTitle().getPlainText().equals(GoogleSheetsSyncSettings.getInstance().getSpreadsheetName())) {
                    spreadsheet = e;
                    break;
                }
            }
            // If the spreadsheet or the "taxes" worksheet is missing, success stays false and
            // failed() is reported.
            if (spreadsheet != null) {
                List<WorksheetEntry> worksheets = spreadsheet.getWorksheets();
                WorksheetEntry worksheet = null;

                for (WorksheetEntry w : worksheets) {
                    if (w.getTitle().getPlainText().equals("taxes")) {
                        worksheet = w;
                        break;
                    }
                }
                if (worksheet != null) {
                    URL listFeedUrl = worksheet.getListFeedUrl();
                    ListFeed listFeed = service.getFeed(listFeedUrl, ListFeed.class);

                    // Iterate through all of the rows on the list feed
                    for (ListEntry row : listFeed.getEntries()) {
                        // A row whose id or percent cannot be parsed is skipped, and the remaining
                        // rows are still read.
                        try {

                            CustomElementCollection elements = row.getCustomElements();

                            Tax tax = new Tax();
                            // The id is required: a missing or non-numeric value throws and drops
                            // the row.
                            tax.setId(Long.parseLong(elements.getValue("id")));
                            tax.setName(elements.getValue("taxname"));

                            BigDecimal hundred = new BigDecimal("100");
                            // The sheet holds percentage points, which are stored as a fraction
                            // rounded half-up to four decimal places. For example, "20" gives
                            // 0.2000, "7.5" gives 0.0750, and "12.345" gives 0.1235.
                            tax.setPercent(new BigDecimal(elements.getValue("percent")).divide(hundred, 4, BigDecimal.ROUND_HALF_UP));

                            this.taxList.add(tax);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Success means the worksheet was read, even if every row was skipped.
                    this.success = true;
                }
            }
        } catch (Exception e) {
            this.success = false;
            e.printStackTrace();
        }
        return null;
    }


    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Runs on the UI thread after doInBackground, so the delegate may touch views.
        if (this.success) {
            this.receiver.taxesReceived(this.taxList);
        } else {
            this.receiver.failed();
        }
    }
}
