/*
 * Fetches the titles of all spreadsheets the access token can see, as a list of names to choose
 * from. A ProgressDialog exists only when an Activity was passed in; it is shown in onPreExecute
 * and dismissed in onPostExecute after the delegate has been called. Errors go to the monitoring
 * exception log, and their message is passed to failed().
 */
package at.garlavia.tshop.sync.googlespreadsheet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import at.garlavia.tshop.R;
import at.garlavia.tshop.log.Monitoring;

import com.google.gdata.client.spreadsheet.SpreadsheetService;
import com.google.gdata.data.spreadsheet.SpreadsheetEntry;
import com.google.gdata.data.spreadsheet.SpreadsheetFeed;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ReceiveSpreadsheetsTask extends AsyncTask<String, Void, List<String>> {
    private boolean success = false;
    private ReceiveSpreadsheetsDelegate receiver;
    private List<String> sheets;
    /**
     * Replaced by the exception message on failure; getMessage() can return null, so failed() may
     * receive null.
     */
    private String msg = "";
    private ProgressDialog dialog;
    private Activity activity;

    public interface ReceiveSpreadsheetsDelegate {
        void spreadsheetsReceived(List<String> sheets);

        void failed(String message);
    }

    public ReceiveSpreadsheetsTask(Activity activity, ReceiveSpreadsheetsDelegate receiver) {
        this.activity = activity;
        this.receiver = receiver;
        if (this.activity != null) {
            this.dialog = new ProgressDialog(this.activity);
        }
    }

    @Override
    protected void onPreExecute() {
        if (this.dialog != null) {
            // The dialog uses the sync button's text as its message.
            this.dialog.setMessage(activity.getString(R.string.sync_button));
            this.dialog.show();
        }
    }

    @Override
    protected List<String> doInBackground(String... params) {
        String token = params[0];
        sheets = new ArrayList<>();

        try {
            SpreadsheetService service = new SpreadsheetService("v1");
            service.setProtocolVersion(SpreadsheetService.Versions.V3);
            service.setHeader("Authorization", "Bearer " + token);

            // Get the spreadsheet
            SpreadsheetFeed feed = service.getFeed(new URL("https://spreadsheets.google.com/feeds/spreadsheets/private/full"), SpreadsheetFeed.class);
            // Titles are added in feed order and can repeat when two spreadsheets share a name.
            for (SpreadsheetEntry entry : feed.getEntries()) {
                sheets.add(entry.getTitle().getPlainText());
            }

            this.success = true;

        } catch (Exception e) {
            this.success = false;
            this.msg = e.getMessage();

            Monitoring.getInstance().logExceptionFile(e);
        }

        // The same list is kept in the sheets field, which onPostExecute passes to the delegate.
        // After a failure it holds any titles added before the exception.
        return sheets;
    }

    @Override
    protected void onPostExecute(List<String> result) {
        super.onPostExecute(result);
        if (this.success) {
            this.receiver.spreadsheetsReceived(sheets);
        } else {
            this.receiver.failed(this.msg);
        }

        if (this.dialog != null) {
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }
    }
}
