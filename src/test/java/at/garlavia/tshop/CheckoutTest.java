package at.garlavia.tshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePositionActive;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.PaymentMethod;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.print.ESCPos;
import at.garlavia.tshop.print.printer.NetworkPrinter;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import servers.PrinterSink;

/**
 * Checkout and receipts, through CheckoutActivity with a cart filled as the cashier screen fills it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckoutTest {
    private Model model;
    private Context context;
    private PrinterSink sink;

    @Before
    public void cartWithCakesAndCoffee() throws Exception {
        model = TestApp.reset();
        context = RuntimeEnvironment.getApplication();
        model.getSettings().setLocale(Locale.US);
        model.getSettings().setCurrencySymbol("EUR");
        model.getSettings().setShopName("Corner Bakery");
        model.getSettings().setShopText("Corner Bakery\nMain Street 1");
        model.addTax("VAT", new BigDecimal("0.1"));
        Product cake = model.createProduct("4711", "Cake", "", new BigDecimal("3.50"), BigDecimal.ONE,
                new BigDecimal("10"), model.getTaxes().get(0), null, "", 128, "");
        Product coffee = model.createProduct("4712", "Coffee", "", new BigDecimal("2.40"), BigDecimal.ONE,
                new BigDecimal("10"), model.getTaxes().get(0), null, "", 0, "");
        model.addNewInvoicePosition(new InvoicePositionActive(cake, new BigDecimal("2"), false));
        model.addNewInvoicePosition(new InvoicePositionActive(coffee, BigDecimal.ONE, false));
    }

    @After
    public void stopSink() throws Exception {
        if (sink != null) sink.close();
    }

    @Test
    public void cashCoveringTheTotalStoresAPaidInvoiceClearsTheCartAndCloses() throws Exception {
        model.getSettings().setPrintCallNumberOnInvoice(true);
        CashierActivity cashier = Robolectric.buildActivity(CashierActivity.class).setup().get();
        shadowOf(cashier).clickMenuItem(R.id.menu_checkout);
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class,
                shadowOf(cashier).getNextStartedActivity()).setup().get();
        assertEquals("9.40 EUR", text(checkout, R.id.checkoutSum));

        ((EditText) checkout.findViewById(R.id.givenCash)).setText("20");
        assertEquals("10.60", text(checkout, R.id.returnCash));
        checkout.findViewById(R.id.cashButton).performClick();
        idle();

        Invoice invoice = onlyInvoice();
        assertEquals(Invoice.CHECKOUT_TYPE_CASH, invoice.getCheckoutType());
        assertEquals(Invoice.CHECKOUT_STATUS_FINISHED, invoice.getCheckoutStatus());
        assertEquals(2, invoice.getPositions().size());
        assertEquals(0, new BigDecimal("9.40").compareTo(invoice.getTotal()));
        assertEquals(0, new BigDecimal("20").compareTo(invoice.getGivenCash()));
        assertEquals(0, new BigDecimal("10.60").compareTo(invoice.getReturnedCash()));
        assertEquals(1, model.getzReport().getTransactionCount());
        assertEquals(0, new BigDecimal("8").compareTo(model.loadProduct("4711").getStockQty()));
        assertTrue(model.getPositions().isEmpty());
        assertEquals(2, model.getSettings().getActualCallNumber());
        assertTrue(checkout.isFinishing());
    }

    @Test
    public void cashShortOfTheTotalStoresNothingAndKeepsTheCart() {
        CheckoutActivity checkout = open();
        ((EditText) checkout.findViewById(R.id.givenCash)).setText("5");
        checkout.findViewById(R.id.cashButton).performClick();
        idle();

        assertTrue(model.getInvoices(10, 0).isEmpty());
        assertEquals(2, model.getPositions().size());
        assertFalse(checkout.isFinishing());
    }

    @Test
    public void cardInvoiceAndOwnMethodsStoreTheInvoiceWithTheirStatus() {
        model.addUserPaymentMethod("Voucher", "");
        long[][] methods = {{Invoice.CHECKOUT_TYPE_CREDITCARD, Invoice.CHECKOUT_STATUS_FINISHED},
                {Invoice.CHECKOUT_TYPE_INVOICE, Invoice.CHECKOUT_STATUS_INVOICE},
                {Invoice.CHECKOUT_TYPE_USERDEFINED + 1, Invoice.CHECKOUT_STATUS_CHARGED}};
        for (long[] method : methods) {
            if (model.getPositions().isEmpty()) {
                model.addNewInvoicePosition(new InvoicePositionActive(model.getProduct("4712"), BigDecimal.ONE, false));
            }
            CheckoutActivity checkout = open();
            pay(checkout, method[0]);

            Invoice invoice = model.getInvoices(1, 0).get(0);
            assertEquals(method[0], invoice.getCheckoutType());
            assertEquals(method[1], invoice.getCheckoutStatus());
            assertTrue(checkout.isFinishing());
        }
        assertEquals(3, model.getInvoices(10, 0).size());
    }

    @Test
    public void inSplitModeOnlyTheSelectedPositionsArePaid() throws Exception {
        model.setIsInSplitMode(true);
        model.getPositions().get(1).setSelected(true);
        CheckoutActivity checkout = open();
        assertEquals("2.40 EUR", text(checkout, R.id.checkoutSum));
        ((EditText) checkout.findViewById(R.id.givenCash)).setText("5");
        checkout.findViewById(R.id.cashButton).performClick();
        idle();

        Invoice invoice = onlyInvoice();
        assertEquals(1, invoice.getPositions().size());
        assertEquals("Coffee", invoice.getPositions().get(0).getPosTitle());
        assertEquals(1, model.getPositions().size());
        assertEquals("Cake", model.getPositions().get(0).getPosTitle());
        assertFalse(model.isInSplitMode());
    }

    @Test
    public void receiptPdfHoldsShopPositionsAndTotalAndOpensInAViewer() throws Exception {
        model.getSettings().setInvoiceFooter("Thank you!");
        model.getSettings().setEnablePrintInvoiceQRCode(true);
        CheckoutActivity checkout = open();
        ((CheckBox) checkout.findViewById(R.id.pdfCheckbox)).setChecked(true);
        pay(checkout, Invoice.CHECKOUT_TYPE_CREDITCARD);

        Invoice invoice = onlyInvoice();
        File pdf = new File(context.getFilesDir(), invoice.getInvoiceNr() + ".pdf");
        String content = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(content.startsWith("%PDF-"));
        assertTrue(content.trim().endsWith("%%EOF"));
        String text = String.join("\n", pdfTexts(content));
        for (String expected : new String[] {"Corner Bakery", "Main Street 1", "Cake", "Coffee", "9.40 EUR", "Thank you!"}) {
            assertTrue(expected + " in " + text, text.contains(expected));
        }
        // the invoice QR code goes below the footer, not over it
        Matcher footer = Pattern.compile("([0-9]+) Td <" + hex("Thank you!") + "> Tj").matcher(content);
        Matcher qr = Pattern.compile("q [0-9]+ 0 0 ([0-9]+) [0-9]+ (-?[0-9]+) cm /Im[0-9]+ Do Q").matcher(content);
        assertTrue(footer.find() && qr.find());
        assertTrue(Integer.parseInt(qr.group(2)) + Integer.parseInt(qr.group(1)) < Integer.parseInt(footer.group(1)));

        Intent viewer = shadowOf(checkout).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals("at.garlavia.tshop.fileprovider", viewer.getData().getAuthority());
        assertTrue(model.getSettings().isCheckoutPdfPrint());
    }

    @Test
    public void qrCodesOfALongReceiptPdfStayOnItsPagesAndTheShopNameKeepsItsParenthesis() throws Exception {
        model.getSettings().setShopName("Corner Bakery :)");
        model.getSettings().setEnablePrintInvoiceQRCode(true);
        Product tea = model.createProduct("4713", "Tea", "", new BigDecimal("2.00"), BigDecimal.ONE,
                new BigDecimal("10"), model.getTaxes().get(0), null, "", 16, "");
        for (int i = 0; i < 10; i++) {
            model.addNewInvoicePosition(new InvoicePositionActive(tea, BigDecimal.ONE, false));
        }
        CheckoutActivity checkout = open();
        ((CheckBox) checkout.findViewById(R.id.pdfCheckbox)).setChecked(true);
        pay(checkout, Invoice.CHECKOUT_TYPE_CREDITCARD);

        File pdf = new File(context.getFilesDir(), onlyInvoice().getInvoiceNr() + ".pdf");
        String content = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        Matcher image = Pattern.compile("q [0-9]+ 0 0 [0-9]+ [0-9]+ (-?[0-9]+) cm /Im[0-9]+ Do Q").matcher(content);
        int images = 0;
        while (image.find()) {
            assertTrue(image.group(), Integer.parseInt(image.group(1)) >= 0);
            images++;
        }
        assertEquals(11, images);
        assertTrue(content.contains("/Author ( Corner Bakery :\\) )"));
    }

    @Test
    public void receiptImageIsAPngThatDecodesAndOpensInAViewer() throws Exception {
        CheckoutActivity checkout = open();
        ((CheckBox) checkout.findViewById(R.id.imageCheckbox)).setChecked(true);
        pay(checkout, Invoice.CHECKOUT_TYPE_CREDITCARD);

        Invoice invoice = onlyInvoice();
        File png = new File(context.getFilesDir(), invoice.getInvoiceNr() + ".png");
        byte[] signature = {(byte) 0x89, 'P', 'N', 'G'};
        byte[] bytes = Files.readAllBytes(png.toPath());
        for (int i = 0; i < signature.length; i++) assertEquals(signature[i], bytes[i]);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(1224, bitmap.getWidth());
        assertTrue(bitmap.getHeight() > 500);

        Intent viewer = shadowOf(checkout).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/png", viewer.getType());

        try (Cursor pictures = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            assertTrue(pictures.moveToFirst());
            assertEquals(invoice.getInvoiceNr() + ".jpg", pictures.getString(0));
        }
    }

    @Test
    public void receiptImageShowsTheConfiguredInvoiceLinkBelowQrProductsWithComments() throws Exception {
        model.getSettings().setEnablePrintInvoiceQRCode(true);
        model.getSettings().setPrintInvoiceQRCodeString("https://shop.example/receipt?nr={invoiceNr}&paid={checkoutType}");
        Product tea = model.createProduct("4713", "Tea", "", new BigDecimal("2.00"), BigDecimal.ONE,
                new BigDecimal("10"), model.getTaxes().get(0), null, "", 16, "");
        for (int i = 0; i < 8; i++) {
            InvoicePositionActive position = new InvoicePositionActive(tea, BigDecimal.ONE, false);
            position.setOrderComment("no sugar");
            model.addNewInvoicePosition(position);
        }
        CheckoutActivity checkout = open();
        ((CheckBox) checkout.findViewById(R.id.imageCheckbox)).setChecked(true);
        pay(checkout, Invoice.CHECKOUT_TYPE_CREDITCARD);

        Invoice invoice = onlyInvoice();
        BufferedImage png = ImageIO.read(new File(context.getFilesDir(), invoice.getInvoiceNr() + ".png"));
        int[] pixels = png.getRGB(0, 0, png.getWidth(), png.getHeight(), null, 0, png.getWidth());
        List<String> codes = new java.util.ArrayList<>();
        for (Result code : new QRCodeMultiReader().decodeMultiple(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(png.getWidth(), png.getHeight(), pixels))), Map.of(DecodeHintType.TRY_HARDER, true))) {
            codes.add(code.getText());
        }
        assertTrue(codes.toString(), codes.contains("https://shop.example/receipt?nr=" + invoice.getInvoiceNr() + "&paid=Credit+Card"));
    }

    @Test
    public void printedCopiesReachTheNetworkPrinterWithPositionsAndTotal() throws Exception {
        sink = new PrinterSink(0, new File(context.getCacheDir(), "printer"));
        model.getSettings().setPrinter("127.0.0.1");
        model.getSettings().setPrinterPort(sink.getPort());
        CheckoutActivity checkout = open();
        ((CheckBox) checkout.findViewById(R.id.printCheckbox)).setChecked(true);
        ((EditText) checkout.findViewById(R.id.numberOfPrints)).setText("2");
        pay(checkout, Invoice.CHECKOUT_TYPE_CREDITCARD);

        waitUntil(() -> sink.received().size() == 2);
        for (byte[] copy : sink.received()) {
            String receipt = new String(copy, StandardCharsets.UTF_8);
            assertTrue(receipt, receipt.contains(Long.toString(onlyInvoice().getInvoiceNr())));
            assertTrue(receipt, receipt.contains("Cake") && receipt.contains("Coffee"));
            assertTrue(receipt, receipt.contains("9.40 EUR"));
            assertTrue(receipt, receipt.contains("Credit Card"));
        }
        assertEquals(2, model.getSettings().getInvoicePrintMultiply());
    }

    @Test
    public void aPrintThatFailsStillClosesThePrinterConnection() throws Exception {
        sink = new PrinterSink(0, new File(context.getCacheDir(), "printer"));
        model.getSettings().setPrinter("127.0.0.1");
        model.getSettings().setPrinterPort(sink.getPort());
        model.getSettings().setCharacterEncoding("UTF-9"); // a typo in the print settings
        CheckoutActivity checkout = open();
        ((CheckBox) checkout.findViewById(R.id.printCheckbox)).setChecked(true);
        pay(checkout, Invoice.CHECKOUT_TYPE_CREDITCARD);

        waitUntil(() -> sink.received().size() == 1);
    }

    @Test
    public void escPosReceiptIsFramedByTheConfiguredPrinterCommands() throws Exception {
        sink = new PrinterSink(0, new File(context.getCacheDir(), "printer"));
        model.getSettings().setPrinter("127.0.0.1");
        model.getSettings().setPrinterPort(sink.getPort());
        model.getSettings().setEscPos(true);
        model.getSettings().setHeaderCmds("\\x1b\\x40");
        model.getSettings().setEscPosCharSize(1);
        model.getSettings().setEscPosCharTable(16);
        model.getSettings().setCutterCmds("\\x1d\\x56\\x00");
        model.getSettings().setDrawerCmds("\\x1b\\x70\\x00\\x19\\xfa");
        CheckoutActivity checkout = open();
        ((CheckBox) checkout.findViewById(R.id.printCheckbox)).setChecked(true);
        pay(checkout, Invoice.CHECKOUT_TYPE_CREDITCARD);

        waitUntil(() -> sink.received().size() == 1);
        String receipt = new String(sink.received().get(0), StandardCharsets.ISO_8859_1);
        assertTrue(receipt, receipt.startsWith("\u001b@" + "\u001d!\u0011" + "\u001bt\u0010" + "Invoice "));
        assertTrue(receipt, receipt.contains("Cake") && receipt.contains("9.40 EUR\n"));
        assertFalse(receipt, receipt.contains("\r") || receipt.contains("\f"));
        assertTrue(receipt, receipt.endsWith("\u001dV\u0000" + "\u001bp\u0000\u0019\u00fa"));
    }

    @Test
    public void pdf417CodeIsStoredWithItsLengthAndTheConnectionClosesCleanly() throws Exception {
        sink = new PrinterSink(0, new File(context.getCacheDir(), "printer"));
        NetworkPrinter printer = new NetworkPrinter("127.0.0.1", sink.getPort());
        assertTrue(printer.connect());
        new ESCPos(printer).printPDF417("4711", 0, 3, 3, 2, 0, 1);
        assertTrue(printer.close());

        waitUntil(() -> sink.received().size() == 1);
        String sent = new String(sink.received().get(0), StandardCharsets.ISO_8859_1);
        // GS ( k, pL pH = 3 + 4 data bytes, cn 48, fn 80 (store), m 48, the data
        assertTrue(sent, sent.startsWith("\u001d(k\u0007\u0000" + "0P0" + "4711"));
    }

    @Test
    public void kitchenOrderOfTheSaleReachesTheKitchenDisplay() throws Exception {
        sink = new PrinterSink(0, new File(context.getCacheDir(), "kitchen"));
        model.getSettings().setKitchenDisplayHost("127.0.0.1");
        model.getSettings().setKitchenDisplayPort(sink.getPort());
        CheckoutActivity checkout = open();
        pay(checkout, Invoice.CHECKOUT_TYPE_CREDITCARD);

        waitUntil(() -> sink.received().size() == 1);
        JSONObject order = new JSONObject(new String(sink.received().get(0), StandardCharsets.UTF_8));
        assertEquals(model.getSettings().getTableNames().get(0), order.getString("table"));
        assertEquals(1, order.getJSONArray("positions").length());
        assertEquals("Cake", order.getJSONArray("positions").getJSONObject(0).getString("product").trim());
        assertEquals(0, new BigDecimal("2").compareTo(new BigDecimal(order.getJSONArray("positions").getJSONObject(0).getString("amount"))));
    }

    @Test
    public void printOrderFromTheCashierReachesThePrinterOnce() throws Exception {
        sink = new PrinterSink(0, new File(context.getCacheDir(), "printer"));
        model.getSettings().setPrinter("127.0.0.1");
        model.getSettings().setPrinterPort(sink.getPort());
        CashierActivity cashier = Robolectric.buildActivity(CashierActivity.class).setup().get();
        shadowOf(cashier).clickMenuItem(R.id.menu_print_order);
        waitUntil(() -> sink.received().size() == 1);
        String order = new String(sink.received().get(0), StandardCharsets.US_ASCII);
        assertTrue(order, order.contains("2.00      x Cake"));
        assertFalse(order, order.contains("Coffee"));

        // positions already sent are not ordered again
        shadowOf(cashier).clickMenuItem(R.id.menu_print_order);
        Thread.sleep(300);
        assertEquals(1, sink.received().size());
    }

    @Test
    public void customerPickedFromTheContactsIsOnTheInvoice() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        CheckoutActivity checkout = open();
        ((CheckBox) checkout.findViewById(R.id.customerInfoCheckbox)).setChecked(true);
        checkout.findViewById(R.id.searchCustomer).performClick();
        Intent pick = shadowOf(checkout).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(checkout).receiveResult(pick, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        pay(checkout, Invoice.CHECKOUT_TYPE_INVOICE);

        Invoice invoice = onlyInvoice();
        assertEquals("Eva Huber", invoice.getCustomer().getName());
        assertEquals("Hill Road 3, Linz", invoice.getCustomer().getAddress());
        assertEquals("eva@example.org", invoice.getCustomer().getEmail());
    }

    /** The contacts app's provider as the picker leaves it: one contact with an e-mail and a postal address. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (uri.getPathSegments().size() == 2) {
                MatrixCursor contact = new MatrixCursor(new String[] {ContactsContract.Contacts.DISPLAY_NAME});
                contact.addRow(new Object[] {"Eva Huber"});
                return contact;
            }
            MatrixCursor data = new MatrixCursor(new String[] {ContactsContract.Data.DATA1});
            if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(args[0])) {
                data.addRow(new Object[] {"eva@example.org"});
            } else if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(args[0])) {
                data.addRow(new Object[] {"Hill Road 3, Linz"});
            }
            return data;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private CheckoutActivity open() {
        return Robolectric.buildActivity(CheckoutActivity.class).setup().get();
    }

    /** Chooses the method in the spinner, as the cashier does, and presses the pay button. */
    static void pay(CheckoutActivity checkout, long type) {
        List<PaymentMethod> methods = Model.getInstance().getEnabledPaymentMethods();
        for (int i = 0; i < methods.size(); i++) {
            if (methods.get(i).getId() == type) {
                ((Spinner) checkout.findViewById(R.id.pmChooser)).setSelection(i);
                idle();
                assertEquals(methods.get(i).getName(), text(checkout, R.id.cashButton));
                checkout.findViewById(R.id.cashButton).performClick();
                idle();
                return;
            }
        }
        fail("payment method " + type + " not offered");
    }

    private Invoice onlyInvoice() {
        List<Invoice> stored = model.getInvoices(10, 0);
        assertEquals(1, stored.size());
        Invoice invoice = model.loadInvoice(stored.get(0).getInvoiceNr());
        assertNotNull(invoice);
        return invoice;
    }

    /** The strings shown with Tj, decoded from the hex text of the WinAnsi fonts. */
    private static List<String> pdfTexts(String pdf) {
        List<String> texts = new java.util.ArrayList<>();
        Matcher m = Pattern.compile("<([0-9A-Fa-f]*)> Tj").matcher(pdf);
        while (m.find()) {
            byte[] bytes = new byte[m.group(1).length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(m.group(1).substring(2 * i, 2 * i + 2), 16);
            }
            texts.add(new String(bytes, Charset.forName("windows-1252")));
        }
        return texts;
    }

    private static String hex(String text) {
        StringBuilder b = new StringBuilder();
        for (byte c : text.getBytes(Charset.forName("windows-1252"))) b.append(String.format("%02X", c));
        return b.toString();
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for work on background threads (AsyncTasks, servers), running what they post to the main thread. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
            idle();
        }
    }
}
