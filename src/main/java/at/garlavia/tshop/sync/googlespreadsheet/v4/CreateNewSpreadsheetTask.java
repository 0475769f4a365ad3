/*
 * Runs spreadsheet creation off the UI thread and reports the outcome to a delegate.
 * doInBackground takes the access token and the title, and stores whether the Sheets call
 * succeeded. onPostExecute then calls succeeded or failed.
 */
package at.garlavia.tshop.sync.googlespreadsheet.v4;

import android.os.AsyncTask;

public class CreateNewSpreadsheetTask extends AsyncTask<String, Void, Void> {

    /**
     * Stays false unless createSpreadSheet returns true; onPostExecute reads it after
     * doInBackground has returned.
     */
    private boolean success;
    private CreateNewSpreadsheetDelegate receiver;
    public interface CreateNewSpreadsheetDelegate {
        void succeeded();
        void failed();
    }

    public CreateNewSpreadsheetTask(CreateNewSpreadsheetDelegate receiver) {
        this.success = false;
        this.receiver = receiver;
    }

    protected void createNewSheet(String accessToken, String spreadsheetName) {
        if (GoogleSheetsOperations.createSpreadSheet(GoogleApiGlobals.getClientId(), accessToken, spreadsheetName)) {
            this.success = true;
        }
    }

    @Override
    protected Void doInBackground(String[] params) {
        this.createNewSheet(params[0], params[1]);
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        if (this.success) {
            this.receiver.succeeded();
        } else {
            this.receiver.failed();
        }
    }

}
