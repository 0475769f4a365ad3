/*
 * Robolectric tests that type into the settings, appearance, printer, tax, discount, payment
 * method and database screens, save through their menus, and then check the values read back after
 * TestApp.restart() or in a freshly built screen. AsyncTask work runs inline, but its results wait
 * for the main looper, so screens that save or load in the background are followed by idle(). The
 * backup, restore and JSON tests build their data with startWithDemoData and cakeInvoice, wipe the
 * app with emptyApp, and compare JSON exports taken before and after a round trip. chooseFolder
 * and fillPercentageDialog answer the folder dialog and the name and percentage dialog that
 * several screens share.
 */
package at.garlavia.tshop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import at.garlavia.tshop.integration.JsonExportFactory;
import at.garlavia.tshop.integration.JsonImportFactory;
import at.garlavia.tshop.integration.ZipUtil;
import at.garlavia.tshop.model.AppearanceSettings;
import at.garlavia.tshop.model.Customer;
import at.garlavia.tshop.model.CustomerAccounts;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePositionActive;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.Settings;
import at.garlavia.tshop.model.User;
import at.garlavia.tshop.model.UserSettings;
import at.garlavia.tshop.print.PrintAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screens, taxes, discounts and payment methods, database backup and restore and the JSON export and
 * import, through the screens the user opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The application context, used for preference files, databases, the cache folder and string
     * resources.
     */
    private Context context;
    /**
     * Replaced by TestApp.restart() in tests that need values reloaded from storage. The helpers
     * always use whichever Model the field currently holds.
     */
    private Model model;

    @Before
    public void newApplication() throws Exception {
        model = TestApp.reset();
        context = RuntimeEnvironment.getApplication();
        // background work of the screens' AsyncTasks runs when the main looper is idled
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void settingsTypedAndSavedAreLoadedBackAfterARestart() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        type(activity, R.id.shopName, "Corner Bakery");
        // A line break in the shop text has to survive the save.
        type(activity, R.id.shopText, "Main Street 1\n1010 Vienna");
        type(activity, R.id.manualCurrencySymbol, "EUR");
        type(activity, R.id.minStockValue, "2.5");
        type(activity, R.id.stripekey, "sk_test_4711");
        type(activity, R.id.posId, "7");
        type(activity, R.id.nrOfOpenInvoices, "12");
        ((CheckBox) activity.findViewById(R.id.exclusiveTaxMode)).setChecked(true);
        // performClick toggles the unchecked crash data box on.
        activity.findViewById(R.id.checkbox_capture_crash_data).performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_finish);
        assertTrue(activity.isFinishing());

        // restart() reloads from storage, so these assertions show that the values were persisted
        // and not only held in memory.
        Settings settings = TestApp.restart().getSettings();
        assertEquals("Corner Bakery", settings.getShopName());
        assertEquals("Main Street 1\n1010 Vienna", settings.getShopText());
        assertEquals("EUR", settings.getCurrencySymbol());
        // assertEquals on a BigDecimal also compares scale, so the value must come back as 2.5,
        // not 2.50.
        assertEquals(new BigDecimal("2.5"), settings.getMinStockValue());
        assertEquals("sk_test_4711", settings.getStripeKey());
        assertEquals(7, settings.getPos_id());
        // The nrOfOpenInvoices field is read back as the table count.
        assertEquals(12, settings.getNrOfTables());
        assertTrue(settings.isUSTaxMode());
        assertTrue(settings.isCollectCrashData());
        // A new settings screen fills its fields from the saved settings.
        assertEquals("Corner Bakery", ((EditText) Robolectric.buildActivity(SettingsActivity.class).setup().get()
                .findViewById(R.id.shopName)).getText().toString());
    }

    @Test
    public void emptyPosIdAndTableCountKeepTheirValuesAndTheOtherFieldsAreSaved() throws Exception {
        // Table count before the edit. An empty field has to leave it unchanged.
        int tables = model.getSettings().getNrOfTables();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        type(activity, R.id.posId, "");
        type(activity, R.id.nrOfOpenInvoices, "");
        type(activity, R.id.shopName, "Corner Bakery");
        type(activity, R.id.alipaystoreid, "store 7");
        shadowOf(activity).clickMenuItem(R.id.menu_finish);

        Settings settings = TestApp.restart().getSettings();
        assertEquals("Corner Bakery", settings.getShopName());
        assertEquals("store 7", settings.getAlipayStoreId());
        // The empty POS id field leaves the id at 1.
        assertEquals(1, settings.getPos_id());
        assertEquals(tables, settings.getNrOfTables());
    }

    @Test
    public void aRenamedTableIsSavedWithTheSettings() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The table names button shows a list dialog. Clicking item 1 opens an edit dialog whose
        // view is the text field for the second table.
        activity.findViewById(R.id.tableNamesButton).performClick();
        ListView tables = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        shadowOf(tables).performItemClick(1);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(edit).getView()).setText("Terrace");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        shadowOf(activity).clickMenuItem(R.id.menu_finish);

        // Only the second of the first three names changed; the other two keep their "Table n"
        // default.
        assertEquals(Arrays.asList("Table 1", "Terrace", "Table 3"), TestApp.restart().getSettings().getTableNames().subList(0, 3));
    }

    @Test
    public void theFilesFolderIsChosenInAFolderDialog() throws Exception {
        model.getSettings().setProVersion(true);
        File folder = new File(Environment.getExternalStorageDirectory(), "exports");
        assertTrue(folder.mkdirs());
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditText location = activity.findViewById(R.id.file_storage_location);
        // Focusing the location field opens the folder dialog, which chooseFolder then answers.
        location.requestFocus();
        chooseFolder(folder);
        assertEquals(folder.getAbsolutePath(), location.getText().toString());
        // leaving the field opens no second folder dialog
        activity.findViewById(R.id.shopName).requestFocus();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(activity).clickMenuItem(R.id.menu_finish);

        assertEquals(folder.getAbsolutePath(), TestApp.restart().getSettings().getFileslocation());
    }

    @Test
    public void proOnlySettingsSendAFreeUserToTheStore() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        activity.findViewById(R.id.databaseSettingsButton).performClick();
        // The database settings button opens the store for a free user and the database screen
        // once pro is on.
        assertEquals(InAppStoreActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        model.getSettings().setProVersion(true);
        activity.findViewById(R.id.databaseSettingsButton).performClick();
        assertEquals(SettingsDatabaseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void printerSettingsSavedAreTheOnesTheReceiptIsPrintedWith() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.printerSettingsButton).performClick();
        SettingsPrintActivity activity = Robolectric.buildActivity(SettingsPrintActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        // Port 0 lets the system pick a free loopback port. The backlog of 1 keeps the print
        // connection queued until accept() is called below.
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            type(activity, R.id.printerHost, "127.0.0.1");
            type(activity, R.id.printerPort, Integer.toString(printer.getLocalPort()));
            ((CheckBox) activity.findViewById(R.id.escPos)).setChecked(true);
            // The commands are typed as text in \x notation. The bytes received show that each
            // \xNN became a single byte.
            type(activity, R.id.headerCmds, "\\x1b\\x40");
            type(activity, R.id.cutterCmds, "\\x1d\\x56\\x00");
            type(activity, R.id.maxPrintColumnNr, "40");
            shadowOf(activity).clickMenuItem(R.id.menu_finish);
            assertTrue(activity.isFinishing());

            // The restart comes before printing so the task reads the saved printer settings.
            // cakeInvoice has to run after it because it builds on the model field.
            model = TestApp.restart();
            // idle() runs the print task. readAllBytes returns once the task has closed the
            // connection.
            new PrintAsyncTask().execute(cakeInvoice());
            idle();
            byte[] received;
            try (Socket connection = printer.accept(); InputStream in = connection.getInputStream()) {
                received = in.readAllBytes();
            }
            String text = new String(received, "UTF-8");
            assertArrayEquals(new byte[] {0x1b, 0x40}, Arrays.copyOf(received, 2));
            assertTrue(text.contains("Cake"));
            // With 40 columns the separator line is exactly 40 dashes, so a run of 41 anywhere
            // fails the test.
            assertTrue(text.contains("\n" + "-".repeat(40) + "\n"));
            assertFalse(text.contains("-".repeat(41)));
            // The header commands start the output and the cutter commands end it.
            assertArrayEquals(new byte[] {0x1d, 0x56, 0x00}, Arrays.copyOfRange(received, received.length - 3, received.length));
        }
    }

    @Test
    public void appearanceColoursArePreviewedSavedAndReset() {
        SettingsAppearanceActivity activity = Robolectric.buildActivity(SettingsAppearanceActivity.class).setup().get();
        EditText categoryColor = activity.findViewById(R.id.category_button_color);
        categoryColor.setText("#123456");
        // The key-up event after the typed text makes the screen update the preview panel.
        categoryColor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_6));
        // The panel colour is the typed RGB value with full alpha, 0xff123456.
        assertEquals(0xff123456, ((ColorDrawable) activity.findViewById(R.id.category_button_color_panel).getBackground()).getColor());
        type(activity, R.id.menu_tile2_color, "#abcdef");
        type(activity, R.id.stock_button_height, "80");
        shadowOf(activity).clickMenuItem(R.id.menu_finish);

        // Reloaded from the AppearancePreferences file, so the values checked come from storage.
        AppearanceSettings appearance = AppearanceSettings.getInstance();
        appearance.loadSettings(context.getSharedPreferences("AppearancePreferences", Context.MODE_PRIVATE));
        assertEquals("#123456", appearance.getStockCategoryButtonColor());
        assertEquals("#abcdef", appearance.getTileColor2());
        assertEquals(80, appearance.getStockButtonHeight());

        activity = Robolectric.buildActivity(SettingsAppearanceActivity.class).setup().get();
        assertEquals("#abcdef", ((EditText) activity.findViewById(R.id.menu_tile2_color)).getText().toString());
        // Reset puts the default colours in the fields and saves them: a reload gives #80a420,
        // #719eb5 and a button height of 0.
        activity.findViewById(R.id.reset_to_defaults).performClick();
        assertEquals("#80a420", ((EditText) activity.findViewById(R.id.category_button_color)).getText().toString());
        appearance.loadSettings(context.getSharedPreferences("AppearancePreferences", Context.MODE_PRIVATE));
        assertEquals("#80a420", appearance.getStockCategoryButtonColor());
        assertEquals("#719eb5", appearance.getTileColor2());
        assertEquals(0, appearance.getStockButtonHeight());
    }

    @Test
    public void aTaxIsAddedEditedAndDeleted() throws Exception {
        ManageTaxesActivity activity = Robolectric.buildActivity(ManageTaxesActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.taxListView);
        activity.findViewById(R.id.addTaxFab).performClick();
        // The percentage is typed as a whole number and stored as a fraction, so 20 becomes 0.2
        // and 10 becomes 0.1.
        fillPercentageDialog("VAT", "20");
        assertEquals(1, grid.getAdapter().getCount());

        shadowOf(grid).performItemClick(0);
        // In the item dialog, option 1 edits and opens the dialog prefilled with the current name;
        // option 0 deletes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("VAT", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.title)).getText().toString());
        fillPercentageDialog("Reduced VAT", "10");
        // restart() plus loadTaxes() read the taxes back from the database.
        model = TestApp.restart();
        model.loadTaxes(context);
        assertEquals("Reduced VAT", model.getTaxes().get(0).getName());
        assertEquals(0, new BigDecimal("0.1").compareTo(model.getTaxes().get(0).getPercent()));

        activity = Robolectric.buildActivity(ManageTaxesActivity.class).setup().get();
        grid = activity.findViewById(R.id.taxListView);
        shadowOf(grid).performItemClick(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(0, grid.getAdapter().getCount());
        model = TestApp.restart();
        model.loadTaxes(context);
        assertTrue(model.getTaxes().isEmpty());
    }

    @Test
    public void aDiscountIsAddedEditedAndDeleted() throws Exception {
        ManageDiscountsActivity activity = Robolectric.buildActivity(ManageDiscountsActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.discountListView);
        // Discounts are added from the menu rather than a FAB. The 30 typed later is read back as
        // 0.3.
        shadowOf(activity).clickMenuItem(R.id.menu_add);
        fillPercentageDialog("Happy hour", "15");
        assertEquals(1, grid.getAdapter().getCount());

        shadowOf(grid).performItemClick(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        fillPercentageDialog("Staff", "30");
        model = TestApp.restart();
        model.loadDiscounts(context);
        assertEquals("Staff", model.getDiscounts().get(0).getName());
        assertEquals(0, new BigDecimal("0.3").compareTo(model.getDiscounts().get(0).getPercent()));

        activity = Robolectric.buildActivity(ManageDiscountsActivity.class).setup().get();
        grid = activity.findViewById(R.id.discountListView);
        shadowOf(grid).performItemClick(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(0, grid.getAdapter().getCount());
        model = TestApp.restart();
        model.loadDiscounts(context);
        assertTrue(model.getDiscounts().isEmpty());
    }

    @Test
    public void aPaymentMethodIsAddedOnceAndDeleted() {
        ManagePaymentMethodsActivity activity = Robolectric.buildActivity(ManagePaymentMethodsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.pm_list);
        type(activity, R.id.pm_name, "Voucher");
        // Storing the same name twice still leaves a single entry.
        activity.findViewById(R.id.store_button).performClick();
        activity.findViewById(R.id.store_button).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Voucher", model.getAllUserPaymentMethods().get(0).getName());

        // Option 0 of the item dialog removes the method from both the list and the Model.
        shadowOf(list).performItemClick(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(model.getAllUserPaymentMethods().isEmpty());
    }

    @Test
    public void aBackupBeforeTheFirstSaleHoldsTheSixDatabasesAndRestoresADeletedProduct() throws Exception {
        startWithDemoData();
        File folder = new File(Environment.getExternalStorageDirectory(), "backup");
        assertTrue(folder.mkdirs());
        SettingsDatabaseActivity activity = Robolectric.buildActivity(SettingsDatabaseActivity.class).setup().get();
        activity.findViewById(R.id.databaseBackupButton).performClick();
        chooseFolder(folder);
        // A toast with the OK string reports success. The six database files then exist in the
        // folder.
        assertEquals(context.getString(R.string.ok), ShadowToast.getTextOfLatestToast());
        for (String database : new String[] {"account.db", "discounts.db", "invoicepositions.db", "invoices.db", "products.db", "taxes.db"}) {
            assertTrue(database, new File(folder, database).exists());
        }

        model.deleteProduct("1");
        assertNull(model.getProduct("1"));
        // Restoring from the same folder brings back product 1, which was deleted after the
        // backup.
        activity.findViewById(R.id.databaseRestoreButton).performClick();
        chooseFolder(folder);
        assertEquals(context.getString(R.string.ok), ShadowToast.getTextOfLatestToast());
        assertEquals("Cheeseburger", model.getProduct("1").getTitle());

        // a later backup into the same folder holds what changed since the restore
        model.deleteProduct("2");
        activity.findViewById(R.id.databaseBackupButton).performClick();
        chooseFolder(folder);
        activity.findViewById(R.id.databaseRestoreButton).performClick();
        chooseFolder(folder);
        assertNull(model.getProduct("2"));
    }

    @Test
    public void autoBackupOptionsAreShownWhenOnAndSaved() throws Exception {
        SettingsDatabaseActivity activity = Robolectric.buildActivity(SettingsDatabaseActivity.class).setup().get();
        // The options stay hidden until the auto backup box is clicked on.
        assertEquals(View.GONE, activity.findViewById(R.id.autoBackupOptions).getVisibility());
        activity.findViewById(R.id.autoBackup).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.autoBackupOptions).getVisibility());
        type(activity, R.id.backupInterval, "30");
        shadowOf(activity).clickMenuItem(R.id.menu_finish);

        Settings settings = TestApp.restart().getSettings();
        assertTrue(settings.isAutoBackup());
        assertEquals(30, settings.getBackupInterval());
    }

    @Test
    public void aJsonExportImportedIntoAnEmptiedAppGivesBackTheSameRecords() throws Exception {
        // the first tax is deleted, so the kept one has id 2 and an import must keep the ids
        model.addTax("Old", new BigDecimal("0.1"));
        model.deleteTax(model.getTaxes().get(0));
        // cakeInvoice adds VAT, which gets id 2, and stores a finished cash invoice that has a
        // customer.
        Invoice withCustomer = cakeInvoice();
        model.addDiscount("Staff", new BigDecimal("0.3"));
        // The null description, category and image have to stay null through export and import;
        // the description is asserted below.
        Product tea = model.createProduct("4712", "Tea", null, new BigDecimal("2.00"), BigDecimal.ONE,
                new BigDecimal("5"), model.getTaxes().get(0), model.getDiscounts().get(0), null, 0, null);
        // A custom product that is never created with createProduct. It appears only as an invoice
        // position.
        Product tip = new Product();
        tip.setId(Product.CUSTOM_PRODUCT_ID);
        tip.setTitle("Tip");
        tip.setTax(model.getTaxes().get(0));
        tip.setPrice(new BigDecimal("1.50"));
        model.addNewInvoicePosition(new InvoicePositionActive(tea, BigDecimal.ONE, false));
        model.addNewInvoicePosition(new InvoicePositionActive(tip, BigDecimal.ONE, false));
        // An invoice without a customer, of type invoice and with status storno, so the import has
        // to keep both the status and the type.
        Invoice withoutCustomer = new Invoice(model.getNextInvoiceNumber(), new Date(), "Table 2", model.getPositions(), null, null);
        withoutCustomer.setCheckoutType(Invoice.CHECKOUT_TYPE_INVOICE);
        withoutCustomer.setCheckoutStatus(Invoice.CHECKOUT_STATUS_STORNO);
        model.storeInvoice(withoutCustomer);
        // A user and a customer account, so those sections of the export are not empty.
        UserSettings.getInstance().createUser("anna", Utils.md5("secret"), User.Role.ADMIN);
        CustomerAccounts.createNewCustomerAccount(context, 42, "Anna", "Berger", "AB", "Main Street 1", "0123", "anna@example.org", "", new BigDecimal("12.50"));
        model.getSettings().setShopName("Corner Bakery");
        model.getSettings().setPrintEscPosLogo(true);
        model.getSettings().setPrintInvoiceQRCodeString("{invoiceNr};{total}");
        // The settings are written to the Preferences file so that the export reads them.
        model.getSettings().storeSettings(context.getSharedPreferences("Preferences", Context.MODE_PRIVATE));
        // A snapshot taken before the round trip. The export taken after the import must be equal
        // to it.
        String exported = exportWithoutCreationTime();

        SettingsDatabaseActivity activity = Robolectric.buildActivity(SettingsDatabaseActivity.class).setup().get();
        activity.findViewById(R.id.exportzip).performClick();
        idle();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share intent's URI names the zip file in the files folder.
        File zip = new File(model.getSettings().getFileslocation(), share.getData().getLastPathSegment());
        // A copy at a fixed path in the cache folder, which emptyApp does not touch, is used for
        // the import.
        File kept = new File(context.getCacheDir(), "export.zip");
        Files.copy(zip.toPath(), kept.toPath());

        // Databases and preferences are wiped, so everything checked from here on comes from the
        // zip.
        emptyApp();
        assertTrue(model.getProducts().isEmpty());
        activity = Robolectric.buildActivity(SettingsDatabaseActivity.class).setup().get();
        activity.findViewById(R.id.importzip).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(kept)));
        // idle() lets the import task finish before the Model is rebuilt.
        idle();

        model = TestApp.restart();
        model.loadTaxes(context);
        model.loadDiscounts(context);
        model.loadProducts();
        assertEquals(exported, exportWithoutCreationTime());
        // Tax id 2 is kept rather than renumbered, and the product's discount is the same object
        // as the one in the loaded discount list.
        assertEquals(2, model.getProduct("4712").getTax().getId());
        assertSame(model.getDiscounts().get(0), model.getProduct("4712").getDiscount());
        assertNull(model.getProduct("4712").getDescr());
        Invoice second = model.loadInvoice(withoutCustomer.getInvoiceNr());
        assertEquals(Invoice.CHECKOUT_STATUS_STORNO, second.getCheckoutStatus());
        assertEquals(Invoice.CHECKOUT_TYPE_INVOICE, second.getCheckoutType());
        assertEquals("Tip", second.getPositions().get(1).getPosTitle());
        assertEquals("Anna", model.loadInvoice(withCustomer.getInvoiceNr()).getCustomer().getName());
        assertEquals("Corner Bakery", model.getSettings().getShopName());
        assertEquals("{invoiceNr};{total}", model.getSettings().getPrintInvoiceQRCodeString());
    }

    @Test
    public void aJsonImportIntoANewInstallReplacesTheDemoTaxAndDiscountOfTheSameId() throws Exception {
        startWithDemoData();
        // A minimal export: empty sections, plus one tax and one discount with id 1, the ids the
        // demo data already uses, and product 1 referring to both.
        JSONObject export = new JSONObject().put("version", "1").put("settings", new JSONObject())
                .put("pos_users", new JSONArray()).put("c_accounts", new JSONArray()).put("invoices", new JSONArray())
                .put("taxes", new JSONArray().put(new JSONObject().put("id", 1).put("name", "Getraenke").put("percentage", "0.2")))
                .put("discounts", new JSONArray().put(new JSONObject().put("id", 1).put("name", "Mitarbeiter").put("percentage", "0.15")))
                .put("products", new JSONArray().put(new JSONObject().put("id", "1").put("title", "Lemonade").put("price", "2.50")
                        .put("costprice", "1.00").put("taxid", 1).put("discountid", 1).put("stockqty", "20").put("attribute", "0")));
        // The import takes the compressed bytes directly, without the screen, and the in-memory
        // product shows the new discount at once.
        JsonImportFactory.create(context, ZipUtil.compress(export.toString()));
        assertEquals("Mitarbeiter", model.getProduct("1").getDiscount().getName());

        model = TestApp.restart();
        model.loadTaxes(context);
        model.loadDiscounts(context);
        model.loadProducts();
        Product lemonade = model.getProduct("1");
        assertEquals("Getraenke", lemonade.getTax().getName());
        assertEquals(0, new BigDecimal("0.2").compareTo(lemonade.getTax().getPercent()));
        assertEquals("Mitarbeiter", lemonade.getDiscount().getName());
        assertEquals(0, new BigDecimal("0.15").compareTo(lemonade.getDiscount().getPercent()));
        // The import replaced the demo discount that has id 1 instead of adding one, so exactly
        // one discount remains.
        assertEquals(1, model.getDiscounts().size());
    }

    /** The home menu started on a new install: demo taxes, discounts and products, no sale and no account. */
    private void startWithDemoData() {
        // StartActivity fills a new install with demo data. idle() lets that work finish, after
        // which there are 15 products.
        Robolectric.buildActivity(StartActivity.class).setup();
        idle();
        assertEquals(15, model.getProducts().size());
    }

    /** An invoice for two cakes (product 4711, 20 % tax) sold for cash to Anna, stored. */
    private Invoice cakeInvoice() {
        // The newest tax, the last in the list, is used, so taxes added earlier by the calling
        // test do not matter.
        model.addTax("VAT", new BigDecimal("0.2"));
        Product cake = model.createProduct("4711", "Cake", "Chocolate", new BigDecimal("3.00"), BigDecimal.ONE,
                new BigDecimal("10"), model.getTaxes().get(model.getTaxes().size() - 1), null, "/Sweets", 0, "cake.png");
        // Two cakes at 3.00 make 6.00, and 10 given minus 6.00 leaves the 4 returned.
        model.addNewInvoicePosition(new InvoicePositionActive(cake, new BigDecimal("2"), false));
        Invoice invoice = new Invoice(model.getNextInvoiceNumber(), new Date(), "Table 1", model.getPositions(),
                new Customer("Anna", "Main Street 1", "anna@example.org"), "anna");
        invoice.setCheckoutType(Invoice.CHECKOUT_TYPE_CASH);
        invoice.setCheckoutStatus(Invoice.CHECKOUT_STATUS_FINISHED);
        invoice.setGivenCash(new BigDecimal("10"));
        invoice.setReturnedCash(new BigDecimal("4"));
        model.storeInvoice(invoice);
        // The cart is cleared after storing, so the next invoice starts with no positions.
        model.clearCart();
        return invoice;
    }

    private String exportWithoutCreationTime() throws Exception {
        // The export text is parsed into a new object so it can be edited. creationtime differs
        // between calls and is removed, and an indent of 1 gives a line-by-line comparison.
        JSONObject document = new JSONObject(JsonExportFactory.create().toString());
        document.remove("creationtime");
        return document.toString(1);
    }

    /** Databases and preferences deleted, singletons new: the app as freshly installed. */
    private void emptyApp() throws Exception {
        // Every database of the app is deleted, whatever its name.
        for (String database : context.databaseList()) {
            context.deleteDatabase(database);
        }
        for (String prefs : new String[] {"Preferences", "AppearancePreferences", "GoogleSheetsSyncSettings", "WoocommerceSyncSettings"}) {
            // commit() writes each cleared file synchronously, before the Model is reset.
            context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().clear().commit();
        }
        model = TestApp.reset();
        // Taxes and discounts are loaded before products, the same order the tests use after a
        // restart.
        model.loadTaxes(context);
        model.loadDiscounts(context);
        model.loadProducts();
    }

    private void fillPercentageDialog(String name, String percent) {
        // Fills the name and percentage fields of the newest dialog and presses OK. idle() lets
        // the save finish.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.title)).setText(name);
        ((EditText) dialog.findViewById(R.id.percentage)).setText(percent);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Picks a folder right below the external storage folder, where the folder dialog starts. */
    private void chooseFolder(File folder) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The entries are the folder dialog's item labels, and the folder's name has to be among
        // them.
        ListView entries = dialog.getListView();
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            names.add(entries.getAdapter().getItem(i));
        }
        // Clicking an entry opens that folder. The positive button of the dialog shown next then
        // chooses it.
        shadowOf(dialog).clickOnItem(names.indexOf(folder.getName()));
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void idle() {
        // Runs the queued main-looper work, where the results of the screens' background tasks
        // arrive.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
