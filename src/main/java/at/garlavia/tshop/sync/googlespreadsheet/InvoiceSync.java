/*
 * Uploads invoices to the spreadsheet, then refreshes the local product and user lists from it.
 * Every invoice is marked as synced before its upload starts, and the upload's failure callback
 * clears that mark again, so an invoice whose upload fails is left unsynced. Successful uploads
 * add their sold quantities to one shared productQtyUpdates table, and that same table is passed
 * to ReceiveStockTask. When reading stock or users fails, ReceiveTokenTask is started; it stores a
 * fresh token for later runs and does not retry the current read.
 */
package at.garlavia.tshop.sync.googlespreadsheet;

import android.app.Activity;
import android.util.Log;

import at.garlavia.tshop.model.GoogleSheetsSyncSettings;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePosition;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.User;
import at.garlavia.tshop.model.UserSettings;

import java.math.BigDecimal;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

public class InvoiceSync {

    public static void syncGoogleSpreadsheet(final Activity caller, final boolean showProgress, final List<Invoice> invoicesToSync) {
        Log.d("TabShop", "Start sync invoices with Google Spreadsheet");

        // With a null list no invoices and no stock are handled, but the user list further down is
        // still read.
        if (invoicesToSync != null) {
            for (Invoice i : invoicesToSync) {
                i.setSync(true);
                Model.getInstance().updateInvoice(i);
            }

            // Keyed by product ID, it holds the summed quantity of every successfully uploaded
            // position. For example, positions of 2 and 3 units of product "7" in two invoices
            // leave 5 under key "7".
            final Dictionary<String, BigDecimal> productQtyUpdates = new Hashtable<String, BigDecimal>();

            // Each invoice gets its own UploadInvoiceTask; execute returns at once, so this loop
            // ends before any upload has finished.
            for (final Invoice currentInvoice : invoicesToSync) {
                Log.e("TabShop", "Start: " + currentInvoice.getInvoiceNr());
                new UploadInvoiceTask(new UploadInvoiceTask.UploadInvoiceDelegate() {
                    @Override
                    public void success() {
                        //Collect sold quantities per product after invoice has been successfully uploaded to spreadsheet
                        for (InvoicePosition ip : currentInvoice.getPositions()) {
                            // Positions without a product are skipped and add nothing to the
                            // table.
                            if (ip.getProduct() != null) {
                                String productID = ip.getProduct().getId();
                                BigDecimal qty = ip.getQty();

                                BigDecimal p = productQtyUpdates.get(productID);
                                if (p != null) {
                                    productQtyUpdates.put(productID, p.add(qty));
                                } else {
                                    productQtyUpdates.put(productID, qty);
                                }
                            }
                        }
                    }

                    @Override
                    public void failed() {
                        // mark invoice as not synced with google spreadsheet
                        currentInvoice.setSync(false);
                        Model.getInstance().updateInvoice(currentInvoice);
                        Log.e("TabShop", "Invoice sync with google Spreadsheet failed");
                    }
                }, currentInvoice).execute(GoogleSheetsSyncSettings.getInstance().getAccessToken());
            }

            //Receive current stock list
            new ReceiveStockTask(caller, showProgress, productQtyUpdates, new ReceiveStockTask.ReceiveStockDelegate() {
                @Override
                public void stockReceived(List<Product> product) {
                    if (product != null) {
                        // update local stock list with values from spreadsheet
                        for (Product p : product) {
                            // Rows with a null or blank title are ignored. Every other product
                            // replaces the local product with the same ID: the old one is deleted
                            // and a new one is created from the spreadsheet values.
                            if (p != null && p.getTitle() != null && p.getTitle().trim().length() > 0) {
                                Model.getInstance().deleteProduct(p.getId());

                                Model.getInstance().createProduct(
                                        p.getId(),
                                        p.getTitle(),
                                        p.getDescr(),
                                        p.getPrice(),
                                        p.getCost_price(),
                                        p.getStockQty(),
                                        p.getTax(),
                                        p.getDiscount(),
                                        p.getCategory(),
                                        p.getAttribute(),
                                        p.getImageFileName()
                                );
                            }
                        }
                    }
                }

                @Override
                public void failed() {
                    // Stock synchronization not possible, Access token could be expired
                    Log.e("TabShop", "Stock sync with google Spreadsheet failed");

                    // Asks for a token for the stored account. If that request fails,
                    // receiveNewAccessToken tries once more with the same account name.
                    new ReceiveTokenTask(caller, new ReceiveTokenTask.ReceiveTokenDelegate() {
                        @Override
                        public void tokenReceived(String token) {
                            GoogleSheetsSyncSettings.getInstance().setAccessToken(token);
                            // Mode 0 is Context.MODE_PRIVATE; the new token is saved to
                            // preferences so that later syncs use it.
                            GoogleSheetsSyncSettings.getInstance().storeSettings(caller.getSharedPreferences("GoogleSheetsSyncSettings", 0));
                        }

                        @Override
                        public void failed(String message) {
                            receiveNewAccessToken(caller);
                        }
                    }).execute(GoogleSheetsSyncSettings.getInstance().getAccountName());
                }
            }).execute(GoogleSheetsSyncSettings.getInstance().getAccessToken());
        }

        // read users
        new ReceiveUsersTask(new ReceiveUsersTask.ReceiveUsersDelegate() {
            @Override
            public void usersReceived(List<User> user) {
                Log.d("TabShop", "Received users list:  " + (user != null ? user.size() : 0));
                // This loop only creates or updates users from the spreadsheet rows and removes no
                // local users.
                if (user != null) {
                    // update user list with values from spreadsheet
                    for (User u : user) {
                        // store user credentials
                        UserSettings.getInstance().createOrUpdateUser(u.getUserName(), u.getPassword(), u.getRole());
                    }
                }
            }

            @Override
            public void failed() {
                // User synchronization not possible, Access token could be expired
                receiveNewAccessToken(caller);
            }
        }).execute(GoogleSheetsSyncSettings.getInstance().getAccessToken());
    }

    /**
     * Does nothing when no account name is stored. On success the token is saved in settings and
     * preferences; a failure is ignored.
     */
    private static void receiveNewAccessToken(final Activity caller) {
        // receive new access token
        String accountName = GoogleSheetsSyncSettings.getInstance().getAccountName();
        if (accountName != null && accountName.length() > 0) {

            new ReceiveTokenTask(caller, new ReceiveTokenTask.ReceiveTokenDelegate() {
                @Override
                public void tokenReceived(String token) {
                    GoogleSheetsSyncSettings.getInstance().setAccessToken(token);
                    GoogleSheetsSyncSettings.getInstance().storeSettings(caller.getSharedPreferences("GoogleSheetsSyncSettings", 0));
                }

                @Override
                public void failed(String message) {
                }
            }).execute(accountName);
        }
    }
}
