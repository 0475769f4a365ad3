/*
 * Robolectric tests that drive the account screens through their views, then check both what the
 * screens show and what the data source has stored. Each test starts from TestApp.reset, runs
 * AsyncTasks inline and idles the main looper after every click, because the screens post their
 * work rather than doing it inside the click. Accounts are made either through the create dialog
 * or directly with CustomerAccounts. Activities are chained by taking the intent each one started
 * and building the next activity from it.
 */
package at.garlavia.tshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import at.garlavia.tshop.model.CustomerAccount;
import at.garlavia.tshop.model.CustomerAccounts;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePositionActive;
import at.garlavia.tshop.model.InvoicePositionRestored;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.persist.CustomerAccountDataSource;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Customer accounts: the list, the account screen, buying credit, and checking a cart out to an account.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private Context context;
    private Model model;
    private Product cake;

    /**
     * A fresh model with one tax of 0.2 and the Cake product at 3.00, created with the tax at
     * index 0.
     */
    @Before
    public void freshInstall() throws Exception {
        model = TestApp.reset();
        context = RuntimeEnvironment.getApplication();
        // Running AsyncTasks on the calling thread makes their results visible as soon as the
        // click that started them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        model.addTax("VAT", new BigDecimal("0.2"));
        cake = model.createProduct("4711", "Cake", "", new BigDecimal("3.00"), BigDecimal.ONE,
                new BigDecimal("10"), model.getTaxes().get(0), null, "", 0, "");
    }

    /**
     * The main looper does not run on its own in these tests, so posted messages such as dialogs,
     * list refreshes and finishing only run here.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Consumes the next started intent. It fails with a NullPointerException when nothing was
     * started, or with an assertion when another screen was.
     */
    private static Intent nextStarted(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * The id is the first name's hash code and the short ident its first two letters, so "Anna"
     * gives "An". The account comes back from ITEM_MAP under that id.
     */
    private CustomerAccount newAccount(String first, BigDecimal balance) {
        CustomerAccounts.createNewCustomerAccount(context, first.hashCode(), first, "Berger", first.substring(0, 2),
                "Main Street 1", "0123", first + "@example.org", "ATU1", balance);
        return CustomerAccounts.ITEM_MAP.get(first.hashCode());
    }

    /** The accounts as stored, read through a data source. */
    private List<CustomerAccount> storedAccounts() {
        CustomerAccountDataSource dataSource = new CustomerAccountDataSource(context);
        dataSource.open();
        return dataSource.getAllCustomerAccounts();
    }

    /**
     * Opens the detail screen the way the list does, by the CUSTOMER_ACCOUNT_ID extra.
     */
    private Activity openAccount(CustomerAccount account) {
        Intent intent = new Intent(context, AccountDetailActivity.class).putExtra("CUSTOMER_ACCOUNT_ID", account.getId());
        Activity activity = Robolectric.buildActivity(AccountDetailActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Types into the account picker and takes the first suggestion. */
    private static void pickAccount(Activity activity, String typed) {
        // Typing starts the filter, and the drop-down must be shown before a row can be selected.
        // performCompletion then fills the picker from row 0.
        AutoCompleteTextView picker = activity.findViewById(R.id.ca_select);
        picker.setText(typed);
        idle();
        picker.showDropDown();
        idle();
        picker.setListSelection(0);
        picker.performCompletion();
        idle();
    }

    @Test
    public void accountCreatedFromTheListAppearsInItAndOpensWithNameAndBalance() {
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        click(home, R.id.accounts);
        ActivityController<AccountListActivity> list = Robolectric.buildActivity(AccountListActivity.class,
                nextStarted(home, AccountListActivity.class)).setup();

        click(list.get(), R.id.create_account);
        Intent create = nextStarted(list.get(), CreateCustomerAccountActivity.class);
        // A create intent without the id extra means a new account rather than an edit.
        assertFalse(create.hasExtra("CUSTOMER_ACCOUNT_ID"));
        Activity createActivity = Robolectric.buildActivity(CreateCustomerAccountActivity.class, create).setup().get();
        // The form is an appcompat dialog opened by the create screen itself, not a platform
        // AlertDialog.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.firstname)).setText("Anna");
        ((EditText) dialog.findViewById(R.id.lastname)).setText("Berger");
        ((EditText) dialog.findViewById(R.id.accountshortident)).setText("AB");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(createActivity.isFinishing());

        // The list is read only after pausing and resuming, which is what lets it show the new
        // account.
        list.pause().resume();
        ListView accounts = list.get().findViewById(R.id.accounts_list);
        assertEquals(1, accounts.getAdapter().getCount());
        CustomerAccount anna = (CustomerAccount) accounts.getAdapter().getItem(0);
        assertEquals("Anna", anna.getFirstName());
        // The short ident typed as "AB" is checked in storage, where it is read back as the short
        // description.
        assertEquals("AB", storedAccounts().get(0).getShortDescription());

        shadowOf(accounts).performItemClick(0);
        Intent detail = nextStarted(list.get(), AccountDetailActivity.class);
        assertEquals(anna.getId(), detail.getIntExtra("CUSTOMER_ACCOUNT_ID", -1));
        Activity account = Robolectric.buildActivity(AccountDetailActivity.class, detail).setup().get();
        assertEquals("Anna Berger", ((TextView) account.findViewById(R.id.customerName)).getText().toString());
        // A new account starts at balance 0, shown without decimals and followed by the currency
        // symbol from the settings.
        assertEquals("0 " + model.getSettings().getCurrencySymbol(), ((TextView) account.findViewById(R.id.balance)).getText().toString());
    }

    @Test
    public void editedAccountIsStoredAndShown() {
        CustomerAccount anna = newAccount("Anna", BigDecimal.ZERO);
        ActivityController<AccountDetailActivity> account = Robolectric.buildActivity(AccountDetailActivity.class,
                new Intent(context, AccountDetailActivity.class).putExtra("CUSTOMER_ACCOUNT_ID", anna.getId())).setup();

        click(account.get(), R.id.edit);
        Robolectric.buildActivity(CreateCustomerAccountActivity.class, nextStarted(account.get(), CreateCustomerAccountActivity.class)).setup();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText lastName = dialog.findViewById(R.id.lastname);
        // The edit form comes prefilled with the stored last name.
        assertEquals("Berger", lastName.getText().toString());
        lastName.setText("Huber");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Resuming the detail screen is what reloads the name shown.
        account.pause().resume();
        assertEquals("Anna Huber", ((TextView) account.get().findViewById(R.id.customerName)).getText().toString());
        assertEquals("Huber", storedAccounts().get(0).getLastName());
    }

    @Test
    public void buyingCreditOf50RaisesTheBalanceBy50AfterCheckout() {
        CustomerAccount anna = newAccount("Anna", new BigDecimal("10"));
        Activity account = openAccount(anna);

        click(account, R.id.buycredit);
        AlertDialog amount = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) amount.findViewById(R.id.buy_credit)).setText("50");
        amount.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Buying credit goes through the normal checkout screen, with the account id carried in
        // the intent.
        Intent checkoutIntent = nextStarted(account, CheckoutActivity.class);
        assertEquals(anna.getId(), checkoutIntent.getIntExtra("CUSTOMER_ACCOUNT_ID", -1));
        Activity checkout = Robolectric.buildActivity(CheckoutActivity.class, checkoutIntent).setup().get();
        ((TextView) checkout.findViewById(R.id.givenCash)).setText("50");
        click(checkout, R.id.cashButton);

        assertTrue(checkout.isFinishing());
        // Worked numbers: balance 10 plus credit 50, paid with 50 cash, ends at 60 in storage, and
        // the cart is left empty.
        assertEquals(0, new BigDecimal("60").compareTo(storedAccounts().get(0).getBalance()));
        assertTrue(model.getPositions().isEmpty());
    }

    @Test
    public void cartPutOnTheAccountBecomesItsOpenPositionsAndComesBackToTheCart() {
        CustomerAccount anna = newAccount("Anna", BigDecimal.ZERO);
        // Two cakes. The total is read from the position rather than computed here, so it holds
        // whatever tax and rounding the model applies.
        model.addNewInvoicePosition(new InvoicePositionActive(cake, new BigDecimal("2"), false));
        BigDecimal total = model.getPositions().get(0).getTotal();

        Activity checkout = Robolectric.buildActivity(AccountCheckoutActivity.class).setup().get();
        // Save stays disabled until an account is picked.
        assertFalse(checkout.findViewById(R.id.save).isEnabled());
        pickAccount(checkout, "Anna");
        click(checkout, R.id.save);

        assertTrue(checkout.isFinishing());
        assertTrue(model.getPositions().isEmpty());
        CustomerAccount stored = storedAccounts().get(0);
        assertEquals(1, stored.mOpenPositions.size());
        assertEquals("Cake", stored.mOpenPositions.get(0).getPosTitle());
        // Putting the cart on the account lowers the balance by the cart total, so from 0 it
        // becomes the negated total.
        assertEquals(0, total.negate().compareTo(stored.getBalance()));

        Activity account = openAccount(anna);
        assertTrue(account.findViewById(R.id.checkoutAccount).isEnabled());
        // Checking the account out moves its open positions back into the cart as restored
        // positions with the same quantity 2 and total. It opens the cashier and empties the
        // account's open positions.
        click(account, R.id.checkoutAccount);

        nextStarted(account, CashierActivity.class);
        assertEquals(1, model.getPositions().size());
        assertTrue(model.getPositions().get(0) instanceof InvoicePositionRestored);
        assertEquals(0, new BigDecimal("2").compareTo(model.getPositions().get(0).getQty()));
        assertEquals(0, total.compareTo(model.getPositions().get(0).getTotal()));
        assertTrue(storedAccounts().get(0).mOpenPositions.isEmpty());
    }

    @Test
    public void invoicingACartAgainstTheBalanceStoresAnInvoiceAndLowersTheBalance() {
        // Balance 100; the invoice total is taken from the cart position.
        CustomerAccount anna = newAccount("Anna", new BigDecimal("100"));
        model.addNewInvoicePosition(new InvoicePositionActive(cake, new BigDecimal("2"), false));
        BigDecimal total = model.getPositions().get(0).getTotal();

        Activity checkout = Robolectric.buildActivity(AccountCheckoutActivity.class).setup().get();
        pickAccount(checkout, "Anna");
        assertTrue(checkout.findViewById(R.id.invoice).isEnabled());
        ((CheckBox) checkout.findViewById(R.id.pdfCheckbox)).setChecked(true);
        // With the PDF box checked, the invoice is also written as <invoiceNr>.pdf in the files
        // location and opened with a view intent of type application/pdf.
        click(checkout, R.id.invoice);

        assertTrue(checkout.isFinishing());
        assertTrue(model.getPositions().isEmpty());
        List<Invoice> invoices = model.getInvoices(10, 0);
        assertEquals(1, invoices.size());
        Invoice stored = model.loadInvoice(invoices.get(0).getInvoiceNr());
        assertEquals(12, stored.getCheckoutType());
        assertEquals(0, total.compareTo(stored.getTotal()));
        assertEquals(anna, stored.getCustomerAccount());
        assertTrue(new File(model.getSettings().getFileslocation(), stored.getInvoiceNr() + ".pdf").exists());
        Intent viewer = shadowOf(checkout).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The balance drops by the invoice total: 100 minus total.
        assertEquals(0, new BigDecimal("100").subtract(total).compareTo(storedAccounts().get(0).getBalance()));

        Activity account = openAccount(anna);
        click(account, R.id.invoices);
        // The invoices button passes the same account id extra on.
        assertEquals(anna.getId(), nextStarted(account, InvoicesActivity.class).getIntExtra("CUSTOMER_ACCOUNT_ID", -1));
    }

    @Test
    public void deletingTheAccountRemovesItFromTheList() {
        // Created directly, so the list built next has exactly this one account at row 0.
        newAccount("Anna", BigDecimal.ZERO);
        ActivityController<AccountListActivity> list = Robolectric.buildActivity(AccountListActivity.class).setup();
        ListView accounts = list.get().findViewById(R.id.accounts_list);
        shadowOf(accounts).performItemClick(0);
        Activity account = Robolectric.buildActivity(AccountDetailActivity.class,
                nextStarted(list.get(), AccountDetailActivity.class)).setup().get();

        click(account, R.id.delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(account.isFinishing());
        // After the confirmation the detail screen finishes. Resuming the list drops the row, and
        // the data source holds no accounts.
        list.pause().resume();
        assertEquals(0, accounts.getAdapter().getCount());
        assertTrue(storedAccounts().isEmpty());
    }
}
