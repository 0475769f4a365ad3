package at.garlavia.tshop.sync.googlespreadsheet.v4;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import at.garlavia.tshop.R;
import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.model.Discount;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.Tax;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

import org.json.JSONArray;

/**
 * This {@link AsyncTask} is responsible for loading stock asynchronously.
 *
 */
public class ReceiveStockTask extends AsyncTask<String, Void, Void> {

    /**
     * Interface to be implemented by its caller to receive various notifications.
     */
    public interface ReceiveStockDelegate {
        void stockReceived(List<Product> products);
        void failed();
    }

    // contains the results of this task which will be passed to the task caller
    private final List<Product> productsList = new ArrayList<>();
    // reports success of task to caller
    private boolean success = false;
    // reference to the class to receive various notifications
    private ReceiveStockDelegate receiver;
    // dialog to show while task is running
    private ProgressDialog dialog;
    // Context to load resources
    private Context context;
    // indicates whether a progress dialog should be shown
    private boolean showProgress;
    // quantities per product id to be deducted from the downloaded stock
    private Dictionary<String, BigDecimal> stockUpdate;

    /**
     * Constructs a new {@link ReceiveStockTask}.
     *
     * @param context Context to load resources.
     * @param showProgress Indicates whether a progress dialog should be shown.
     * @param stockUpdate Quantities per product id to be deducted from the stock.
     * @param receiver Class to receive various notifications.
     */
    public ReceiveStockTask(Context context, boolean showProgress, Dictionary<String, BigDecimal> stockUpdate, ReceiveStockDelegate receiver) {
        this.receiver = receiver;
        this.stockUpdate = stockUpdate;
        this.context = context;
        this.showProgress = showProgress;

        // A dialog is created only when progress is requested and a context exists. Later steps
        // check for null before using it.
        if (this.showProgress && this.context != null) {
            this.dialog = new ProgressDialog(this.context);
        }
    }

    @Override
    protected void onPreExecute() {
        if (this.showProgress) {
            if (this.dialog != null) {
                this.dialog.setMessage(this.context.getString(R.string.sync_button));
                this.dialog.show();
            }
        }
    }

    /**
     * Executes the {@link ReceiveStockTask}.
     *
     * @param authToken     Google authentication token.
     * @param spreadsheetName Name of the spreadsheet.
     * @param spreadsheetId Id of the spreadsheet where the stock retrieved from.
     * @param stockUpdate Quantities per product id to be deducted from the stock; the ones written back are removed.
     * @return List of stock, or null if the stock could not be read or a deduction not written back.
     */
    public static List<Product> run(String authToken, String spreadsheetName, String spreadsheetId, Dictionary<String, BigDecimal> stockUpdate) {
        List<Product> productsList = new ArrayList<>();

        // Taxes and discounts are taken from the model before any row is read. A tax or discount
        // id in a row that is not in these dictionaries leaves the product with a null tax or
        // discount; an empty or non-numeric id cell counts as id 0.
        Dictionary<Long, Tax> taxList = Model.getInstance().getAllTaxesAsDictionary();
        Dictionary<Long, Discount> discountList = Model.getInstance().getAllDiscountsAsDictionary();

        try {

            // Access a Google Spreadsheet using the OAuth 2 access token via REST
            JSONArray productsRangeArrayJson = GoogleSheetsOperations.retrieveCellData(GoogleApiGlobals.getClientId(), authToken, spreadsheetId, "stock");
            // A null range makes run return null, which doInBackground reports as failure.
            if (productsRangeArrayJson == null) {
                return null;
            }

            // A row that fails anywhere is skipped, and the other rows still load.
            for (int i = 0; i < productsRangeArrayJson.length(); i++) {
                try {
                    // get next stock row
                    JSONArray stockArray = productsRangeArrayJson.getJSONArray(i);
                    Product product = new Product();
                    // Column layout: 0 id, 1 title, 2 description, 3 price, 4 cost price, 5 tax
                    // id, 6 stock quantity, 7 discount id, 8 category, 9 attribute, 10 optional
                    // image file name.
                    product.setId(stockArray.getString(0));
                    product.setTitle(stockArray.getString(1));
                    product.setDescr(stockArray.getString(2));
                    product.setPrice(new BigDecimal(stockArray.getString(3)));
                    product.setCost_price(new BigDecimal(stockArray.getString(4)));

                    Tax tax = taxList.get(stockArray.optLong(5));
                    product.setTax(tax);
                    product.setStockQty(new BigDecimal(stockArray.getString(6)));

                    Discount discount = discountList.get(stockArray.optLong(7));
                    product.setDiscount(discount);

                    product.setCategory(stockArray.getString(8));
                    product.setAttribute(stockArray.getInt(9));

                    // Column 10 is optional, so a row with only ten cells gets no image file name.
                    if (stockArray.length() > 10) {
                        product.setImageFileName(stockArray.getString(10));
                    }

                    // deduct the pending quantity, if present, and write the new stock back
                    BigDecimal qty = stockUpdate.get(product.getId());
                    // The deduction and the write-back happen before the product is added. A
                    // written deduction leaves stockUpdate; a failed write-back fails the run, and
                    // the deductions not yet written stay in stockUpdate.
                    if (qty != null) {
                        product.decStockQty(qty);
                        if (!GoogleSheetsOperations.updateStockQuantity(authToken, spreadsheetId, product)) {
                            return null;
                        }
                        stockUpdate.remove(product.getId());
                    }

                    // Store the new stock in the list
                    productsList.add(product);
                } catch (Exception ex) {

                }
            }

            return productsList;

        } catch (Exception ex) {
            Monitoring.getInstance().logExceptionFile(ex);
            return null;
        }
    }

    @Override
    protected Void doInBackground(String... args) {

        String authToken = args[0];
        String spreadsheetName = args[1];
        String spreadsheetId = args[2];

        List<Product> stockList = run(authToken, spreadsheetName, spreadsheetId, stockUpdate);

        if (stockList != null) {
            // add products every time task is executed (doInBackground)
            this.productsList.addAll(stockList);
            success = true;
        } else {
            success = false;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        super.onPostExecute(param);

        if (success) {
            this.receiver.stockReceived(this.productsList);
        } else {
            this.receiver.failed();
        }

        // The dialog is dismissed after the delegate callback, and only when progress was
        // requested.
        if (this.showProgress) {
            if (this.dialog != null) {
                if (this.dialog.isShowing()) {
                    this.dialog.dismiss();
                }
            }
        }
    }
}
