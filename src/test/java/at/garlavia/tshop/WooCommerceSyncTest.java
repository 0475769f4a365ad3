/*
 * Runs the WooCommerce sync against a local server from servers.WooCommerce. Settings entered or
 * scanned on SettingsWooCommerceActivity pull the shop's products and taxes into the Model, and
 * SyncWorker posts stored invoices as orders. Each test starts from TestApp.reset(), stocks the
 * server with twelve products and two tax rates, and runs AsyncTasks on the calling thread, so
 * their results can be checked right after the call. Helpers write the sync settings straight to
 * preferences, ring up till sales through the Model and run the worker synchronously. The server
 * is stopped after each test.
 */
package at.garlavia.tshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;

import at.garlavia.tshop.model.Customer;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePositionActive;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.settings.WooCommerceSyncSettings;
import at.garlavia.tshop.sync.googlespreadsheet.SyncWorker;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import servers.WooCommerce;

/** WooCommerce sync against the stand-in for the shop's REST API. */
@RunWith(RobolectricTestRunner.class)
public class WooCommerceSyncTest {
    /**
     * The server is built with this key pair. A different secret gets neither products nor orders
     * through, as the wrong-keys test shows.
     */
    private static final String KEY = "ck_4f1e2d";
    private static final String SECRET = "cs_9a8b7c";

    private WooCommerce shop;

    @Before
    public void shop() throws Exception {
        TestApp.reset();
        // Port 0 lets the server bind a free port, which url() reads back with getPort.
        shop = new WooCommerce(0, KEY, SECRET);
        StringBuilder products = new StringBuilder();
        // Builds twelve products, ids 101 to 112. Product 112 has a null stock_quantity, the
        // others have 7, and only 101 allows backorders. The first test's name expects these to
        // arrive in two pages.
        for (int id = 101; id <= 112; id++) {
            // A comma goes before every entry except the first, so the joined list is valid JSON.
            products.append(products.length() > 0 ? "," : "").append("{\"id\": ").append(id).append(", \"name\": \"Torte ").append(id)
                    .append("\", \"short_description\": \"<p>Stück</p>\", \"price\": \"3.50\", \"stock_quantity\": ").append(id == 112 ? "null" : "7")
                    .append(", \"images\": [], \"purchasable\": true, \"backorders_allowed\": ").append(id == 101).append("}");
        }
        // Adds two rates, 20% and 10%, both with order 0. The first test checks that "20.0000"
        // becomes 0.2 and that tax 2 keeps its name.
        shop.stock("{\"taxes\": [{\"id\": 1, \"country\": \"AT\", \"rate\": \"20.0000\", \"name\": \"MwSt\", \"order\": 0, \"class\": \"standard\"},"
                + " {\"id\": 2, \"country\": \"AT\", \"rate\": \"10.0000\", \"name\": \"MwSt ermäßigt\", \"order\": 0, \"class\": \"reduced-rate\"}],"
                + " \"products\": [" + products + "]}");
        // AsyncTasks run inline on the calling thread, so a load started by an activity has
        // finished when setup() returns. Work posted to the main looper still needs idling.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void closeShop() {
        // Stopping the server frees its port. shop() makes a new server for every test.
        shop.stop();
    }

    @Test
    public void keysScannedOnTheSettingsScreenLoadTwoPagesOfProductsAndTheTaxes() {
        // This screen only takes the settings. A scan result "KEY|SECRET" is split at the bar into
        // the key and secret fields, and the finish menu item stores them and closes the screen.
        SettingsWooCommerceActivity settings = Robolectric.buildActivity(SettingsWooCommerceActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.woocommerceUrl)).setText(url());
        ((CheckBox) settings.findViewById(R.id.woocommerceEnabled)).setChecked(true);
        settings.findViewById(R.id.scanWooCommerceQRCode).performClick();
        // No scanner runs. The next intent started for a result is answered with RESULT_OK and a
        // SCAN_RESULT extra.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", KEY + "|" + SECRET));
        assertEquals(SECRET, ((EditText) settings.findViewById(R.id.woocommerceConsumerSecret)).getText().toString());
        shadowOf(settings).clickMenuItem(R.id.menu_finish);
        assertTrue(settings.isFinishing());

        // Opening the screen again, now with stored and enabled settings, is what loads the shop's
        // data. Idling the main looper delivers what the load posted.
        Robolectric.buildActivity(SettingsWooCommerceActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Model model = Model.getInstance();
        // All twelve products arrive, so both pages were read. Product 112, whose stock_quantity
        // is null, is still created.
        assertEquals(12, model.getProducts().size());
        assertEquals("Torte 112", model.getProduct("112").getTitle());
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, so 7
        // and 7.00 would count as different.
        assertEquals(0, new BigDecimal("7").compareTo(model.getProduct("111").getStockQty()));
        assertEquals(0, new BigDecimal("0.2").compareTo(model.getAllTaxesAsDictionary().get(1L).getPercent()));
        assertEquals("MwSt ermäßigt", model.getAllTaxesAsDictionary().get(2L).getName()); // both with the default order 0
        // purchasable true maps to ATTR_PURCHASABLE. backorders_allowed is true only for 101, so
        // only 101 has ATTR_BACKORDER_PRODUCT.
        assertTrue(model.getProduct("101").hasAttribute(Product.ATTR_PURCHASABLE));
        assertTrue(model.getProduct("101").hasAttribute(Product.ATTR_BACKORDER_PRODUCT));
        assertFalse(model.getProduct("102").hasAttribute(Product.ATTR_BACKORDER_PRODUCT));
    }

    @Test
    public void scannedKeyWithoutSecretFillsTheKeyAndAnEmptySecret() {
        // With nothing after the bar, the secret field is empty while the key is still filled in.
        SettingsWooCommerceActivity settings = Robolectric.buildActivity(SettingsWooCommerceActivity.class).setup().get();
        settings.findViewById(R.id.scanWooCommerceQRCode).performClick();
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", KEY + "|"));
        assertEquals(KEY, ((EditText) settings.findViewById(R.id.woocommerceConsumerKey)).getText().toString());
        assertEquals("", ((EditText) settings.findViewById(R.id.woocommerceConsumerSecret)).getText().toString());
    }

    @Test
    public void theWorkerPostsInvoicesAsOrdersAndFlagsThemSynced() {
        // The settings are stored directly, so no shop products are loaded. sell() creates each
        // product locally, named "Torte" plus its id, which matches the shop's names.
        settings(SECRET);
        // Makes three sales: one with a full customer, one with no customer, and one with a
        // customer who has no e-mail. Only the first gives a billing e-mail.
        sell("101", "2", new Customer("Zoë Brontë", "Große Straße 1", "zoe@example.org"));
        sell("102", "1", null);
        sell("103", "1", new Customer("Max Muster", "Hauptplatz 1", null)); // a customer account without e-mail

        // sync() runs doWork on this thread, so the orders are on the server when it returns.
        assertEquals(ListenableWorker.Result.success(), sync());
        List<Map<String, Object>> orders = shop.orders();
        assertEquals(3, orders.size());
        assertEquals("completed", orders.get(0).get("status"));
        assertEquals("zoe@example.org", ((Map<?, ?>) orders.get(0).get("billing")).get("email"));
        // A customer without an e-mail gives an empty billing object, the same as having no
        // customer at all.
        assertTrue(((Map<?, ?>) orders.get(1).get("billing")).isEmpty());
        assertTrue(((Map<?, ?>) orders.get(2).get("billing")).isEmpty());
        Map<?, ?> item = (Map<?, ?>) ((List<?>) orders.get(0).get("line_items")).get(0);
        assertEquals("Torte 101", item.get("name"));
        assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) item.get("quantity")));
        // Only the key of the first meta_data entry is checked. It carries the till's invoice
        // number under pos_invoice_id.
        Map<?, ?> invoiceNr = (Map<?, ?>) ((List<?>) orders.get(1).get("meta_data")).get(0);
        assertEquals("pos_invoice_id", invoiceNr.get("key"));
        // Each accepted order marks its invoice as synced, so no invoice is left out of sync.
        assertTrue(Model.getInstance().getInvoicesOutOfSync().isEmpty());
    }

    @Test
    public void wrongKeysStoreAndFlagNothingAndARefusedOrderStaysOutOfSync() {
        // With the wrong secret, neither the product load nor the order post succeeds, and the
        // invoice stays unsynced for the next run.
        settings("cs_wrong");
        sell("101", "1", null);
        Robolectric.buildActivity(SettingsWooCommerceActivity.class).setup();
        // Product 112 and tax 2 exist only on the server, so their absence shows that nothing was
        // stored. Product 101 would not show this, because sell() created it locally.
        assertNull(Model.getInstance().getProduct("112"));
        assertNull(Model.getInstance().getAllTaxesAsDictionary().get(2L));
        sync();
        assertTrue(shop.orders().isEmpty());
        assertEquals(1, Model.getInstance().getInvoicesOutOfSync().size());

        // With the right secret, the earlier invoice for 101 goes through as the one order. The
        // 999 invoice is refused and stays out of sync.
        settings(SECRET);
        sell("999", "1", null); // not sold in the shop: the order is refused with 400
        sync();
        assertEquals(1, shop.orders().size());
        List<Invoice> outOfSync = Model.getInstance().getInvoicesOutOfSync();
        assertEquals(1, outOfSync.size());
        assertEquals("999", outOfSync.get(0).getPositions().get(0).getProduct().getId());

        // The order count stays at 1, so no request got through. Both the 999 and the T-7 invoices
        // remain out of sync for a later run.
        sell("T-7", "1", null); // a till product whose id is no shop id: no order can be built
        sync();
        assertEquals(1, shop.orders().size());
        assertEquals(2, Model.getInstance().getInvoicesOutOfSync().size());
    }

    private static ListenableWorker.Result sync() {
        // Builds SyncWorker against the test application and calls doWork directly on this thread.
        // This worker, from the googlespreadsheet package, is the one these tests rely on to post
        // WooCommerce orders.
        return TestListenableWorkerBuilder.from(RuntimeEnvironment.getApplication(), SyncWorker.class).build().doWork();
    }

    private String url() {
        return "http://127.0.0.1:" + shop.getPort();
    }

    /**
     * Stores the settings under "WoocommerceSyncSettings", the file TestApp.reset loads from. Both
     * the worker and a newly opened settings screen read them from there.
     */
    private void settings(String secret) {
        WooCommerceSyncSettings settings = WooCommerceSyncSettings.getInstance();
        settings.setWoocommerceEnabled(true);
        settings.setWoocommerceUrl(url());
        settings.setWoocommerceConsumerKey(KEY);
        settings.setWoocommerceConsumerSecret(secret);
        settings.storeSettings(RuntimeEnvironment.getApplication().getSharedPreferences("WoocommerceSyncSettings", Context.MODE_PRIVATE));
    }

    /** A sale at the till of a shop product the till knows. */
    private static void sell(String productId, String qty, Customer customer) {
        Model model = Model.getInstance();
        // A product the model already has is reused. Otherwise a product with this id is created
        // with price 3.50, cost 1, stock 10, and no tax or discount.
        Product product = model.getProduct(productId) != null ? model.getProduct(productId)
                : model.createProduct(productId, "Torte " + productId, "", new BigDecimal("3.50"), BigDecimal.ONE, BigDecimal.TEN, null, null, "", 32, "");
        model.addNewInvoicePosition(new InvoicePositionActive(product, new BigDecimal(qty), false));
        // The invoice takes the next number and the current cart positions. It is stored as
        // finished, with 10 given and 0 returned. clearCart then empties the cart so the next sale
        // starts from nothing.
        Invoice invoice = new Invoice(model.getNextInvoiceNumber(), new Date(), "", model.getPositions(), customer, "anna");
        invoice.setCheckoutStatus(Invoice.CHECKOUT_STATUS_FINISHED);
        invoice.setGivenCash(BigDecimal.TEN);
        invoice.setReturnedCash(BigDecimal.ZERO);
        model.storeInvoice(invoice);
        model.clearCart();
    }
}
