/*
 * Backs up and restores the app's six database files and the plain files of its files folder to
 * and from a folder the user picks, and imports or exports the data as a zip. Backup and restore
 * copy files on the UI thread. Export and import run in AsyncTasks that show a progress dialog.
 * The export is written through JsonExportFactory and then handed to other apps with ACTION_SEND.
 * The import reads a picked zip fully into memory and passes it to JsonImportFactory. The
 * auto-backup flag changes the shared Model settings at once, but this activity writes settings to
 * storage, together with the parsed interval, only when the finish menu item is chosen.
 */
package at.garlavia.tshop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import at.garlavia.tshop.integration.JsonExportFactory;
import at.garlavia.tshop.integration.JsonImportFactory;
import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.model.Customer;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePositionActive;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.UserSettings;
import at.garlavia.tshop.persist.ProductDataSource;
import at.garlavia.tshop.ui.DirectoryChooserDialog;
import at.garlavia.tshop.utils.RequestActivityPermission;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class SettingsDatabaseActivity extends AppCompatActivity{
    /**
     * Matches the picker result in onActivityResult to the zip import started by the import
     * button.
     */
    private final static int CHOOSE_FILE_REQUESTCODE = 1132132131;

    /**
     * Holds the export or import task started last; since it is static, every instance of the
     * activity shares it, and each new click replaces it.
     */
    private static AsyncTask task;

    /**
     * With false the test button keeps the visibility the layout gives it, but it still gets the
     * fill listener below.
     */
    private static final boolean FF_SHOW_TEST_FILL_BUTTON = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_database);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Utils.setTitle(this);

        // Storage access is requested up front because backup, restore and export read or write
        // folders outside the app's private files.
        RequestActivityPermission.verifyStoragePermissions(this);

        Button backupButton = findViewById(R.id.databaseBackupButton);
        if (backupButton != null) {
            backupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chosen folder path goes straight to backup, which copies on the UI
                    // thread.
                    DirectoryChooserDialog.Result result = new DirectoryChooserDialog.Result() {
                        @Override
                        public void onChooseDirectory(String dirPath) {
                            backup(dirPath);
                        }
                    };
                    new DirectoryChooserDialog(SettingsDatabaseActivity.this, false, result);
                }
            });
        }
        Button restoreButton = findViewById(R.id.databaseRestoreButton);
        if (restoreButton != null) {
            restoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chosen folder path goes straight to restore, which copies on the UI
                    // thread and then reloads the products.
                    DirectoryChooserDialog.Result result = new DirectoryChooserDialog.Result() {
                        @Override
                        public void onChooseDirectory(String dirPath) {
                            restore(dirPath);
                        }
                    };
                    new DirectoryChooserDialog(SettingsDatabaseActivity.this, false, result);
                }
            });
        }

        final LinearLayout autoBackupOptions = findViewById(R.id.autoBackupOptions);
        final EditText backupInterval = findViewById(R.id.backupInterval);
        // Only autoBackupOptions is null-checked, so the layout has to provide backupInterval
        // whenever it provides the options group.
        if (autoBackupOptions != null) {
            backupInterval.setText(Integer.toString(Model.getInstance().getSettings().getBackupInterval()));
            if (!Model.getInstance().getSettings().isAutoBackup()){
                autoBackupOptions.setVisibility(View.GONE);
            }
            else{
                autoBackupOptions.setVisibility(View.VISIBLE);
            }
        }
        final CheckBox autoBackup = findViewById(R.id.autoBackup);
        if (autoBackup != null) {
            autoBackup.setChecked(Model.getInstance().getSettings().isAutoBackup());
            // The flag is written to the in-memory settings on each toggle, and the options group
            // is shown or hidden to match; nothing is stored until the finish menu item.
            autoBackup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Model.getInstance().getSettings().setAutoBackup(autoBackup.isChecked());
                    if (Model.getInstance().getSettings().isAutoBackup()){
                        autoBackupOptions.setVisibility(View.VISIBLE);
                    }
                    else{
                        autoBackupOptions.setVisibility(View.GONE);
                    }
                }
            });
        }

        Button exportButton = findViewById(R.id.exportzip);
        if (exportButton != null) {
            exportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click starts another export, so two quick clicks run two exports that
                    // write the same day's file.
                    task = new ExportTask().execute();
                }
            });
        }

        Button importButton = findViewById(R.id.importzip);
        if (importButton != null) {
            importButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // GET_CONTENT with the openable category and the zip type lets the user pick a
                    // zip from any provider; the content Uri comes back in onActivityResult.
                    Intent fileintent = new Intent(Intent.ACTION_GET_CONTENT);
                    fileintent.addCategory(Intent.CATEGORY_OPENABLE);
                    fileintent.setType("application/zip");
                    Intent openIntent = Intent.createChooser(fileintent, "File");
                    startActivityForResult(openIntent, CHOOSE_FILE_REQUESTCODE);
                }
            });
        }

        Button testButton = findViewById(R.id.test);
        if (testButton != null) {
            if (FF_SHOW_TEST_FILL_BUTTON) {
                testButton.setVisibility(View.VISIBLE);
            }
            testButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // fills the database with test products and invoices
                    ProductDataSource pds = Model.getInstance().getProductDatabase();
                    // Creates products with ids "0" to "999"; the invoice loop below looks up
                    // product "1", so it depends on this loop running first.
                    for (int i = 0; i < 1000; i++) {
                        pds.createProduct(SettingsDatabaseActivity.this, "" + i, "Test" + i, "description", 2.99, 1, 0, 0, 1000 * 1000, "/test", 0, "cake.png");
                    }
                    for (int i = 0; i < 10000; i++) {
                        Customer cust = new Customer("customer 1", "addr", "email");
                        InvoicePositionActive ipa = new InvoicePositionActive(Model.getInstance().getProduct("1"), new BigDecimal(1), false);
                        ArrayList<InvoicePositionActive> list = new ArrayList<>();
                        list.add(ipa);
                        // Each invoice takes the next invoice number from the Model, so 10000
                        // numbers are used up by one click.
                        Invoice invoice = new Invoice(Model.getInstance().getNextInvoiceNumber(), new Date(), "table 1", list, cust, UserSettings.getInstance().getActualUserName());
                        invoice.setCheckoutStatus(10);
                        // Given cash 10 and returned cash 9 are set as fixed values; they are not
                        // computed from the product price.
                        invoice.setGivenCash(new BigDecimal(10));
                        invoice.setCheckoutType(0);
                        invoice.setReturnedCash(new BigDecimal(9));

                        Model.getInstance().storeInvoice(invoice);
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker returns a result other than RESULT_OK and is ignored, so data is only
        // read when a file was picked.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SettingsDatabaseActivity.CHOOSE_FILE_REQUESTCODE) {
                Uri uri = data.getData();
                // The Uri is handed to ImportTask so that reading the file happens off the UI
                // thread.
                task = new ImportTask(uri).execute();
            }
        }
    }

    /**
     * Shows an indeterminate progress dialog, builds and writes the export in the background, then
     * closes the dialog; failures are only printed, so the dialog still closes and the user sees
     * no error.
     */
    private class ExportTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(SettingsDatabaseActivity.this, getString(R.string.export_data), getString(R.string.export_data), true);
        }

        protected Void doInBackground(Void... params) {
            try {
                // The whole compressed export is built in memory before anything is written to
                // disk.
                byte[] bytes = JsonExportFactory.create().getCompressedBytes();

                Calendar c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);

                Date d = Calendar.getInstance().getTime();
                // The name holds only the day, so a second export on the same day overwrites the
                // first file, because FileOutputStream truncates it.
                String zipName = "tabshop" + "-" + new SimpleDateFormat("yyyy-MM-dd").format(d) + ".zip";
                // The file goes into the folder set in the settings as the files location, not
                // into the app's private storage.
                String path = Model.getInstance().getSettings().getFileslocation() + File.separator + zipName;
                File file = new File(path);
                if (!file.exists()) {
                    file.createNewFile();
                }

                FileOutputStream stream = new FileOutputStream(file);
                stream.write(bytes);
                stream.close();

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The receiving app needs these grants to open the content Uri, since it cannot
                // read the file by path.
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                sendIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // The file is shared as a content Uri from the file provider under this authority,
                // not as a raw file path.
                Uri zipUri = GenericFileProvider.getUriForFile(SettingsDatabaseActivity.this, "at.garlavia.tshop.fileprovider", file);
                sendIntent.setDataAndType(zipUri, "application/zip");

                sendIntent.putExtra(Intent.EXTRA_STREAM, zipUri);
                startActivity(sendIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void results) {
            super.onPostExecute(results);

            progressDialog.dismiss();
        }
    }

    /**
     * Reads the picked zip in the background and passes its bytes to the JSON importer; the
     * progress dialog closes whether or not the import fails.
     */
    private class ImportTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;
        /**
         * The Uri is fixed at construction because doInBackground takes no parameters.
         */
        private final Uri uri;

        public ImportTask(Uri uri) {
            super();
            this.uri = uri;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(SettingsDatabaseActivity.this, getString(R.string.import_data), getString(R.string.import_data), true);
        }

        protected Void doInBackground(Void... params) {
            try {
                InputStream input = getContentResolver().openInputStream(uri);

                // Copies the stream in 1 KB chunks into a growing buffer, so the whole zip is held
                // in memory before the import starts.
                byte[] buf = new byte[1024];
                int len;
                ByteArrayOutputStream os = new ByteArrayOutputStream();

                while ((len = input.read(buf)) != -1) {
                    os.write(buf, 0, len);
                }
                input.close();
                os.flush();
                os.close();

                byte[] bytes = os.toByteArray();
                // JsonImportFactory does the parsing and storing; any exception in it or in
                // reading is only printed, so a bad file closes the dialog without a message.
                JsonImportFactory.create(SettingsDatabaseActivity.this, bytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void results) {
            super.onPostExecute(results);

            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_settings_database, menu);
        // Every inflated item is set to show as an action when there is room, whatever the menu
        // resource says.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        try {
            // Home starts StartActivity instead of finishing, so the interval field is not parsed
            // and settings are not stored on this path.
            if (id == android.R.id.home) {
                startActivity(new Intent(getApplicationContext(), StartActivity.class));
            }
            else if (id == R.id.menu_finish) {
                final EditText backupInterval = findViewById(R.id.backupInterval);
                if (backupInterval != null) {
                    try {
                        // Text that does not parse as an int, such as an empty field, throws here;
                        // the error is logged and the previous interval stays.
                        int backupIntervalInt = Integer.parseInt(backupInterval.getText().toString());
                        Model.getInstance().getSettings().setBackupInterval(backupIntervalInt);
                    } catch (Exception error) {
                        Monitoring.getInstance().logExceptionFile(error);
                    }
                }

                // Stores all settings, including the auto-backup flag set by the checkbox, in the
                // private "Preferences" shared preferences before the activity closes.
                Model.getInstance().getSettings().storeSettings(getSharedPreferences("Preferences", Context.MODE_PRIVATE));
                finish();
            }
            else if (id == R.id.menu_help) {
                // If no app can open the link, the click simply does nothing.
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse("https://help.example/help.html#setting_database"));
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                }
            }
        }
        catch (ActivityNotFoundException error) {
        }

        // Returning true marks every item as handled, including ids not matched above.
        return true;
    }

    /**
     * Copies the six database files and the other plain files of the files folder into dirName; a
     * missing database is skipped, but the toast then reports failure.
     */
    protected void backup(String dirName) {
        try {
            // A folder that does not exist cannot be written, so canWrite below also rejects it.
            File backupDir = new File(dirName);

            // The databases folder is derived from the files folder, for example
            // /data/data/at.garlavia.tshop/files becomes /data/data/at.garlavia.tshop/databases.
            String databasesPath = getFilesDir().getAbsolutePath().replace("files", "databases");
            if (backupDir.canWrite()) {
                String[] dbFileNames = {"account.db", "discounts.db", "invoicepositions.db", "invoices.db", "products.db", "taxes.db"};
                boolean res = true;
                for(int idx = 0; idx < dbFileNames.length; ++idx) {
                    // The doubled separator is collapsed by File, so this names the database file
                    // directly inside the databases folder.
                    String sourceName = databasesPath + "//" + dbFileNames[idx];
                    File source = new File(sourceName);
                    File destination = new File(backupDir, dbFileNames[idx]);
                    if (!source.exists()) //a missing database is skipped, but the backup is reported as failed
                    {
                        res = false;
                        continue;
                    }
                    FileChannel src = new FileInputStream(source).getChannel();
                    FileChannel dst = new FileOutputStream(destination).getChannel();
                    // Copies the whole source from position 0; the output stream truncated the
                    // destination first, so an older, larger backup leaves no stale tail.
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                }
                // Plain files in the app's files folder are copied too, non-recursively, into the
                // same flat backup folder as the database copies; files there named like a
                // database (left by an earlier restore) are skipped so they do not replace them.
                File filesDirectory = this.getFilesDir();
                if (filesDirectory.exists())
                {
                    File[] files = filesDirectory.listFiles();
                    for (int idx = 0; idx < files.length; ++idx)
                    {
                        File file = files[idx];
                        if (file.isDirectory() || Arrays.asList(dbFileNames).contains(file.getName()))
                        {
                            continue;
                        }

                        FileChannel src = new FileInputStream(file).getChannel();
                        File newDestination = new File(backupDir.getAbsolutePath() + File.separatorChar + file.getName());
                        FileChannel newDst = new FileOutputStream(newDestination).getChannel();
                        newDst.transferFrom(src, 0, src.size());
                        src.close();
                        newDst.close();
                    }
                }

                // res reflects only the database files; plain files may have been copied even when
                // this reports failure.
                if (res)
                {
                    Toast.makeText(this, getResources().getString(R.string.ok), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Toast.makeText(this, "failed: db file not found!", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "not writable", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception error) {
            error.printStackTrace();
            Monitoring.getInstance().logExceptionFile(error);
        }
    }

    /**
     * Copies the six database files back only when every one of them exists in both places, then
     * the other plain files of the backup folder, and reloads the products.
     */
    protected void restore(String dirName) {
        try {
            // A missing or unreadable folder fails canRead below and gives the "not readable"
            // toast.
            File backupDir = new File(dirName);

            String databasesPath = getFilesDir().getAbsolutePath().replace("files", "databases");

            if (backupDir.canRead()) {
                String[] dbFileNames = {"account.db", "discounts.db", "invoicepositions.db", "invoices.db", "products.db", "taxes.db"};
                boolean res = true;
                // This first pass copies nothing; it only checks that each database exists both in
                // the backup and in the app. For example, a backup without taxes.db sets res to
                // false, so none of the six files is overwritten.
                for(int idx = 0; idx < dbFileNames.length; ++idx) {
                    File source = new File(backupDir, dbFileNames[idx]);

                    String destinationName = databasesPath + "//" + dbFileNames[idx];
                    File destination = new File(destinationName);
                    // Because the live file must exist too, a database the app has not yet created
                    // blocks the whole restore.
                    if (!source.exists() || !destination.exists()) //All databases have to be present for restore to be possible
                    {
                        res = false;
                        continue;
                    }
                }

                if (res) {
                    for(int idx = 0; idx < dbFileNames.length; ++idx) {
                        File source = new File(backupDir, dbFileNames[idx]);

                        String destinationName = databasesPath + "//" + dbFileNames[idx];
                        File destination = new File(destinationName);
                        if (!source.exists() || !destination.exists())
                        {
                            continue;
                        }
                        // The backup copy overwrites the live database file in place; the output
                        // stream truncates it first.
                        FileChannel src = new FileInputStream(source).getChannel();
                        FileChannel dst = new FileOutputStream(destination).getChannel();
                        dst.transferFrom(src, 0, src.size());
                        src.close();
                        dst.close();
                    }

                    File filesDirectory = this.getFilesDir();
                    if (filesDirectory.exists())
                    {
                        // Every other plain file in the backup folder is copied into the files
                        // folder; subfolders and the database copies restored above are skipped.
                        File[] files = backupDir.listFiles();
                        for (int idx = 0; idx < files.length; ++idx)
                        {
                            File file = files[idx];
                            if (file.isDirectory() || Arrays.asList(dbFileNames).contains(file.getName()))
                            {
                                continue;
                            }

                            FileChannel src = new FileInputStream(file).getChannel();
                            File newDestination = new File(filesDirectory.getAbsolutePath() + File.separatorChar + file.getName());
                            FileChannel newDst = new FileOutputStream(newDestination).getChannel();
                            newDst.transferFrom(src, 0, src.size());
                            src.close();
                            newDst.close();
                        }
                    }

                    // Only the products are reloaded here, so the Model's product list matches the
                    // restored database.
                    Model.getInstance().loadProducts();
                    Toast.makeText(this, getResources().getString(R.string.ok), Toast.LENGTH_SHORT).show();
                } else {
                    // Reported when any of the six databases is missing in the backup folder or in
                    // the app.
                    Toast.makeText(this, "not found", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "not readable", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception error) {
            // An exception part way through leaves the files copied so far in place, shows no
            // toast, and skips the product reload.
            error.printStackTrace();
            Monitoring.getInstance().logExceptionFile(error);
        }
    }
}
