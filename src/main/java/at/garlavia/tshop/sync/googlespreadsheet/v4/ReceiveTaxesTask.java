package at.garlavia.tshop.sync.googlespreadsheet.v4;

import android.os.AsyncTask;

import at.garlavia.tshop.model.Tax;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * This {@link AsyncTask} is responsible for loading taxes asynchronously.
 *
 */
public class ReceiveTaxesTask extends AsyncTask<String, Void, Void> {

    /**
     * Interface to be implemented by its caller to receive various notifications.
     */
    public interface ReceiveTaxesDelegate {
        void taxesReceived(List<Tax> taxes);
        void failed();
    }

    // contains the results of this task which will be passed to the task caller
    private final List<Tax> taxList = new ArrayList<>();
    // reports success of task to caller
    private boolean success = false;
    // reference to the class to receive various notifications
    private ReceiveTaxesDelegate receiver;

    /**
     * Constructs a new {@link ReceiveTaxesTask}.
     *
     * @param receiver Class to receive various notifications.
     */
    public ReceiveTaxesTask(ReceiveTaxesDelegate receiver) {
        this.receiver = receiver;
    }

    /**
     * Executes the {@link ReceiveTaxesTask}.
     *
     * @param authToken     Google authentication token.
     * @param spreadsheetName Name of the spreadsheet.
     * @param spreadsheetId Id of the spreadsheet where the taxes retrieved from.
     * @return List of taxes.
     */
    public static List<Tax> run(String authToken, String spreadsheetName, String spreadsheetId) {
        List<Tax> taxList = new ArrayList<>();

        try {
            // Access a Google Spreadsheet using the OAuth 2 access token via REST
            JSONArray taxRangeArrayJson = GoogleSheetsOperations.retrieveCellData(GoogleApiGlobals.getClientId(), authToken, spreadsheetId, "taxes");
            // A null range makes run return null, which is reported as failure. An empty range
            // gives an empty list, which counts as success.
            if (taxRangeArrayJson == null) {
                return null;
            }

            // Rows are read in order. A row with a missing or non-numeric cell is skipped, and the
            // rest still load.
            for (int i = 0; i < taxRangeArrayJson.length(); i++) {
                try {
                    // get next tax row
                    JSONArray tax_value_json = taxRangeArrayJson.getJSONArray(i);
                    Tax tax = new Tax();
                    tax.setId(tax_value_json.getLong(0));
                    tax.setName(tax_value_json.getString(1));
                    BigDecimal taxPercent = new BigDecimal(tax_value_json.getString(2));
                    // The sheet holds a percentage, stored as a fraction with four decimals
                    // rounded half up: "20" becomes 0.2000 and "7.125" becomes 0.0713.
                    tax.setPercent(taxPercent.divide(new BigDecimal("100"), 4, BigDecimal.ROUND_HALF_UP));
                    taxList.add(tax);
                } catch (Exception ex) {

                }
            }

            return taxList;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    protected Void doInBackground(String... args) {
        String authToken = args[0];
        String spreadsheetName = args[1];
        String spreadsheetId = args[2];

        List<Tax> taxList = run(authToken, spreadsheetName, spreadsheetId);

        // Only a null result counts as failure. An empty list still reaches taxesReceived.
        if (taxList != null) {
            // add taxes every time task is executed (doInBackground)
            this.taxList.addAll(taxList);
            success = true;
        } else {
            success = false;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        super.onPostExecute(param);

        // This runs on the UI thread, and exactly one callback is made.
        if (success) {
            this.receiver.taxesReceived(this.taxList);
        } else {
            this.receiver.failed();
        }
    }
}
