/*
 * Covers the invoice list, the invoice actions (cancel, PDF, image, print, email, Bitcoin QR,
 * delete, CSV) and the reports, all over three invoices stored in setUp. The tests drive the
 * activities through clicks, menu items and date dialogs, idle the main looper so that AsyncTask
 * results arrive, and then inspect the files written to the settings' files folder, the started
 * intents, the chart data and the model. Reports need pro, so proReporting sets it before opening
 * the screen. Several tests add data or change settings before building the activity they check.
 */
package at.garlavia.tshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.garlavia.tshop.bitcoin.BitcoinExchangeUtils;
import at.garlavia.tshop.model.Customer;
import at.garlavia.tshop.model.CustomerAccounts;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePositionActive;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import servers.ExchangeRateTicker;

/**
 * The invoice list and the reports, over three stored invoices on two days: yesterday two cakes,
 * today one cake, and today four loaves of bread.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InvoicesTest {
    private Model model;
    /**
     * The folder from the settings, where the PDFs, PNGs and CSVs under test are written.
     */
    private File files;
    private Product cake;
    private Product bread;
    private Invoice yesterdays;
    private Invoice cakeToday;
    private Invoice breadToday;
    /**
     * Kept so that date pickers and expected totals can refer to the day of the first invoice.
     */
    private Calendar yesterday;

    @Before
    public void threeInvoicesOnTwoDays() throws Exception {
        model = TestApp.reset();
        files = new File(model.getSettings().getFileslocation());
        // Granted up front, so that the screens writing into the files folder find both storage
        // permissions already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Background work of the AsyncTasks runs at once; their results arrive when the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        model.addTax("VAT", new BigDecimal("0.2"));
        // Cake: price 3.50, cost 1.00, stock 20. Bread: price 2.10, cost 0.50, stock 20. Both
        // carry the 20% tax.
        cake = model.createProduct("4711", "Apple cake", "", new BigDecimal("3.50"), new BigDecimal("1.00"),
                new BigDecimal("20"), model.getTaxes().get(0), null, "/Cakes", 0, "");
        bread = model.createProduct("4712", "Rye bread", "", new BigDecimal("2.10"), new BigDecimal("0.50"),
                new BigDecimal("20"), model.getTaxes().get(0), null, "/Bread", 0, "");

        yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // The number is the day as yyyyMMdd times 10,000,000, plus the pos id times 100,000, plus
        // 1; for pos id 3 it ends in …0300001. The next two numbers come from the model.
        long yesterdaysFirst = Long.parseLong(new SimpleDateFormat("yyyyMMdd", Locale.US).format(yesterday.getTime()))
                * 10000000L + model.getSettings().getPos_id() * 100000L + 1;
        yesterdays = store(yesterdaysFirst, yesterday.getTime(), cake, "2");
        cakeToday = store(model.getNextInvoiceNumber(), new Date(), cake, "1");
        breadToday = store(model.getNextInvoiceNumber(), new Date(), bread, "4");
    }

    private Invoice store(long nr, Date date, Product product, String qty) {
        ArrayList<InvoicePositionActive> positions = new ArrayList<>();
        positions.add(new InvoicePositionActive(product, new BigDecimal(qty), false));
        // Every invoice has the same table, customer and email; the CSV and email tests rely on
        // these values.
        Invoice invoice = new Invoice(nr, date, "Table 1", positions,
                new Customer("Anna", "Main Street 1", "anna@example.org"), "anna");
        invoice.setCheckoutType(Invoice.CHECKOUT_TYPE_CASH);
        invoice.setCheckoutStatus(Invoice.CHECKOUT_STATUS_FINISHED);
        // Paid exactly: the cash given equals the total and nothing is returned.
        invoice.setGivenCash(invoice.getTotal());
        invoice.setReturnedCash(BigDecimal.ZERO);
        model.storeInvoice(invoice);
        return invoice;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the day in the date dialog that is showing and confirms it. */
    private static void pickDate(Calendar day) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The dialog is set to the day and then confirmed, which runs the screen's date listener;
        // idle lets the reload that follows arrive.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static RecyclerView list(InvoicesActivity activity) {
        // Forces a measure and layout so the rows exist as child views.
        return TestApp.laidOut(activity.findViewById(R.id.invoicesRecyclerView));
    }

    private static List<String> shownNumbers(InvoicesActivity activity) {
        return TestApp.rowTexts(list(activity), R.id.invoiceTitle);
    }

    /** The invoice list with the given invoice selected. */
    private static InvoicesActivity invoicesWithSelected(Invoice invoice) {
        InvoicesActivity invoices = Robolectric.buildActivity(InvoicesActivity.class).setup().get();
        idle();
        RecyclerView recyclerView = list(invoices);
        // Only rows that are laid out are searched; the card whose title equals the invoice number
        // is clicked to select it.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            TextView title = recyclerView.getChildAt(i).findViewById(R.id.invoiceTitle);
            if (title.getText().toString().equals(Long.toString(invoice.getInvoiceNr()))) {
                recyclerView.getChildAt(i).findViewById(R.id.cardView).performClick();
            }
        }
        idle();
        return invoices;
    }

    private static String pdf(File file) throws Exception {
        // ISO-8859-1 maps every byte to one char, so binary PDF content can be checked for its
        // header and trailer without decoding errors.
        String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-"));
        assertTrue(pdf.endsWith("%%EOF\n"));
        return pdf;
    }

    private ReportingActivity proReporting() {
        // Without pro, the report buttons open the store instead (see reportsArePro).
        model.getSettings().setProVersion(true);
        return Robolectric.buildActivity(ReportingActivity.class).setup().get();
    }

    @Test
    public void listShowsTheInvoicesOfTheChosenRange() {
        InvoicesActivity invoices = Robolectric.buildActivity(InvoicesActivity.class).setup().get();
        idle();
        // Newest first. From today leaves out yesterday's invoice; from yesterday to yesterday
        // leaves only that one.
        assertEquals(List.of(Long.toString(breadToday.getInvoiceNr()), Long.toString(cakeToday.getInvoiceNr()),
                Long.toString(yesterdays.getInvoiceNr())), shownNumbers(invoices));

        invoices.findViewById(R.id.fromDateButton).performClick();
        pickDate(Calendar.getInstance());
        assertEquals(List.of(Long.toString(breadToday.getInvoiceNr()), Long.toString(cakeToday.getInvoiceNr())),
                shownNumbers(invoices));

        invoices.findViewById(R.id.fromDateButton).performClick();
        pickDate(yesterday);
        invoices.findViewById(R.id.toDateButton).performClick();
        pickDate(yesterday);
        assertEquals(List.of(Long.toString(yesterdays.getInvoiceNr())), shownNumbers(invoices));
    }

    @Test
    public void cancelledInvoiceShowsStornoAndLeavesTheZReport() throws Exception {
        InvoicesActivity invoices = invoicesWithSelected(cakeToday);
        // Cancelling marks the invoice STORNO in storage. Its row, at index 1, shows the cancel
        // icon, while the bread at index 0 keeps the check icon.
        shadowOf(invoices).clickMenuItem(R.id.menu_cancel);
        idle();

        assertEquals(Invoice.CHECKOUT_STATUS_STORNO, model.loadInvoice(cakeToday.getInvoiceNr()).getCheckoutStatus());
        RecyclerView recyclerView = list(invoices);
        assertEquals(R.drawable.baseline_cancel_24, shadowOf(((android.widget.ImageView) recyclerView.getChildAt(1)
                .findViewById(R.id.statusIcon)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.baseline_check_circle_24, shadowOf(((android.widget.ImageView) recyclerView.getChildAt(0)
                .findViewById(R.id.statusIcon)).getDrawable()).getCreatedFromResId());
        // The cancelled single cake goes back to stock: 20 + 1 = 21.
        assertEquals(0, new BigDecimal("21").compareTo(model.loadProduct("4711").getStockQty()));

        ReportingActivity reporting = proReporting();
        // The number is read before the click because the file is named with it and the report
        // then starts a new count.
        int zNumber = model.getzReport().getzReportNumber();
        reporting.findViewById(R.id.z_report).performClick();
        List<String> z = PdfText.lines(pdf(new File(files, zNumber + "_Z-Report.pdf")));
        // The report counts 1 refund and all 3 customers, but its total leaves out the cancelled
        // cake; afterwards the running report has no transactions left.
        assertTrue(z.toString(), z.contains("Number of refunds: 1"));
        assertTrue(z.contains("Number of customers: 3"));
        assertTrue(z.contains("Total:" + yesterdays.getTotal().add(breadToday.getTotal())));
        assertEquals(0, model.getzReport().getTransactionCount());
    }

    @Test
    public void zReportWithoutAFilesFolderKeepsTheRunningReport() {
        // With no files folder, the Z report only warns and keeps all 3 transactions counted.
        model.getSettings().setFileslocation("");
        ReportingActivity reporting = proReporting();
        reporting.findViewById(R.id.z_report).performClick();

        assertEquals(reporting.getString(R.string.set_file_storage_directory_warning), ShadowToast.getTextOfLatestToast());
        assertEquals(3, model.getzReport().getTransactionCount());
    }

    @Test
    public void invoicePdfOfTheSelectedInvoiceHoldsItsTotal() throws Exception {
        InvoicesActivity invoices = invoicesWithSelected(breadToday);
        shadowOf(invoices).clickMenuItem(R.id.menu_pdf);

        // The file is the invoice number plus .pdf, opened through a view intent; the last check
        // shows the extension is not added twice.
        File file = new File(files, breadToday.getInvoiceNr() + ".pdf");
        Intent view = shadowOf(invoices).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        assertTrue(view.getData().getPath().endsWith("/" + file.getName()));
        String text = String.join("\n", PdfText.lines(pdf(file)));
        assertTrue(text, text.contains(breadToday.getTotal().toString()));
        assertFalse(new File(files, file.getName() + ".pdf").exists());
    }

    @Test
    public void invoiceImageOfTheSelectedInvoiceIsSaved() throws Exception {
        InvoicesActivity invoices = invoicesWithSelected(cakeToday);
        shadowOf(invoices).clickMenuItem(R.id.menu_image);

        File file = new File(files, cakeToday.getInvoiceNr() + ".png");
        Intent view = shadowOf(invoices).getNextStartedActivity();
        assertEquals("image/png", view.getType());
        assertTrue(view.getData().getPath().endsWith("/" + file.getName()));
        // A readable PNG with a width shows that the image was actually drawn and saved.
        assertTrue(ImageIO.read(file).getWidth() > 0);
    }

    @Test
    public void invoiceOfACustomerWithoutAddressIsDrawnToItsEnd() throws Exception {
        // The customer has no address or email, and a QR code with known text is enabled; image,
        // PDF and print must all get through to the end of the invoice.
        model.getSettings().setEnablePrintInvoiceQRCode(true);
        model.getSettings().setPrintInvoiceQRCodeString("Thanks");
        cakeToday.setCustomer(new Customer("Eva Huber", null, null));
        model.storeInvoice(cakeToday);
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            model.getSettings().setPrinter("127.0.0.1");
            model.getSettings().setPrinterPort(printer.getLocalPort());
            // accept waits at most 10 seconds for the print job.
            printer.setSoTimeout(10000);
            InvoicesActivity invoices = invoicesWithSelected(cakeToday);
            shadowOf(invoices).clickMenuItem(R.id.menu_image);
            shadowOf(invoices).clickMenuItem(R.id.menu_pdf);
            shadowOf(invoices).clickMenuItem(R.id.menu_print);
            try (Socket received = printer.accept()) {
                String text = new String(received.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
                assertTrue(text, text.contains("Eva Huber") && text.contains("Apple cake"));
            }
        }

        // the invoice QR code is the last thing drawn
        BufferedImage image = ImageIO.read(new File(files, cakeToday.getInvoiceNr() + ".png"));
        // The ARGB pixels are handed to ZXing, which decodes the QR code drawn into the saved
        // image.
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        assertEquals("Thanks", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText());
        List<String> text = PdfText.lines(pdf(new File(files, cakeToday.getInvoiceNr() + ".pdf")));
        assertTrue(text.toString(), text.contains("Eva Huber") && String.join("\n", text).contains(cakeToday.getTotal().toString()));
    }

    @Test
    public void emailCarriesTheInvoicePdf() throws Exception {
        InvoicesActivity invoices = invoicesWithSelected(yesterdays);
        shadowOf(invoices).clickMenuItem(R.id.menu_email);

        Intent chooser = shadowOf(invoices).getNextStartedActivity();
        // The send intent sits inside a chooser; its recipient is the customer's email and its
        // stream is the invoice PDF.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("anna@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        File file = new File(files, yesterdays.getInvoiceNr() + ".pdf");
        assertTrue(attached.getPath().endsWith("/" + file.getName()));
        pdf(file);
    }

    @Test
    public void csvExportListsTheInvoices() throws Exception {
        // Sharing the invoice CSV needs pro.
        model.getSettings().setProVersion(true);
        InvoicesActivity invoices = Robolectric.buildActivity(InvoicesActivity.class).setup().get();
        shadowOf(invoices).clickMenuItem(R.id.menu_share);
        idle();

        assertEquals(Intent.ACTION_SEND, shadowOf(invoices).getNextStartedActivity().getAction());
        List<String> lines = Files.readAllLines(new File(files, "invoices.csv").toPath());
        assertEquals(lines.toString(), "\uFEFFsep=,", lines.get(0));
        assertEquals(5, lines.size());
        assertTrue(lines.toString(), lines.get(2).startsWith("\"" + breadToday.getDate() + "\",\"VERIFIED\",\"" + breadToday.getInvoiceNr()
                + "\",\"1\",\"Anna\",\"Main Street 1\",\"anna@example.org\",\"4712\",\"Rye bread\",\"Table 1\",\"4\""));
        assertTrue(lines.get(4).contains("\"" + yesterdays.getInvoiceNr() + "\""));
    }

    @Test
    public void deleteRemovesTheInvoice() {
        InvoicesActivity invoices = invoicesWithSelected(yesterdays);
        // Delete is offered once an invoice is selected; after it, storage and the list both lose
        // the invoice.
        assertTrue(shadowOf(invoices).getOptionsMenu().findItem(R.id.menu_delete).isVisible());
        shadowOf(invoices).clickMenuItem(R.id.menu_delete);
        idle();

        assertNull(model.loadInvoice(yesterdays.getInvoiceNr()));
        assertEquals(List.of(Long.toString(breadToday.getInvoiceNr()), Long.toString(cakeToday.getInvoiceNr())),
                shownNumbers(invoices));
    }

    @Test
    public void dayReportPdfHoldsTheDaysTotal() throws Exception {
        ReportingActivity reporting = proReporting();
        reporting.findViewById(R.id.day_report).performClick();
        pickDate(Calendar.getInstance());

        File file = new File(files, new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + "_day_report.pdf");
        List<String> text = PdfText.lines(pdf(file));
        // Only today's two invoices count: their total added together and 2 customers.
        assertTrue(text.toString(), text.contains("Total: " + cakeToday.getTotal().add(breadToday.getTotal())));
        assertTrue(text.contains("Number of customers: 2"));
        assertEquals("application/pdf", shadowOf(reporting).getNextStartedActivity().getType());
    }

    @Test
    public void monthReportPdfHoldsTheMonthsTotal() throws Exception {
        ReportingActivity reporting = proReporting();
        reporting.findViewById(R.id.month_report).performClick();
        pickDate(Calendar.getInstance());

        // The file name uses the default locale's short month name, as the code under test is
        // expected to.
        File file = new File(files, new SimpleDateFormat("MMMyyyy").format(new Date()) + "_MonthReport.pdf");
        List<String> text = PdfText.lines(pdf(file));
        BigDecimal month = cakeToday.getTotal().add(breadToday.getTotal());
        // Yesterday falls in the same month unless today is the first, and only then does its
        // total join the month.
        if (yesterday.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH)) {
            month = month.add(yesterdays.getTotal());
        }
        assertTrue(text.toString(), text.contains("Total: " + month));
    }

    @Test
    public void reportsIntoAMissingFolderTellTheUser() throws Exception {
        // A folder that does not exist must produce the warning for both the day and the month
        // report.
        model.getSettings().setFileslocation(new File(files, "removed").getPath());
        ReportingActivity reporting = proReporting();
        reporting.findViewById(R.id.day_report).performClick();
        pickDate(Calendar.getInstance());
        assertEquals(reporting.getString(R.string.set_file_storage_directory_warning), ShadowToast.getTextOfLatestToast());

        // Clears the recorded toasts, so the second check sees a new warning.
        ShadowToast.reset();
        reporting.findViewById(R.id.month_report).performClick();
        pickDate(Calendar.getInstance());
        assertEquals(reporting.getString(R.string.set_file_storage_directory_warning), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void soldStockCsvListsTheQuantitiesSold() throws Exception {
        ReportingActivity reporting = proReporting();
        // The stock report asks for a start date and then an end date.
        reporting.findViewById(R.id.stock_report).performClick();
        pickDate(yesterday);
        pickDate(Calendar.getInstance());

        List<String> lines = Files.readAllLines(new File(files, "stock.csv").toPath());
        // Columns: id, title, stock 20, sold 3 (2 + 1), then 20 × cost 1.00 = 20 and 20 × price
        // 3.50 = 70; bread gives 4 sold, 20 × 0.50 = 10 and 20 × 2.10 = 42.
        assertTrue(lines.toString(), lines.contains("\"4711\",\"Apple cake\",\"20\",\"3\",\"20\",\"70\""));
        assertTrue(lines.contains("\"4712\",\"Rye bread\",\"20\",\"4\",\"10\",\"42\""));
        assertEquals(4, lines.size());
    }

    @Test
    public void reportsArePro() {
        ReportingActivity reporting = Robolectric.buildActivity(ReportingActivity.class).setup().get();
        // Without pro, each report button opens the store and no date dialog appears.
        for (int button : new int[] {R.id.day_report, R.id.month_report, R.id.stock_report, R.id.z_report,
                R.id.businessReportButton}) {
            reporting.findViewById(button).performClick();
            assertEquals(InAppStoreActivity.class.getName(),
                    shadowOf(reporting).getNextStartedActivity().getComponent().getClassName());
        }
        assertFalse(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
    }

    @Test
    public void reportingChartsHoldTheBookedTotals() {
        // The charts also show without pro: each has 5 data sets, with the sum of all three
        // invoices in the one at index 3, labelled Total.
        ReportingActivity reporting = Robolectric.buildActivity(ReportingActivity.class).setup().get();
        BigDecimal total = yesterdays.getTotal().add(cakeToday.getTotal()).add(breadToday.getTotal());
        for (int chart : new int[] {R.id.barchart_account, R.id.barchart_day}) {
            BarData data = ((BarChart) reporting.findViewById(chart)).getData();
            assertEquals(5, data.getDataSetCount());
            assertEquals("Total", data.getDataSetByIndex(3).getLabel());
            assertEquals(total.floatValue(), data.getDataSetByIndex(3).getEntryForIndex(0).getY(), 0.001f);
        }
    }

    @Test
    public void businessReportChartsHoldOneBarPerDayAndTheProductsSold() {
        ReportingActivity reporting = proReporting();
        reporting.findViewById(R.id.businessReportButton).performClick();
        Intent started = shadowOf(reporting).getNextStartedActivity();
        BusinessReportActivity business = Robolectric.buildActivity(BusinessReportActivity.class, started).setup().get();
        idle();
        // The default range runs from the first of the month to now.
        BarData monthSoFar = ((BarChart) business.findViewById(R.id.barchart_sales)).getData();
        // One bar per day from the first of the month to today, so today's bar is at index today −
        // 1.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        assertEquals(today, monthSoFar.getDataSetByIndex(0).getEntryCount());
        assertEquals(cakeToday.getTotal().add(breadToday.getTotal()).floatValue(),
                monthSoFar.getDataSetByIndex(0).getEntryForIndex(today - 1).getY(), 0.001f);

        business.findViewById(R.id.fromDateButton).performClick();
        pickDate(yesterday);

        BarData sales = ((BarChart) business.findViewById(R.id.barchart_sales)).getData();
        // From yesterday to now gives 2 bars: yesterday's invoice, then today's two together.
        assertEquals(2, sales.getDataSetByIndex(0).getEntryCount());
        assertEquals(yesterdays.getTotal().floatValue(), sales.getDataSetByIndex(0).getEntryForIndex(0).getY(), 0.001f);
        assertEquals(cakeToday.getTotal().add(breadToday.getTotal()).floatValue(),
                sales.getDataSetByIndex(0).getEntryForIndex(1).getY(), 0.001f);

        PieDataSet sold = ((PieChart) business.findViewById(R.id.piechart_products_sold)).getData().getDataSetByIndex(0);
        // Sorted by quantity: bread 4, then cake 2 + 1 = 3, then Other.
        assertEquals(List.of("Rye bread", "Apple cake", "Other"), labels(sold));
        assertEquals(4f, sold.getEntryForIndex(0).getValue(), 0.001f);
        assertEquals(3f, sold.getEntryForIndex(1).getValue(), 0.001f);

        // the end date is picked while the load for the new start date is still running
        Calendar now = Calendar.getInstance();
        business.findViewById(R.id.fromDateButton).performClick();
        // The from date is confirmed without idling, so its load is still queued when the end date
        // is picked; the final chart must reflect both dates: one bar for today.
        DatePickerDialog fromToday = (DatePickerDialog) ShadowDialog.getLatestDialog();
        fromToday.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        fromToday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        business.findViewById(R.id.toDateButton).performClick();
        pickDate(now);
        BarData todayOnly = ((BarChart) business.findViewById(R.id.barchart_sales)).getData();
        assertEquals(1, todayOnly.getDataSetByIndex(0).getEntryCount());
        assertEquals(cakeToday.getTotal().add(breadToday.getTotal()).floatValue(),
                todayOnly.getDataSetByIndex(0).getEntryForIndex(0).getY(), 0.001f);
    }

    private static List<String> labels(PieDataSet set) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < set.getEntryCount(); i++) {
            labels.add(((PieEntry) set.getEntryForIndex(i)).getLabel());
        }
        return labels;
    }

    @Test
    public void productPieShowsTheTenBestSellersAndTheRestAsOther() {
        ArrayList<InvoicePositionActive> positions = new ArrayList<>();
        // Twelve products sold in quantities 11 to 22 on one invoice today.
        for (int i = 1; i <= 12; i++) {
            Product product = model.createProduct("p" + i, "Product " + i, "", BigDecimal.ONE, BigDecimal.ZERO,
                    new BigDecimal("100"), model.getTaxes().get(0), null, "/", 0, "");
            positions.add(new InvoicePositionActive(product, new BigDecimal(10 + i), false));
        }
        Invoice invoice = new Invoice(model.getNextInvoiceNumber(), new Date(), "", positions,
                new Customer("", "", ""), "anna");
        invoice.setCheckoutStatus(Invoice.CHECKOUT_STATUS_FINISHED);
        model.storeInvoice(invoice);
        model.getSettings().setProVersion(true);

        BusinessReportActivity business = Robolectric.buildActivity(BusinessReportActivity.class).setup().get();
        business.findViewById(R.id.fromDateButton).performClick();
        pickDate(Calendar.getInstance());

        PieDataSet sold = ((PieChart) business.findViewById(R.id.piechart_products_sold)).getData().getDataSetByIndex(0);
        // Ten best sellers (22 down to 13) and one Other entry, with Product 12 first at 22.
        assertEquals(11, sold.getEntryCount());
        assertEquals("Product 12", ((PieEntry) sold.getEntryForIndex(0)).getLabel());
        assertEquals(22f, sold.getEntryForIndex(0).getValue(), 0.001f);
        // Summed up: the two smallest lines of this invoice (11 and 12 pieces) and today's cake and bread (1 and 4).
        assertEquals("Other", ((PieEntry) sold.getEntryForIndex(10)).getLabel());
        assertEquals(11f + 12f + 1f + 4f, sold.getEntryForIndex(10).getValue(), 0.001f);
    }

    @Test
    public void listLoadsTheNextHundredWhenScrolledToTheEnd() {
        // 100 more invoices bring the total to 103; the first page holds 100.
        for (int i = 0; i < 100; i++) {
            store(model.getNextInvoiceNumber(), new Date(), bread, "1");
        }
        InvoicesActivity invoices = Robolectric.buildActivity(InvoicesActivity.class).setup().get();
        idle();
        RecyclerView recyclerView = list(invoices);
        assertEquals(100, recyclerView.getAdapter().getItemCount());

        // Scrolling to the last row and laying out again asks for the next page.
        recyclerView.scrollToPosition(99);
        list(invoices);
        // the next page reaches the shown list on the UI thread, with its notification
        assertEquals(100, recyclerView.getAdapter().getItemCount());
        idle();
        assertEquals(103, recyclerView.getAdapter().getItemCount());
        // The model's list runs newest first, so its last entry, index 102, is yesterday's
        // invoice.
        assertEquals(yesterdays.getInvoiceNr(), model.getInvoices().get(102).getInvoiceNr());
    }

    @Test
    public void resetsClearTheDayAndTheInvoices() {
        ReportingActivity reporting = Robolectric.buildActivity(ReportingActivity.class).setup().get();
        // Resetting the day zeroes the day chart's Total, while the account chart still shows the
        // booked sum.
        shadowOf(reporting).clickMenuItem(R.id.menu_reset_day);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        BarData day = ((BarChart) reporting.findViewById(R.id.barchart_day)).getData();
        assertEquals(0f, day.getDataSetByIndex(3).getEntryForIndex(0).getY(), 0.001f);
        BarData account = ((BarChart) reporting.findViewById(R.id.barchart_account)).getData();
        assertTrue(account.getDataSetByIndex(3).getEntryForIndex(0).getY() > 0f);

        // Resetting the invoices, once confirmed, removes every stored invoice.
        shadowOf(reporting).clickMenuItem(R.id.menu_reset_invoices);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(model.loadInvoice(cakeToday.getInvoiceNr()));
        assertNull(model.loadInvoice(yesterdays.getInvoiceNr()));
    }

    @Test
    public void printSendsTheSelectedInvoiceToTheNetworkPrinter() throws Exception {
        // A loopback socket with a backlog of 1 takes the printer's place; the settings point
        // printing at its port.
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            model.getSettings().setPrinter("127.0.0.1");
            model.getSettings().setPrinterPort(printer.getLocalPort());
            InvoicesActivity invoices = invoicesWithSelected(breadToday);
            shadowOf(invoices).clickMenuItem(R.id.menu_print);

            try (Socket received = printer.accept()) {
                String text = new String(received.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
                assertTrue(text, text.contains(Long.toString(breadToday.getInvoiceNr())));
                assertTrue(text.contains("Rye bread"));
            }
        }
    }

    @Test
    public void bitcoinQrOfTheSelectedInvoiceAsksForItsTotalAtTheTickersRate() throws Exception {
        // The ticker serves one EUR rate of 50000; the rate is loaded before the server stops, and
        // the QR uses it afterwards.
        ExchangeRateTicker ticker = new ExchangeRateTicker(0, Collections.singletonMap("EUR", new BigDecimal("50000")));
        try {
            System.setProperty("tshop.ticker.url", "http://127.0.0.1:" + ticker.getPort() + "/ticker");
            BitcoinExchangeUtils.updateExchangeRates();
        } finally {
            ticker.stop();
        }
        model.getSettings().setCurrencySymbol("EUR");
        model.getSettings().setBitcoinAddress("1BoatSLRHtKNngkdXEeobR76b53LETtpyT");
        InvoicesActivity invoices = invoicesWithSelected(breadToday);
        shadowOf(invoices).clickMenuItem(R.id.menu_bitcoin);

        assertEquals("image/png", shadowOf(invoices).getNextStartedActivity().getType());
        BufferedImage image = ImageIO.read(new File(files, breadToday.getInvoiceNr() + "_bitcoin.png"));
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        // The amount is the bread total of 4 × 2.10 = 8.40, divided by 50000 to give 0.000168,
        // written with eight decimals.
        String link = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
        // 8.40 EUR at 50000 EUR per bitcoin
        assertTrue(link, link.startsWith("bitcoin:1BoatSLRHtKNngkdXEeobR76b53LETtpyT?amount=0.00016800&label="));
    }

    @Test
    public void listFromAnAccountShowsOnlyItsInvoices() {
        // Account 7 is attached to today's cake invoice only; opening the list with
        // CUSTOMER_ACCOUNT_ID 7 must show just that invoice.
        CustomerAccounts.createNewCustomerAccount(RuntimeEnvironment.getApplication(), 7, "Anna", "Berger", "An",
                "Main Street 1", "0123", "anna@example.org", "", BigDecimal.ZERO);
        cakeToday.setCustomerAccount(CustomerAccounts.ITEM_MAP.get(7));
        model.storeInvoice(cakeToday);

        InvoicesActivity invoices = Robolectric.buildActivity(InvoicesActivity.class,
                new Intent().putExtra("CUSTOMER_ACCOUNT_ID", 7)).setup().get();
        idle();
        assertEquals(List.of(Long.toString(cakeToday.getInvoiceNr())), shownNumbers(invoices));
    }
}
