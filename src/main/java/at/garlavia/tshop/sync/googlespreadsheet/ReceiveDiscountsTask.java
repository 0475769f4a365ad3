/*
 * Downloads the discounts worksheet of the configured spreadsheet as a list of Discount objects.
 * doInBackground finds the spreadsheet whose title equals the name stored in
 * GoogleSheetsSyncSettings, then the worksheet titled "discounts". It reads that worksheet's rows
 * through the list feed, where the header row written by InitializeSpreadsheetTask supplies the
 * keys. The collected list and the success flag are fields that onPostExecute reads on the UI
 * thread to call one delegate method.
 */
package at.garlavia.tshop.sync.googlespreadsheet;

import android.os.AsyncTask;
import android.util.Log;

import at.garlavia.tshop.model.Discount;
import at.garlavia.tshop.model.GoogleSheetsSyncSettings;

import com.google.gdata.client.spreadsheet.SpreadsheetService;
import com.google.gdata.data.spreadsheet.CustomElementCollection;
import com.google.gdata.data.spreadsheet.ListEntry;
import com.google.gdata.data.spreadsheet.ListFeed;
import com.google.gdata.data.spreadsheet.SpreadsheetEntry;
import com.google.gdata.data.spreadsheet.SpreadsheetFeed;
import com.google.gdata.data.spreadsheet.WorksheetEntry;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ReceiveDiscountsTask extends AsyncTask<String, Void, Void> {
    private final List<Discount> discountsList = new ArrayList<>();
    /**
     * Set to true only when both the spreadsheet and the discounts worksheet were found. An empty
     * worksheet still counts as success and delivers an empty list.
     */
    private boolean success = false;
    private ReceiveDiscountsDelegate receiver;

    public interface ReceiveDiscountsDelegate {
        void discountsReceived(List<Discount> discounts);

        void failed();
    }

    public ReceiveDiscountsTask(ReceiveDiscountsDelegate receiver) {
        this.receiver = receiver;
    }

    @Override
    protected Void doInBackground(String... params) {
        // params[0] must be the OAuth access token.
        String token = params[0];
        try {
            SpreadsheetService service = new SpreadsheetService("v1");
            service.setProtocolVersion(SpreadsheetService.Versions.V3);
            service.setHeader("Authorization", "Bearer " + token);

            // Get the spreadsheet
            SpreadsheetFeed feed = service.getFeed(new URL("https://spreadsheets.google.com/feeds/spreadsheets/private/full"), SpreadsheetFeed.class);
            SpreadsheetEntry spreadsheet = null;
            Log.d("TestGoogleSheets", "LIST ALL SPREADSHEETS: ");
            for (SpreadsheetEntry entry : feed.getEntries()) {
                if (entry.getTitle().getPlainText().equals(GoogleSheetsSyncSettings.getInstance().getSpreadsheetName())) {
                    spreadsheet = entry;
                    break;
                }
            }

            if (spreadsheet != null) {
                // get all worksheets in this spreadsheet
                List<WorksheetEntry> worksheets = spreadsheet.getWorksheets();

                WorksheetEntry discountWS = null;
                for (WorksheetEntry w : worksheets) {
                    if (w.getTitle().getPlainText().equals("discounts")) {
                        discountWS = w;
                        break;
                    }
                }

                if (discountWS != null) {
                    ListFeed listFeed = service.getFeed(discountWS.getListFeedUrl(), ListFeed.class);
                    // Each row is parsed in its own try, so a bad row is skipped and the remaining
                    // rows are still read. For example, an empty or non-numeric id makes
                    // Long.parseLong throw and drops only that row.
                    for (ListEntry row : listFeed.getEntries()) {
                        try {
                            CustomElementCollection cec = row.getCustomElements();
                            Discount p = new Discount();

                            p.setId(Long.parseLong(cec.getValue("id")));
                            p.setName(cec.getValue("discountname"));

                            // The sheet holds whole percentages. Dividing by 100 at scale 4 with
                            // HALF_UP turns them into fractions: 12.5 becomes 0.1250 and 33.333
                            // becomes 0.3333.
                            BigDecimal percent = new BigDecimal(cec.getValue("percent")).divide(new BigDecimal("100"), 4, RoundingMode.HALF_UP);
                            p.setPercent(percent);

                            discountsList.add(p);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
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
        if (this.success) {
            this.receiver.discountsReceived(discountsList);
        } else {
            this.receiver.failed();
        }
    }
}
