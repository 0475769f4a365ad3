/*
 * Runs the checkout screen for the current cart or split selection. It totals the positions, lets
 * the cashier pick a payment method, a customer and output options, and turns the cart into an
 * Invoice. The payment button passes the chosen method's id to startCheckoutProcess, which builds
 * the invoice and hands off to a per-method step. That step either returns a final status at once
 * or passes control to another app, activity or dialog and leaves the status open. Deferred paths
 * come back through onActivityResult, onResume via handlePassedData, dialog buttons or AliPay
 * callbacks, and all of them end in storeAndFinishInvoice, which stores the invoice, produces
 * outputs, credits accounts, clears the cart and closes the activity. The fields checkoutType,
 * checkoutStatus, invoice, given and retCash carry state between these steps, so
 * startCheckoutProcess must run before any deferred callback can complete.
 */
package at.garlavia.tshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import at.garlavia.tshop.bitcoin.BitcoinUtils;
import at.garlavia.tshop.checkout.StripeCheckoutActivity;
import at.garlavia.tshop.checkout.SumUpCheckoutActivity;
import at.garlavia.tshop.checkout.alipay.AliPayMerchantPayment;
import at.garlavia.tshop.checkout.alipay.AliPayMerchantPaymentQRCodeReceiver;
import at.garlavia.tshop.checkout.alipay.AliPayMerchantQRChargeTask;
import at.garlavia.tshop.checkout.alipay.AliPayTransactionQueryTask;
import at.garlavia.tshop.checkout.alipay.AliPayTransactionStatusReceiver;
import at.garlavia.tshop.checkout.upi.UnifiedPaymentInterfaceUtils;
import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.model.Customer;
import at.garlavia.tshop.model.CustomerAccount;
import at.garlavia.tshop.model.CustomerAccounts;
import at.garlavia.tshop.model.GoogleSheetsSyncSettings;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePosition;
import at.garlavia.tshop.model.InvoicePositionActive;
import at.garlavia.tshop.model.InvoicePositionRestored;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.PaymentMethod;
import at.garlavia.tshop.model.Services;
import at.garlavia.tshop.model.UserSettings;
import at.garlavia.tshop.print.InvoiceImage;
import at.garlavia.tshop.print.PrintAsyncTask;
import at.garlavia.tshop.sync.googlespreadsheet.v4.InvoiceSync;
import at.garlavia.tshop.ui.CustomerAccountSelectedListener;
import at.garlavia.tshop.ui.CustomerAccountSelectorFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutActivity extends AppCompatActivity {

    /**
     * Sum of the shown positions, computed by calcNumbers at the end of onCreate. The cash watcher
     * and startCashCheckoutProcess compare against it, so it stays null until onCreate has
     * finished.
     */
    private BigDecimal total;
    /**
     * Cash handed over and the change due. Both start at zero and are reset to zero when the cash
     * field is emptied, so invoices paid by other methods are stored with zero given and returned
     * cash.
     */
    private BigDecimal given = new BigDecimal(0);
    private BigDecimal retCash = new BigDecimal(0);

    private TextView checkoutSumText;
    private TextView givenCash;
    private TextView returnCashText;
    private TextView customerName;
    private TextView customerAdr;
    private TextView customerEmail;

    /**
     * The payment method id of the current attempt and its Invoice status constant.
     * startCheckoutProcess writes them; storeAndFinishInvoice and handlePassedData read them
     * later, so deferred payment paths depend on these values surviving until the result arrives.
     */
    private int checkoutType = 0;
    private int checkoutStatus = 0;
    /**
     * Built anew at the start of each checkout attempt. storeAndFinishInvoice shows an error and
     * stores nothing while it is null, for example if a result arrives before any attempt was
     * started.
     */
    private Invoice invoice;

    /**
     * Request codes that let onActivityResult tell the results of the contact picker, SumUp and
     * Stripe apart. PAYPAL_RESULT is only matched there to log a cancellation.
     */
    private static final int CONTACT_PICKER_RESULT = 1013;
    private static final int SUMUP_CHECKOUT_REQ = 1014;

    private static final int PAYPAL_RESULT = 5004;
    public static final int STRIPE_REQUEST_RESULT = 5003;

    /**
     * Set when the activity is opened with a CUSTOMER_ACCOUNT_ID extra. storeAndFinishInvoice then
     * adds the invoice total to mCustomerAccount's balance, but only if that account was actually
     * found.
     */
    private boolean mIsAccountCreditPurchase = false;
    private CustomerAccount mCustomerAccount;

    /**
     * Output options. storeAndFinishInvoice reads their checked state once and writes it back to
     * the settings as the default for the next checkout.
     */
    private CheckBox print;
    private CheckBox pdf;
    private CheckBox image;

    private AsyncTask<String, Void, Void> task = null;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Every inflated item is forced to show in the toolbar when there is room, whatever the
        // menu resource declares.
        getMenuInflater().inflate(R.menu.activity_checkout, menu);
        for (int i=0;i<menu.size();i++)
            menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item is reported as handled by returning true; only the help item actually does
        // something.
        switch (item.getItemId()) {
            case R.id.menu_help:
                // Opens the help page in whatever app handles a view intent. If no such app
                // exists, the exception is swallowed and nothing is shown.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://help.example/help.html#cashier"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Utils.setTitle(this);

        customerName = (TextView) findViewById(R.id.customerText);
        customerAdr = (TextView) findViewById(R.id.customerAddressText);
        customerEmail = (TextView) findViewById(R.id.customerEmail);

        // Starts with the configured number of printed copies. The payment button writes an edited
        // value back to the settings before checkout begins.
        final TextView nrOfPrints = (TextView) findViewById(R.id.numberOfPrints);

        nrOfPrints.setText(Integer.toString(Model.getInstance().getSettings().getInvoicePrintMultiply()));

        // The account is looked up by the passed id. A miss yields null, which setCustomer
        // ignores, yet the credit flag below is still set; the null check in storeAndFinishInvoice
        // then skips the credit.
        if (getIntent().hasExtra("CUSTOMER_ACCOUNT_ID")) {
            mCustomerAccount = CustomerAccounts.ITEM_MAP.get(getIntent().getIntExtra("CUSTOMER_ACCOUNT_ID", 0));
            setCustomer(mCustomerAccount);
            mIsAccountCreditPurchase = true;
        }

        // Each checkbox starts from the choice saved at the last checkout. The null checks let
        // layouts without a given checkbox still work.
        print = (CheckBox) findViewById(R.id.printCheckbox);
        if (print != null) print.setChecked(Model.getInstance().getSettings().isCheckoutPrint());
        pdf = (CheckBox) findViewById(R.id.pdfCheckbox);
        if (pdf != null) pdf.setChecked(Model.getInstance().getSettings().isCheckoutPdfPrint());
        image = (CheckBox) findViewById(R.id.imageCheckbox);
        if (image != null) image.setChecked(Model.getInstance().getSettings().isCheckoutImagePrint());

        checkoutSumText = (TextView) findViewById(R.id.checkoutSum);
        givenCash = (TextView) findViewById(R.id.givenCash);
        if (givenCash != null) {
            givenCash.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    // Recomputes the change on every edit. Example: a total of 12.50 and the text
                    // "20" give given 20 and retCash 7.50; a total of 25.00 gives -5.00, so
                    // negative change means too little cash.
                    String text = s.toString();
                    if (!text.equals("")) {
                        try {
                            // Float.parseFloat screens the text before BigDecimal parses it.
                            // Either failure lands in the NumberFormatException branch, which
                            // blanks the shown change but keeps the previous given and retCash
                            // values.
                            Float.parseFloat(text);
                            given = new BigDecimal(text);
                            retCash = given.subtract(total);
                            returnCashText.setText(retCash.toString());
                        } catch (NumberFormatException ex) {
                            returnCashText.setText("");
                        }
                    } else {
                        // An empty field resets both amounts to zero, so a cleared entry is not
                        // stored with the invoice.
                        returnCashText.setText("");
                        given = new BigDecimal(0);
                        retCash = new BigDecimal(0);
                    }
                }


                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {


                }


                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                }
            });
        }

        // Assigned after the watcher is installed. The watcher only runs on later edits, by which
        // time this field has been set.
        returnCashText = (TextView) findViewById(R.id.returnCash);

        final Button cash = (Button) findViewById(R.id.cashButton);

        // The button's tag holds the PaymentMethod to charge with, starting with the first enabled
        // method. With no enabled method the activity finishes.
        final List<PaymentMethod> pms = Model.getInstance().getEnabledPaymentMethods();
        if (pms != null && pms.size() > 0)
            cash.setTag(pms.get(0));
        else
            finish();

        if (cash != null)
            cash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (nrOfPrints != null) {
                        try {
                            // Stores an edited copy count in the settings and persists it only
                            // when it differs from the current value. Non-numeric text is ignored
                            // and the old count stays.
                            int i = Integer.parseInt(nrOfPrints.getText().toString());
                            if (Model.getInstance().getSettings().getInvoicePrintMultiply() != i) {
                                Model.getInstance().getSettings().setInvoicePrintMultiply(i);
                                Model.getInstance().getSettings().storeSettings(getSharedPreferences("Preferences", Context.MODE_PRIVATE));
                            }
                        } catch (Exception ex) {
                        }
                    }

                    // The tag's id becomes the checkout type. PaymentMethod ids must therefore
                    // equal the Invoice CHECKOUT_TYPE constants, or exceed
                    // CHECKOUT_TYPE_USERDEFINED for user-defined methods.
                    PaymentMethod pm = (PaymentMethod) cash.getTag();
                    startCheckoutProcess((int) pm.getId());
                }
            });

        final Spinner spinner = (Spinner) findViewById(R.id.pmChooser);

        // Spinner entries are the method names in the same order as pms, so a spinner position
        // indexes pms directly in the selection listener.
        String[] data = new String[pms.size()];

        int i=0;
        for(PaymentMethod pm: pms) {
            data[i++] = pm.getName();
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, data);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // Restores the last used method only when its index still exists. Example: with three
        // enabled methods a saved index of 3 is not applied, and the first entry stays selected.
        if (spinner.getAdapter().getCount() > Model.getInstance().getSettings().getLastUsedPaymentIndex())
            spinner.setSelection(Model.getInstance().getSettings().getLastUsedPaymentIndex());

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Keeps the button label and tag in step with the spinner, so the button always
                // charges with the shown method. The position is remembered in the settings for
                // the next checkout.
                cash.setText(adapter.getItem(i));
                cash.setTag(pms.get(i));

                Model.getInstance().getSettings().setLastUsedPaymentIndex(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        CheckBox customerInfoCheckbox = (CheckBox) findViewById(R.id.customerInfoCheckbox);
        final LinearLayout customerInfoBox = (LinearLayout) findViewById(R.id.customerInfoBox);
        if (customerInfoCheckbox != null && customerInfoBox != null) {
            customerInfoCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Only visibility changes. The customer fields keep their text and are still
                    // read by createInvoice when the box is hidden.
                    if (isChecked)
                        customerInfoBox.setVisibility(View.VISIBLE);
                    else
                        customerInfoBox.setVisibility(View.GONE);
                }
            });
        }

        final Button searchCustomer = (Button) findViewById(R.id.searchCustomer);
        searchCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Opens the system contact picker. The chosen contact comes back through
                    // onActivityResult under CONTACT_PICKER_RESULT.
                    Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(i, CONTACT_PICKER_RESULT);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(CheckoutActivity.this, "No Contact Activity found!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        CustomerAccountSelectorFragment customerAccountSelectorFragment =
                (CustomerAccountSelectorFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.ca);
        // Choosing an account in the embedded fragment fills the customer fields and attaches that
        // account to new invoices. It does not set mIsAccountCreditPurchase, so the account is not
        // credited.
        if (customerAccountSelectorFragment != null)
            customerAccountSelectorFragment.setOnCustomerAccountSelectedListener(new CustomerAccountSelectedListener() {
                @Override
                public void selected(CustomerAccount customerAccount) {
                    setCustomer(customerAccount);
                }
            });

        // Runs last so the customer fields already exist when restored positions call setCustomer.
        calcNumbers();
    }

    /**
     * Null accounts are ignored and leave the fields unchanged. Otherwise the account becomes the
     * one attached by createInvoice, its name is shown as first name, space, last name, and the
     * customer box is opened so the filled fields are visible.
     */
    private void setCustomer(CustomerAccount customerAccount) {
        if (customerAccount != null) {
            mCustomerAccount = customerAccount;

            customerName.setText(customerAccount.getFirstName() + " " + customerAccount.getLastName());
            customerAdr.setText(customerAccount.getAddress());
            customerEmail.setText(customerAccount.getEmail());

            ((CheckBox)findViewById(R.id.customerInfoCheckbox)).setChecked(true);
            ((LinearLayout)findViewById(R.id.customerInfoBox)).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume so that coming back from an external payment app completes the
        // pending invoice.
        handlePassedData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so the following onResume's handlePassedData sees the data of
        // the returning URI instead of the original launch intent.
        setIntent(intent);
    }

    private void handlePassedData() {
        Intent intent = this.getIntent();
        Uri data = intent.getData();
        // A returning URI with a non-empty InvoiceId query parameter counts as a successful
        // charge. This matches the InvoiceId parameter in the PayPal Here return URL.
        if(data != null) {
            String invoiceId = data.getQueryParameter("InvoiceId");
            if(invoiceId != null && !invoiceId.equals("")) {
                checkoutStatus = Invoice.CHECKOUT_STATUS_CHARGED;
                storeAndFinishInvoice();
            }
        } else {
            // Without data, resuming after a PayPal Here attempt also counts as charged. Once
            // storeAndFinishInvoice has called finish, further calls return early, so the invoice
            // is not stored twice.
            if(checkoutType == Invoice.CHECKOUT_TYPE_PAYPALHERE) {
                checkoutStatus = Invoice.CHECKOUT_STATUS_CHARGED;
                storeAndFinishInvoice();
            }
        }
    }

    /**
     * Adds the position totals into total and shows the sum with the configured number format and
     * currency symbol. The change display is reset to a formatted zero.
     */
    private void calcNumbers() {
        NumberFormat df = Model.getInstance().getSettings().getNumberFormatter();
        total = new BigDecimal(0);

        ArrayList<InvoicePositionActive> positions;
        // In split mode only the positions moved into the split are charged. createInvoice makes
        // the same choice, so the shown total matches the invoice total.
        if (Model.getInstance().isInSplitMode())
            positions = Model.getInstance().getSplitedPositions();
        else
            positions = Model.getInstance().getPositions();

        for (int i=0;i<positions.size();i++) {
            total = total.add(positions.get(i).getTotal());
            // A restored position carries the customer account of its stored invoice. With several
            // such positions the last non-null account wins, because setCustomer ignores null.
            if (positions.get(i) instanceof InvoicePositionRestored)
                setCustomer(((InvoicePositionRestored)positions.get(i)).getCustomerAccount());
        }
        if (checkoutSumText != null)
            checkoutSumText.setText(df.format(total) + " " + Model.getInstance().getSettings().getCurrencySymbol());
        if (returnCashText != null)
            returnCashText.setText(df.format(0.0) + " " + Model.getInstance().getSettings().getCurrencySymbol());
    }

    /**
     * A failing monitoring call is logged to the exception file instead of interrupting the
     * checkout.
     */
    private void reportCheckoutMonitoringEvent(String name) {
        try {
            Monitoring.getInstance().reportEvent("checkout: " + name);
        } catch (Exception ex) {
            Monitoring.getInstance().logExceptionFile(ex);
        }
    }

    /**
     * Every attempt builds a fresh invoice. A total of zero or less stops before any payment step
     * and leaves the status open, so nothing is stored.
     */
    private void startCheckoutProcess(int checkoutType) {

        this.checkoutType = checkoutType;
        checkoutStatus = Invoice.CHECKOUT_STATUS_OPEN;
        invoice = createInvoice();
        if (invoice.getTotal().floatValue() <= 0)
            return;

        // Methods with an immediate result assign checkoutStatus here. Stripe, AliPay, SumUp and
        // UPI discard their return value and leave it open; they complete later through their own
        // callbacks. PayPal Here also returns open.
        switch(checkoutType) {
            case Invoice.CHECKOUT_TYPE_CASH:
                reportCheckoutMonitoringEvent("Cash");
                checkoutStatus = startCashCheckoutProcess();
                break;
            case Invoice.CHECKOUT_TYPE_CREDITCARD:
                reportCheckoutMonitoringEvent("CreditCard");
                checkoutStatus = startCreditCardCheckoutProcess();
                break;
            case Invoice.CHECKOUT_TYPE_INVOICE:
                reportCheckoutMonitoringEvent("Invoice");
                checkoutStatus = startInvoiceCheckoutProcess();
                break;
            case Invoice.CHECKOUT_TYPE_PAYPALHERE:
                reportCheckoutMonitoringEvent("PayPal Here");
                checkoutStatus = startPayPalHereCheckoutProcess();
                break;
            case Invoice.CHECKOUT_TYPE_CASHCARD:
                reportCheckoutMonitoringEvent("CashCard");
                checkoutStatus = startCashCardCheckoutProcess();
                break;
            case Invoice.CHECKOUT_TYPE_CHECK:
                reportCheckoutMonitoringEvent("Check");
                checkoutStatus = startCheckCheckoutProcess();
                break;
            case Invoice.CHECKOUT_TYPE_BITCOIN:
                reportCheckoutMonitoringEvent("Bitcoin");
                checkoutStatus = startBitcoinCheckoutProcess();
                break;
            case Invoice.CHECKOUT_TYPE_STRIPE:
                reportCheckoutMonitoringEvent("Stripe");
                startStripeCheckoutProcess();
                break;
            case Invoice.CHECKOUT_TYPE_ALIPAY:
                reportCheckoutMonitoringEvent("AliPay");
                startAliPayCheckoutProcess();
                break;
            case Invoice.CHECKOUT_SUMUP_PAYMENT:
                reportCheckoutMonitoringEvent("SumUp");
                startSumUpCheckoutProcess();
                break;
            case Invoice.UNIFIED_PAYMENT_INTERFACE:
                reportCheckoutMonitoringEvent("Unified Payment Interface");
                startUnifiedPaymentInterfaceCheckoutProcess();
                break;
        }

        // Any id above CHECKOUT_TYPE_USERDEFINED is a user-defined method. It is reported under
        // its configured name and treated as paid at once.
        if(checkoutType > Invoice.CHECKOUT_TYPE_USERDEFINED) {
            reportCheckoutMonitoringEvent(Model.getInstance().getSettings().getPaymentName(checkoutType));
            checkoutStatus = Invoice.CHECKOUT_STATUS_CHARGED;
        }

        // Only open attempts stay pending; every other status is stored right away, including
        // CHECKOUT_STATUS_INVOICE. Example: cash with 10 given against 12.50 stays open and
        // nothing is stored until enough cash is entered.
        if(checkoutStatus != Invoice.CHECKOUT_STATUS_OPEN)
            storeAndFinishInvoice();
    }

    /**
     * Sends amount, currency, the customer fields and the invoice number as string extras.
     * onActivityResult treats any RESULT_OK from this request as charged.
     */
    private void startSumUpCheckoutProcess() {
        Intent i = new Intent(this, SumUpCheckoutActivity.class);
        i.putExtra("EXTRA_AMOUNT", invoice.getTotal().toString());
        i.putExtra("EXTRA_CURRENCY", Model.getInstance().getSettings().getCurrencySymbol());
        i.putExtra("EXTRA_CUSTOMER_NAME", customerName.getText().toString());
        i.putExtra("EXTRA_CUSTOMER_ADDRESS", customerAdr.getText().toString());
        i.putExtra("EXTRA_CUSTOMER_EMAIL", customerEmail.getText().toString());
        i.putExtra("EXTRA_INVOICE_NUMBER", Long.toString(invoice.getInvoiceNr()));
        startActivityForResult(i, SUMUP_CHECKOUT_REQ);
    }

    /**
     * Collects the invoices not yet synced on a worker thread, then hands the list to the
     * spreadsheet sync on the UI thread.
     */
    private void syncWithCloud() {
        // Sync Google Spreadsheet?
        if (GoogleSheetsSyncSettings.getInstance().isSyncEnabled()) {
            final Activity activity = this;
            final Context appContext = getApplicationContext();

            final Runnable r = new Runnable() {
                public void run() {
                    final List<Invoice> liste = Model.getInstance().getInvoicesOutOfSync();

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            InvoiceSync.syncGoogleSpreadsheet(appContext, false, liste);
                        }
                    });
                }
            };

            Thread t = new Thread(r, "CheckoutSyncWorker");
            t.start();
        }
    }

    private void storeAndFinishInvoice() {
        // After finish has been called, further calls return. This stops a second completion
        // signal, such as the AliPay OK button and a successful status query, from storing the
        // invoice twice.
        if (isFinishing())
            return;
        if (invoice == null) {
            Toast.makeText(this, "Unexpected error, invoice was not stored!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Type, status and cash amounts are copied onto the invoice just before it is stored, so
        // values changed by callbacks after creation are included.
        invoice.setCheckoutType(checkoutType);
        invoice.setCheckoutStatus(checkoutStatus);
        invoice.setGivenCash(given);
        invoice.setReturnedCash(retCash);
        Model.getInstance().storeInvoice(invoice);

        // When a kitchen display host is configured, the order is also sent there.
        if (Model.getInstance().getSettings().getKitchenDisplayHost() != null && !Model.getInstance().getSettings().getKitchenDisplayHost().isEmpty())
            Services.getInstance().printOrder(true);

        syncWithCloud();

        // PDF and image output share one try block. An exception in the PDF step skips the image
        // step, but printing, account crediting and cart clearing still run.
        try {
            String inr = Long.toString(invoice.getInvoiceNr());
            File folder = new File(Model.getInstance().getSettings().getFileslocation());
            // Writes a private and a public copy of the PDF, then opens the private one through
            // the FileProvider with temporary read and write grants.
            if (pdf != null && pdf.isChecked()) {
                Model.getInstance().getSettings().setCheckoutPdfPrint(true);
                File pdf = Services.getInstance().savePrivatePdf(invoice, inr, folder);
                Services.getInstance().savePublicPdf(this, invoice, inr);
                if (pdf != null) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.setDataAndType(GenericFileProvider.getUriForFile(this, "at.garlavia.tshop.fileprovider", pdf), "application/pdf");
                    startActivity(intent);
                }
            } else {
                Model.getInstance().getSettings().setCheckoutPdfPrint(false);
            }
            // Mirrors the PDF branch for a PNG rendering of the invoice.
            if (image != null && image.isChecked()) {
                Model.getInstance().getSettings().setCheckoutImagePrint(true);
                Bitmap bm = InvoiceImage.drawInvoice(invoice);
                File img = Services.getInstance().savePrivateImage(bm, inr, folder);
                Services.getInstance().saveSharedImage(this, bm, inr);
                if (img != null) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.setDataAndType(GenericFileProvider.getUriForFile(this, "at.garlavia.tshop.fileprovider", img), "image/png");
                    startActivity(intent);
                }
            } else {
                Model.getInstance().getSettings().setCheckoutImagePrint(false);
            }
        } catch (Exception e) {
            Log.d("TabShop", "Open pdf", e);
        }

        // Starts one print task per configured copy. Example: a multiply setting of 2 queues two
        // PrintAsyncTask runs for the same invoice.
        if (print.isChecked()) {
            Model.getInstance().getSettings().setCheckoutPrint(true);
            for (int i = 0; i < Model.getInstance().getSettings().getInvoicePrintMultiply(); i++) {
                PrintAsyncTask pat = new PrintAsyncTask();
                pat.execute(invoice);
            }
        } else
            Model.getInstance().getSettings().setCheckoutPrint(false);

        // Credit customer account?
        if (mIsAccountCreditPurchase && mCustomerAccount != null) {
            // Adds the invoice total to the account balance. Example: a balance of 10.00 and a
            // total of 4.50 store 14.50.
            mCustomerAccount.setBalance(mCustomerAccount.getBalance().add(invoice.getTotal()));
            CustomerAccounts.getInstance().updateCustomerAccount(this, mCustomerAccount);
        }

        // Credit customer account for Invoice?
        if (!Model.getInstance().getActualPositionList().isEmpty() && Model.getInstance().getActualPositionList().get(0) instanceof InvoicePositionRestored) {
            // When the cart came from a restored invoice, the account of its first position is
            // credited with the total. This check must run before clearCart empties the position
            // list.
            CustomerAccount customerAccount = ((InvoicePositionRestored)Model.getInstance().getActualPositionList().get(0)).getCustomerAccount();
            customerAccount.setBalance(customerAccount.getBalance().add(invoice.getTotal()));
            CustomerAccounts.getInstance().updateCustomerAccount(this, customerAccount);
        }

        // The cart is cleared and split mode left only after the invoice and all outputs have used
        // the positions.
        Model.getInstance().clearCart();
        Model.getInstance().setIsInSplitMode(false);

        // Advances the call number for the next invoice when call numbers are printed on invoices.
        if (Model.getInstance().getSettings().isPrintCallNumberOnInvoice())
            Model.getInstance().getSettings().increaseCallNumber();

        finish();
    }

    private Invoice createInvoice() {
        // The customer comes from the current text fields, including fields hidden by an unchecked
        // customer box.
        Customer c = new Customer(customerName.getText().toString(), customerAdr.getText().toString(), customerEmail.getText().toString());
        String placeName;
        try {
            // The place name is the table name at the model's current index. An index outside the
            // list gives an empty name.
            placeName = Model.getInstance().getSettings().getTableNames().get(Model.getInstance().getIndex());
        } catch (IndexOutOfBoundsException ex) {
            placeName = "";
        }

        Invoice in;

        if (Model.getInstance().isInSplitMode())
            in = new Invoice(Model.getInstance().getNextInvoiceNumber(), new Date(), placeName, Model.getInstance().getSplitedPositions(), c, UserSettings.getInstance().getActualUserName());
        else
            in = new Invoice(Model.getInstance().getNextInvoiceNumber(), new Date(), placeName, Model.getInstance().getPositions(), c, UserSettings.getInstance().getActualUserName());

        // The account may be null when none was selected or passed in.
        in.setCustomerAccount(mCustomerAccount);

        return in;
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // Only successful results are acted on. Cancelled results just log something for the
        // contact picker and PayPal codes.
        if (resultCode == Activity.RESULT_OK) {
            switch (reqCode) {
                case (CONTACT_PICKER_RESULT):
                    if (data != null && data.getData() != null) {
                        Uri contactData = data.getData();
                        retrieveContactData(contactData);
                    }
                    break;
                case (STRIPE_REQUEST_RESULT): {
                    // Stripe must return extras. Only a true "success" flag stores the invoice;
                    // otherwise the attempt stays open.
                    if (Objects.requireNonNull(data.getExtras()).getBoolean("success")) {
                        checkoutStatus = Invoice.CHECKOUT_STATUS_CHARGED;
                        storeAndFinishInvoice();
                    }
                }
                break;
                case (SUMUP_CHECKOUT_REQ):
                    // Any RESULT_OK from SumUp counts as charged.
                    checkoutStatus = Invoice.CHECKOUT_STATUS_CHARGED;
                    storeAndFinishInvoice();
                    break;
            }
        } else {
            if (reqCode == CONTACT_PICKER_RESULT) {
                Log.d("TabShop", "Picking a Contact failed!");
            } else if (reqCode == PAYPAL_RESULT) {
                Log.d("TabShop", "PayPal Canceled");
            }
        }
    }

    /**
     * Reads the picked contact's display name, first e-mail and first formatted postal address.
     * Missing columns or rows leave empty strings, and any exception is only logged. The three
     * fields are then overwritten with whatever was found, so a lookup that finds nothing blanks
     * them.
     */
    private void retrieveContactData(Uri contactUri) {
        String name = "";
        String adr = "";
        String email = "";

        try {
            ContentResolver cr = getContentResolver();

            Cursor cur = cr.query(contactUri, null, null, null, null);
            if (cur != null && cur.moveToFirst()) {
                int nameI = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                if (nameI != -1) name = cur.getString(nameI);

                // E-mail and postal rows live in the contact's data subdirectory, where they are
                // selected by their MIME type.
                Uri uri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);

                String selectionClause = ContactsContract.CommonDataKinds.Email.MIMETYPE + " = ?";
                String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE};
                Cursor emailCur = cr.query(uri, null, selectionClause, selectionArgs, null);
                if (emailCur != null) {
                    if (emailCur.moveToFirst()) {
                        int emailI = emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
                        if (emailI != -1)
                            email = emailCur.getString(emailI);
                    }
                    emailCur.close();
                }

                selectionClause = ContactsContract.CommonDataKinds.StructuredPostal.MIMETYPE + " = ?";
                selectionArgs = new String[]{ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
                Cursor adrCur = cr.query(uri, null, selectionClause, selectionArgs, null);
                if (adrCur != null) {
                    if (adrCur.moveToFirst()) {
                        int adrI = adrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS);
                        if (adrI != -1)
                            adr = adrCur.getString(adrI);
                    }
                    adrCur.close();
                }
                cur.close();
            }
        } catch (Exception ex) {
            Monitoring.getInstance().logExceptionFile(ex);
        }

        customerName.setText(name);
        customerAdr.setText(adr);
        customerEmail.setText(email);
    }

    /**
     * Returns CHECKOUT_STATUS_INVOICE, so the invoice is stored at once with that status instead
     * of finished.
     */
    private int startInvoiceCheckoutProcess() {
        return Invoice.CHECKOUT_STATUS_INVOICE;
    }

    /**
     * Check payments are accepted without further steps and stored as finished.
     */
    private int startCheckCheckoutProcess() {
        return Invoice.CHECKOUT_STATUS_FINISHED;
    }

    /**
     * Finished only when the given cash covers the total, for example 20 against 12.50; 10 against
     * 12.50 stays open.
     */
    private int startCashCheckoutProcess() {
        if (given.compareTo(total) >= 0)
            return Invoice.CHECKOUT_STATUS_FINISHED;

        return Invoice.CHECKOUT_STATUS_OPEN;
    }

    /**
     * Builds the invoice JSON embedded in the PayPal Here URL, taking the currency code from the
     * currency symbol setting. Each position becomes one item of quantity 1 priced at the position
     * total, with the quantity put into the name; 3 coffees totalling 7.50 become "3 Coffee" at
     * 7.50. A JSONException yields an empty string.
     */
    private String createPayPalHereJSON() {
        try {
            JSONObject j = new JSONObject();
            j.put("paymentTerms", "DueOnReceipt");
            j.put("discountPercent", "0");
            j.put("currencyCode", Model.getInstance().getSettings().getCurrencySymbol());
            j.put("number", Long.toString(invoice.getInvoiceNr()));
            j.put("merchantEmail", Model.getInstance().getSettings().getPaypalAccount());
            j.put("payerEmail", "");
            JSONArray ja = new JSONArray();
            for (InvoicePosition ip : invoice.getPositions()) {
                JSONObject jip = new JSONObject();
                jip.put("name", ip.getQty() + " " + ip.getPosTitle());
                jip.put("description", ip.getPosTitle());
                jip.put("quantity", "1");
                jip.put("unitPrice", ip.getTotal());
                ja.put(jip);
            }
            JSONObject jil = new JSONObject();
            jil.put("item", ja);
            j.put("itemList", jil);
            Log.d("TabShop", j.toString());
            return j.toString();
        } catch (JSONException ex) {
            return "";
        }
    }

    private int startPayPalHereCheckoutProcess() {
        // The braces in the return URL are left as written. The whole return URL is
        // percent-encoded into the returnUrl slot and the encoded JSON into the invoice slot. The
        // status stays open; completion comes through onNewIntent and handlePassedData.
        String base = "paypalhere://takePayment?returnUrl={returnUrl}&invoice={inv}";
        String url = "paypalherereturn://paymentResult/{result}?Type={Type}&InvoiceId={InvoiceId}&Tip={Tip}&Email={Email}&TxId={TxId}";

        try {
            url = URLEncoder.encode(url);
            base = base.replace("{returnUrl}", url);
            base = base.replace("{inv}", URLEncoder.encode(createPayPalHereJSON()));
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(base));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Install the PayPal Here app!", Toast.LENGTH_LONG).show();
        }
        return Invoice.CHECKOUT_STATUS_OPEN;
    }

    /**
     * Writes the Bitcoin QR code as the invoice number plus "_bitcoin.png" into the files
     * location, then opens it through the FileProvider. The result is finished even when writing
     * or viewing fails, since errors are only logged.
     */
    private int startBitcoinCheckoutProcess() {
        try {
            File folder = new File(Model.getInstance().getSettings().getFileslocation());
            File img = new File(folder, invoice.getInvoiceNr() + "_bitcoin.png");
            FileOutputStream fos = new FileOutputStream(img);
            Bitmap bm = BitcoinUtils.generateBitcoinQR(invoice);
            bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setDataAndType(GenericFileProvider.getUriForFile(this, "at.garlavia.tshop.fileprovider", img), "image/png");
            startActivity(intent);
        } catch (Exception e) {
            Monitoring.getInstance().logExceptionFile(e);
        }

        return Invoice.CHECKOUT_STATUS_FINISHED;
    }

    /**
     * Shows the UPI QR code and the formatted total in a dialog built in code. OK stores the
     * invoice as finished; Cancel leaves it open. The method itself returns open, so
     * startCheckoutProcess stores nothing yet.
     */
    private int startUnifiedPaymentInterfaceCheckoutProcess() {
        try {
            Bitmap bm = UnifiedPaymentInterfaceUtils.generateQR(invoice);
            NumberFormat df = Model.getInstance().getSettings().getNumberFormatter();
            String totalAmount = df.format(invoice.getTotal()) + " " + Model.getInstance().getSettings().getCurrencySymbol();

            int padding = 40;
            LinearLayout dialogLayout = new LinearLayout(this);
            dialogLayout.setOrientation(LinearLayout.VERTICAL);
            dialogLayout.setPadding(padding, padding, padding, padding);
            dialogLayout.setGravity(android.view.Gravity.CENTER);

            TextView scanTitle = new TextView(this);
            scanTitle.setText(R.string.please_scan_to_pay);
            scanTitle.setTextSize(18);
            scanTitle.setPadding(0, 0, 0, 20);
            scanTitle.setGravity(android.view.Gravity.CENTER);
            dialogLayout.addView(scanTitle);

            ImageView qrImage = new ImageView(this);
            qrImage.setImageBitmap(bm);
            // The QR image is fixed at 600 by 600 pixels.
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(600, 600);
            qrImage.setLayoutParams(imageParams);
            dialogLayout.addView(qrImage);

            TextView amountText = new TextView(this);
            amountText.setText(totalAmount);
            amountText.setTextSize(22);
            amountText.setTypeface(null, android.graphics.Typeface.BOLD);
            amountText.setPadding(0, 20, 0, 0);
            amountText.setGravity(android.view.Gravity.CENTER);
            dialogLayout.addView(amountText);

            AlertDialog.Builder paymentDialog = new AlertDialog.Builder(
                    new ContextThemeWrapper(this, R.style.AlertDialogCustom));
            paymentDialog.setView(dialogLayout);

            paymentDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkoutStatus = Invoice.CHECKOUT_STATUS_FINISHED;
                    storeAndFinishInvoice();
                    dialog.dismiss();
                }
            });

            paymentDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkoutStatus = Invoice.CHECKOUT_STATUS_OPEN;
                    dialog.dismiss();
                }
            });

            paymentDialog.show();
        } catch (Exception e) {
            Monitoring.getInstance().logExceptionFile(e);
            Toast.makeText(this, "Error generating UPI QR", Toast.LENGTH_SHORT).show();
        }

        return Invoice.CHECKOUT_STATUS_OPEN;
    }

    /**
     * Cash cards are settled outside the app, so the invoice is stored as finished at once.
     */
    private int startCashCardCheckoutProcess() {
        return Invoice.CHECKOUT_STATUS_FINISHED;
    }

    /**
     * Card payments are taken outside the app and stored as finished immediately.
     */
    private int startCreditCardCheckoutProcess() {
        return Invoice.CHECKOUT_STATUS_FINISHED;
    }

    /**
     * Passes invoice number, total, tax and customer data from the invoice as string extras. The
     * outcome arrives in onActivityResult under STRIPE_REQUEST_RESULT, so the attempt stays open
     * until then.
     */
    private int startStripeCheckoutProcess() {
        try {
            Intent myIntent = new Intent(getApplicationContext(), StripeCheckoutActivity.class);
            myIntent.putExtra("invoiceNr", Long.toString(invoice.getInvoiceNr()));
            myIntent.putExtra("total", invoice.getTotal().toString());
            myIntent.putExtra("tax", invoice.getTax().toString());
            myIntent.putExtra("customerName", invoice.getCustomer().getName());
            myIntent.putExtra("customerAddress", invoice.getCustomer().getAddress());
            myIntent.putExtra("customerEmail", invoice.getCustomer().getEmail());

            startActivityForResult(myIntent, STRIPE_REQUEST_RESULT);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(this, "Stripe activity not found!", Toast.LENGTH_SHORT).show();
        }

        return Invoice.CHECKOUT_STATUS_OPEN;
    }

    /**
     * Needs a non-empty merchant account, partner id and MD5 secret, plus a shop name of at least
     * three characters. Each missing setting shows a message and leaves the attempt open.
     */
    private int startAliPayCheckoutProcess() {
        if (Model.getInstance().getSettings().getAlipayMerchantAccount() == null ||
                Model.getInstance().getSettings().getAlipayPartnerId() == null ||
                Model.getInstance().getSettings().getAlipaySecretMd5() == null ||
                Model.getInstance().getSettings().getAlipayMerchantAccount().length() < 1 ||
                Model.getInstance().getSettings().getAlipayPartnerId().length() < 1 ||
                Model.getInstance().getSettings().getAlipaySecretMd5().length() < 1) {
            Toast.makeText(this, "AliPay is not configured!", Toast.LENGTH_LONG).show();
            return Invoice.CHECKOUT_STATUS_OPEN;
        }
        if (Model.getInstance().getSettings().getShopName() == null ||
                Model.getInstance().getSettings().getShopName().length() < 3) {
            Toast.makeText(this, "Configure the shop name in settings!", Toast.LENGTH_LONG).show();
            return Invoice.CHECKOUT_STATUS_OPEN;
        }

        // The currency setting is upper-cased and must be one of the listed codes; any other
        // currency shows a message and charges nothing.
        String cur = Model.getInstance().getSettings().getCurrencySymbol().toUpperCase();
        if (cur.equals("USD") || cur.equals("EUR") || cur.equals("GBP") || cur.equals("HKD") || cur.equals("CHF") ||
                cur.equals("SGD") || cur.equals("JPY") || cur.equals("CAD") || cur.equals("AUD") || cur.equals("SEK") ||
                cur.equals("SEC") || cur.equals("DKK") || cur.equals("NOK") || cur.equals("NZD") || cur.equals("KRW") ||
                cur.equals("THB") || cur.equals("MYR") || cur.equals("IDR")) {
            try {
                // Subject and trade number use the invoice number. The builder's
                // IllegalArgumentException for bad settings is caught below and shown as a
                // message.
                final AliPayMerchantPayment payment = new AliPayMerchantPayment.Builder(
                        Model.getInstance().getSettings().getAlipayMerchantAccount(),
                        Model.getInstance().getSettings().getAlipayPartnerId(),
                        Model.getInstance().getSettings().getAlipaySecretMd5())
                        .currency(cur).subject(Model.getInstance().getSettings().getShopName() + " " + Long.toString(invoice.getInvoiceNr()))
                        .tradeNumber(Long.toString(invoice.getInvoiceNr()))
                        .transactionCurrency(cur)
                        .total(invoice.getTotal())
                        .terminalId(Model.getInstance().getSettings().getPos_id())
                        .secondaryMerchantName(Model.getInstance().getSettings().getShopName())
                        .secondaryMerchantId(Model.getInstance().getSettings().getAlipaySecondaryMerchantId())
                        .secondaryMerchantIndustry(Model.getInstance().getSettings().getAlipaySecondaryMerchantIndustry())
                        .storeId(Model.getInstance().getSettings().getAlipayStoreId())
                        .storeName(Model.getInstance().getSettings().getShopName()).build();

                // The charge task requests a payment QR code. On success a dialog shows the code
                // and a status query starts; on failure the message is shown and the attempt stays
                // open.
                AliPayMerchantQRChargeTask qrChargeTask = new AliPayMerchantQRChargeTask(CheckoutActivity.this, new
                        AliPayMerchantPaymentQRCodeReceiver() {
                            @Override
                            public void success(String qrCode, Bitmap qrCodeImageBitmap) {
                                AlertDialog.Builder paymentDialog = new AlertDialog.Builder(
                                        new ContextThemeWrapper(CheckoutActivity.this, R.style.AlertDialogCustom));

                                paymentDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        checkoutStatus = Invoice.CHECKOUT_STATUS_FINISHED;
                                        storeAndFinishInvoice();
                                        dialog.dismiss();
                                    }
                                });

                                paymentDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        checkoutStatus = Invoice.CHECKOUT_STATUS_OPEN;
                                        dialog.dismiss();
                                    }
                                });


                                View dialogView = getLayoutInflater().inflate(R.layout.alipaydialog, null);
                                ImageView qrImageView = (ImageView)dialogView.findViewById(R.id.qrimage);
                                qrImageView.setImageBitmap(qrCodeImageBitmap);
                                qrImageView.refreshDrawableState();

                                paymentDialog.setView(dialogView);
                                paymentDialog.show();
                                // A positive status finishes the invoice without the cashier
                                // pressing OK. If OK is also pressed, the isFinishing check in
                                // storeAndFinishInvoice prevents a second store.
                                AliPayTransactionQueryTask queryTask = new AliPayTransactionQueryTask(new AliPayTransactionStatusReceiver() {
                                    @Override
                                    public void status(boolean ok) {
                                        if (ok) {
                                            finishAliPayInvoice();
                                        }
                                    }
                                }, payment);
                                queryTask.execute();
                            }

                            @Override
                            public void failed(String message) {
                                Toast.makeText(CheckoutActivity.this, message, Toast.LENGTH_LONG).show();
                            }
                        }, payment);
                try {
                    qrChargeTask.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (IllegalArgumentException e) {
                Toast.makeText(this, "AliPay settings not correct!", Toast.LENGTH_LONG).show();
            }
            // Every AliPay path returns open. Storing happens only from the dialog button or the
            // status query.
            return Invoice.CHECKOUT_STATUS_OPEN;
        } else
            Toast.makeText(this, "Currency not supported by AliPay!", Toast.LENGTH_LONG).show();

        return Invoice.CHECKOUT_STATUS_OPEN;
    }

    /**
     * Called by the AliPay status callback; marks the invoice finished and runs the common
     * store-and-close step.
     */
    protected void finishAliPayInvoice() {
        checkoutStatus = Invoice.CHECKOUT_STATUS_FINISHED;
        storeAndFinishInvoice();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
