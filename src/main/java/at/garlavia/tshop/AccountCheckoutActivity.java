/*
 * Runs checkout of the current cart, or of the split positions when split mode is on, against a
 * customer account. onCreate sums the positions into mTotal and waits for the selector fragment to
 * pick an account; the selection fills mCustomerAccount and enables the buttons. Save books each
 * position onto the account and adjusts stock. Invoice stores a finished invoice, optionally syncs
 * it, writes PDF and image files, prints, and clears the cart. Both paths subtract the amount from
 * the account balance and close the screen.
 */
package at.garlavia.tshop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import at.garlavia.tshop.model.Customer;
import at.garlavia.tshop.model.CustomerAccount;
import at.garlavia.tshop.model.CustomerAccounts;
import at.garlavia.tshop.model.GoogleSheetsSyncSettings;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePositionActive;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.Services;
import at.garlavia.tshop.model.UserSettings;
import at.garlavia.tshop.persist.CustomerAccountInvoicePositionDataSource;
import at.garlavia.tshop.persist.ProductDataSource;
import at.garlavia.tshop.print.InvoiceImage;
import at.garlavia.tshop.print.PrintAsyncTask;
import at.garlavia.tshop.sync.googlespreadsheet.v4.InvoiceSync;
import at.garlavia.tshop.ui.CustomerAccountSelectedListener;
import at.garlavia.tshop.ui.CustomerAccountSelectorFragment;

import java.io.File;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class AccountCheckoutActivity extends AppCompatActivity {

    /**
     * Account chosen in the selector fragment. It stays null until the first non-null selection,
     * and both action buttons stay disabled until then.
     */
    private CustomerAccount mCustomerAccount;

    /**
     * Sum of the position totals, set once by showInvoiceTotal. The selection listener reads it to
     * work out the remaining balance.
     */
    private BigDecimal mTotal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_checkout);

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Must run before any account can be selected, because the selection listener subtracts
        // mTotal from the balance.
        showInvoiceTotal();

        // Button cancel
        findViewById(R.id.cancel).setOnClickListener(v -> finish());

        // Button save
        findViewById(R.id.save).setEnabled(false);
        findViewById(R.id.save).setOnClickListener(v -> onSaveButtonClick());

        // Button invoice
        findViewById(R.id.invoice).setEnabled(false);
        findViewById(R.id.invoice).setOnClickListener(v -> {
            // Each box's state is read at click time, so ticking or unticking after choosing an
            // account still takes effect.
            boolean printCheckBox = ((CheckBox) findViewById(R.id.printCheckbox)).isChecked();
            boolean pdfCheckBox = ((CheckBox) findViewById(R.id.pdfCheckbox)).isChecked();
            boolean imageCheckBox = ((CheckBox) findViewById(R.id.imageCheckbox)).isChecked();
            onInvoiceButtonClick(printCheckBox, pdfCheckBox, imageCheckBox);
        });



        CustomerAccountSelectorFragment customerAccountSelectorFragment = (CustomerAccountSelectorFragment) getSupportFragmentManager().findFragmentById(R.id.ca);

        if(customerAccountSelectorFragment != null) {
            customerAccountSelectorFragment.setOnCustomerAccountSelectedListener(new CustomerAccountSelectedListener() {
                @Override
                public void selected(CustomerAccount customerAccount) {

                    // A null selection is ignored, so the previous account and button states stay
                    // as they were.
                    if(customerAccount != null) {

                        NumberFormat numberFormatter = Model.getInstance().getSettings().getNumberFormatter();

                        mCustomerAccount = customerAccount;

                        TextView ab = findViewById(R.id.account_balance);
                        if(ab != null) {

                            ab.setText(getString(R.string.account_checkout_account_balance) + ": " + numberFormatter.format(mCustomerAccount.getBalance()) + " " + Model.getInstance().getSettings().getCurrencySymbol());

                        }

                        TextView abr = findViewById(R.id.account_balance_remaining);
                        if(abr != null) {

                            abr.setText(getString(R.string.account_checkout_remaining_balance) + ": " + numberFormatter.format(mCustomerAccount.getBalance().subtract(mTotal)) + " " + Model.getInstance().getSettings().getCurrencySymbol());

                        }

                        // The invoice button is enabled only if the remaining balance is strictly
                        // positive. For example, balance 50 and total 20 leave 30, so it is
                        // enabled; balance 20 and total 20 leave 0, so it stays disabled. Save is
                        // enabled whatever the result.
                        if(mCustomerAccount.getBalance().subtract(mTotal).compareTo(BigDecimal.ZERO) > 0) {
                            findViewById(R.id.invoice).setEnabled(true);
                        } else {
                            findViewById(R.id.invoice).setEnabled(false);
                        }

                        findViewById(R.id.save).setEnabled(true);

                    }

                }
            });
        }

    }

    private void showInvoiceTotal() {

        NumberFormat numberFormatter = Model.getInstance().getSettings().getNumberFormatter();

        mTotal = new BigDecimal(0);
        ArrayList<InvoicePositionActive> ps;

        // Uses the same list choice as createInvoice and onSaveButtonClick, so the total shown
        // matches what is booked.
        if(Model.getInstance().isInSplitMode()) {
            ps = Model.getInstance().getSplitedPositions();
        } else {
            ps = Model.getInstance().getPositions();
        }

        // An empty list leaves mTotal at zero.
        for(int i=0;i<ps.size();i++) {
            mTotal = mTotal.add(ps.get(i).getTotal());
        }

        TextView total = findViewById(R.id.invoice_total);
        if(total != null) {

            total.setText(getString(R.string.account_checkout_invoice_total) + ": " + numberFormatter.format(mTotal) + " " + Model.getInstance().getSettings().getCurrencySymbol());

        }
    }

    private Invoice createInvoice() {

        // Builds the customer name as first name, a space, then last name.
        Customer customer = new Customer(mCustomerAccount.getFirstName() + " " + mCustomerAccount.getLastName(), mCustomerAccount.getAddress(), mCustomerAccount.getEmail());

        Invoice invoice;
        String tableName;

        // The table name is taken from the settings list at the Model's current index.
        tableName = Model.getInstance().getSettings().getTableNames().get(Model.getInstance().getIndex());

        if(Model.getInstance().isInSplitMode()) {

            invoice = new Invoice(Model.getInstance().getNextInvoiceNumber(), new Date(), tableName, Model.getInstance().getSplitedPositions(), customer, UserSettings.getInstance().getActualUserName());

        } else {

            invoice = new Invoice(Model.getInstance().getNextInvoiceNumber(), new Date(), tableName, Model.getInstance().getPositions(), customer, UserSettings.getInstance().getActualUserName());

        }

        invoice.setCustomerAccount(mCustomerAccount);

        return invoice;

    }

    /**
     * The three flags come from the checkboxes. Each choice is also stored in the settings as that
     * checkout's print, PDF or image preference.
     */
    private void onInvoiceButtonClick(boolean print, boolean pdf, boolean image) {

        Invoice invoice = createInvoice();

        invoice.setCheckoutType(Invoice.CHECKOUT_TYPE_CUSTOMER_ACCOUNT);
        invoice.setCheckoutStatus(Invoice.CHECKOUT_STATUS_FINISHED);
        // The account pays the whole amount, so given cash is set to the total and nothing is
        // returned.
        invoice.setGivenCash(invoice.getTotal());
        invoice.setReturnedCash(BigDecimal.ZERO);

        // The invoice is stored before the sync call, which passes on whatever the Model then
        // reports as out of sync.
        Model.getInstance().storeInvoice(invoice);

        // Google Spreadsheet
        if(GoogleSheetsSyncSettings.getInstance().isSyncEnabled()) {

            InvoiceSync.syncGoogleSpreadsheet(this, false, Model.getInstance().getInvoicesOutOfSync());

        }

        // PDF and image
        try {

            // Files are named after the invoice number, both in the configured files directory and
            // in the public location.
            String fileName = Long.toString(invoice.getInvoiceNr());
            File dir = new File(Model.getInstance().getSettings().getFileslocation());

            // Both PDFs are written whether or not the PDF box is ticked; the flag only decides
            // whether a viewer is opened.
            File privateFile = Services.getInstance().savePrivatePdf(invoice, fileName, dir);
            Services.getInstance().savePublicPdf(AccountCheckoutActivity.this, invoice, fileName);

            if(pdf) {
                Model.getInstance().getSettings().setCheckoutPdfPrint(true);

                if(privateFile != null) {

                    Intent pdfIntent = new Intent();
                    pdfIntent.setAction(android.content.Intent.ACTION_VIEW);
                    pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    pdfIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // The file is shared through the app's file provider with read and write
                    // grants, so a PDF viewer can open the private file.
                    pdfIntent.setDataAndType(GenericFileProvider.getUriForFile(this, "at.garlavia.tshop.fileprovider", privateFile), "application/pdf");
                    startActivity(pdfIntent);

                }

            } else {

                Model.getInstance().getSettings().setCheckoutPdfPrint(false);

            }

            if(image) {
                Model.getInstance().getSettings().setCheckoutImagePrint(true);

                Bitmap bitmap = InvoiceImage.drawInvoice(invoice);

                // privateFile is reused here, so the viewer opens the PNG rather than the PDF.
                privateFile = Services.getInstance().savePrivateImage(bitmap, fileName, dir);
                Services.getInstance().saveSharedImage(AccountCheckoutActivity.this, bitmap, fileName);

                if(privateFile != null) {

                    Intent imageIntent = new Intent();
                    imageIntent.setAction(android.content.Intent.ACTION_VIEW);
                    imageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    imageIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    imageIntent.setDataAndType(GenericFileProvider.getUriForFile(this, "at.garlavia.tshop.fileprovider", privateFile), "image/png");
                    startActivity(imageIntent);

                }

            } else {

                Model.getInstance().getSettings().setCheckoutImagePrint(false);

            }

        } catch(Exception ignored) { }

        // Print
        if(print) {

            Model.getInstance().getSettings().setCheckoutPrint(true);

            // Starts one print task per configured copy; for example, a multiplier of 2 queues the
            // same invoice twice.
            for(int i=0;i<Model.getInstance().getSettings().getInvoicePrintMultiply();i++) {

                new PrintAsyncTask().execute(invoice);

            }

        } else {

            Model.getInstance().getSettings().setCheckoutPrint(false);

        }

        // Runs after printing is started and after any exception in the file block is swallowed,
        // so the cart is always cleared on this path.
        Model.getInstance().clearCart();

        Model.getInstance().setIsInSplitMode(false);

        if(Model.getInstance().getSettings().isPrintCallNumberOnInvoice()) {
            Model.getInstance().getSettings().increaseCallNumber();
        }

        // Charges the invoice total to the account; for example, a balance of 50 with a total of
        // 20 is saved as 30.
        mCustomerAccount.setBalance(mCustomerAccount.getBalance().subtract(invoice.getTotal()));
        CustomerAccounts.getInstance().updateCustomerAccount(AccountCheckoutActivity.this, mCustomerAccount);

        finish();

    }

    /**
     * Books the positions onto the account without creating an invoice. The running total that is
     * charged is summed here from the positions, not taken from mTotal.
     */
    private void onSaveButtonClick() {

        ArrayList<InvoicePositionActive> ps;

        if(Model.getInstance().isInSplitMode()) {
            ps = Model.getInstance().getSplitedPositions();
        } else {
            ps = Model.getInstance().getPositions();
        }

        CustomerAccountInvoicePositionDataSource customerAccountInvoicePositionDataSource = new CustomerAccountInvoicePositionDataSource(this);
        customerAccountInvoicePositionDataSource.open();
        // If the database cannot be opened, nothing is booked, the cart is kept, and the activity
        // still closes.
        if(customerAccountInvoicePositionDataSource.isOpen()) {

            ProductDataSource productDataSource = new ProductDataSource(this);
            productDataSource.open();

            BigDecimal total = BigDecimal.ZERO;

            Iterator<InvoicePositionActive> it = ps.iterator();
            while(it.hasNext()) {
                InvoicePositionActive p = it.next();

                // Each position is written to the account and added to the total before the stock
                // or product change for it.
                customerAccountInvoicePositionDataSource.addCustomerAccountInvoicePosition(this, mCustomerAccount, p);
                total = total.add(p.getTotal());

                // products with attribute 16 are removed instead of having their stock updated
                Product product = p.getProduct();
                if(!product.hasAttribute(Product.ATTR_GIFTCARD_PRODUCT)) {
                    productDataSource.updateStock(product);
                } else {
                    Model.getInstance().deleteProduct(product.getId());
                }

            }

            Model.getInstance().clearCart();

            // For example, positions of 12 and 8 reduce a balance of 50 to 30.
            mCustomerAccount.setBalance(mCustomerAccount.getBalance().subtract(total));
            CustomerAccounts.getInstance().updateCustomerAccount(AccountCheckoutActivity.this, mCustomerAccount);

        }

        finish();
    }

}
