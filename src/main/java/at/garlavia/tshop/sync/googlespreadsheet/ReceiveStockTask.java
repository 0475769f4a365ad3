/*
 * Downloads the product list from the "stock" worksheet of the Google spreadsheet named in the
 * sync settings and builds a Product from each row. For every product id found in the stock-update
 * dictionary, it lowers that row's quantity and writes the row back. The constructor prepares an
 * optional progress dialog, and onPreExecute shows it on the UI thread. doInBackground does all
 * network work on a background thread, using the access token passed as the first execute
 * argument. onPostExecute then reports either the list or a failure to the delegate and closes the
 * dialog. The success flag and product list are filled in the background and read only after the
 * work has finished.
 */
package at.garlavia.tshop.sync.googlespreadsheet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import at.garlavia.tshop.R;
import at.garlavia.tshop.model.Discount;
import at.garlavia.tshop.model.GoogleSheetsSyncSettings;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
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
import java.util.Dictionary;
import java.util.List;

public class ReceiveStockTask extends AsyncTask<String, Void, Void> {

    /**
     * Exactly one of these callbacks runs, from onPostExecute on the UI thread, once per
     * execution.
     */
    public interface ReceiveStockDelegate {
        public void stockReceived(List<Product> products);
        public void failed();
    }

    private ReceiveStockDelegate receiver = null;
    private final List<Product> productsList = new ArrayList<>();
    private boolean success = false;
    /**
     * Maps a product id to the quantity to subtract from its stock. It is read for every parsed
     * row, so a null dictionary makes the first row's lookup throw, which ends the task as failed.
     */
    private Dictionary<String, BigDecimal> stockUpdate = null;
    private boolean showProgress = false;
    private ProgressDialog dialog = null;
    private Activity activity = null;

    public ReceiveStockTask(Activity activity, boolean showProgress, Dictionary<String, BigDecimal> dicToUpdate, ReceiveStockDelegate receiver) {
        this.receiver = receiver;
        this.stockUpdate = dicToUpdate;
        this.activity = activity;
        this.showProgress = showProgress;
        // The dialog exists only when progress was requested and an activity was given. Later code
        // checks the dialog for null, so a missing activity just means no dialog.
        if (showProgress && this.activity != null) {
            this.dialog = new ProgressDialog(this.activity);
        }
    }

    protected void onPreExecute() {
        if (showProgress && this.dialog != null) {
            this.dialog.setMessage(this.activity.getString(R.string.sync_button));
            this.dialog.show();
        }
    }

    @Override
    protected Void doInBackground(String... param) {

        // The first execute argument must be the token. Calling execute with no arguments throws
        // here, and the outer catch turns that into a failure.
        String token = param[0];

        try {
            SpreadsheetService service = new SpreadsheetService("v1");

            service.setProtocolVersion(SpreadsheetService.Versions.V3);

            URL feedUrl = new URL("https://spreadsheets.google.com/feeds/spreadsheets/private/full");

            service.setHeader("Authorization", "Bearer " + token);

            SpreadsheetFeed feed = service.getFeed(feedUrl, SpreadsheetFeed.class);

            List<SpreadsheetEntry> spreadsheets = feed.getEntries();

            SpreadsheetEntry spreadsheet = null;

            // The first spreadsheet whose plain title exactly equals the configured name is used.
            // The match is case-sensitive.
            for (SpreadsheetEntry e : spreadsheets) {
                if (e.getTitle().getPlainText().equals(GoogleSheetsSyncSettings.getInstance().getSpreadsheetName())) {
                    spreadsheet = e;
                    break;
                }
            }
            // If no spreadsheet or no "stock" worksheet is found, success stays false and the
            // delegate gets failed().
            if (spreadsheet != null) {
                List<WorksheetEntry> worksheets = spreadsheet.getWorksheets();
                WorksheetEntry worksheet = null;

                for (WorksheetEntry w : worksheets) {
                    if (w.getTitle().getPlainText().equals("stock")) {
                        worksheet = w;
                        break;
                    }
                }
                if (worksheet != null) {
                    URL listFeedUrl = worksheet.getListFeedUrl();
                    ListFeed listFeed = service.getFeed(listFeedUrl, ListFeed.class);

                    // Both lookup tables are loaded once before the row loop, and each row
                    // resolves its ids against them.
                    Dictionary<Long, Tax> taxes = Model.getInstance().getAllTaxesAsDictionary();
                    Dictionary<Long, Discount> discounts = Model.getInstance().getAllDiscountsAsDictionary();

                    // Iterate through all of the rows on the list feed
                    for (ListEntry row : listFeed.getEntries()) {
                        // A failure in this outer block skips only the current row. The loop then
                        // continues with the next one.
                        try {
                            CustomElementCollection elements = row.getCustomElements();

                            Product product = new Product();

                            product.setId(elements.getValue("id"));
                            product.setTitle(elements.getValue("title"));
                            product.setDescr(elements.getValue("description"));

                            // A missing or non-numeric price makes the BigDecimal constructor
                            // throw, so the price becomes zero. For example, "abc" gives 0.
                            try {
                                product.setPrice(new BigDecimal(elements.getValue("price")));
                            } catch (Exception ex) {
                                product.setPrice(BigDecimal.ZERO);
                            }

                            try {
                                product.setCost_price(new BigDecimal(elements.getValue("costprice")));
                            } catch (Exception ex) {
                                product.setCost_price(BigDecimal.ZERO);
                            }

                            // An id that parses but is not in the table gives null from
                            // Dictionary.get without throwing, so the tax becomes null. Only an
                            // unparseable id, for example "x", falls back to the entry with id 0.
                            try {
                                product.setTax(taxes.get(Long.parseLong(elements.getValue("taxid"))));
                            } catch (Exception ex) {
                                product.setTax(taxes.get(0L));
                            }

                            try {
                                product.setDiscount(discounts.get(Long.parseLong(elements.getValue("discountid"))));
                            } catch (Exception ex) {
                                product.setDiscount(discounts.get(0L));
                            }

                            try {
                                product.setStockQty(new BigDecimal(elements.getValue("stockqty")));
                            } catch (Exception ex) {
                                // An unreadable stock quantity defaults to ten, not zero.
                                product.setStockQty(BigDecimal.TEN);
                            }

                            product.setCategory(elements.getValue("category"));

                            try {
                                product.setAttribute(Integer.parseInt(elements.getValue("attributes")));
                            } catch (Exception ex) {
                                product.setAttribute(0);
                            }

                            // Unlike the outer block, any failure here ends the whole task as
                            // failed. Rows already written back before that stay changed on the
                            // sheet.
                            try {
                                product.setImageFileName(elements.getValue("image"));

                                BigDecimal toMinus = this.stockUpdate.get(product.getId());

                                // Only products with a pending deduction cause a network write.
                                // The quantity left after decStockQty goes into the row's stockqty
                                // cell, and the row is sent to its edit link.
                                if (toMinus != null) {
                                    product.decStockQty(toMinus);
                                    elements.setValueLocal("stockqty", product.getStockQty().toString());
                                    service.update(new URL(row.getEditLink().getHref()), row);
                                }

                                this.productsList.add(product);

                            } catch (Exception ex) {
                                ex.printStackTrace();
                                // the new stock was not written back, so the task fails
                                return null;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Set even when some rows were skipped or the sheet had no rows.
                    this.success = true;
                }
            }
        } catch (OutOfMemoryError e) {
            this.success = false;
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
            this.receiver.stockReceived(this.productsList);
        } else {
            this.receiver.failed();
        }
        // The dialog is closed after the delegate callback has run.
        if (this.showProgress && this.dialog != null) {
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }
    }
}
