/*
 * Runs a manual sync with the app's own sync server on a background thread. It uploads out-of-sync
 * invoices, downloads discounts, taxes and stock, and then uploads invoice documents, in that
 * fixed order. Each step's label is shown on an optional ProgressDialog. The final result string
 * is shown as a Toast. The first exception stops the remaining steps and becomes the "Sync failed"
 * result. Without a dialog the task still syncs but shows nothing.
 */
package at.garlavia.tshop.sync;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.model.Discount;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.SyncSettings;
import at.garlavia.tshop.model.Tax;

import com.dynatrace.android.callback.Callback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncClientTask extends AsyncTask<Void, String, String> {
    /**
     * Optional; when null, progress messages, dismissal and the closing Toast are all skipped.
     */
    private ProgressDialog progress;
    private Handler myHandler = null;
    /**
     * Passed unchanged to HTTPServerSync.syncInvoices together with the invoices.
     */
    private String clientUID;

    /**
     * Only checks that java.net.URL can parse the string; nothing is contacted. Example:
     * "myhost/discounts" has no scheme, throws MalformedURLException and yields false, as do null
     * and "".
     */
    private static boolean isUrlWellFormed(String url) {
        if (url != null && !url.isEmpty()) {
            try {
                URL u = new URL(url);
                return true;
            }catch(MalformedURLException ex) {
                return false;
            }
        } else {
            return false;
        }
    }

    public SyncClientTask(ProgressDialog progress, String clientUID) {
        if(progress != null) myHandler = new Handler();
        this.progress = progress;
        this.clientUID = clientUID;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            Log.d("TabShop", "SyncClientTask: Sync with Server...");
            // If the database is not ready, nothing is sent or received and the Toast reads
            // "Database not ready".
            if (Model.isDBReady()) {
                publishProgress("Sending invoices...");
                // This list is fetched once and reused for the document upload, so documents go up
                // for the invoices that were out of sync before the upload.
                List<Invoice> outOfSyncInvoices = Model.getInstance().getInvoicesOutOfSync();
                HTTPServerSync.syncInvoices(outOfSyncInvoices, clientUID);

                // Blocks the worker thread for two seconds between the invoice upload and the
                // first download.
                Thread.sleep(2000);

                publishProgress("Receiving discounts...");
                receiveDiscounts();
                publishProgress("Receiving taxes...");
                receiveTaxes();
                publishProgress("Receiving stock...");
                HTTPServerSync.receiveStock();
                publishProgress("Uploading documents...");
                HTTPServerSync.uploadInvoiceDocuments(outOfSyncInvoices);
                return "Sync successful";
            } else {
                return "Database not ready";
            }
        } catch (Exception e) {
            // The exception is written to the monitoring log file; a null message yields "Sync
            // failed: null".
            Monitoring.getInstance().logExceptionFile(e);
            return "Sync failed: " + e.getMessage();
        }
    }

    @Override
    protected void onProgressUpdate(String... messages) {
        if (progress != null && messages.length > 0) {
            progress.setMessage(messages[0]);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // The Toast uses the dialog's context, so a result is only shown to the user when a dialog
        // was supplied.
        if(progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        if(progress != null) {
            Toast.makeText(progress.getContext(), result, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Downloads a JSON object whose "discounts" array holds entries with name, percentage and id,
     * and writes each into the Model. A missing or malformed DISCOUNT URL skips the step silently.
     * HTTP errors and JSON or number parse failures throw and abort the whole sync. The connection
     * is disconnected in every case.
     */
    private void receiveDiscounts() throws Exception {
        HttpURLConnection connection = null;
        try {
            if (isUrlWellFormed(SyncSettings.getInstance().getSyncServerUrl(SyncSettings.SyncCommand.DISCOUNT))) {
                URL url = new URL(SyncSettings.getInstance().getSyncServerUrl(SyncSettings.SyncCommand.DISCOUNT));
                //HTTP Verbindung zur URL
                URLConnection urlConnection = url.openConnection();
                Callback.openConnection(urlConnection);
                connection = (HttpURLConnection) urlConnection;
                // Only a 10-second connect timeout is set; reading has no timeout set here.
                connection.setConnectTimeout(10000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization",
                        SyncSettings.genBasicAuthorizationHeader());

                int responseCode = Callback.getResponseCode(connection);
                // Any code below 400 is accepted, including redirects that are not followed.
                if (responseCode >= 400) {
                    throw new IOException("Server returned HTTP " + responseCode);
                }
                InputStream in = Callback.getInputStream(connection);
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();

                int next;
                // The body is decoded as UTF-8 and collected one character at a time until end of
                // stream.
                while ((next = reader.read()) != -1) {
                    char c = (char) next;
                    sb.append(c);
                }
                reader.close();

                JSONObject jobj = new JSONObject(sb.toString());
                JSONArray discounts = jobj.getJSONArray("discounts");
                for (int i = 0; i < discounts.length(); ++i) {
                    JSONObject entry = (JSONObject) discounts.get(i);
                    // The percentage is read as a string and parsed to BigDecimal, so "20.5" keeps
                    // its exact value, while a non-numeric value throws and aborts the sync.
                    Discount d = new Discount(entry.getString("name"), new BigDecimal(entry.getString("percentage")));
                    // A missing or non-integer id falls back to 0 instead of failing the entry.
                    try {
                        d.setId(entry.getInt("id"));
                    } catch (Exception e) {
                        d.setId(0);
                    }
                    // Each entry is passed to deleteDiscount and then added again with its id,
                    // name and percent; local discounts absent from the response are not touched
                    // here.
                    Model.getInstance().deleteDiscount(d);
                    Model.getInstance().addDiscount(d.getId(), d.getName(), d.getPercent());
                }
            }
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Same flow as receiveDiscounts, but it uses the TAX URL and the "taxes" array and writes Tax
     * rows.
     */
    private void receiveTaxes() throws Exception {
        HttpURLConnection connection = null;
        try {
            if (isUrlWellFormed(SyncSettings.getInstance().getSyncServerUrl(SyncSettings.SyncCommand.TAX))) {
                URL url = new URL(SyncSettings.getInstance().getSyncServerUrl(SyncSettings.SyncCommand.TAX));
                URLConnection urlConnection = url.openConnection();
                Callback.openConnection(urlConnection);
                connection = (HttpURLConnection) urlConnection;
                connection.setConnectTimeout(10000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization",
                        SyncSettings.genBasicAuthorizationHeader());

                int responseCode = Callback.getResponseCode(connection);
                if (responseCode >= 400) {
                    throw new IOException("Server returned HTTP " + responseCode);
                }
                InputStream in = Callback.getInputStream(connection);
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();

                int next;
                while ((next = reader.read()) != -1) {
                    char c = (char) next;
                    sb.append(c);
                }
                reader.close();

                JSONObject jobj = new JSONObject(sb.toString());
                JSONArray taxes = jobj.getJSONArray("taxes");
                for (int i = 0; i < taxes.length(); ++i) {
                    JSONObject entry = (JSONObject) taxes.get(i);
                    Tax t = new Tax(entry.getString("name"), new BigDecimal(entry.getString("percentage")));
                    try {
                        t.setId(entry.getInt("id"));
                    } catch (Exception e) {
                        t.setId(0);
                    }
                    Model.getInstance().deleteTax(t);
                    Model.getInstance().addTax(t.getId(), t.getName(), t.getPercent());
                }
            }
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
    }
}
