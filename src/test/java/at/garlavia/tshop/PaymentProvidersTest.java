/*
 * Runs each payment method through CheckoutActivity and checks what ends up stored. The methods
 * are Stripe, SumUp, AliPay, UPI, Bitcoin and PayPal Here, and each runs against local HTTP
 * servers or against results fed back as if from a provider's app. Every test starts from the cart
 * built in cartWithTwoCakes, two cakes totalling 7.00 EUR. It then asserts either that exactly one
 * invoice was stored, with its checkout type and status, or that nothing was stored and the
 * checkout stayed open. Servers are started on demand, and the app finds them through tshop.*
 * system properties. Shared helpers open activities, decode QR bitmaps and replay provider
 * returns.
 */
package at.garlavia.tshop;

import static at.garlavia.tshop.CheckoutTest.idle;
import static at.garlavia.tshop.CheckoutTest.pay;
import static at.garlavia.tshop.CheckoutTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import at.garlavia.tshop.bitcoin.BitcoinExchangeUtils;
import at.garlavia.tshop.checkout.StripeCheckoutActivity;
import at.garlavia.tshop.checkout.SumUpCheckoutActivity;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePositionActive;
import at.garlavia.tshop.model.Model;

import com.sumup.merchant.reader.api.SumUpAPI;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import servers.AliPayGateway;
import servers.ExchangeRateTicker;
import servers.StripeChargeApi;

/**
 * The payment providers, each through CheckoutActivity with the method chosen, on the stand-ins for the
 * providers (stubs/servers) or with the result a provider's app gives.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaymentProvidersTest {
    /**
     * The card expiry year is one past the current year, so the entered card is never already
     * expired.
     */
    private static final String NEXT_YEAR = Integer.toString(Calendar.getInstance().get(Calendar.YEAR) + 1);

    private Model model;
    private Context context;
    private StripeChargeApi stripe;
    private AliPayGateway alipay;
    private ServerSocket aliPayRelay;
    private ExchangeRateTicker ticker;
    /**
     * Holds the intent that started SumUpCheckoutActivity, because CheckoutActivity.receiveResult
     * needs that same request intent to route the reader's result back.
     */
    private Intent sumUpRequest;

    /**
     * Resets the model to a fresh state, then fills the cart with two cakes at 3.50 each, making a
     * total of 7.00. The locale, currency symbol and shop name set here appear in the payment
     * links the tests assert, such as pn=Corner+Bakery and the Bitcoin label.
     */
    @Before
    public void cartWithTwoCakes() throws Exception {
        model = TestApp.reset();
        context = RuntimeEnvironment.getApplication();
        model.getSettings().setLocale(Locale.US);
        model.getSettings().setCurrencySymbol("EUR");
        model.getSettings().setShopName("Corner Bakery");
        model.addTax("VAT", new BigDecimal("0.1"));
        model.addNewInvoicePosition(new InvoicePositionActive(model.createProduct("4711", "Cake", "",
                new BigDecimal("3.50"), BigDecimal.ONE, new BigDecimal("10"), model.getTaxes().get(0), null, "", 0, ""),
                new BigDecimal("2"), false));
    }

    /**
     * Each test starts only the servers it needs, so the fields not used stay null and are skipped
     * here.
     */
    @After
    public void stopServers() throws Exception {
        if (stripe != null) stripe.stop();
        if (alipay != null) alipay.close();
        if (aliPayRelay != null) aliPayRelay.close();
        if (ticker != null) ticker.stop();
    }

    /**
     * Walks the Stripe path end to end: checkout starts the card form for a result, the form posts
     * a charge to the local charge API, and its result is handed back to checkout. The posted
     * amount is in cents, so the 7.00 total is posted as 700, and the currency goes out
     * lowercased.
     */
    @Test
    public void stripeChargeOnTheChargeApiStoresAChargedInvoice() throws Exception {
        startStripe("sk_test_bakery");
        model.getSettings().setStripeKey("sk_test_bakery");
        CheckoutActivity checkout = open();
        pay(checkout, Invoice.CHECKOUT_TYPE_STRIPE);
        IntentForResult request = shadowOf(checkout).getNextStartedActivityForResult();
        assertEquals(StripeCheckoutActivity.class.getName(), request.intent.getComponent().getClassName());

        StripeCheckoutActivity form = Robolectric.buildActivity(StripeCheckoutActivity.class, request.intent).setup().get();
        enterCard(form, "4242424242424242");
        form.findViewById(R.id.charge).performClick();
        waitUntil(form::isFinishing);
        // Robolectric does not deliver results between activities on its own, so the form's result
        // code and intent are passed to checkout by hand.
        shadowOf(checkout).receiveResult(request.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());

        Invoice invoice = onlyInvoice();
        assertEquals(Invoice.CHECKOUT_TYPE_STRIPE, invoice.getCheckoutType());
        assertEquals(Invoice.CHECKOUT_STATUS_CHARGED, invoice.getCheckoutStatus());
        Map<String, String> charge = stripe.charges().get(0);
        assertEquals("700", charge.get("amount"));
        assertEquals("eur", charge.get("currency"));
        assertEquals("4242424242424242", charge.get("source[number]"));
        assertTrue(charge.get("description").startsWith(Long.toString(invoice.getInvoiceNr())));
    }

    /**
     * The server accepts only sk_test_bakery while the app sends sk_test_revoked, so the charge is
     * refused. The form shows the server's message, stays open and records no charge.
     */
    @Test
    public void stripeInvalidCardAndRefusedChargeStoreNothing() throws Exception {
        startStripe("sk_test_bakery");
        model.getSettings().setStripeKey("sk_test_revoked");
        CheckoutActivity checkout = open();
        pay(checkout, Invoice.CHECKOUT_TYPE_STRIPE);
        IntentForResult request = shadowOf(checkout).getNextStartedActivityForResult();
        StripeCheckoutActivity form = Robolectric.buildActivity(StripeCheckoutActivity.class, request.intent).setup().get();

        // Changing the last digit of the card number leaves the charge button disabled, so the
        // invalid card never reaches the server.
        enterCard(form, "4242424242424241");
        assertFalse(form.findViewById(R.id.charge).isEnabled());

        enterCard(form, "4242424242424242");
        form.findViewById(R.id.charge).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid API Key provided.", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertTrue(stripe.charges().isEmpty());

        // Cancelling the form returns a result to checkout that stores no invoice and keeps
        // checkout open.
        form.findViewById(R.id.cancel).performClick();
        shadowOf(checkout).receiveResult(request.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertTrue(model.getInvoices(10, 0).isEmpty());
        assertFalse(checkout.isFinishing());
    }

    /**
     * startSumUp gets past the reader login; after that the reader must launch SumUpAPI.CHECKOUT
     * with the 7.00 total and EUR. An smp-result-code of 1 in the reply is taken as a successful
     * payment.
     */
    @Test
    public void sumUpPaymentGivenByTheReaderStoresAChargedInvoice() throws Exception {
        CheckoutActivity checkout = open();
        SumUpCheckoutActivity reader = startSumUp(checkout);
        IntentForResult payment = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(SumUpAPI.CHECKOUT, payment.intent.getAction());
        assertEquals("7.00", payment.intent.getStringExtra(SumUpAPI.EXTRA_TOTAL));
        assertEquals("EUR", payment.intent.getStringExtra(SumUpAPI.EXTRA_CURRENCY));
        shadowOf(reader).receiveResult(payment.intent, Activity.RESULT_OK, new Intent().putExtra("smp-result-code", 1));
        assertTrue(reader.isFinishing());
        shadowOf(checkout).receiveResult(sumUpRequest, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());

        Invoice invoice = onlyInvoice();
        assertEquals(Invoice.CHECKOUT_SUMUP_PAYMENT, invoice.getCheckoutType());
        assertEquals(Invoice.CHECKOUT_STATUS_CHARGED, invoice.getCheckoutStatus());
        // The invoice number is sent as the foreign transaction id, which links the SumUp payment
        // to the stored invoice.
        assertEquals(Long.toString(invoice.getInvoiceNr()), payment.intent.getStringExtra(SumUpAPI.EXTRA_FOREIGN_TRANSACTION_ID));
        assertTrue(checkout.isFinishing());
    }

    /**
     * A reply with smp-result-code 2 is reported as a failure, and its smp-message is shown after
     * "Payment Error: ". No invoice is stored and checkout stays open.
     */
    @Test
    public void sumUpDeclinedPaymentStoresNothing() throws Exception {
        CheckoutActivity checkout = open();
        SumUpCheckoutActivity reader = startSumUp(checkout);
        IntentForResult payment = shadowOf(reader).getNextStartedActivityForResult();
        shadowOf(reader).receiveResult(payment.intent, Activity.RESULT_OK,
                new Intent().putExtra("smp-result-code", 2).putExtra("smp-message", "Card declined"));
        assertEquals("Payment Error: Card declined", ShadowToast.getTextOfLatestToast());
        shadowOf(checkout).receiveResult(sumUpRequest, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());

        assertTrue(model.getInvoices(10, 0).isEmpty());
        assertFalse(checkout.isFinishing());
    }

    /**
     * The AliPay QR must encode the gateway's /pay link for the next invoice number. Opening that
     * link marks the trade paid on the gateway, after which the query task's poll stores the
     * invoice as FINISHED. Pressing OK in the QR dialog afterwards must not add a second invoice
     * or a second Z-report transaction.
     */
    @Test
    public void aliPayQrIsPaidAndTheQueryStoresTheInvoiceOnce() throws Exception {
        startAliPay("2088101122136241", "k3y");
        configureAliPay("2088101122136241", "k3y");
        model.getSettings().setShopName("Bäckerei & Café"); // the subject and store name of the signed request
        // AsyncTasks run on real threads here so the test can wait for them and interrupt their
        // sleeps.
        List<Thread> tasks = runAsyncTasksOnOwnThreads();
        CheckoutActivity checkout = open();
        pay(checkout, Invoice.CHECKOUT_TYPE_ALIPAY);
        waitUntil(() -> qrDialog() != null);
        AlertDialog dialog = qrDialog();
        Bitmap qr = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.qrimage)).getDrawable()).getBitmap();
        String payLink = decodeQr(qr);
        // The next invoice number is read before the invoice is stored, so it still matches the
        // trade number the QR was built with.
        assertEquals("http://127.0.0.1:" + alipay.getPort() + "/pay?trade=" + model.getNextInvoiceNumber(), payLink);

        // Reading the whole response completes the request the gateway uses to mark the trade
        // paid.
        try (InputStream payer = new URL(payLink).openStream()) {
            payer.readAllBytes();
        }
        // the query task sleeps 3 s before each poll: wake it to keep the test short
        waitUntil(() -> {
            for (Thread t : tasks) if (t.getState() == Thread.State.TIMED_WAITING) t.interrupt();
            return !model.getInvoices(10, 0).isEmpty();
        });
        Invoice invoice = onlyInvoice();
        assertEquals(Invoice.CHECKOUT_TYPE_ALIPAY, invoice.getCheckoutType());
        assertEquals(Invoice.CHECKOUT_STATUS_FINISHED, invoice.getCheckoutStatus());
        assertTrue(checkout.isFinishing());

        // the cashier also presses OK in the still open QR dialog: the sale is not booked twice
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Flushes the main looper so the click handler has fully run before the counts are
        // checked.
        idle();
        assertEquals(1, model.getInvoices(10, 0).size());
        assertEquals(1, model.getzReport().getTransactionCount());
    }

    /**
     * The relay drops the first two overseas.query requests, so the invoice can only appear if the
     * query task asks again after a poll fails.
     */
    @Test
    public void aliPayQueryAsksAgainAfterAPollGotNoAnswer() throws Exception {
        startAliPay("2088101122136241", "k3y");
        configureAliPay("2088101122136241", "k3y");
        relayAliPayLosingTwoQueries();
        List<Thread> tasks = runAsyncTasksOnOwnThreads();
        CheckoutActivity checkout = open();
        // The number is captured before paying because it is needed for the pay link after
        // checkout has started.
        long nr = model.getNextInvoiceNumber();
        pay(checkout, Invoice.CHECKOUT_TYPE_ALIPAY);
        waitUntil(() -> qrDialog() != null);
        try (InputStream payer = new URL("http://127.0.0.1:" + alipay.getPort() + "/pay?trade=" + nr).openStream()) {
            payer.readAllBytes();
        }
        // The same loop as in the QR test: interrupting sleeping tasks speeds up each retry until
        // the third query gets through.
        waitUntil(() -> {
            for (Thread t : tasks) if (t.getState() == Thread.State.TIMED_WAITING) t.interrupt();
            return !model.getInvoices(10, 0).isEmpty();
        });
        assertEquals(Invoice.CHECKOUT_TYPE_ALIPAY, onlyInvoice().getCheckoutType());
    }

    /**
     * The app signs with "wrong" while the gateway expects "k3y", so the gateway answers
     * ILLEGAL_SIGN. The error is shown as a toast and no QR dialog opens.
     */
    @Test
    public void aliPayGatewayRefusingTheSignatureStoresNothing() throws Exception {
        startAliPay("2088101122136241", "k3y");
        configureAliPay("2088101122136241", "wrong");
        CheckoutActivity checkout = open();
        pay(checkout, Invoice.CHECKOUT_TYPE_ALIPAY);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("AliPay error: ILLEGAL_SIGN", ShadowToast.getTextOfLatestToast());
        assertNull(qrDialog());
        assertTrue(model.getInvoices(10, 0).isEmpty());
    }

    /**
     * Adding the 1200 wedding cake to the 7.00 of cakes makes the 1207.00 amount in the link.
     * Payee id, shop name (with its space encoded as +), currency and invoice number all come from
     * the settings and the cart.
     */
    @Test
    public void upiQrHoldsAPayLinkAndOkStoresTheInvoice() throws Exception {
        model.getSettings().setUnifiedPaymentInterfaceId("bakery@upi");
        model.getSettings().setCurrencySymbol("INR");
        model.addNewInvoicePosition(new InvoicePositionActive(model.createProduct("4713", "Wedding cake", "",
                new BigDecimal("1200"), BigDecimal.ONE, BigDecimal.ONE, model.getTaxes().get(0), null, "", 0, ""),
                BigDecimal.ONE, false));
        CheckoutActivity checkout = open();
        long nr = model.getNextInvoiceNumber();
        pay(checkout, Invoice.UNIFIED_PAYMENT_INTERFACE);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's image is found by searching its view tree, since the UPI dialog is looked
        // up without an id.
        assertEquals("upi://pay?pa=bakery@upi&pn=Corner+Bakery&am=1207.00&cu=INR&tr=" + nr,
                decodeQr(imageIn(shadowOf(dialog).getView())));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        Invoice invoice = onlyInvoice();
        assertEquals(Invoice.UNIFIED_PAYMENT_INTERFACE, invoice.getCheckoutType());
        assertEquals(Invoice.CHECKOUT_STATUS_FINISHED, invoice.getCheckoutStatus());
    }

    /**
     * The negative button must leave the cart unchanged, with its one cake position still there,
     * and keep checkout open.
     */
    @Test
    public void upiCancelledStoresNothing() {
        model.getSettings().setUnifiedPaymentInterfaceId("bakery@upi");
        CheckoutActivity checkout = open();
        pay(checkout, Invoice.UNIFIED_PAYMENT_INTERFACE);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        assertTrue(model.getInvoices(10, 0).isEmpty());
        assertEquals(1, model.getPositions().size());
        assertFalse(checkout.isFinishing());
    }

    /**
     * The ticker rate is 50000 EUR per bitcoin, so the 7.00 total becomes 7.00 / 50000 = 0.00014,
     * written with eight decimals as 0.00014000.
     */
    @Test
    public void bitcoinQrAsksForTheAmountAtTheTickersRate() throws Exception {
        ticker = new ExchangeRateTicker(0, Collections.singletonMap("EUR", new BigDecimal("50000")));
        System.setProperty("tshop.ticker.url", "http://127.0.0.1:" + ticker.getPort() + "/ticker");
        model.getSettings().setBitcoinAddress("1BoatSLRHtKNngkdXEeobR76b53LETtpyT");
        // Checkout is started from CashierActivity's menu here, rather than directly, and the rate
        // is awaited before it opens.
        CashierActivity cashier = Robolectric.buildActivity(CashierActivity.class).setup().get();
        // Polls until 50000 EUR converts to exactly 1 BTC, which shows the ticker's rate has been
        // loaded.
        waitUntil(() -> BitcoinExchangeUtils.toBitcoins("EUR", new BigDecimal("50000")).compareTo(BigDecimal.ONE) == 0);
        shadowOf(cashier).clickMenuItem(R.id.menu_checkout);
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class,
                shadowOf(cashier).getNextStartedActivity()).setup().get();
        pay(checkout, Invoice.CHECKOUT_TYPE_BITCOIN);

        Invoice invoice = onlyInvoice();
        assertEquals(Invoice.CHECKOUT_TYPE_BITCOIN, invoice.getCheckoutType());
        assertEquals(Invoice.CHECKOUT_STATUS_FINISHED, invoice.getCheckoutStatus());
        // The QR is read back from the PNG that checkout saved under "<invoice
        // number>_bitcoin.png" in the app's files directory.
        byte[] png = Files.readAllBytes(new File(context.getFilesDir(), invoice.getInvoiceNr() + "_bitcoin.png").toPath());
        String link = decodeQr(BitmapFactory.decodeByteArray(png, 0, png.length));
        assertTrue(link, link.startsWith("bitcoin:1BoatSLRHtKNngkdXEeobR76b53LETtpyT?amount=0.00014000&label=Corner+Bakery+Invoice+"));
        Intent viewer = shadowOf(checkout).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/png", viewer.getType());
    }

    /**
     * Paying hands off to the PayPal Here app through a paypalhere: URI carrying the invoice as
     * JSON. The return link built from its returnUrl must resolve to CheckoutActivity. Once
     * delivered with newIntent, it stores the invoice as CHARGED and finishes checkout.
     */
    @Test
    public void payPalHereReturnWithTheInvoiceIdStoresTheInvoice() throws Exception {
        model.getSettings().setPaypalAccount("shop@example.org");
        ActivityController<CheckoutActivity> controller = Robolectric.buildActivity(CheckoutActivity.class).setup();
        long nr = model.getNextInvoiceNumber();
        pay(controller.get(), Invoice.CHECKOUT_TYPE_PAYPALHERE);
        Uri handoff = shadowOf(controller.get()).getNextStartedActivity().getData();
        assertEquals("paypalhere", handoff.getScheme());
        JSONObject paypalInvoice = new JSONObject(handoff.getQueryParameter("invoice"));
        assertEquals(Long.toString(nr), paypalInvoice.getString("number"));
        assertEquals("shop@example.org", paypalInvoice.getString("merchantEmail"));

        Intent back = payPalHereReturn(handoff, "INV2-7QJH-2W3N");
        assertEquals(CheckoutActivity.class.getName(),
                context.getPackageManager().resolveActivity(back, 0).activityInfo.name);
        // Pausing first and resuming after newIntent mimics checkout coming back to the front when
        // the other app opens the link.
        controller.pause().newIntent(back).resume();
        idle();

        Invoice invoice = onlyInvoice();
        assertEquals(Invoice.CHECKOUT_TYPE_PAYPALHERE, invoice.getCheckoutType());
        assertEquals(Invoice.CHECKOUT_STATUS_CHARGED, invoice.getCheckoutStatus());
        assertTrue(controller.get().isFinishing());
    }

    /**
     * Covers two cases: with no app to handle the handoff, a toast asks the user to install the
     * app; a return with the cancel result stores nothing and keeps checkout open.
     */
    @Test
    public void payPalHereMissingOrReturningWithoutPaymentStoresNothing() throws Exception {
        model.getSettings().setPaypalAccount("shop@example.org");
        // With checkActivities on, starting an activity nothing resolves fails, as it would
        // without the PayPal Here app installed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ActivityController<CheckoutActivity> controller = Robolectric.buildActivity(CheckoutActivity.class).setup();
        pay(controller.get(), Invoice.CHECKOUT_TYPE_PAYPALHERE);
        assertEquals("Install the PayPal Here app!", ShadowToast.getTextOfLatestToast());
        assertTrue(model.getInvoices(10, 0).isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        pay(controller.get(), Invoice.CHECKOUT_TYPE_PAYPALHERE);
        Uri handoff = shadowOf(controller.get()).getNextStartedActivity().getData();
        controller.pause().newIntent(payPalHereReturn(handoff, "")).resume();
        idle();
        assertTrue(model.getInvoices(10, 0).isEmpty());
        assertFalse(controller.get().isFinishing());
    }

    /** Pays with SumUp and opens the reader screen, whose login the test answers as successful. */
    private SumUpCheckoutActivity startSumUp(CheckoutActivity checkout) {
        // Also checks that checkout launches SumUpCheckoutActivity and keeps its intent in
        // sumUpRequest for the later receiveResult call.
        pay(checkout, Invoice.CHECKOUT_SUMUP_PAYMENT);
        IntentForResult request = shadowOf(checkout).getNextStartedActivityForResult();
        assertEquals(SumUpCheckoutActivity.class.getName(), request.intent.getComponent().getClassName());
        sumUpRequest = request.intent;
        SumUpCheckoutActivity reader = Robolectric.buildActivity(SumUpCheckoutActivity.class, request.intent).setup().get();
        IntentForResult login = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(SumUpAPI.LOGIN, login.intent.getAction());
        // The reader asks for SumUpAPI.LOGIN first; it is answered with result code 1 so the
        // reader goes on to its checkout request.
        shadowOf(reader).receiveResult(login.intent, 1, null);
        return reader;
    }

    /**
     * The server accepts only charges made with the given key. The tshop.stripe.url property
     * points the app's charge endpoint at it.
     */
    private void startStripe(String key) throws Exception {
        stripe = new StripeChargeApi(0, key);
        System.setProperty("tshop.stripe.url", "http://127.0.0.1:" + stripe.getPort() + "/v1/charges");
    }

    /**
     * Fills all four card fields, using a fixed month, the NEXT_YEAR expiry and a fixed CVC.
     */
    private static void enterCard(Activity form, String number) {
        ((EditText) form.findViewById(R.id.cardNumber)).setText(number);
        ((EditText) form.findViewById(R.id.expMonth)).setText("12");
        ((EditText) form.findViewById(R.id.expYear)).setText(NEXT_YEAR);
        ((EditText) form.findViewById(R.id.cvc)).setText("123");
    }

    /**
     * The gateway is configured with the partner id and key it checks requests against. The
     * tshop.alipay.url property points the app's gateway calls at it.
     */
    private void startAliPay(String partner, String key) throws Exception {
        alipay = new AliPayGateway(0, partner, key);
        System.setProperty("tshop.alipay.url", "http://127.0.0.1:" + alipay.getPort() + "/gateway.do");
    }

    /** Points the app at a relay to the AliPay stand-in that closes the first two trade queries unanswered. */
    private void relayAliPayLosingTwoQueries() throws Exception {
        // ServerSocket(0) takes any free port. tshop.alipay.url is switched to that port at the
        // end, so all AliPay calls pass through this relay.
        aliPayRelay = new ServerSocket(0);
        AtomicInteger lost = new AtomicInteger();
        // Handles one connection at a time. When stopServers closes the relay socket, accept
        // throws, the loop condition sees the socket closed, and the thread ends.
        new Thread(() -> {
            while (!aliPayRelay.isClosed()) {
                try (Socket app = aliPayRelay.accept(); Socket gateway = new Socket("127.0.0.1", alipay.getPort())) {
                    StringBuilder head = new StringBuilder();
                    // Reads the request byte by byte up to the blank line that ends the HTTP head,
                    // or until the stream ends.
                    for (int b; !head.toString().endsWith("\r\n\r\n") && (b = app.getInputStream().read()) >= 0; ) head.append((char) b);
                    // getAndIncrement returns 0, then 1, for the first two queries, so both are
                    // dropped; the third returns 2 and is forwarded. Continuing closes both
                    // sockets through try-with-resources, so the app gets no reply.
                    if (head.toString().contains("overseas.query") && lost.getAndIncrement() < 2) continue;
                    gateway.getOutputStream().write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
                    // The gateway's whole reply is copied back to the app, which works because the
                    // gateway closes the connection after responding.
                    app.getOutputStream().write(gateway.getInputStream().readAllBytes());
                } catch (IOException e) {
                    // the test is over
                }
            }
        }).start();
        System.setProperty("tshop.alipay.url", "http://127.0.0.1:" + aliPayRelay.getLocalPort() + "/gateway.do");
    }

    /**
     * The partner id and key must match the values startAliPay gave the gateway for requests to
     * pass its signature check. The other values only fill the request.
     */
    private void configureAliPay(String partner, String key) {
        model.getSettings().setAlipayMerchantAccount("bakery@example.org");
        model.getSettings().setAlipayPartnerId(partner);
        model.getSettings().setAlipaySecretMd5(key);
        model.getSettings().setAlipayStoreId("store_1");
        model.getSettings().setAlipaySecondaryMerchantId("bakery_1");
        model.getSettings().setAlipaySecondaryMerchantIndustry("5462");
    }

    /** The latest dialog if it is the AliPay QR dialog. */
    private static AlertDialog qrDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null while the latest dialog is hidden or has no qrimage view, so waitUntil(()
        // -> qrDialog() != null) waits for the QR dialog itself.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.qrimage) != null ? dialog : null;
    }

    /** AsyncTasks run each on a new thread, listed here. */
    private static List<Thread> runAsyncTasksOnOwnThreads() {
        // The list is synchronized because the executor adds threads from whichever thread calls
        // execute, while the test reads the list from its own thread.
        List<Thread> threads = Collections.synchronizedList(new ArrayList<>());
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread t = new Thread(task, "AsyncTask-test");
            threads.add(t);
            t.start();
        });
        return threads;
    }

    /** The return link as the PayPal Here app opens it, its placeholders filled in. */
    private static Intent payPalHereReturn(Uri handoff, String invoiceId) {
        // Fills the placeholders the way the app would on return. An empty invoice id gives
        // result=cancel with an empty TxId; any other id gives result=success with TxId 9Y3817.
        // Tip is always 0 and Email always empty.
        String link = handoff.getQueryParameter("returnUrl").replace("{result}", invoiceId.isEmpty() ? "cancel" : "success")
                .replace("{Type}", "card").replace("{InvoiceId}", invoiceId).replace("{Tip}", "0")
                .replace("{Email}", "").replace("{TxId}", invoiceId.isEmpty() ? "" : "9Y3817");
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    /**
     * Depth-first search that returns the bitmap of the first ImageView found, or null if the tree
     * has none. The view's drawable must be a BitmapDrawable.
     */
    private static Bitmap imageIn(View view) {
        if (view instanceof ImageView) return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Bitmap found = imageIn(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The text of the QR code in the picture, its pixels taken as dark below half brightness. */
    private static String decodeQr(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Only the lowest byte, the blue channel, is compared. For example, 0xFF202020 has 0x20 =
        // 32, below 128, so it turns black; 0xFF808080 has 128, so it turns white.
        for (int i = 0; i < pixels.length; i++) pixels[i] = (pixels[i] & 0xff) < 128 ? 0xff000000 : 0xffffffff;
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    /**
     * Builds and fully sets up a CheckoutActivity without a starting intent.
     */
    private CheckoutActivity open() {
        return Robolectric.buildActivity(CheckoutActivity.class).setup().get();
    }

    /**
     * Fails unless exactly one invoice is listed, then reloads it by number to get the full stored
     * invoice with its checkout type and status.
     */
    private Invoice onlyInvoice() {
        List<Invoice> stored = model.getInvoices(10, 0);
        assertEquals(1, stored.size());
        return model.loadInvoice(stored.get(0).getInvoiceNr());
    }
}
