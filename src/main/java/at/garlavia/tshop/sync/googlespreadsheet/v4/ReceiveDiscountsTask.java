package at.garlavia.tshop.sync.googlespreadsheet.v4;

import android.os.AsyncTask;

import at.garlavia.tshop.model.Discount;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * This {@link AsyncTask} is responsible for loading discounts asynchronously.
 *
 */
public class ReceiveDiscountsTask extends AsyncTask<String, Void, Void> {

    /**
     * Interface to be implemented by its caller to receive various notifications.
     */
    public interface ReceiveDiscountsDelegate {
        void discountsReceived(List<Discount> discounts);
        void failed();
    }

    // contains the results of this task which will be passed to the task caller
    private final List<Discount> discountsList = new ArrayList<>();
    // reports success of task to caller
    private boolean success = false;
    // reference to the class to receive various notifications
    private ReceiveDiscountsDelegate receiver;

    /**
     * Constructs a new {@link ReceiveDiscountsTask}.
     *
     * @param receiver Class to receive various notifications.
     */
    public ReceiveDiscountsTask(ReceiveDiscountsDelegate receiver) {
        this.receiver = receiver;
    }

    /**
     * Executes the {@link ReceiveDiscountsTask}.
     *
     * @param authToken     Google authentication token.
     * @param spreadsheetName Name of the spreadsheet.
     * @param spreadsheetId Id of the spreadsheet where the discounts retrieved from.
     * @return List of discounts.
     */
    public static List<Discount> run(String authToken, String spreadsheetName, String spreadsheetId) {
        List<Discount> discountsList = new ArrayList<>();

        try {
            // Access a Google Spreadsheet using the OAuth 2 access token via REST
            JSONArray discountsRangeArrayJson = GoogleSheetsOperations.retrieveCellData(GoogleApiGlobals.getClientId(), authToken, spreadsheetId, "discounts");
            // A null range makes run return null, which doInBackground reports as failure. An
            // empty range gives an empty list, which counts as success.
            if (discountsRangeArrayJson == null) {
                return null;
            }

            // Rows are read in order. A row that cannot be parsed is skipped, and the remaining
            // rows still load.
            for (int i = 0; i < discountsRangeArrayJson.length(); i++) {
                try {
                    // get next discount row
                    JSONArray discount_value_json = discountsRangeArrayJson.getJSONArray(i);

                    Discount discount = new Discount();
                    discount.setId(discount_value_json.getLong(0));

                    discount.setName(discount_value_json.getString(1));

                    BigDecimal discountPercent = new BigDecimal(discount_value_json.getString(2));

                    // The sheet holds a percentage, stored as a fraction with four decimals
                    // rounded half up: "12.5" becomes 0.1250 and "33.33333" becomes 0.3333.
                    discount.setPercent(discountPercent.divide(new BigDecimal("100"), 4, BigDecimal.ROUND_HALF_UP));

                    discountsList.add(discount);
                } catch (Exception ex) {

                }
            }

            return discountsList;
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

        List<Discount> discountsList = run(authToken, spreadsheetName, spreadsheetId);

        // A null result means the read failed. Otherwise the rows are added to the field that
        // onPostExecute hands to the delegate.
        if (discountsList != null) {
            // add discounts every time task is executed (doInBackground)
            this.discountsList.addAll(discountsList);
            success = true;
        } else {
            success = false;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        super.onPostExecute(param);

        // The outcome is decided in the background. Exactly one of the two callbacks is then
        // called on the UI thread.
        if (success) {
            this.receiver.discountsReceived(this.discountsList);
        } else {
            this.receiver.failed();
        }
    }
}
