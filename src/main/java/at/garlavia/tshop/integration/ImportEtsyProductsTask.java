/*
 * Imports products from a delimited text file on a background thread and saves them in one bulk
 * call. onPreExecute runs on the UI thread: it shows an indeterminate progress dialog and captures
 * a Handler and the product database. doInBackground turns each row into a Product, posts running
 * counts through that Handler and passes the collected list to bulkCreateProducts after the last
 * row. onPostExecute reloads the model's products and then closes the dialog. A row that fails to
 * parse is logged and skipped, while an I/O error during reading ends the import before anything
 * is stored.
 */
package at.garlavia.tshop.integration;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;

import at.garlavia.tshop.R;
import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.model.Discount;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.Tax;
import at.garlavia.tshop.persist.ProductDataSource;

import com.opencsv.CSVReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class ImportEtsyProductsTask extends AsyncTask<String, Void, Void> {

    /**
     * Filled only on the background thread; the UI thread reads just its size through posted
     * runnables.
     */
    private final List<Product> storeSet = new ArrayList<Product>();
    private HashMap<String, Product> products;
    private ProductDataSource db;
    private ProgressDialog progressDialog;
    private Activity owner;
    private Handler myHandler;

    public ImportEtsyProductsTask(Activity owner) {
        this.owner = owner;
    }

    @Override
    protected void onPreExecute() {
        // Created here rather than in doInBackground so that it binds to the UI thread, where the
        // dialog may be updated.
        myHandler = new Handler();
        progressDialog = ProgressDialog.show(owner, owner.getResources().getString(R.string.importing_csv), owner.getResources().getString(R.string.importing_csv), true);
        products = Model.getInstance().getAllProductsAsDictionary();
        db = Model.getInstance().getProductDatabase();
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            File etsyFile = new File(params[0]);
            BufferedReader reader = new BufferedReader(new FileReader(etsyFile));
            CSVReader csvReader = null;

            String firstLine = reader.readLine();
            firstLine = firstLine == null ? "" : firstLine.trim();
            char sep = ';';
            // An optional first line such as "sep=," names the separator, and charAt(4) takes the
            // character after "sep=", here ','; without it the separator stays ';'.
            if (firstLine.startsWith("sep=")) {
                sep = firstLine.charAt(4);
            } else {
                // no separator hint: reopen so the first line is parsed as data
                reader.close();
                reader = new BufferedReader(new FileReader(etsyFile));
            }

            csvReader = new CSVReader(reader, sep, '"', false);
            String[] nextLine;

            // 0    1               2           3               4           5           6           7
            // name ;description ;price ;currency_code ;quantity ;tags ;sku ;image1

            DecimalFormat decimalFormat = new DecimalFormat("0.0", new DecimalFormatSymbols(Model.getInstance().getSettings().getLocale()));
            // Makes parse return BigDecimal, which the casts below rely on; the settings locale
            // decides the decimal mark, so "12,50" reads as 12.50 in a locale that uses a comma.
            decimalFormat.setParseBigDecimal(true);

            Dictionary<Long, Tax> taxes = Model.getInstance().getAllTaxesAsDictionary();
            Dictionary<Long, Discount> discounts = Model.getInstance().getAllDiscountsAsDictionary();

            while ((nextLine = csvReader.readNext()) != null) {
                try {
                    // Rows with an empty first column, such as blank lines, produce no product.
                    if (nextLine[0] != null && !nextLine[0].equals("")) {
                        // Keeps the first 13 characters of a random UUID: eight hex digits, a
                        // hyphen and four more.
                        String id = UUID.randomUUID().toString().substring(0, 13);
                        String title = nextLine[0];
                        String descr = nextLine[1];
                        BigDecimal price = (BigDecimal) decimalFormat.parse(nextLine[2].trim());
                        String currency_code = nextLine[3];
                        BigDecimal quantity = (BigDecimal) decimalFormat.parse(nextLine[4].trim());
                        String tags = nextLine[5];
                        // Only the first tag becomes the category, so "shirts,cotton" yields
                        // "shirts".
                        if (tags.contains(",")) {
                            tags = tags.substring(0, tags.indexOf(','));
                        }
                        String sku = nextLine[6];
                        String image1 = nextLine[7];

                        Product storeProduct = new Product();
                        storeProduct.setId(id);
                        storeProduct.setTitle(title);
                        storeProduct.setDescr(descr);
                        storeProduct.setPrice(price);
                        storeProduct.setCost_price(BigDecimal.ZERO);
                        // Every product gets the tax and discount stored under key 0;
                        // Dictionary.get returns null when that key is absent.
                        storeProduct.setTax(taxes.get(0L));
                        storeProduct.setDiscount(discounts.get(0L));
                        storeProduct.setStockQty(quantity);
                        storeProduct.setCategory(tags);
                        storeProduct.setAttribute(0);
                        storeProduct.setImageFileName(image1);

                        storeSet.add(storeProduct);

                        myHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.setMessage("product: " + storeSet.size());
                            }
                        });
                    }
                } catch (Exception ex) {
                    // Any failure within one row, including a row with fewer than eight columns,
                    // is logged here and the loop moves on to the next row.
                    ex.printStackTrace();
                    Monitoring.getInstance().logExceptionFile(ex);
                }
            }

            csvReader.close();
            reader.close();
            // Runs only once the whole file has been read, so rows are not saved one at a time.
            db.bulkCreateProducts(storeSet);
        } catch (IOException e) {
            e.printStackTrace();
            Monitoring.getInstance().logExceptionFile(e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Reloaded before the dialog closes so that the imported products are in the model once
        // the dialog disappears.
        Model.getInstance().loadProducts();
        progressDialog.dismiss();
    }

}
