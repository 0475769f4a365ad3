/*
 * Exercises the Google Sheets sync end to end, with the app's own sheet operations talking to a
 * local HTTP server that accepts one token at a time. A test usually registers a spreadsheet in
 * GoogleSheetsSyncSettings, initialises it with headers and sample rows, appends shop data,
 * records two local sales, and then runs SyncWorker synchronously. The tests check invoice upload,
 * stock subtraction, pulling taxes, discounts, stock and users, and that a second run or a retry
 * uploads nothing twice. ShadowGoogleAuthUtil's static fields are shared across tests and are
 * reset in standIn; they decide whether a new token is issued and what happens at that moment.
 */
package at.garlavia.tshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;

import at.garlavia.tshop.model.Customer;
import at.garlavia.tshop.model.GoogleSheetsSyncSettings;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePositionActive;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.User;
import at.garlavia.tshop.model.UserSettings;
import at.garlavia.tshop.sync.googlespreadsheet.SyncWorker;
import at.garlavia.tshop.sync.googlespreadsheet.v4.GoogleApiGlobals;
import at.garlavia.tshop.sync.googlespreadsheet.v4.GoogleSheetsOperations;
import at.garlavia.tshop.sync.googlespreadsheet.v4.InitializeSpreadsheetTask;
import at.garlavia.tshop.sync.googlespreadsheet.v4.ReceiveSpreadsheetsTask;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import servers.GoogleSheets;

/**
 * Google Sheets sync against the stand-in for the Sheets and Drive REST APIs. Google Play services hands out
 * tokens through the test's own ShadowGoogleAuthUtil.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoogleSheetsSyncTest.ShadowGoogleAuthUtil.class)
public class GoogleSheetsSyncTest {
    /**
     * The token the local server accepts at first; spreadsheet() also stores it as the app's
     * access token.
     */
    private static final String TOKEN = "ya29.first";

    private GoogleSheets sheets;
    private Context app;

    /** Google Play services' token calls: the token it hands out is the test's; whenIssued runs as it is handed out. */
    @Implements(GoogleAuthUtil.class)
    public static class ShadowGoogleAuthUtil {
        /**
         * While this is null, any request for a new token fails with GoogleAuthException.
         */
        static String issued;
        /**
         * Runs at the moment a new token is handed out, so a test can change the sheet between the
         * failed attempt and the retry.
         */
        static Runnable whenIssued;
        /**
         * Records every token the code under test invalidates, in order; an empty list means no
         * token refresh happened.
         */
        static final List<String> cleared = new ArrayList<>();

        @Implementation
        protected static String getTokenWithNotification(Context context, Account account, String scope, Bundle extras)
                throws GoogleAuthException {
            if (issued == null) {
                throw new GoogleAuthException("no token for " + account.name);
            }
            // The hook runs before the token is returned, so its sheet changes are in place when
            // the retried request arrives.
            if (whenIssued != null) {
                whenIssued.run();
            }
            return issued;
        }

        @Implementation
        protected static void clearToken(Context context, String token) {
            cleared.add(token);
        }
    }

    @Before
    public void standIn() throws Exception {
        TestApp.reset();
        app = RuntimeEnvironment.getApplication();
        // Port 0 picks a free port; the server serves both the Sheets and the Drive calls and
        // accepts only TOKEN until setToken changes it.
        sheets = new GoogleSheets(0, TOKEN);
        System.setProperty("tshop.sheets.url", "http://127.0.0.1:" + sheets.getPort());
        System.setProperty("tshop.drive.url", "http://127.0.0.1:" + sheets.getPort());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // These statics outlive a test instance, so they are reset here before each test.
        ShadowGoogleAuthUtil.issued = null;
        ShadowGoogleAuthUtil.whenIssued = null;
        ShadowGoogleAuthUtil.cleared.clear();
    }

    @After
    public void stopStandIn() {
        sheets.stop();
        System.clearProperty("tshop.sheets.url");
        System.clearProperty("tshop.drive.url");
    }

    @Test
    public void theSettingsScreenConnectsCreatesChoosesInitialisesAndSyncsASpreadsheet() {
        Account account = new Account("kasse@example.org", "com.google");
        AccountManager accounts = AccountManager.get(app);
        shadowOf(accounts).addAccount(account);
        // The account and its token for the OAuth scope sit in the shadow AccountManager, so
        // connecting gets TOKEN without going through Google Play services.
        accounts.setAuthToken(account, GoogleApiGlobals.getOAuthAccessScope(), TOKEN);
        SettingsGoogleSpreadsheetActivity activity = Robolectric.buildActivity(SettingsGoogleSpreadsheetActivity.class).setup().get();

        activity.findViewById(R.id.connectAccount).performClick();
        // Stands in for the account picker's result, carrying the account's name and type in the
        // extras.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name).putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type));
        idle();
        assertEquals("kasse@example.org", text(activity, R.id.connectedAccount));

        activity.findViewById(R.id.newSpreadsheet).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Spreadsheet created!", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.selectSpreadsheet).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals("tabshop", text(activity, R.id.chosenSpreadsheet));
        String id = GoogleSheetsSyncSettings.getInstance().getSpreadsheetId();
        // Initialising writes a header row plus one sample row into stock, taxes and discounts,
        // only a 14-column header into invoices, and a header into invoicepositions whose tenth
        // column is ordercomment. Users gets its header alone.
        assertEquals(Arrays.asList(Arrays.asList("id", "title", "description", "price", "costprice", "taxid", "stockqty",
                "discountid", "category", "attributes", "image"), Arrays.asList("99", "Classic Burger", "A classic cheese burger",
                "5.99", "1.99", "10", "100", "10", "/food/burger", "0", "burger.jpg")), sheets.rows(id, "stock"));
        assertEquals(Arrays.asList(Arrays.asList("id", "taxname", "percent"), Arrays.asList("10", "VAT", "10")), sheets.rows(id, "taxes"));
        assertEquals(Arrays.asList(Arrays.asList("id", "discountname", "percent"), Arrays.asList("10", "Summer sale", "5")),
                sheets.rows(id, "discounts"));
        assertEquals(14, sheets.rows(id, "invoices").get(0).size());
        assertEquals(1, sheets.rows(id, "invoices").size());
        assertEquals("ordercomment", sheets.rows(id, "invoicepositions").get(0).get(9));
        assertEquals(Arrays.asList(Arrays.asList("name", "passwordMD5", "role")), sheets.rows(id, "users"));
        // An empty cleared list shows that initialising used the stored token and never asked for
        // a new one.
        assertTrue("initialised without asking for a new token", ShadowGoogleAuthUtil.cleared.isEmpty());

        // Syncing pulls the sample rows into the model: tax id 10, a discount percent of 5 read as
        // 0.05, and product 99 with stock 100. The users sheet has only its header, so no users
        // arrive.
        activity.findViewById(R.id.doSync).performClick();
        idle();
        Model model = Model.getInstance();
        assertEquals("VAT", model.getAllTaxesAsDictionary().get(10L).getName());
        assertEquals(0, new BigDecimal("0.05").compareTo(model.getAllDiscountsAsDictionary().get(10L).getPercent()));
        assertEquals(0, new BigDecimal("100").compareTo(model.getProduct("99").getStockQty()));
        assertEquals(0, UserSettings.getInstance().getUsers().length);
    }

    @Test
    public void theWorkerUploadsInvoicesAndPullsTaxesDiscountsStockAndUsersOnlyOnce() {
        // The order matters: spreadsheet() stores the settings the worker reads, initialise()
        // writes headers and samples, the shop data follows them, and the sales are only local
        // until sync.
        String id = spreadsheet("Kasse");
        initialise(id);
        sheetData(id);
        sellTwice();

        assertEquals(ListenableWorker.Result.success(), sync());
        // A header plus the two sales gives 3 rows; the tenth column of the first uploaded invoice
        // holds the customer name with its accents intact.
        assertEquals(3, sheets.rows(id, "invoices").size());
        assertEquals("Zoë Brontë", sheets.rows(id, "invoices").get(1).get(9));
        // Columns 2 to 4 of the first position row hold the product id, its title and the quantity
        // 2.00 of the first sale.
        assertEquals(Arrays.asList("4711", "Käsekuchen", "2.00"), sheets.rows(id, "invoicepositions").get(1).subList(2, 5));
        assertEquals(3, sheets.rows(id, "invoicepositions").size());
        // Row 2 is the cake, after the header and the sample burger. Its column 6 holds the stock:
        // 30 in the sheet minus 2 and 1 sold gives 27.00, and the model takes 27 in place of the 5
        // it was created with.
        assertEquals("27.00", sheets.rows(id, "stock").get(2).get(6));
        Model model = Model.getInstance();
        assertEquals(0, new BigDecimal("27").compareTo(model.getProduct("4711").getStockQty()));
        // Sheet percents are divided by 100: a tax of 20 becomes 0.2.
        assertEquals(0, new BigDecimal("0.2").compareTo(model.getAllTaxesAsDictionary().get(20L).getPercent()));
        assertEquals("Happy Hour", model.getAllDiscountsAsDictionary().get(5L).getName());
        User[] users = UserSettings.getInstance().getUsers();
        assertEquals(1, users.length);
        // The role cell admin maps to ADMIN.
        assertEquals("anna", users[0].getUserName());
        assertEquals(User.Role.ADMIN, users[0].getRole());
        // With no invoices left out of sync, the next run has nothing to upload.
        assertTrue(model.getInvoicesOutOfSync().isEmpty());

        // The second run must change nothing: no new invoice rows, no second subtraction, no
        // duplicated user.
        assertEquals(ListenableWorker.Result.success(), sync());
        assertEquals(3, sheets.rows(id, "invoices").size());
        assertEquals("27.00", sheets.rows(id, "stock").get(2).get(6));
        assertEquals(1, UserSettings.getInstance().getUsers().length);
    }

    @Test
    public void umlautsAClearedRowAnEmptyDiscountAndAnEmptyRoleInTheSheetAreRead() {
        String id = spreadsheet("Café Süd");
        initialise(id);
        append(id, "stock"); // a row cleared by hand reads back without cells
        sheetData(id);
        // The discount cell is empty, yet the product must still be read.
        append(id, "stock", "4712", "Apfelstrudel", "", "2.80", "1", "20", "12", "", "/Kuchen", "0");
        // The row has no role cell, which must read as USER.
        append(id, "users", "bob", "81dc9bdb52d04dc20036dbd8313ed055");
        sellTwice();

        assertEquals(ListenableWorker.Result.success(), sync());
        // Row 3 now, because the header, the sample and the cleared row come before the cake.
        assertEquals("27.00", sheets.rows(id, "stock").get(3).get(6));
        Model model = Model.getInstance();
        assertEquals("Käsekuchen", model.getProduct("4711").getTitle());
        assertNotNull("a product without discount is synced", model.getProduct("4712"));
        User[] users = UserSettings.getInstance().getUsers();
        assertEquals(2, users.length);
        assertEquals("bob", users[1].getUserName());
        assertEquals(User.Role.USER, users[1].getRole());
    }

    @Test
    public void aRefusedTokenIsRefreshedThroughGooglePlayServicesAndTheSyncRunsAgain() {
        String id = spreadsheet("Kasse");
        initialise(id);
        sheetData(id);
        sellTwice();
        // The server now refuses TOKEN, so the first request fails and a new token must be
        // obtained from the shadow.
        sheets.setToken("ya29.second");
        ShadowGoogleAuthUtil.issued = "ya29.second";

        assertEquals(ListenableWorker.Result.success(), sync());
        // The refused token is cleared exactly once, the new one is saved as
        // spreadsheetAccessToken, and the sync still completes within the same doWork.
        assertEquals(Arrays.asList(TOKEN), ShadowGoogleAuthUtil.cleared);
        assertEquals("ya29.second", app.getSharedPreferences("GoogleSheetsSyncSettings", Context.MODE_PRIVATE)
                .getString("spreadsheetAccessToken", null));
        assertEquals(3, sheets.rows(id, "invoices").size());
        assertEquals("27.00", sheets.rows(id, "stock").get(2).get(6));
    }

    @Test
    public void aRetryAfterALaterFailureDoesNotUploadTheInvoicesOrSubtractTheStockAgain() {
        // Without initialise there are no header rows, and no users sheet is created, so the user
        // step of the sync cannot succeed.
        String id = spreadsheet("Ohne Benutzer");
        for (String sheet : new String[] {"stock", "taxes", "discounts", "invoices", "invoicepositions"}) {
            GoogleSheetsOperations.createSheet(null, TOKEN, id, sheet);
        }
        sheetData(id);
        sellTwice();
        // The reissued token is the same as the old one, so the retry fails again at the users
        // step and the worker returns retry.
        ShadowGoogleAuthUtil.issued = TOKEN;

        assertEquals(ListenableWorker.Result.retry(), sync());
        assertEquals(Arrays.asList(TOKEN), ShadowGoogleAuthUtil.cleared);
        // Despite the failed retry, the invoices appear once (2 rows, no header) and the stock is
        // 30 − 3 = 27.00 once, so the attempt after the token refresh did not repeat the upload or
        // the subtraction.
        assertEquals(2, sheets.rows(id, "invoices").size());
        assertEquals("27.00", sheets.rows(id, "stock").get(0).get(6));
    }

    @Test
    public void theRetryAfterAFailedStockReadSubtractsTheQuantitiesOfTheInvoicesAlreadyUploaded() {
        String id = spreadsheet("Lager fehlt");
        // The stock sheet is missing, so the first attempt fails at reading the stock after the
        // invoices are already uploaded.
        for (String sheet : new String[] {"taxes", "discounts", "invoices", "invoicepositions", "users"}) {
            GoogleSheetsOperations.createSheet(null, TOKEN, id, sheet);
        }
        sellTwice();
        ShadowGoogleAuthUtil.issued = TOKEN;
        // the stock sheet can be read only by the retry after the new token
        ShadowGoogleAuthUtil.whenIssued = () -> {
            GoogleSheetsOperations.createSheet(null, TOKEN, id, "stock");
            sheetData(id);
        };

        // The retry must still subtract the 2 and 1 of the invoices uploaded in the first attempt:
        // the sheet shows 27.00 and the model 27, while the invoice rows stay at 2.
        assertEquals(ListenableWorker.Result.success(), sync());
        assertEquals(2, sheets.rows(id, "invoices").size());
        assertEquals("27.00", sheets.rows(id, "stock").get(0).get(6));
        assertEquals(0, new BigDecimal("27").compareTo(Model.getInstance().getProduct("4711").getStockQty()));
    }

    private ListenableWorker.Result sync() {
        // Builds the worker with the test context and runs doWork on the test thread, returning
        // its Result directly.
        return TestListenableWorkerBuilder.from(app, SyncWorker.class).build().doWork();
    }

    /** A new spreadsheet through the app's own calls; its id from the Drive listing. */
    private String spreadsheet(String name) {
        // The task lists the Drive spreadsheets and hands over parallel lists of names and ids;
        // the delegate runs when the looper idles, and the id is found at the index of the name.
        GoogleSheetsOperations.createSpreadSheet(null, TOKEN, name);
        List<String> found = new ArrayList<>();
        new ReceiveSpreadsheetsTask(null, new ReceiveSpreadsheetsTask.ReceiveSpreadsheetsDelegate() {
            @Override
            public void spreadsheetsReceived(List<String> names, List<String> ids) {
                found.add(ids.get(names.indexOf(name)));
            }

            @Override
            public void failed(String msg) {
            }
        }).execute(TOKEN);
        idle();

        // These are the settings SyncWorker reads: the account, the token, the target spreadsheet
        // and the enabled flag.
        GoogleSheetsSyncSettings settings = GoogleSheetsSyncSettings.getInstance();
        settings.setAccountName("kasse@example.org");
        settings.setAccountType("com.google");
        settings.setAccessToken(TOKEN);
        settings.setSpreadsheetName(name);
        settings.setSpreadsheetId(found.get(0));
        settings.setIsSyncEnabled(true);
        return found.get(0);
    }

    private void initialise(String id) {
        new InitializeSpreadsheetTask(new InitializeSpreadsheetTask.InitializeSpreadsheetDelegate() {
            @Override
            public void succeeded() {
            }

            @Override
            public void failed() {
            }
        }).execute(TOKEN, "Kasse", id);
        idle();
    }

    /** What the shop keeps in the sheet: a tax, a discount, the stock of the cake and a user. */
    private void sheetData(String id) {
        append(id, "taxes", "20", "USt", "20");
        append(id, "discounts", "5", "Happy Hour", "15");
        // The cells follow the stock header: id, title, description, price 3.50, cost price 1, tax
        // id 20, stock 30, discount 5, category, attributes and an empty image.
        append(id, "stock", "4711", "Käsekuchen", "", "3.50", "1", "20", "30", "5", "/Kuchen", "0", "");
        append(id, "users", "anna", "81dc9bdb52d04dc20036dbd8313ed055", "admin");
    }

    private static void append(String id, String sheet, String... cells) {
        StringBuilder row = new StringBuilder();
        // Each cell is quoted and the cells are joined by a comma and a space, so ("a", "b") gives
        // "a", "b" inside [[ ]]; with no cells the row is empty.
        for (String cell : cells) {
            row.append(row.length() > 0 ? ", " : "").append('"').append(cell).append('"');
        }
        // The request body is a Sheets values payload holding a single row.
        GoogleSheetsOperations.appendRowToSheet(null, TOKEN, id, sheet, "{\"values\": [[" + row + "]]}");
    }

    /** Two sales of the cake (2 and 1) at the till. */
    private static void sellTwice() {
        Model model = Model.getInstance();
        // The same product exists locally with stock 5, so the value the sync writes back is
        // visible.
        model.addTax("USt", new BigDecimal("0.2"));
        model.createProduct("4711", "Käsekuchen", "", new BigDecimal("3.50"), BigDecimal.ONE, new BigDecimal("5"),
                model.getTaxes().get(0), null, "/Kuchen", 0, "");
        // One invoice per quantity, 2 and then 1; the cart is cleared after each store, so the
        // second invoice holds only its own position.
        for (String qty : new String[] {"2", "1"}) {
            model.addNewInvoicePosition(new InvoicePositionActive(model.getProduct("4711"), new BigDecimal(qty), false));
            Invoice invoice = new Invoice(model.getNextInvoiceNumber(), new Date(), "", model.getPositions(),
                    new Customer("Zoë Brontë", "", ""), "anna");
            invoice.setCheckoutStatus(Invoice.CHECKOUT_STATUS_FINISHED);
            invoice.setGivenCash(BigDecimal.TEN);
            invoice.setReturnedCash(BigDecimal.ZERO);
            model.storeInvoice(invoice);
            model.clearCart();
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
