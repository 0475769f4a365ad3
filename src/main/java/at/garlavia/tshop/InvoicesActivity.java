/*
 * Lists stored invoices for a date range, optionally only those of one customer account, and lets
 * the user act on the invoices selected in the list: PDF, image, print, email, QR image, cancel,
 * refund, manual sync, delete, or CSV export of the whole range. The list pages through the
 * invoice database 100 rows at a time as the user scrolls. The range buttons, reloadInvoices and
 * LoadInvoicesAsyncTask share the fields calfromdate, caltodate, offs, allLoaded and isloading,
 * plus the invoice list held by Model that the adapter displays. For that reason a range change
 * clears that list and resets paging before the first page is loaded again. Each action reads its
 * invoices from the adapter's current selection, and the sync and CSV tasks show a progress dialog
 * that onPostExecute closes only while the activity is still alive.
 */
package at.garlavia.tshop;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.garlavia.tshop.bitcoin.BitcoinUtils;
import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.model.Customer;
import at.garlavia.tshop.model.CustomerAccount;
import at.garlavia.tshop.model.CustomerAccounts;
import at.garlavia.tshop.model.GoogleSheetsSyncSettings;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePosition;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Services;
import at.garlavia.tshop.model.SyncSettings;
import at.garlavia.tshop.model.UserSettings;
import at.garlavia.tshop.persist.InvoiceDataSource;
import at.garlavia.tshop.print.InvoiceImage;
import at.garlavia.tshop.print.PrintAsyncTask;
import at.garlavia.tshop.sync.HTTPServerSync;
import at.garlavia.tshop.sync.googlespreadsheet.v4.InvoiceSync;
import at.garlavia.tshop.ui.InvoiceListAdapter;
import at.garlavia.tshop.utils.RequestActivityPermission;

import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class InvoicesActivity extends AppCompatActivity
{
    /**
     * True while a page load is pending or running; the scroll listener starts no new load while
     * it is set.
     */
    private boolean isloading              = false;
    /**
     * Set once a page returns fewer than 100 rows; it stops scroll-triggered loads until a range
     * change resets it.
     */
    private boolean allLoaded              = false;
    /**
     * Database offset of the next page. It advances by the raw page size before customer
     * filtering, so filtered-out rows still count towards paging.
     */
    private int     offs                   = 0;
    /**
     * The short date style in the configured locale.
     */
    final            DateFormat df               = DateFormat.getDateInstance(DateFormat.SHORT, Model.getInstance().getSettings().getLocale());

    /**
     * Start of the range. onCreate sets it to one month before now, and the date picker sets it to
     * 00:00 of the chosen day. The click listeners read it, which works because onCreate assigns
     * it before any click can be delivered.
     */
    private Calendar calfromdate;
    /**
     * End of the range. It starts at the current time, and the date picker sets it to 23:59 of the
     * chosen day so that most of that day falls in range.
     */
    private Calendar caltodate;
    /**
     * True only when the activity was started with a CUSTOMER_ACCOUNT_ID extra; it is then handed
     * to every load and export task.
     */
    private boolean filterByCustomer = false;
    /**
     * Looked up in CustomerAccounts.ITEM_MAP. If the id is not in the map this stays null, and the
     * filtering code then keeps no invoice at all because it requires a non-null account.
     */
    private CustomerAccount mCustomerAccount;

    /**
     * Wraps the invoice list held by Model, so the display changes by clearing or adding to that
     * list and then calling notifyDataSetChanged.
     */
    private InvoiceListAdapter adapter;

    /**
     * Sets up the toolbar, reads the customer filter, wires the two date buttons and the
     * endless-scroll listener, then sets the default range and starts loading the first page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_invoices);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Utils.setTitle(this);

        // The storage permission check runs only on API level S and above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            RequestActivityPermission.verifyStoragePermissions(this);
        }

        // Clears invoices left in Model from an earlier visit, so the list and the zero offset
        // start out in step.
        Model.getInstance().getInvoices().clear();

        // hasExtra is checked first, so the default of 0 passed to getIntExtra is not what selects
        // the account when the extra is present as an int.
        if (this.getIntent().hasExtra("CUSTOMER_ACCOUNT_ID"))
        {
            mCustomerAccount = CustomerAccounts.ITEM_MAP.get(this.getIntent().getIntExtra("CUSTOMER_ACCOUNT_ID",0));
            filterByCustomer = true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            RequestActivityPermission.verifyStoragePermissions(this);
        }

        Model.getInstance().getInvoices().clear();

        // Opens a date picker seeded with the current start date; choosing a date restarts the
        // list for the new range.
        Button btnFrom = (Button) findViewById(R.id.fromDateButton);
        btnFrom.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                DatePickerDialog dialog;
                dialog = new DatePickerDialog(InvoicesActivity.this, new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth)
                    {
                        // DatePicker reports months zero-based, the same as Calendar, so the value
                        // is passed on unchanged; picking March gives month 2.
                        calfromdate.set(Calendar.YEAR, year);
                        calfromdate.set(Calendar.MONTH, month);
                        calfromdate.set(Calendar.DATE, dayOfMonth);
                        // Midnight, so invoices from the whole first day fall in range.
                        calfromdate.set(Calendar.HOUR_OF_DAY, 0);
                        calfromdate.set(Calendar.MINUTE, 0);

                        // reloadInvoices repeats these resets. It also cancels any running load
                        // and then starts the first page of the new range.
                        Model.getInstance().getInvoices().clear();
                        offs = 0;
                        allLoaded = false;
                        adapter.notifyDataSetChanged();
                        updateTimeperiod();
                        reloadInvoices();
                    }
                }, calfromdate.get(Calendar.YEAR), calfromdate.get(Calendar.MONTH), calfromdate.get(Calendar.DATE));

                dialog.show();
            }
        });
        Button btnTo = (Button) findViewById(R.id.toDateButton);
        btnTo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                DatePickerDialog dialog;
                dialog = new DatePickerDialog(InvoicesActivity.this, new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth)
                    {
                        // Same steps as the start date, applied to the end of the range.
                        caltodate.set(Calendar.YEAR, year);
                        caltodate.set(Calendar.MONTH, month);
                        caltodate.set(Calendar.DATE, dayOfMonth);
                        // Set to 23:59 so invoices made later on the chosen day are still
                        // included.
                        caltodate.set(Calendar.HOUR_OF_DAY, 23);
                        caltodate.set(Calendar.MINUTE, 59);

                        Model.getInstance().getInvoices().clear();
                        offs = 0;
                        allLoaded = false;
                        adapter.notifyDataSetChanged();
                        updateTimeperiod();
                        reloadInvoices();
                    }
                }, caltodate.get(Calendar.YEAR), caltodate.get(Calendar.MONTH), caltodate.get(Calendar.DATE));


                dialog.show();
            }
        });


        // The adapter must exist before any date or scroll callback runs, because those callbacks
        // call notifyDataSetChanged on it.
        RecyclerView recyclerView = (RecyclerView) findViewById(at.garlavia.tshop.R.id.invoicesRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new InvoiceListAdapter(Model.getInstance().getInvoices());
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy)
            {
                LinearLayoutManager llm = (LinearLayoutManager)view.getLayoutManager();

                if (!isloading && !allLoaded)
                {
                    // Loads the next page once the last visible row is within 5 of the end. With
                    // 100 rows loaded, last visible position 95 satisfies 95 >= 95, and offsets
                    // 100 to 199 are requested.
                    if (llm != null && llm.findLastVisibleItemPosition() >= adapter.getItemCount() - 5)
                    {
                        // Stored in task so that reloadInvoices can cancel the newest load.
                        task = new LoadInvoicesAsyncTask(mCustomerAccount, filterByCustomer);
                        task.execute();
                    }
                }
            }
        });

        // Default range runs from the same time one month ago up to now, for example from the same
        // day of the previous month.
        offs = 0;
        calfromdate = GregorianCalendar.getInstance();
        calfromdate.add(Calendar.MONTH, -1);
        caltodate = GregorianCalendar.getInstance();

        // Shows the default range on the buttons before the first page arrives.
        updateTimeperiod();

        // First page load; later pages come only from the scroll listener or reloadInvoices.
        task = new LoadInvoicesAsyncTask(mCustomerAccount, filterByCustomer);
        task.execute();
    }


    /**
     * Writes both ends of the range onto the buttons in the locale's short date style. The null
     * check lets it skip quietly if either button is absent from the layout.
     */
    private void updateTimeperiod()
    {
        Button btnFrom = (Button) findViewById(R.id.fromDateButton);
        Button btnTo = (Button) findViewById(R.id.toDateButton);
        if (btnFrom != null && btnTo != null)
        {
            btnFrom.setText(df.format(calfromdate.getTime()));
            btnTo.setText(df.format(caltodate.getTime()));
        }
    }

    /**
     * The most recently started page load. Range changes cancel it so that a stale page is not
     * appended.
     */
    private LoadInvoicesAsyncTask task;

    /**
     * Restarts paging for a changed range. A cancelled AsyncTask gets onCancelled instead of
     * onPostExecute, so its collected rows never reach the list. Its background step also leaves
     * offs and allLoaded untouched once isCancelled is true.
     */
    private void reloadInvoices()
    {
        // New filter!
        // cancel loading invoices task, if not finished already
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED)
        {
            task.cancel(true);
        }
        // Cleared so the cancelled task cannot keep the scroll listener blocked.
        isloading = false;
        allLoaded = false;
        offs = 0;
        Model.getInstance().getInvoices().clear();
        adapter.notifyDataSetChanged();

        // load new invoices
        task = new LoadInvoicesAsyncTask(mCustomerAccount, filterByCustomer);
        task.execute();
    }

    /**
     * Shows every item as an action when there is room. Delete is visible only to users with admin
     * access.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_invoices, menu);
        for (int i = 0; i < menu.size(); i++)
        {
            menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        MenuItem deleteMenuItem = menu.findItem(R.id.menu_delete);
        if (deleteMenuItem != null)
        {
            deleteMenuItem.setVisible(UserSettings.getInstance().hasAdminAccess());
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Fetches one page at the current offset in the background; on the UI thread the page is
     * appended to the shared invoice list and the adapter notified.
     */
    public class LoadInvoicesAsyncTask extends AsyncTask<Void, Void, Void>
    {

        private ProgressDialog progressDialog;

        /**
         * The filter values are captured when the task is built. Unlike these, the range and offs
         * are read from the activity when the task runs.
         */
        private final boolean filterByCustomer;
        private final CustomerAccount ca;
        /**
         * Rows are collected on the background thread and appended to the shared list only in
         * onPostExecute, so that list is changed on the UI thread.
         */
        private final List<Invoice> loaded = new ArrayList<>();

        public LoadInvoicesAsyncTask(CustomerAccount ca, boolean filterByCustomer)
        {
            super();
            this.ca = ca;
            this.filterByCustomer = filterByCustomer;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Set before the background step starts, so a scroll event arriving in between cannot
            // start a second load.
            isloading = true;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            isloading = true;
            // Without a database no page is read. allLoaded stays false, so a later scroll may try
            // again.
            if (Model.getInstance().getInvoiceDatabase() != null)
            {
                // Requests up to 100 invoices in the range, starting at the current offset.
                List<Invoice> invoices = Model.getInstance().getInvoiceDatabase().getNextInvoicesBetween(calfromdate, caltodate, 100, offs);
                for (int i = 0; i < invoices.size(); i++)
                {
                    if (!filterByCustomer)
                    {
                        loaded.add(invoices.get(i));
                    }
                    else
                    {
                        // In filtered mode an invoice is kept only when its account id equals ca's
                        // id. A null invoice, a null invoice account or a null ca excludes it.
                        if (ca != null && invoices.get(i) != null && invoices.get(i).getCustomerAccount() != null
                                && invoices.get(i).getCustomerAccount().getId() == ca.getId())
                        {
                            loaded.add(invoices.get(i));
                        }
                    }
                }
                // A load cancelled for a new range leaves the new range's paging as it is.
                if (!isCancelled())
                {
                    // A short page marks the end. With offs at 200 and a page of 37 rows,
                    // allLoaded becomes true and offs becomes 237. A full page of exactly 100
                    // leaves allLoaded false, and the next load, returning 0 rows, sets it.
                    if (invoices.size() < 100)
                    {
                        allLoaded = true;
                    }
                    offs += invoices.size();
                }
            }
            else
            {
                isloading = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // Each collected row goes through Model.addInvoice, then the whole list is redrawn
            // once.
            for (Invoice invoice : loaded)
            {
                Model.getInstance().addInvoice(invoice);
            }
            adapter.notifyDataSetChanged();
            // Cleared only after the list has grown, so the next scroll check compares against the
            // new item count.
            isloading = false;
        }
    }

    /**
     * For each selected invoice, reuses or creates <invoiceNr>.pdf and opens a PDF viewer on it.
     * The directory is the configured files location, or else the app's external files directory,
     * or else its internal files directory.
     */
    private void printSelectedInvoicesAsPdf()
    {
        String path = Model.getInstance().getSettings().getFileslocation();
        if (path == null)
        {
            if (getApplicationContext().getExternalFilesDir(null) != null)
            {
                path = getApplicationContext().getExternalFilesDir(null).getPath();
            }
            else if (getApplicationContext().getFilesDir() != null)
            {
                path = getApplicationContext().getFilesDir().getPath();
            }
        }
        File dir = new File(path);

        List<Invoice> toPdf = adapter.getSelectedItems();
        for (int i = 0; i < toPdf.size(); i++)
        {
            try
            {
                Invoice inv = toPdf.get(i);
                // Services adds the extension to the name it is given.
                String filename = Long.toString(inv.getInvoiceNr());

                File pdf = new File(dir, filename + ".pdf");
                // An existing file is reused as it is, so a PDF is written only the first time for
                // each invoice number in that directory.
                if (!pdf.exists())
                {
                    // The private file returned here is the one handed to the viewer. A public
                    // copy is saved as well.
                    pdf = Services.getInstance().savePrivatePdf(inv, filename, dir);
                    Services.getInstance().savePublicPdf(this, inv, filename);
                }

                Intent target = new Intent();
                target.setAction(Intent.ACTION_VIEW);
                target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                target.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // The authority must match the FileProvider declared in the manifest, or
                // getUriForFile throws. That exception is logged and the next invoice is tried.
                Uri fileUri = GenericFileProvider.getUriForFile(this, "at.garlavia.tshop.fileprovider", pdf);
                target.setDataAndType(fileUri, "application/pdf");
                startActivity(target);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Monitoring.getInstance().logExceptionFile(e);
            }
            // Shown once per selected invoice, including invoices whose file or viewer failed.
            Toast.makeText(this, dir.getPath(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same flow as the PDF action but for <invoiceNr>.png. There is no directory fallback, so
     * nothing happens unless a files location is configured.
     */
    private void printSelectedInvoicesAsImage()
    {
        String path = Model.getInstance().getSettings().getFileslocation();
        if (path != null)
        {
            File dir = new File(path);

            List<Invoice> toImage = adapter.getSelectedItems();
            for (int i = 0; i < toImage.size(); i++)
            {
                try
                {
                    Invoice inv = toImage.get(i);
                    String filename = Long.toString(inv.getInvoiceNr());

                    File image = new File(dir, filename + ".png");
                    if (!image.exists())
                    {
                        // The invoice is drawn only when no image exists yet. The same bitmap is
                        // saved privately and as a shared copy.
                        Bitmap bm = InvoiceImage.drawInvoice(inv);
                        image = Services.getInstance().savePrivateImage(bm, filename, dir);
                        Services.getInstance().saveSharedImage(this, bm, filename);
                    }

                    Intent target = new Intent();
                    target.setAction(Intent.ACTION_VIEW);
                    target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    target.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Uri fileUri = GenericFileProvider.getUriForFile(this, "at.garlavia.tshop.fileprovider", image);
                    target.setDataAndType(fileUri, "image/png");
                    startActivity(target);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Monitoring.getInstance().logExceptionFile(e);
                }
                Toast.makeText(this, dir.getPath(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Starts one PrintAsyncTask per selected invoice, so each invoice is printed as a separate
     * task.
     */
    private void printSelectedInvoices()
    {
        List<Invoice> toPrint = adapter.getSelectedItems();
        for (int i = 0; i < toPrint.size(); i++)
        {
            PrintAsyncTask pat = new PrintAsyncTask();
            pat.execute(toPrint.get(i));
        }
    }

    /**
     * For each selected invoice, writes <invoiceNr>_bitcoin.png into the configured files
     * location, replacing any earlier file, and opens an image viewer. One try block wraps the
     * loop, so the first failure stops the remaining invoices.
     */
    private void showBitcoinQR()
    {
        try
        {
            List<Invoice> toPrint = adapter.getSelectedItems();
            for (int i = 0; i < toPrint.size(); i++)
            {
                File dir = new File(Model.getInstance().getSettings().getFileslocation());
                File file = new File(dir, toPrint.get(i).getInvoiceNr() + "_bitcoin.png");
                FileOutputStream out = new FileOutputStream(file);
                // The quality argument of 100 is ignored for PNG, which is lossless.
                BitcoinUtils.generateBitcoinQR(toPrint.get(i)).compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();

                Intent target = new Intent();
                target.setAction(Intent.ACTION_VIEW);
                target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                target.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Uri fileUri = GenericFileProvider.getUriForFile(this, "at.garlavia.tshop.fileprovider", file);
                target.setDataAndType(fileUri, "image/png");
                startActivity(target);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Monitoring.getInstance().logExceptionFile(e);
        }
    }

    /**
     * Marks each selected invoice with the storno status through Model.undoInvoice. Cancel and
     * refund lock the same class object, so their loops never interleave.
     */
    private void cancelSelectedInvoices()
    {
        synchronized (InvoicesActivity.class)
        {
            List<Invoice> toUndo = adapter.getSelectedItems();
            for (int i = 0; i < toUndo.size(); i++)
            {
                Invoice inv = toUndo.get(i);
                // 12 = storno
                Model.getInstance().undoInvoice(inv, Invoice.CHECKOUT_STATUS_STORNO);
            }
            // The selection is cleared so that a second tap does not apply the action to the same
            // invoices again.
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Passes the current selection; ManualSyncTask treats an empty selection as a request to sync
     * every out-of-sync invoice.
     */
    private void manualSyncSelectedInvoices()
    {
        List<Invoice> toSync = adapter.getSelectedItems();
        ManualSyncTask syncTask = new ManualSyncTask(toSync);
        syncTask.execute();
    }

    /**
     * Runs one manual sync in the background behind an indeterminate progress dialog.
     */
    private class ManualSyncTask extends AsyncTask<Void, Void, Void>
    {
        private ProgressDialog progressDialog;

        private final List<Invoice> invoices;

        public ManualSyncTask(final List<Invoice> invoices)
        {
            super();
            this.invoices = invoices;
        }

        @Override
        protected void onPreExecute()
        {
            //noinspection deprecation
            progressDialog = ProgressDialog.show(InvoicesActivity.this, "Sync", "Sync", true);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                List<Invoice> invoices = this.invoices;
                // Falls back to Model's out-of-sync invoices when nothing is selected.
                if (invoices == null || invoices.size() == 0)
                {
                    // if no invoices where selected, then check for all "out of sync" invoices!
                    invoices = Model.getInstance().getInvoicesOutOfSync();
                }
                // Spreadsheet sync takes precedence. HTTP sync runs only when spreadsheet sync is
                // off and sending is enabled; with both off nothing is synced.
                if (GoogleSheetsSyncSettings.getInstance().isSyncEnabled())
                {
                    InvoiceSync.syncGoogleSpreadsheet(InvoicesActivity.this, false, invoices);
                }
                else if (SyncSettings.getInstance().isSendSync())
                {
                    // The device's ANDROID_ID is passed to the HTTP sync along with the invoices.
                    String android_id = android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                    HTTPServerSync.syncInvoices(invoices, android_id);
                }
            }
            catch (Exception e)
            {
                // Failures are logged only. onPostExecute still runs and closes the dialog.
                Monitoring.getInstance().logExceptionFile(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // Dismissing only while the activity is alive avoids touching a dialog whose window
            // has already gone.
            if (!InvoicesActivity.this.isFinishing() && !InvoicesActivity.this.isDestroyed())
            {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Same as cancel, but sets the refund status.
     */
    private void refundSelectedInvoices()
    {
        synchronized (InvoicesActivity.class)
        {
            List<Invoice> toUndo = adapter.getSelectedItems();
            for (int i = 0; i < toUndo.size(); i++)
            {
                Invoice inv = toUndo.get(i);
                // 11 = refund
                Model.getInstance().undoInvoice(inv, Invoice.CHECKOUT_STATUS_REFUND);
            }
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens one email chooser per selected invoice. Each has the customer as recipient, a subject
     * of shop name, space, invoice title and number (shop "Cafe", title "Invoice", number 42 gives
     * "Cafe Invoice42"), an HTML body, and the invoice PDF attached.
     */
    private void emailSelectedInvoices()
    {
        try
        {
            List<Invoice> toMail = adapter.getSelectedItems();
            for (int i = 0; i < toMail.size(); i++)
            {
                Invoice invoice = toMail.get(i);
                String subject = Model.getInstance().getSettings().getShopName() + ' ' + Model.getInstance().getSettings().getInvoiceTitle() + invoice.getInvoiceNr();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/html");
                // An invoice without a customer throws here, and the outer catch then ends the
                // loop for the remaining invoices.
                String[] receivers = {invoice.getCustomer().getEmail()};
                intent.putExtra(Intent.EXTRA_EMAIL, receivers);
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);

                // The invoice text is built with <br/> line breaks so that Html.fromHtml renders
                // one line per entry.
                intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(PrintAsyncTask.getInvoiceStr(invoice, "<br/>")));

                String path = Model.getInstance().getSettings().getFileslocation();
                File dir = new File(path);
                String filename = Long.toString(invoice.getInvoiceNr());

                File pdf = new File(dir, filename + ".pdf");
                // As with the PDF action, an existing PDF is reused; here the configured files
                // location is used without a fallback.
                if (!pdf.exists())
                {
                    pdf = Services.getInstance().savePrivatePdf(invoice, filename, dir);
                    Services.getInstance().savePublicPdf(this, invoice, filename);
                }

                Uri fileUri = null;
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                fileUri = GenericFileProvider.getUriForFile(this, "at.garlavia.tshop.fileprovider", pdf);
                // setDataAndType replaces the text/html type set earlier with application/pdf; the
                // same URI is also attached as EXTRA_STREAM.
                intent.setDataAndType(fileUri, "application/pdf");
                intent.putExtra(Intent.EXTRA_STREAM, fileUri);

                try
                {
                    // A device with no app for the intent gets a short toast instead of an
                    // exception.
                    startActivity(Intent.createChooser(intent, getResources().getString(R.string.email)));
                }
                catch (ActivityNotFoundException ex)
                {
                    Toast.makeText(this, getResources().getString(R.string.no_email_client_installed), Toast.LENGTH_SHORT).show();
                }
            }
        }
        catch (Exception e)
        {
            Monitoring.getInstance().logExceptionFile(e);
        }
    }

    /**
     * Removes each selected invoice through Model.deleteInvoice; the menu shows this action only
     * to admin users.
     */
    private void deleteSelectedInvoices()
    {
        try
        {
            List<Invoice> toDelete = adapter.getSelectedItems();
            for (int i = 0; i < toDelete.size(); i++)
            {
                Invoice inv = toDelete.get(i);
                Model.getInstance().deleteInvoice(inv);
            }
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
        catch (Exception e)
        {
            Monitoring.getInstance().logExceptionFile(e);
        }
    }

    /**
     * Writes every invoice in the range, one CSV row per invoice position, to invoices.csv in the
     * files location, then offers the file to a sharing app.
     */
    private class ExportCSV extends AsyncTask<Void, Void, Void>
    {
        private InvoiceDataSource db;
        /**
         * These hold the same Calendar objects the activity uses for its range, because the
         * constructor stores the references it receives.
         */
        private Calendar from;
        private Calendar to;
        private CustomerAccount mCustomerAccount;
        private boolean         filterByCustomer;
        private ProgressDialog progressDialog;


        public ExportCSV(Calendar from, Calendar to, CustomerAccount customerAccount, boolean filterByCustomer)
        {
            this.from = from;
            this.to = to;
            this.filterByCustomer = filterByCustomer;
            this.mCustomerAccount = customerAccount;
        }

        @Override
        protected void onPreExecute()
        {

            //noinspection deprecation
            progressDialog = ProgressDialog.show(InvoicesActivity.this, getResources().getString(R.string.exporting_csv), getResources().getString(R.string.exporting_csv), true);
            // Fetched on the UI thread before the background step runs.
            db = Model.getInstance().getInvoiceDatabase();
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            try
            {
                String path = Model.getInstance().getSettings().getFileslocation();
                File dir = path == null ? null : new File(path);
                // Without a set, usable directory no file is written. Returning here still runs
                // onPostExecute, so the progress dialog closes.
                if (dir == null || !dir.isDirectory())
                {
                    // toasts must be shown on the UI thread
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(getBaseContext(), getBaseContext().getResources().getText(R.string.set_file_storage_directory_warning), Toast.LENGTH_LONG).show();
                        }
                    });
                    return null;
                }
                File file = new File(dir, "invoices.csv");

                // createNewFile does nothing if the file already exists. Opening the
                // FileOutputStream truncates it, so each export replaces the previous file.
                file.createNewFile();
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                // byte order mark (BOM) for UTF-8 encoding
                fileOutputStream.write((byte) 0xEF);
                fileOutputStream.write((byte) 0xBB);
                fileOutputStream.write((byte) 0xBF);

                // No charset is given, so the platform default is used, which on Android is UTF-8
                // and matches the mark written above.
                OutputStreamWriter out = new OutputStreamWriter(fileOutputStream);
                out.write("sep=,\n"); // separator hint for spreadsheet programs

                CSVWriter csvWriter = new CSVWriter(out, ',', '"');
                // 19 column names split on '#'. posdata is sized from this array, so its indexes 0
                // to 18 line up with these headers.
                String columns = "date#verification#invoiceNr#posid#customerName#customerAdr#customerEmail#productid#producttitle#tablename#qty#subtotal#discount#tax#taxident#total#checkouttype#checkoutstatus#user";
                String[] data = columns.split("#");

                csvWriter.writeNext(data);

                // A local offset, separate from the list's paging. The loop ends at the first
                // empty page, and offs advances by raw page size, including rows skipped by the
                // filter.
                int offs = 0;
                List<Invoice> invoices = db.getNextInvoicesBetween(from, to, 100, offs);
                while (invoices.size() > 0)
                {
                    offs += invoices.size();
                    for (int i = 0; i < invoices.size(); i++)
                    {
                        // Same customer rule as the list: in filtered mode, rows without a
                        // matching account are skipped.
                        if (filterByCustomer && (mCustomerAccount == null || invoices.get(i) == null || invoices.get(i).getCustomerAccount() == null
                                || invoices.get(i).getCustomerAccount().getId() != mCustomerAccount.getId()))
                        {
                            continue;
                        }

                        Invoice inv = invoices.get(i);
                        Customer cus = inv.getCustomer();
                        List<InvoicePosition> positions = inv.getPositions();
                        // Allocated once per invoice and reused for each of its positions.
                        // Customer and user columns are filled only when those values exist.
                        String[] posdata = new String[data.length];
                        for (int j = 0; j < positions.size(); j++)
                        {
                            InvoicePosition pos = positions.get(j);
                            posdata[0] = inv.getDate().toString();
                            // UNKNOWN when no checksum was stored; otherwise wasManipulated
                            // decides between MANIPULATED and VERIFIED.
                            if (inv.getPersistedChecksumHash() == null)
                            {
                                posdata[1] = "UNKNOWN";
                            }
                            else if (inv.wasManipulated())
                            {
                                posdata[1] = "MANIPULATED";
                            }
                            else
                            {
                                posdata[1] = "VERIFIED";
                            }
                            posdata[2] = Long.toString(inv.getInvoiceNr());
                            // The pos id comes from the settings, so every row of one export
                            // carries the same value.
                            posdata[3] = Integer.toString(Model.getInstance().getSettings().getPos_id());
                            if (cus != null)
                            {
                                String wert = cus.getName();
                                if (wert != null)
                                {
                                    posdata[4] = wert;
                                }
                                else
                                {
                                    posdata[4] = "";
                                }
                                wert = cus.getAddress();
                                if (wert != null)
                                {
                                    posdata[5] = wert;
                                }
                                else
                                {
                                    posdata[5] = "";
                                }
                                wert = cus.getEmail();
                                if (wert != null)
                                {
                                    posdata[6] = wert;
                                }
                                else
                                {
                                    posdata[6] = "";
                                }
                            }
                            if (pos.getProduct() != null)
                            {
                                posdata[7] = pos.getProduct().getId();
                            }
                            else
                            {
                                posdata[7] = "-";
                            }
                            posdata[8] = pos.getPosTitle();
                            posdata[9] = inv.getTableName();

                            // Allows up to 4 fraction digits and forces none. With '.' as
                            // separator, 2.5 gives "2.5", 1.0 gives "1" and 0.33333 gives
                            // "0.3333".
                            NumberFormat numberFormatter = Model.getInstance().getSettings().getNumberFormatter();
                            numberFormatter.setMaximumFractionDigits(4);
                            numberFormatter.setMinimumFractionDigits(0);
                            posdata[10] = numberFormatter.format(pos.getQty());
                            posdata[11] = numberFormatter.format(pos.getSubtotal());
                            posdata[12] = numberFormatter.format(pos.getDiscount());
                            posdata[13] = numberFormatter.format(pos.getTax());
                            posdata[14] = pos.getTaxIdent();
                            posdata[15] = numberFormatter.format(pos.getTotal());
                            posdata[16] = Model.getInstance().getSettings().getPaymentName(inv.getCheckoutType());
                            // Any status code not listed is exported as OPEN.
                            switch (inv.getCheckoutStatus())
                            {
                            case Invoice.CHECKOUT_STATUS_CHARGED:
                                posdata[17] = "CHARGED";
                                break;
                            case Invoice.CHECKOUT_STATUS_FINISHED:
                                posdata[17] = "FINISHED";
                                break;
                            case Invoice.CHECKOUT_STATUS_STORNO:
                                posdata[17] = "STORNO";
                                break;
                            case Invoice.CHECKOUT_STATUS_REFUND:
                                posdata[17] = "REFUND";
                                break;
                            case Invoice.CHECKOUT_STATUS_OPEN:
                            default:
                                posdata[17] = "OPEN";
                                break;
                            }
                            if (inv.getUserName() != null)
                            {
                                posdata[18] = inv.getUserName();
                            }
                            csvWriter.writeNext(posdata);
                        }
                    }
                    invoices = db.getNextInvoicesBetween(from, to, 100, offs);
                }

                // Closing the CSVWriter flushes the buffered rows before the underlying writer is
                // closed.
                csvWriter.close();
                out.close();


                try
                {
                    // Offers the finished file through ACTION_SEND with read and write grants; a
                    // failure to start the activity is ignored.
                    Intent target = new Intent();
                    target.setAction(Intent.ACTION_SEND);
                    target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    target.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Uri fileUri = GenericFileProvider.getUriForFile(InvoicesActivity.this, "at.garlavia.tshop.fileprovider", file);
                    target.setDataAndType(fileUri, "text/csv");
                    target.putExtra(Intent.EXTRA_STREAM, fileUri);
                    startActivity(target);
                }
                catch (Exception ex)
                {

                }
            }
            catch (IOException ex)
            {

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // Same liveness check as in ManualSyncTask before the dialog is dismissed.
            if (!InvoicesActivity.this.isFinishing() && !InvoicesActivity.this.isDestroyed())
            {
                progressDialog.dismiss();
            }
        }

    }

    /**
     * Dispatches each menu item to its action. Every handled item returns true, and unknown ids go
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Home opens StartActivity; a missing activity is ignored.
        if (id == android.R.id.home)
        {
            try
            {
                startActivity(new Intent(getApplicationContext(), StartActivity.class));
            }
            catch (ActivityNotFoundException e)
            {
            }
            return true;
        }
        if (id == R.id.menu_share)
        {
            // CSV export runs only for the pro version and covers the current range and customer
            // filter; otherwise the in-app store opens.
            if (Model.getInstance().getSettings().isProVersion())
            {
                ExportCSV expTask = new ExportCSV(calfromdate, caltodate, mCustomerAccount, filterByCustomer);
                expTask.execute();
            }
            else
            {
                startActivity(new Intent(getApplicationContext(), InAppStoreActivity.class));
            }
            return true;
        }
        if (id == R.id.menu_pdf)
        {
            printSelectedInvoicesAsPdf();
            return true;
        }
        if (id == R.id.menu_print)
        {
            printSelectedInvoices();
            return true;
        }
        if (id == R.id.menu_image)
        {
            printSelectedInvoicesAsImage();
            return true;
        }
        if (id == R.id.menu_email)
        {
            emailSelectedInvoices();
            return true;
        }
        if (id == R.id.menu_cancel)
        {
            cancelSelectedInvoices();
            return true;
        }
        if (id == R.id.menu_refund)
        {
            refundSelectedInvoices();
            return true;
        }
        if (id == R.id.menu_bitcoin)
        {
            showBitcoinQR();
            return true;
        }
        if (id == R.id.menu_sync)
        {
            manualSyncSelectedInvoices();
            return true;
        }
        if (id == R.id.menu_delete)
        {
            deleteSelectedInvoices();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
