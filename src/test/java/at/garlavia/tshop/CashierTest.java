/*
 * Robolectric tests of the cashier screen. They find buttons by their text in the live view tree,
 * click them, idle the main looper, and then check the model's cart, the total text, stock and
 * stored invoices. Setup gives two taxes and two products: Cake at 3.00 in the Sweets category
 * with stock 10, and Tea at 2.00 in the root category, flagged as an open-quantity product that
 * asks for its amount. AsyncTasks are collected in a list instead of running, so tests can count
 * them but nothing they do reaches the model. Totals are compared as formatted text such as "9.00
 * $".
 */
package at.garlavia.tshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePositionActive;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.SyncSettings;
import at.garlavia.tshop.model.User;
import at.garlavia.tshop.model.UserSettings;
import at.garlavia.tshop.ui.CartListView;

import com.google.zxing.client.android.Intents;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The cashier screen through its views: product grid and number block, scans, cart line actions, tables,
 * menu items. A landscape tablet screen, so the product grid gets room for its buttons.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class CashierTest {
    private Model model;
    private Product cake;
    private CashierActivity cashier;
    /**
     * Receives every AsyncTask the screen submits; the list only grows, and nothing takes tasks
     * out of it.
     */
    private final List<Runnable> tasks = new ArrayList<>();

    @Before
    public void shop() throws Exception {
        model = TestApp.reset();
        // AsyncTasks (the exchange-rate update the screen starts, the order print) are only collected, never run
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        model.addTax("VAT", new BigDecimal("0.1"));
        model.addTax("Reduced", new BigDecimal("0.05"));
        // Cake sits under "/Sweets", so the grid first shows a Sweets button and shows Cake only
        // after that button is tapped; Tea sits at the root.
        cake = model.createProduct("4711", "Cake", "Chocolate", new BigDecimal("3.00"), BigDecimal.ONE,
                new BigDecimal("10"), model.getTaxes().get(0), null, "/Sweets", 0, "");
        model.createProduct("815", "Tea", "", new BigDecimal("2.00"), BigDecimal.ONE,
                new BigDecimal("10"), model.getTaxes().get(0), null, "/", Product.ATTR_OPEN_QTY_PRODUCT, "");
    }

    /**
     * Builds and resumes a new CashierActivity. A test may call it twice, and each call replaces
     * the field.
     */
    private void start() {
        cashier = Robolectric.buildActivity(CashierActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search in child order, root first. It returns the first view of the type whose
     * text equals text, or the first such view when text is null. With a text the view is cast to
     * TextView, so type must then be TextView or a subclass.
     */
    private static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.contentEquals(((TextView) root).getText()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the button with this text in the view with this id (product grid, number block). */
    private void tap(int parentId, String text) {
        // The button text is the failure message, so a missing button names itself.
        View button = find(cashier.findViewById(parentId), TextView.class, text);
        assertNotNull(text, button);
        button.performClick();
        idle();
    }

    private void sell(String title) {
        tap(R.id.productGridView, title);
    }

    /**
     * Fires the options-item handler directly, without opening the menu.
     */
    private void menu(int id) {
        shadowOf(cashier).clickMenuItem(id);
        idle();
    }

    private String total() {
        return ((TextView) cashier.findViewById(R.id.totalText)).getText().toString();
    }

    /** Taps a cart line and picks an action of its menu (0 delete, 1 comment, 2 discount, 3 tax, 4 price, 5 amount). */
    private void lineAction(int line, int action) {
        CartListView cart = cashier.findViewById(R.id.cartListView);
        // Passes the row's child view, so line must be among the rows currently laid out; the id
        // argument is the same number as the position.
        cart.performItemClick(cart.getChildAt(line), line, line);
        idle();
        // Clicking the row opens a list dialog, and the action index picks its item.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
        idle();
    }

    /** Types into the first text field of the latest dialog and presses its positive button. */
    private static void answer(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the first EditText found in the dialog's decor view gets the text.
        find(dialog.getWindow().getDecorView(), EditText.class, null).setText(text);
        ok(dialog);
    }

    private static void ok(Dialog dialog) {
        // Both platform and appcompat dialogs are handled; any other Dialog type fails here with a
        // ClassCastException.
        View button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        button.performClick();
        idle();
    }

    /** A hardware scanner's key as the activity gets it when no view takes it (only key-ups are buffered). */
    private void key(int code) {
        // Calls onKeyUp directly, so no view gets a chance to take the key.
        cashier.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    private void scan(String code) {
        menu(R.id.menu_scan);
        // The menu item starts the barcode capture activity for a result. The test answers with
        // RESULT_OK and the code as Intents.Scan.RESULT.
        Intent capture = shadowOf(cashier).getNextStartedActivityForResult().intent;
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", capture.getComponent().getClassName());
        shadowOf(cashier).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, code));
        idle();
    }

    private View tableCard(String name) {
        TextView title = find(cashier.findViewById(R.id.tableCardContainer), TextView.class, name);
        assertNotNull(name, title);
        // The card is the title's grandparent, so this depends on how the card layout nests its
        // views.
        return (View) title.getParent().getParent();
    }

    private List<Invoice> invoices() {
        // Read from the invoice database, not from the model's cart.
        return model.getInvoiceDatabase().getAllInvoices();
    }

    @Test
    public void screenShowsTheSelectedTableAndKeepsTheDisplayOn() {
        model.getSettings().setKeepDisplayEnabled(true);
        start();
        // Table 1 is selected at start, and its name is the screen title.
        assertEquals("Table 1", cashier.getTitle().toString());
        assertNotNull(cashier.findViewById(R.id.cartListView));
        assertNotNull(cashier.findViewById(R.id.product_select));
        assertNotNull(cashier.findViewById(R.id.tableCardContainer));
        int flags = cashier.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void gridProductTakesTheQuantityTypedOnTheNumberBlock() {
        start();
        // Worked numbers: typing 3 and then tapping Cake once gives one position of 3 at 3.00, a
        // total of 9.00 and stock 10 - 3 = 7. The typed amount is then cleared for the next sale.
        tap(R.id.cmdsGridView, "3");
        assertEquals("3", ((TextView) cashier.findViewById(R.id.typedAmount)).getText().toString());
        sell("Sweets");
        sell("Cake");
        assertEquals(1, model.getPositions().size());
        assertEquals(0, new BigDecimal("3").compareTo(model.getPositions().get(0).getQty()));
        assertEquals("9.00 $", total());
        assertEquals(1, ((CartListView) cashier.findViewById(R.id.cartListView)).getAdapter().getCount());
        assertEquals(0, new BigDecimal("7").compareTo(cake.getStockQty()));
        assertEquals("", ((TextView) cashier.findViewById(R.id.typedAmount)).getText().toString());
    }

    @Test
    public void saleButtonOpensTheSaleProductsAndLeadsBackToTheRoot() {
        model.createProduct("99", "Cookie", "", BigDecimal.ONE, BigDecimal.ONE, BigDecimal.TEN, model.getTaxes().get(0),
                null, "/Sweets", Product.ATTR_SALE_PRODUCT, "");
        start();
        // The first ImageButton in the grid is the sale button. It switches the grid to sale
        // products, where Tea from the root is not shown.
        find(cashier.findViewById(R.id.productGridView), android.widget.ImageButton.class, null).performClick();
        idle();
        assertNull(find(cashier.findViewById(R.id.productGridView), TextView.class, "Tea"));
        sell("Cookie");
        assertEquals("1.00 $", total());
        // The "/" button returns to the root. Tea then asks for its quantity, and 1.00 + 2.00
        // gives 3.00.
        sell("/");
        sell("Tea");
        answer("1");
        assertEquals("3.00 $", total());
    }

    @Test
    public void openQuantityProductAsksForTheQuantity() {
        start();
        sell("Tea");
        // An open-quantity product adds nothing until the amount dialog is answered; 2.5 x 2.00 =
        // 5.00.
        assertTrue(model.getPositions().isEmpty());
        answer("2.5");
        assertEquals(0, new BigDecimal("2.5").compareTo(model.getPositions().get(0).getQty()));
        assertEquals("5.00 $", total());

        // Tea's code 815 on the scanner keys also opens the amount dialog. The second Tea becomes
        // its own position: 5.00 + 2.00 = 7.00.
        for (char c : "815".toCharArray()) {
            key(KeyEvent.KEYCODE_0 + (c - '0'));
        }
        key(KeyEvent.KEYCODE_ENTER);
        answer("1");
        assertEquals(2, model.getPositions().size());
        assertEquals("7.00 $", total());
    }

    @Test
    public void cameraScanAddsTheProductAndAnUnknownCodeShowsNotFound() {
        start();
        // The scanned code with a trailing space still finds Cake.
        scan("4711 ");
        assertSame(cake, model.getPositions().get(0).getProduct());
        assertEquals("3.00 $", total());
        // An unknown code adds nothing and shows the not-found dialog.
        scan("0000");
        assertEquals(1, model.getPositions().size());
        assertEquals("Product not found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void hardwareScannerKeysAddTheProductAndAnUnknownCodeShowsNotFound() {
        start();
        // Digit key codes follow each other, so KEYCODE_0 plus the digit gives that digit's key;
        // Enter ends the code.
        for (char c : "4711".toCharArray()) {
            key(KeyEvent.KEYCODE_0 + (c - '0'));
        }
        key(KeyEvent.KEYCODE_ENTER);
        assertSame(cake, model.getPositions().get(0).getProduct());
        assertEquals("3.00 $", total());

        // A lone 9 matches no product.
        key(KeyEvent.KEYCODE_9);
        key(KeyEvent.KEYCODE_ENTER);

        assertEquals(1, model.getPositions().size());
        assertEquals("Product not found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void productSelectorFindsTypedCodesAndScansWithTheCamera() {
        start();
        EditText search = cashier.findViewById(R.id.product_select);
        search.requestFocus();
        search.setText("4711");
        // Enter in the search field looks the code up, adds Cake and clears the field.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
        assertSame(cake, model.getPositions().get(0).getProduct());
        assertEquals("", search.getText().toString());

        // The scan button next to the field uses the same capture flow as the menu item.
        cashier.findViewById(R.id.btn_scan).performClick();
        Intent capture = shadowOf(cashier).getNextStartedActivityForResult().intent;
        shadowOf(cashier).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "4711"));
        idle();
        assertEquals(2, model.getPositions().size());
        assertEquals("6.00 $", total());
    }

    @Test
    public void deletedPositionAndChangedAmountUpdateTheTotal() {
        start();
        sell("Sweets");
        sell("Cake");
        sell("Cake");
        assertEquals("6.00 $", total());
        lineAction(0, 0);
        assertEquals("3.00 $", total());
        assertEquals(0, new BigDecimal("9").compareTo(cake.getStockQty()));
        // Setting the amount to 4 gives 4 x 3.00 = 12.00 and stock 10 - 4 = 6.
        lineAction(0, 5);
        answer("4");
        assertEquals("12.00 $", total());
        assertEquals(0, new BigDecimal("6").compareTo(cake.getStockQty()));
    }

    @Test
    public void commentTaxPriceAndDiscountChangeTheLine() {
        start();
        sell("Sweets");
        sell("Cake");
        // The comment is appended to the product description, giving "Chocolate, no cream!".
        lineAction(0, 1);
        answer("no cream");
        CartListView cart = cashier.findViewById(R.id.cartListView);
        assertEquals("Chocolate, no cream!", ((TextView) cart.getChildAt(0).findViewById(R.id.cart_list_line_description)).getText().toString());

        // The tax dialog lists the taxes; item 1 is the second tax, Reduced.
        lineAction(0, 3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertSame(model.getTaxes().get(1), model.getPositions().get(0).getSelTax());

        // Price 5.00 replaces 3.00 for this line. A discount of 10 then takes 10% of it, 0.50,
        // which leaves 4.50 and shows -0.50 in the discount text.
        lineAction(0, 4);
        answer("5.00");
        assertEquals("5.00 $", total());

        lineAction(0, 2);
        answer("10");
        assertEquals("4.50 $", total());
        assertEquals("-0.50", ((TextView) cashier.findViewById(R.id.discountText)).getText().toString());
    }

    @Test
    public void discountForOneLineAfterACancelledAllItemsDialogChangesOnlyThatLine() {
        start();
        sell("Sweets");
        sell("Cake");
        sell("Cake");
        lineAction(0, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.all_items)).setChecked(true);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        // Ticking "all items" and then cancelling does not carry over. The second discount of 10
        // takes 0.30 from one 3.00 cake only, so 6.00 becomes 5.70, not 5.40.
        lineAction(0, 2);
        answer("10");
        assertEquals("5.70 $", total());
    }

    @Test
    public void cartRowsWithAProductImageLeaveNoFileOpen() throws Exception {
        // A small PNG in the app's files dir, set as the cake's image, so each cart row loads a
        // file.
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "cake.png"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        cake.setImageFileName("cake.png");
        model.updateProduct(cake);
        start();
        sell("Sweets");
        sell("Cake");
        CartListView cart = cashier.findViewById(R.id.cartListView);
        // Counts this process's open file descriptors through /proc/self/fd. The 100 row views may
        // add fewer than 50, which fails if each view leaves its image file open.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 100; i++) {
            cart.getAdapter().getView(0, null, cart);
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 50);
    }

    @Test
    public void discountAndPriceNeedAdminAccess() {
        // An admin exists, but the acting user is a plain user. Discount and price are therefore
        // refused with a toast, and the total stays 3.00.
        UserSettings.getInstance().createUser("boss", "x", User.Role.ADMIN);
        UserSettings.getInstance().setActualUser(UserSettings.getInstance().createUser("anna", "y", User.Role.USER));
        start();
        sell("Sweets");
        sell("Cake");
        lineAction(0, 2);
        assertEquals(cashier.getString(R.string.login_as_admin), ShadowToast.getTextOfLatestToast());
        lineAction(0, 4);
        assertEquals(cashier.getString(R.string.login_as_admin), ShadowToast.getTextOfLatestToast());
        assertEquals("3.00 $", total());
    }

    @Test
    public void multiplyAmountsAndDeleteAll() {
        start();
        sell("Sweets");
        sell("Cake");
        // Confirming the multiply dialog unchanged turns the single cake into 2: 6.00 in total and
        // stock 8.
        menu(R.id.menu_multiply_amount);
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("6.00 $", total());
        assertEquals(0, new BigDecimal("8").compareTo(cake.getStockQty()));

        // Deleting all returns both cakes to stock, back to 10.
        menu(R.id.menu_delete_all);
        assertTrue(model.getPositions().isEmpty());
        assertEquals("0.00 $", total());
        assertEquals(0, new BigDecimal("10").compareTo(cake.getStockQty()));
    }

    @Test
    public void eachTableKeepsItsOwnCart() {
        start();
        sell("Sweets");
        sell("Cake");
        // Switching tables swaps the cart shown. Table 2 starts empty and gets two cakes (6.00),
        // while Table 1 still shows its 3.00.
        tableCard("Table 2").performClick();
        idle();
        assertEquals("Table 2", cashier.getTitle().toString());
        assertEquals("0.00 $", total());
        sell("Cake");
        sell("Cake");
        assertEquals("6.00 $", total());

        tableCard("Table 1").performClick();
        idle();
        assertEquals("Table 1", cashier.getTitle().toString());
        assertEquals("3.00 $", total());
        // Positions are counted per table index, 0 for Table 1 and 1 for Table 2.
        assertEquals(1, model.getNrOfPositions(0));
        assertEquals(2, model.getNrOfPositions(1));
    }

    @Test
    public void tableIsAddedWithTheButtonAndRenamedByLongClick() {
        start();
        cashier.findViewById(R.id.addTableFab).performClick();
        idle();
        answer("Terrace");
        // The new table gets index 10 and becomes selected, and the stored table count becomes 11.
        assertEquals(10, model.getIndex());
        assertEquals("Terrace", cashier.getTitle().toString());
        tableCard("Terrace");
        assertEquals(11, cashier.getSharedPreferences("Preferences", Context.MODE_PRIVATE).getInt("nrOfTables", 0));

        // A long click opens the card's popup, whose rename item is fired through the shadow
        // listener. Table 3 has index 2, so its new name is stored at position 2.
        tableCard("Table 3").performLongClick();
        idle();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_rename_table));
        idle();
        answer("Bar");
        tableCard("Bar");
        assertEquals("Bar", model.getSettings().getTableNames().get(2));
    }

    @Test
    public void splitModeChecksOutOnlyTheSelectedPositions() {
        start();
        sell("Sweets");
        sell("Cake");
        scan("815");
        answer("2");
        menu(R.id.menu_split);
        CartListView cart = cashier.findViewById(R.id.cartListView);
        // In split mode a row click selects that line. The quick checkout then invoices only Tea,
        // keeps Cake in the cart, leaves split mode and shows 3.00.
        cart.performItemClick(cart.getChildAt(1), 1, 1);
        idle();
        menu(R.id.menu_quick_cash_checkout);

        Invoice invoice = invoices().get(0);
        assertEquals(1, invoice.getPositions().size());
        assertEquals("Tea", invoice.getPositions().get(0).getPosTitle());
        assertEquals(1, model.getPositions().size());
        assertSame(cake, model.getPositions().get(0).getProduct());
        assertFalse(model.isInSplitMode());
        assertEquals("3.00 $", total());
    }

    @Test
    public void freePositionAndGiftCardAreAdded() {
        start();
        // The free-position dialog takes the title in its coupon_code field and the price in
        // position_price; the line uses the custom product id.
        menu(R.id.menu_change_pos);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.coupon_code)).setText("Delivery");
        ((TextView) dialog.findViewById(R.id.position_price)).setText("5.50");
        ok(dialog);
        assertEquals("Delivery", model.getPositions().get(0).getPosTitle());
        assertEquals(Product.CUSTOM_PRODUCT_ID, model.getPositions().get(0).getProduct().getId());
        assertEquals("5.50 $", total());

        menu(R.id.menu_sell_gift_card);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Generate fills in a 13-character code. The gift card becomes a product with that code as
        // id and the gift card attribute, and its 20 added to 5.50 gives 25.50.
        dialog.findViewById(R.id.generate).performClick();
        String code = ((TextView) dialog.findViewById(R.id.coupon_code)).getText().toString();
        assertEquals(13, code.length());
        ((TextView) dialog.findViewById(R.id.value)).setText("20");
        ok(dialog);
        Product card = model.getPositions().get(1).getProduct();
        assertEquals(code, card.getId());
        assertTrue(card.hasAttribute(Product.ATTR_GIFTCARD_PRODUCT));
        assertEquals("25.50 $", total());
    }

    @Test
    public void quickCashCheckoutStoresOnePaidInvoiceAndEmptiesTheCart() {
        start();
        sell("Sweets");
        sell("Cake");
        sell("Cake");
        // Expected result: one finished cash invoice of 6.00 for Table 1. The product reloaded
        // from storage has stock 8, so the sale was written back.
        menu(R.id.menu_quick_cash_checkout);

        List<Invoice> stored = invoices();
        assertEquals(1, stored.size());
        assertEquals(Invoice.CHECKOUT_TYPE_CASH, stored.get(0).getCheckoutType());
        assertEquals(Invoice.CHECKOUT_STATUS_FINISHED, stored.get(0).getCheckoutStatus());
        assertEquals(0, new BigDecimal("6.00").compareTo(stored.get(0).getTotal()));
        assertEquals("Table 1", stored.get(0).getTableName());
        assertTrue(model.getPositions().isEmpty());
        assertEquals("0.00 $", total());
        assertEquals(0, new BigDecimal("8").compareTo(model.loadProduct("4711").getStockQty()));
    }

    @Test
    public void saleBelowTheMinimumStockPostsTheRestockNotification() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        model.getSettings().setMinStockValue(new BigDecimal("8"));
        start();
        NotificationManager notifications = (NotificationManager) cashier.getSystemService(Context.NOTIFICATION_SERVICE);
        // Minimum stock is 8. The first cake leaves 9 and posts nothing; the second reaches 8 and
        // posts a notification whose content intent opens RestockActivity for product 4711.
        sell("Sweets");
        sell("Cake");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        sell("Cake");

        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        Intent restock = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(RestockActivity.class.getName(), restock.getComponent().getClassName());
        assertEquals("4711", restock.getStringExtra("productid"));
    }

    @Test
    public void aClosedCashierIsNotToldOfLowStock() {
        model.getSettings().setMinStockValue(new BigDecimal("9"));
        // The cashier runs through its full lifecycle to destroyed. The one sale then brings Cake
        // to the minimum of 9 with no cashier open, and the test only requires that the position
        // is added.
        Robolectric.buildActivity(CashierActivity.class).setup().pause().stop().destroy();
        idle();

        // the products screen's "add to cart", with the cashier closed and no notification permission asked yet
        model.addNewInvoicePosition(new InvoicePositionActive(cake, BigDecimal.ONE, false));
        assertEquals(1, model.getPositions().size());
    }

    @Test
    public void menuItemsStartTheirScreensOnlyWithACart() {
        start();
        // With an empty cart the two checkout items start nothing.
        menu(R.id.menu_checkout);
        menu(R.id.menu_checkout_account);
        assertNull(shadowOf(cashier).getNextStartedActivity());

        sell("Sweets");
        sell("Cake");
        menu(R.id.menu_checkout);
        assertEquals(CheckoutActivity.class.getName(), shadowOf(cashier).getNextStartedActivity().getComponent().getClassName());
        menu(R.id.menu_checkout_account);
        assertEquals(AccountCheckoutActivity.class.getName(), shadowOf(cashier).getNextStartedActivity().getComponent().getClassName());
        // Help opens a view intent; home leads to StartActivity.
        menu(R.id.menu_help);
        assertEquals(Intent.ACTION_VIEW, shadowOf(cashier).getNextStartedActivity().getAction());
        menu(android.R.id.home);
        assertEquals(StartActivity.class.getName(), shadowOf(cashier).getNextStartedActivity().getComponent().getClassName());
        // Printing the order submits exactly one AsyncTask, which stays unrun in tasks.
        int started = tasks.size();
        menu(R.id.menu_print_order);
        assertEquals(started + 1, tasks.size());
    }

    @Test
    public void syncIsEnqueuedOnlyWhenASyncTargetIsEnabled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The test WorkManager is set up before the activity starts, so the work the cashier
        // enqueues goes to it.
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        start();
        // With no sync target enabled, starting the cashier leaves the unique work
        // "invoice_sync_task" absent.
        assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork("invoice_sync_task").get().isEmpty());

        // After sending is enabled, a second start enqueues one work item, tagged with the
        // worker's class name.
        SyncSettings.getInstance().setSendSync(true);
        start();
        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("invoice_sync_task").get();
        assertEquals(1, work.size());
        assertTrue(work.get(0).getTags().contains("at.garlavia.tshop.sync.googlespreadsheet.SyncWorker"));
    }
}
