/*
 * Pushes new invoices to the shop's spreadsheet and pulls taxes, discounts, stock and users back
 * into the local model. Each pass uploads every invoice and sums sold quantities per product id
 * for the uploads that succeeded. It then replaces local taxes, discounts and products with the
 * sheet's rows and finally loads users. Any failed step triggers one retry after a token refresh.
 * The synchronous entry point does all network work on the calling thread, and
 * syncGoogleSpreadsheet wraps it in a new thread.
 */
package at.garlavia.tshop.sync.googlespreadsheet.v4;

import android.content.Context;
import android.util.Log;

import at.garlavia.tshop.model.Discount;
import at.garlavia.tshop.model.GoogleSheetsSyncSettings;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePosition;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.Tax;
import at.garlavia.tshop.model.User;
import at.garlavia.tshop.model.UserSettings;
import at.garlavia.tshop.sync.SyncModel;
import at.garlavia.tshop.sync.googlespreadsheet.ReceiveTokenTask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class InvoiceSync {

    private static final AtomicBoolean isRefreshing = new AtomicBoolean(false);

    /**
     * Starts at attempt 1 with an empty tally of sold quantities. Returns false when settings are
     * invalid or when a step still fails after the retry.
     */
    public static boolean syncGoogleSpreadsheetSynchronous(final Context context, final List<Invoice> newInvoices) {
        return doSync(context, newInvoices, 1, new Hashtable<>());
    }

    /**
     * attempt counts passes, and retrying is allowed only from attempt 1, so at most two passes
     * run. soldProducts carries quantities from one pass to the next. Every step runs even after
     * an earlier one fails; a failure only clears successful.
     */
    private static boolean doSync(final Context context, final List<Invoice> newInvoices, int attempt, final Dictionary<String, BigDecimal> soldProducts) {
        Log.d("TabShop", "Start sync invoices with Google Spreadsheet (Attempt " + attempt + ")");

        // check that sync is activated and properly configured
        if (!GoogleSheetsSyncSettings.getInstance().isSettingValid()) {
            // Invalid settings end the sync at once, with no token refresh or retry.
            return false;
        }

        boolean successful = true;

        // Settings are read again on every pass, so the retry gets its token here and newToken is
        // never passed in directly.
        String accessToken = GoogleSheetsSyncSettings.getInstance().getAccessToken();
        String spreadsheetName = GoogleSheetsSyncSettings.getInstance().getSpreadsheetName();
        String spreadsheetId = GoogleSheetsSyncSettings.getInstance().getSpreadsheetId();

        // With null invoices the taxes, discounts and stock steps are skipped as well, and only
        // users are loaded.
        if (newInvoices != null) {
            // prepare products quantities sum for stock update
            for (Invoice newInvoice : newInvoices) {
                // remove sync flag
                SyncModel.clearSyncFlag(newInvoice);

                // Quantities are tallied only for invoices that uploaded. An invoice that failed
                // is therefore counted once, when the retry uploads it.
                if (UploadInvoiceTask.run(newInvoice, accessToken, spreadsheetName, spreadsheetId)) {
                    for (InvoicePosition position : newInvoice.getPositions()) {
                        if (position.getProduct() != null) {
                            String productId = position.getProduct().getId();
                            BigDecimal qty = position.getQty();
                            // Example: two uploaded invoices that sell product 99 with quantities
                            // 2 and 3 leave 5 under key 99. Positions without a product are
                            // skipped.
                            BigDecimal oldStock = soldProducts.get(productId);
                            if (oldStock != null) {
                                soldProducts.put(productId, oldStock.add(qty));
                            } else {
                                soldProducts.put(productId, qty);
                            }
                        }
                    }
                } else {
                    // Marking the invoice unsynced and saving it lets the retry pick it again. If
                    // the retry also fails, the invoice stays unsynced in the model.
                    newInvoice.setSync(false);
                    Model.getInstance().updateInvoice(newInvoice);
                    successful = false;
                }
            }

            // update taxes
            List<Tax> taxes = ReceiveTaxesTask.run(accessToken, spreadsheetName, spreadsheetId);
            if (taxes != null) {
                for (Tax tax : taxes) {
                    // Each tax with a name and percent is deleted and added again with the sheet's
                    // id, name and percent; incomplete rows are skipped.
                    if (tax != null && tax.getName() != null && tax.getPercent() != null) {
                        // delete old
                        Model.getInstance().deleteTax(tax);

                        // add new
                        Model.getInstance().addTax(tax.getId(), tax.getName(), tax.getPercent());
                    }
                }
            } else {
                successful = false;
            }

            // update discounts
            List<Discount> discounts = ReceiveDiscountsTask.run(accessToken, spreadsheetName, spreadsheetId);
            if (discounts != null) {
                for (Discount discount : discounts) {
                    // Discounts follow the same delete-then-add rule as taxes.
                    if (discount != null && discount.getName() != null && discount.getPercent() != null) {
                        // delete old
                        Model.getInstance().deleteDiscount(discount);

                        // add new
                        Model.getInstance().addDiscount(discount.getId(), discount.getName(), discount.getPercent());
                    }
                }
            } else {
                successful = false;
            }

            // refresh stocks
            List<Product> stockUpdate = ReceiveStockTask.run(accessToken, spreadsheetName, spreadsheetId, soldProducts);
            // The sold tally goes to ReceiveStockTask. Each product it returns is deleted and
            // recreated locally from the sheet's values, which is how stock changes reach the
            // database.
            if (stockUpdate != null) {
                // update database
                for (Product product : stockUpdate) {
                    if (product != null) {
                        Model.getInstance().deleteProduct(product.getId());
                        Model.getInstance().createProduct(product.getId(), product.getTitle(), product.getDescr(), product.getPrice(), product.getCost_price(), product.getStockQty(), product.getTax(), product.getDiscount(), product.getCategory(), product.getAttribute(), product.getImageFileName());
                    }
                }
            } else {
                successful = false;
            }
        }

        // get the users
        List<User> userList = ReceiveUsersTask.run(accessToken, spreadsheetName, spreadsheetId);

        // Runs whether or not invoices were given; each sheet user is created or updated locally
        // by name.
        if (userList != null) {
            for (User user : userList) {
                UserSettings.getInstance().createOrUpdateUser(user.getUserName(), user.getPassword(), user.getRole());
            }
        } else {
            successful = false;
        }

        // retry once after refreshing the token
        if (!successful && attempt < 2) {
            Log.d("TabShop", "Sync failed, attempting token refresh and retry...");
            // Only the first pass retries, and a null refreshed token ends the sync with false.
            String newToken = ReceiveTokenTask.refreshToken(context);
            if (newToken != null) {
                // Retry with new token, sending only the invoices whose upload failed above and
                // keeping the sold quantities not yet written to the stock sheet
                List<Invoice> notUploaded = null;
                if (newInvoices != null) {
                    notUploaded = new ArrayList<>();
                    for (Invoice invoice : newInvoices) {
                        // Selects invoices whose sync flag is false, which includes every one the
                        // failure branch marked above.
                        if (!invoice.isSync()) {
                            notUploaded.add(invoice);
                        }
                    }
                }
                // A null list is passed on unchanged, so that retry reloads only users. A non-null
                // list, even an empty one, reruns the taxes, discounts and stock steps with the
                // same soldProducts.
                return doSync(context, notUploaded, attempt + 1, soldProducts);
            }
        }

        return successful;
    }

    /**
     * Starts a new thread for each call and discards the boolean result, so callers get no success
     * signal from here.
     */
    public static void syncGoogleSpreadsheet(final android.content.Context context, final boolean useOldCheckPoint, final List<Invoice> newInvoices) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                syncGoogleSpreadsheetSynchronous(context, newInvoices);
            }
        });
        t.start();
    }

}
