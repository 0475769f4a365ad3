/*
 * Checks the Model against real SQLite tables under Robolectric. Taxes, discounts, products,
 * invoices, settings and account data written through the Model must come back after
 * TestApp.restart() builds a new Model on the same storage. Every test starts from
 * TestApp.reset(). After a restart, a test calls loadTaxes and loadDiscounts before loadProducts,
 * and the products must then share the very tax and discount objects just loaded. Other tests
 * cover a failing bulk write, an invoice through the Z report and its cancellation, demo stock at
 * first start, and database upgrades that keep their rows.
 */
package at.garlavia.tshop.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import at.garlavia.tshop.TestApp;
import at.garlavia.tshop.persist.AccountDatabaseHelper;
import at.garlavia.tshop.persist.DiscountDatabaseHelper;
import at.garlavia.tshop.persist.ProductDataSource;
import at.garlavia.tshop.persist.ProductDatabaseHelper;
import at.garlavia.tshop.persist.TaxDatabaseHelper;
import at.garlavia.tshop.utils.DemoStock;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The model through its real data sources (SQLite under Robolectric).
 */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void newApplication() throws Exception {
        TestApp.reset();
        context = RuntimeEnvironment.getApplication();
        // This is the same "Preferences" file that TestApp.restart loads the model's settings
        // from.
        prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
    }

    @Test
    public void taxesDiscountsAndProductsAreStoredAndLoadedBack() throws Exception {
        Model model = Model.getInstance();
        model.addTax("VAT", new BigDecimal("0.2"));
        model.addDiscount("Sale", new BigDecimal("0.1"));
        // The path "/Sweets/Cakes" places the product two category levels deep.
        model.createProduct("4711", "Cake", "Chocolate", new BigDecimal("3.50"), new BigDecimal("1.20"),
                new BigDecimal("10"), model.getTaxes().get(0), model.getDiscounts().get(0), "/Sweets/Cakes", 0, "cake.png");

        // The restarted model starts empty, so each load call reads its data back from the
        // databases.
        model = TestApp.restart();
        model.loadTaxes(context);
        model.loadDiscounts(context);
        model.loadProducts();

        Tax vat = model.getTaxes().get(0);
        assertEquals("VAT", vat.getName());
        assertEquals(0, new BigDecimal("0.2").compareTo(vat.getPercent()));
        assertEquals("Sale", model.getDiscounts().get(0).getName());
        Product cake = model.getProduct("4711");
        // assertSame, not equals: the loaded product must point at the very Tax and Discount
        // objects that the model loaded.
        assertSame(vat, cake.getTax());
        assertSame(model.getDiscounts().get(0), cake.getDiscount());
        assertEquals(0, new BigDecimal("3.50").compareTo(cake.getPrice()));
        assertEquals(0, new BigDecimal("10").compareTo(cake.getStockQty()));
        StockCategory sweets = model.getRootCategory().getSubcategories().get(0);
        // The stored path "/Sweets/Cakes" comes back from the category tree with a trailing slash.
        assertEquals("/Sweets/Cakes/", sweets.getSubcategories().get(1).getPath());
        assertSame(cake, sweets.getSubcategories().get(1).getStock().get(0));
    }

    @Test
    public void aBulkWriteThatFailsOnAProductLeavesNoTransactionOpen() {
        // A product with no description makes bulkCreateProducts throw. The data source must still
        // end the transaction it began, or later writes on that connection would stay inside an
        // uncommitted transaction.
        ProductDataSource products = Model.getInstance().getProductDatabase();
        Product noDescription = new Product();
        noDescription.setId("4711");
        noDescription.setTitle("Cake");
        noDescription.setPrice(new BigDecimal("3.50"));
        noDescription.setCost_price(BigDecimal.ONE);
        assertThrows(IllegalArgumentException.class, () -> products.bulkCreateProducts(Collections.singletonList(noDescription)));
        assertFalse(ProductDatabaseHelper.getInstance(context).getWritableDatabase().inTransaction());
        // An empty Product, with no id, makes bulkDeleteProducts fail in the same way, and it must
        // also leave no transaction open.
        assertThrows(IllegalArgumentException.class, () -> products.bulkDeleteProducts(Collections.singletonList(new Product())));
        assertFalse(ProductDatabaseHelper.getInstance(context).getWritableDatabase().inTransaction());
    }

    @Test
    public void invoiceIsStoredCountedInTheZReportLoadedAndCancelled() throws Exception {
        Model model = Model.getInstance();
        model.addTax("VAT", new BigDecimal("0.2"));
        Product cake = model.createProduct("4711", "Cake", "", new BigDecimal("3.00"), BigDecimal.ONE,
                new BigDecimal("10"), model.getTaxes().get(0), null, "", 0, "");
        model.loadZReport(context);

        model.addNewInvoicePosition(new InvoicePositionActive(cake, new BigDecimal("2"), false));
        // Two cakes at 3.00 each make a total of 6.00. 10 given and 4 returned match that total.
        Invoice invoice = new Invoice(model.getNextInvoiceNumber(), new Date(), "Table 1", model.getPositions(),
                new Customer("Anna", "Main Street 1", "anna@example.org"), "anna");
        invoice.setCheckoutType(Invoice.CHECKOUT_TYPE_CASH);
        invoice.setCheckoutStatus(Invoice.CHECKOUT_STATUS_FINISHED);
        invoice.setGivenCash(new BigDecimal("10"));
        invoice.setReturnedCash(new BigDecimal("4"));
        model.storeInvoice(invoice);
        model.clearCart();

        String nr = Long.toString(invoice.getInvoiceNr());
        // The invoice number is today's date as yyyyMMdd followed by 0100001 for this first
        // invoice. The next number is this one plus 1.
        assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + "0100001", nr);
        assertEquals(invoice.getInvoiceNr() + 1, model.getNextInvoiceNumber());

        model = TestApp.restart();
        model.loadTaxes(context);
        model.loadDiscounts(context);
        model.loadProducts();
        model.loadZReport(context);
        // After the restart, the Z report holds one transaction of 6.00, and the stock fell from
        // 10 by the 2 sold, to 8.
        assertEquals(1, model.getzReport().getTransactionCount());
        assertEquals(0, new BigDecimal("6.00").compareTo(model.getzReport().getTotal()));
        assertEquals(0, new BigDecimal("8").compareTo(model.getProduct("4711").getStockQty()));

        Invoice loaded = model.loadInvoice(invoice.getInvoiceNr());
        assertEquals(1, loaded.getPositions().size());
        assertEquals(0, new BigDecimal("6.00").compareTo(loaded.getTotal()));
        // The checksum hash read back equals the one written, and wasManipulated reports false.
        assertEquals(invoice.getPersistedChecksumHash(), loaded.getPersistedChecksumHash());
        assertFalse(loaded.wasManipulated());

        // Cancelling as STORNO stores the new status and counts one refund. It takes the Z report
        // total from 6.00 back to 0 and returns the 2 cakes, so stock goes from 8 to 10. The
        // cancelled invoice is out of sync again.
        model.undoInvoice(loaded, Invoice.CHECKOUT_STATUS_STORNO);
        assertEquals(Invoice.CHECKOUT_STATUS_STORNO, model.loadInvoice(invoice.getInvoiceNr()).getCheckoutStatus());
        assertEquals(1, model.getzReport().getNumberRefunds());
        assertEquals(0, BigDecimal.ZERO.compareTo(model.getzReport().getTotal()));
        assertEquals(0, new BigDecimal("10").compareTo(model.loadProduct("4711").getStockQty()));
        assertEquals(Invoice.CHECKOUT_STATUS_STORNO, model.getInvoicesOutOfSync().get(0).getCheckoutStatus());
    }

    @Test
    public void settingsAreStoredAndLoadedBack() {
        Settings settings = Model.getInstance().getSettings();
        settings.setShopName("Corner Bakery");
        settings.setLocale(Locale.GERMANY);
        settings.setMinStockValue(new BigDecimal("2.5"));
        settings.setKeepDisplayEnabled(true);
        // setNrOfTables(3) must come before the set at index 2, which needs at least three table
        // names.
        settings.setNrOfTables(3);
        settings.getTableNames().set(2, "Terrace");
        settings.setFirstStart(false);
        settings.storeSettings(prefs);

        // A new Settings object, not the model's, so every value can only come from prefs.
        Settings loaded = new Settings();
        loaded.loadSettings(prefs, context);
        assertEquals("Corner Bakery", loaded.getShopName());
        assertEquals(Locale.GERMANY, loaded.getLocale());
        // assertEquals on BigDecimal also compares scale, so "2.5" must come back with exactly one
        // decimal place.
        assertEquals(new BigDecimal("2.5"), loaded.getMinStockValue());
        assertTrue(loaded.keepDisplayEnabled);
        assertEquals(3, loaded.getNrOfTables());
        assertEquals("Terrace", loaded.getTableNames().get(2));
        assertFalse(loaded.isFirstStart());
        // Pro version was never set and stays false. The files location is the application's files
        // directory.
        assertFalse(loaded.isProVersion());
        assertEquals(context.getFilesDir().getPath(), loaded.getFileslocation());
    }

    @Test
    public void demoStockIsLoadedAtFirstStart() {
        Model model = Model.getInstance();
        assertTrue(model.getSettings().isFirstStart());
        // With Locale.US, the demo stock yields 15 products, a tax named VAT, a discount named
        // SpecialSale and three top categories. The load calls below bring these into the model.
        DemoStock.initDemoStock(Robolectric.setupActivity(Activity.class), Locale.US);
        model.loadTaxes(context);
        model.loadDiscounts(context);
        model.loadProducts();

        assertEquals(15, model.getProducts().size());
        assertEquals("VAT", model.getProduct("1").getTax().getName());
        assertEquals("SpecialSale", model.getDiscounts().get(0).getName());
        assertEquals(3, model.getRootCategory().getSubcategories().size());
    }

    @Test
    public void anUpdateThatUpgradesTheTaxDiscountAndAccountDatabasesKeepsTheirRows() throws Exception {
        Model model = Model.getInstance();
        model.addTax("Reduced", new BigDecimal("0.1"));
        model.addDiscount("Sale", new BigDecimal("0.1"));
        // getAccountingDay is called before the upgrade, so the account database is open with an
        // accounting day that must still be there afterwards.
        model.getAccountDatabase().getAccountingDay();

        TaxDatabaseHelper taxes = TaxDatabaseHelper.getInstance(context);
        // onUpgrade from version 1 to 2 is called directly on each open database, as an app update
        // would, and the rows must survive it.
        taxes.onUpgrade(taxes.getWritableDatabase(), 1, 2);
        DiscountDatabaseHelper discounts = DiscountDatabaseHelper.getInstance(context);
        discounts.onUpgrade(discounts.getWritableDatabase(), 1, 2);
        AccountDatabaseHelper accounts = AccountDatabaseHelper.getInstance(context);
        accounts.onUpgrade(accounts.getWritableDatabase(), 1, 2);

        model = TestApp.restart();
        model.loadTaxes(context);
        model.loadDiscounts(context);
        assertEquals("Reduced", model.getTaxes().get(0).getName());
        assertEquals("Sale", model.getDiscounts().get(0).getName());
        assertNotNull(model.getAccountDatabase().getAccountingDay());
    }
}
