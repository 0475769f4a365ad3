/*
 * Lists the Google Drive spreadsheets of an account on a background thread and hands their names
 * and ids to a delegate. The constructor creates a progress dialog when an activity is given, and
 * onPreExecute shows it. doInBackground queries the Drive files endpoint for spreadsheet files
 * with a bearer token, then fills the name and id lists or sets an error message. onPostExecute
 * reports through the shared fields (lists, success, msg) and then dismisses the dialog.
 */
package at.garlavia.tshop.sync.googlespreadsheet.v4;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import at.garlavia.tshop.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This {@link AsyncTask} is responsible for loading the list of spreadsheets of the Google account asynchronously.
 *
 */
public class ReceiveSpreadsheetsTask extends AsyncTask<String, Void, List<String>> {

    /**
     * Parallel to sheetIds: index i in both lists is the same file. Both are null until
     * doInBackground runs.
     */
    private List<String> sheetNames;
    private List<String> sheetIds;

    /**
     * Interface to be implemented by its caller to receive various notifications.
     */
    public interface ReceiveSpreadsheetsDelegate {
        void spreadsheetsReceived(List<String> spreadsheetNames, List<String> spreadsheetIds);
        void failed(String msg);
    }

    // reports success of task to caller
    private boolean success = false;
    // reference to the activity instance
    private Activity activity;
    // reference to the class to receive various notifications
    private ReceiveSpreadsheetsDelegate receiver;
    // dialog to show while task is running
    private ProgressDialog dialog;
    /**
     * Stays empty when an error body holds no message at the expected path, so failed may receive
     * "".
     */
    private String msg = "";

    /**
     * Constructs a new {@link ReceiveSpreadsheetsTask}.
     *
     * @param activity Reference to the current context (Activity) instance.
     */
    public ReceiveSpreadsheetsTask(Activity activity, ReceiveSpreadsheetsDelegate receiver) {
        this.activity = activity;
        this.receiver = receiver;

        // With a null activity there is no dialog, and both onPreExecute and onPostExecute skip
        // it.
        if (this.activity != null) {
            this.dialog = new ProgressDialog(this.activity);
        }
    }

    @Override
    protected void onPreExecute() {
        if (this.dialog != null) {
            this.dialog.setMessage(this.activity.getString(R.string.sync_button));
            this.dialog.show();
        }
    }

    @Override
    protected List<String> doInBackground(String... args) {

        String clientId = GoogleApiGlobals.getClientId();
        String authToken = args[0];

        sheetNames = new ArrayList<>();
        sheetIds = new ArrayList<>();

        try {

            // Access a Google Spreadsheet using the OAuth 2 access token via REST
            String ssFeedUrl = System.getProperty("tshop.drive.url", "https://content.googleapis.com") + "/drive/v3/files" + "?q=" + URLEncoder.encode("mimeType='application/vnd.google-apps.spreadsheet'", "utf-8") + "&key=" + clientId;
            URL googleUrl = new URL(ssFeedUrl);
            HttpURLConnection googleConn = (HttpURLConnection) googleUrl.openConnection();
            googleConn.setRequestMethod("GET");
            googleConn.setRequestProperty("Authorization", "Bearer " + authToken);

            int responseCode = googleConn.getResponseCode();
            Reader response;
            // Only status 200 or lower reads the normal body. Any higher status reads the error
            // stream and takes the failure branch below, including other 2xx codes.
            if (responseCode > HttpURLConnection.HTTP_OK)
                response = new BufferedReader(new InputStreamReader(googleConn.getErrorStream(), "utf-8"));
            else
                response = new BufferedReader(new InputStreamReader(googleConn.getInputStream(), "utf-8"));

            StringBuffer stringBuffer = new StringBuffer();
            int ch;
            for (ch = response.read(); ch != -1; ch = response.read()) {
                stringBuffer.append((char) ch);
            }

            response.close();

            // The body is parsed before the status is checked. A non-JSON body throws, and the
            // catch block sets msg to the exception's message.
            JSONObject jsonObj = new JSONObject(stringBuffer.toString());
            if (responseCode > HttpURLConnection.HTTP_OK) {
                success = false;

                try {
                    // Builds, for example, "403: <text>" from error.errors[0].message. If that
                    // path is missing, msg keeps its previous value.
                    msg = Integer.toString(responseCode) + ": " + new JSONObject(stringBuffer.toString()).getJSONObject("error").getJSONArray("errors").getJSONObject(0).getString("message");
                } catch (Exception ex) {

                }

            } else {
                JSONArray sheets = jsonObj.getJSONArray("files");

                // Every entry needs both name and id. A missing field jumps to the catch block, so
                // success is false even though some entries were already added.
                for (int i = 0; i < sheets.length(); i++) {
                    JSONObject sheet = sheets.getJSONObject(i);
                    sheetNames.add(sheet.getString("name"));
                    sheetIds.add(sheet.getString("id"));
                }

                success = true;
            }
        } catch (Exception ex) {
            success = false;
            msg = ex.getMessage();
        }

        // onPostExecute ignores this value and reads the fields instead.
        return sheetNames;
    }

    @Override
    protected void onPostExecute(List<String> sheets) {
        super.onPostExecute(sheets);

        if (success) {
            this.receiver.spreadsheetsReceived(sheetNames, sheetIds);
        } else {
            this.receiver.failed(msg);
        }

        // The dialog is dismissed only after the delegate has been notified.
        if (this.dialog != null) {
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }
    }
}
