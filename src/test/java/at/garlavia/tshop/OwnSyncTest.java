/*
 * Tests syncing between two tills in one Robolectric process. The setup first builds the server
 * till's taxes, discount and products in databases redirected under serverFiles and snapshots its
 * static singletons with till(). It then clears the helper singletons so a restarted client till
 * opens fresh databases, sells two invoices there, and snapshots those statics as well. Finally it
 * starts SyncServerTask and a relay thread. Tests drive the client through the settings screen, a
 * raw socket or SyncWorker, then call use(serverTill) to check what arrived. The relay thread and
 * the test thread both swap the same static fields, so they must never run a sync at the same
 * time.
 */
package at.garlavia.tshop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import at.garlavia.tshop.model.Customer;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePositionActive;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.SyncSettings;
import at.garlavia.tshop.persist.AccountDatabaseHelper;
import at.garlavia.tshop.persist.DiscountDatabaseHelper;
import at.garlavia.tshop.persist.InvoiceDatabaseHelper;
import at.garlavia.tshop.persist.InvoicePositionDatabaseHelper;
import at.garlavia.tshop.persist.ProductDatabaseHelper;
import at.garlavia.tshop.persist.TaxDatabaseHelper;
import at.garlavia.tshop.sync.SyncServerTask;
import at.garlavia.tshop.sync.googlespreadsheet.SyncWorker;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Two tills in one process: the server till (its own databases and files) runs SyncServerTask, the client
 * till syncs with it. The client reaches the server through a relay that puts the server till's model in
 * place while the server answers and the client till's model back before the answer arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class OwnSyncTest {
    /**
     * Each helper's static mInstance belongs to one till; till() and use() index this array by
     * position and keep the Model in the slot after the last helper.
     */
    private static final Class<?>[] DATABASES = {TaxDatabaseHelper.class, DiscountDatabaseHelper.class,
            ProductDatabaseHelper.class, InvoiceDatabaseHelper.class, InvoicePositionDatabaseHelper.class,
            AccountDatabaseHelper.class};

    /**
     * Snapshots from till(): helper instances in DATABASES order, then the Model.
     */
    private Object[] serverTill;
    private Object[] clientTill;
    /**
     * The server till's context wrapper returns this directory for both database paths and files,
     * so its databases and PDFs stay apart from the client's.
     */
    private File serverFiles;
    private SyncServerTask server;
    private ServerSocket relay;
    /**
     * The client's two sales, taken from its out-of-sync list in sale order, so tests can look
     * them up on the server by invoice number.
     */
    private Invoice cake;
    private Invoice coffee;

    @Before
    public void twoTills() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestApp.reset();
        serverFiles = new File(app.getFilesDir(), "server-till");
        serverFiles.mkdirs();
        Model model = Model.getInstance();
        // The wrapper returns itself as the application context, so code that asks it for the
        // application context still gets the paths under serverFiles.
        model.getSettings().loadSettings(app.getSharedPreferences("Preferences", Context.MODE_PRIVATE), new ContextWrapper(app) {
            @Override public Context getApplicationContext() { return this; }
            @Override public File getDatabasePath(String name) { return new File(serverFiles, name); }
            @Override public File getFilesDir() { return serverFiles; }
        });
        // Ids 7 and 3 are fixed here so the sync test can find them on the client through the
        // dictionaries keyed 7L and 3L.
        model.addTax(7, "MwSt ermäßigt", new BigDecimal("0.07"));
        model.addDiscount(3, "Stammgäste", new BigDecimal("0.1"));
        // The server holds 20 cakes and the client sells 2, so the client expects 18 after sync.
        // Likewise 50 coffees minus 1 sold gives 49 on the server.
        model.createProduct("4711", "Käsekuchen", "", new BigDecimal("3.50"), BigDecimal.ONE, new BigDecimal("20"),
                model.getTaxes().get(0), null, "/Kuchen", 0, "");
        model.createProduct("4712", "Café crème", "", new BigDecimal("2.80"), BigDecimal.ONE, new BigDecimal("50"),
                model.getTaxes().get(0), null, "/Getränke", 0, "");
        // 0815 exists only on the server, so its title showing up on the client proves that
        // products were fetched.
        model.createProduct("0815", "Crème brûlée", "Dessert", new BigDecimal("4.20"), BigDecimal.ONE, new BigDecimal("9"),
                model.getTaxes().get(0), model.getDiscounts().get(0), "/Desserts", 0, "");
        // Taken after the data is written, so the captured helpers are the ones the server's data
        // sources used.
        serverTill = till();

        // With the singletons cleared, the client till cannot reuse the server's helpers; those
        // instances now live only in serverTill.
        for (Class<?> helper : DATABASES) {
            field(helper, "mInstance").set(null, null);
        }
        model = TestApp.restart();
        model.addTax("USt", new BigDecimal("0.2"));
        // Client stock of 5 is local only; the sync test expects the server's figure minus the
        // client's sales, not this value.
        sell(model.createProduct("4711", "Käsekuchen", "", new BigDecimal("3.50"), BigDecimal.ONE, new BigDecimal("5"),
                model.getTaxes().get(0), null, "/Kuchen", 0, ""), "2", new Customer("Zoë Brontë", "Große Straße 1", ""));
        sell(model.createProduct("4712", "Café crème", "", new BigDecimal("2.80"), BigDecimal.ONE, new BigDecimal("5"),
                model.getTaxes().get(0), null, "/Getränke", 0, ""), "1", null);
        model.setModelReady(true);
        // Out-of-sync order follows sale order: index 0 is the cake invoice, index 1 the coffee.
        cake = model.getInvoicesOutOfSync().get(0);
        coffee = model.getInvoicesOutOfSync().get(1);
        clientTill = till();

        // Server-side credentials; a client must present kasse2 with this exact password.
        SyncSettings.getInstance().setSrvUser("kasse2");
        SyncSettings.getInstance().setSrvPwd("Geheimnis");
        SyncSettings.getInstance().storeSettings(app.getSharedPreferences("ClientServerPreferences", Context.MODE_PRIVATE));
        int port = TestApp.freePort();
        server = new SyncServerTask(port);
        server.start();
        // Port 0 picks a free loopback port. Clients connect here, never to the server port
        // directly.
        relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> relayTo(port)).start();
        // AsyncTasks run inline, so a click's sync finishes before the main looper is idled and
        // the toast is checked.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServers() throws IOException {
        server.stop();
        // Closing the relay makes accept() throw, which ends the relay thread's loop.
        relay.close();
    }

    @Test
    public void scannedSettingsConnectAndTheManualSyncExchangesInvoicesStockTaxesDiscountsAndDocuments() throws Exception {
        SyncSettingsActivity activity = Robolectric.buildActivity(SyncSettingsActivity.class).setup().get();
        activity.findViewById(R.id.btn_scan_qr).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The scanned URI carries the user, the secret and the relay's address, which the screen
        // applies to its settings.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT",
                "tabshop://sync?user=kasse2&secret=Geheimnis&address=127.0.0.1:" + relay.getLocalPort()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connected to TabShop Server", ((TextView) activity.findViewById(R.id.cl_sync_status)).getText().toString());

        activity.findViewById(R.id.testSync).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The status check above also went through the relay, so this is the second exchange.
        assertEquals("Sync successful", ShadowToast.getTextOfLatestToast());

        Model client = Model.getInstance();
        assertTrue(client.getInvoicesOutOfSync().isEmpty());
        // 20 on the server minus the 2 cakes sold on the client gives 18.
        assertEquals(0, new BigDecimal("18").compareTo(client.getProduct("4711").getStockQty()));
        assertEquals("Crème brûlée", client.getProduct("0815").getTitle());
        assertEquals("MwSt ermäßigt", client.getAllTaxesAsDictionary().get(7L).getName());
        assertEquals("Stammgäste", client.getAllDiscountsAsDictionary().get(3L).getName());
        // The client's copy ends in a doubled ".pdf" while the server's has one; the bytes are
        // compared below.
        byte[] cakePdf = Files.readAllBytes(new File(client.getSettings().getFileslocation(), cake.getInvoiceNr() + ".pdf.pdf").toPath());

        // Safe to swap here because no request is in flight; the relay sets clientTill again only
        // when it answers.
        use(serverTill);
        Invoice stored = Model.getInstance().loadInvoice(cake.getInvoiceNr());
        assertEquals("Zoë Brontë", stored.getCustomer().getName());
        assertEquals("Käsekuchen", stored.getPositions().get(0).getPosTitle());
        assertNotNull(Model.getInstance().loadInvoice(coffee.getInvoiceNr()));
        // 50 minus the one coffee the client sold gives 49.
        assertEquals(0, new BigDecimal("49").compareTo(Model.getInstance().loadProduct("4712").getStockQty()));
        assertArrayEquals(cakePdf, Files.readAllBytes(new File(serverFiles, cake.getInvoiceNr() + ".pdf").toPath()));
        assertTrue(new File(serverFiles, coffee.getInvoiceNr() + ".pdf").exists());
    }

    @Test
    public void aWrongPasswordIsRefusedAndNothingIsMarkedSynced() {
        // The first try differs only in the case of the first letter; neither wrong password may
        // sync.
        syncFromSettingsScreen("geheimnis");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sync failed"));
        syncFromSettingsScreen("GeheimnOs"); // its Base64 differs from the right one's only in the case of one letter
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sync failed"));
        // Both invoices remain out of sync after the refusals.
        assertEquals(2, Model.getInstance().getInvoicesOutOfSync().size());
        use(serverTill);
        assertNull(Model.getInstance().loadInvoice(cake.getInvoiceNr()));
    }

    @Test
    public void anInvoiceTheServerCannotStoreIsNotMarkedSynced() {
        Model model = Model.getInstance();
        // 9999 exists only on the client and has no tax, so the server has nothing to match it to.
        sell(model.createProduct("9999", "Nur hier", "", BigDecimal.ONE, BigDecimal.ONE, BigDecimal.TEN, null, null, "", 0, ""), "1", null);
        syncFromSettingsScreen("Geheimnis");
        // All three invoices stay out of sync, not only the one the server could not store.
        assertEquals(3, Model.getInstance().getInvoicesOutOfSync().size());
        Invoice unknown = Model.getInstance().getInvoicesOutOfSync().get(2);
        use(serverTill);
        assertNull(Model.getInstance().loadInvoice(unknown.getInvoiceNr()));
    }

    @Test
    public void aPostWithLowerCaseHeaderNamesOnAnOpenConnectionIsAnswered() throws Exception {
        // The body is ASCII, so body.length() equals its byte count in content-length.
        String body = "{\"invoices\": []}";
        try (Socket till = new Socket(InetAddress.getLoopbackAddress(), relay.getLocalPort())) {
            // Keeps the read below from blocking the test forever if no answer comes.
            till.setSoTimeout(20000);
            // All header names are lowercase, and the request goes out without closing the
            // socket's output.
            till.getOutputStream().write(("POST /invoice HTTP/1.1\r\nauthorization: Basic "
                    + Base64.getEncoder().encodeToString("kasse2:Geheimnis".getBytes(StandardCharsets.UTF_8))
                    + "\r\ncontent-length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
            // readAllBytes returns only when the relay closes the connection after writing the
            // whole answer.
            assertTrue(new String(till.getInputStream().readAllBytes(), StandardCharsets.UTF_8).endsWith("\r\n\r\ntrue\r\n"));
        }
    }

    @Test
    public void theWorkerSendsInvoicesAndFetchesStock() throws Exception {
        // SyncWorker reads the same stored client settings the settings screen uses.
        clientSettings("Geheimnis");
        SyncWorker worker = TestListenableWorkerBuilder.from(RuntimeEnvironment.getApplication(), SyncWorker.class).build();
        // doWork runs synchronously on the test thread, so the relay's swaps happen while it
        // waits.
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
        assertTrue(Model.getInstance().getInvoicesOutOfSync().isEmpty());
        assertEquals("Crème brûlée", Model.getInstance().getProduct("0815").getTitle());
        use(serverTill);
        assertNotNull(Model.getInstance().loadInvoice(coffee.getInvoiceNr()));
    }

    @Test
    public void startActivityMovesTheServerWhenThePortSettingChanges() throws Exception {
        // Stops the server from setup so that only StartActivity's server can answer on the new
        // ports.
        server.stop();
        Model.getInstance().setModelReady(false); // a fresh start of the app
        int first = TestApp.freePort();
        int second = TestApp.freePort();
        SyncSettings.getInstance().setReceiveSync(true);
        SyncSettings.getInstance().setServerPort(first);
        SyncSettings.getInstance().storeSettings(RuntimeEnvironment.getApplication().getSharedPreferences("ClientServerPreferences", Context.MODE_PRIVATE));
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        // The server StartActivity started answers "true" on /home at the first port.
        assertEquals("true", get(first, "/home"));

        // Only the setting changes; the activity is not restarted, yet the server is expected to
        // move to the second port and release the first.
        SyncSettings.getInstance().setServerPort(second);
        assertEquals("true", get(second, "/home"));
        assertTrue(TestApp.refused(first));
        start.pause().stop().destroy();
        // Destroying the activity also shuts down the moved server.
        assertTrue(TestApp.refused(second));
    }

    /**
     * Stores client settings with the given password, then clicks test sync on a fresh settings
     * screen. Idling the main looper runs the posted result so the toast is set.
     */
    private void syncFromSettingsScreen(String password) {
        clientSettings(password);
        SyncSettingsActivity activity = Robolectric.buildActivity(SyncSettingsActivity.class).setup().get();
        activity.findViewById(R.id.testSync).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clientSettings(String password) {
        SyncSettings settings = SyncSettings.getInstance();
        settings.setSendSync(true);
        // Points the client at the relay, never the server port, so every request gets the till
        // swap.
        settings.setSyncServerUrl("http://127.0.0.1:" + relay.getLocalPort());
        settings.setClUser("kasse2");
        settings.setClPwd(password);
        settings.storeSettings(RuntimeEnvironment.getApplication().getSharedPreferences("ClientServerPreferences", Context.MODE_PRIVATE));
    }

    /** Passes each connection on to the server, with the server till in place until its answer is complete. */
    private void relayTo(int port) {
        // Connections are served one at a time: the loop returns to accept only after the whole
        // answer has been forwarded.
        try {
            while (true) {
                try (Socket till = relay.accept(); Socket answering = new Socket(InetAddress.getLoopbackAddress(), port)) {
                    // Swapped before forwarding any bytes, so the server's request handling sees
                    // the server till.
                    use(serverTill);
                    // A second thread copies the request because this thread blocks reading the
                    // answer until the server closes.
                    new Thread(() -> pass(till, answering)).start();
                    byte[] answer = answering.getInputStream().readAllBytes();
                    // Swapped back before the client receives the answer, so its handling of the
                    // reply updates the client till.
                    use(clientTill);
                    // Leaving the try closes both sockets, which ends the pass thread's copy.
                    till.getOutputStream().write(answer);
                }
            }
        } catch (IOException closed) {
            // the test is over
        }
    }

    private static void pass(Socket from, Socket to) {
        try {
            // Copies until the client stops sending or the relay closes the sockets.
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException closed) {
            // the answer came, the relay closed both
        }
    }

    /**
     * Plain GET straight to a port, bypassing the relay; returns the response body as text.
     */
    private static String get(int port, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Rings up one product in the given quantity as a finished cash sale: 10 given, 0 returned.
     * The invoice takes the model's current cart positions, so the cart is cleared afterwards. The
     * customer may be null.
     */
    private static void sell(Product product, String qty, Customer customer) {
        Model model = Model.getInstance();
        model.addNewInvoicePosition(new InvoicePositionActive(product, new BigDecimal(qty), false));
        Invoice invoice = new Invoice(model.getNextInvoiceNumber(), new Date(), "Terrasse", model.getPositions(), customer, "anna");
        invoice.setCheckoutStatus(Invoice.CHECKOUT_STATUS_FINISHED);
        invoice.setGivenCash(BigDecimal.TEN);
        invoice.setReturnedCash(BigDecimal.ZERO);
        model.storeInvoice(invoice);
        model.clearCart();
    }

    /** The statics that make up one till: its model and the database helpers its data sources opened. */
    private static Object[] till() throws Exception {
        // Slot layout must match use(): helpers in DATABASES order, Model last.
        Object[] till = new Object[DATABASES.length + 1];
        for (int i = 0; i < DATABASES.length; i++) {
            till[i] = field(DATABASES[i], "mInstance").get(null);
        }
        till[DATABASES.length] = Model.getInstance();
        return till;
    }

    private static void use(Object[] till) {
        try {
            for (int i = 0; i < DATABASES.length; i++) {
                field(DATABASES[i], "mInstance").set(null, till[i]);
            }
            // The Model's static is named instance, unlike the helpers' mInstance.
            field(Model.class, "instance").set(null, till[DATABASES.length]);
        } catch (ReflectiveOperationException e) {
            // Rethrown unchecked so the relay lambda and the tests can call use() without
            // declaring exceptions.
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared on this exact class, not inherited ones;
        // setAccessible opens the private statics.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
