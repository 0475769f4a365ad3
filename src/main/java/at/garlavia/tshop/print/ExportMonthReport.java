/*
 * Builds a PDF month report in the background and opens it in a PDF viewer. The report has one
 * page per day of the month and a summary page after them. The constructor moves the Calendar to
 * the first of the following month. doInBackground then walks day by day from the first of the
 * reported month until it reaches that month. Each generateDayReport call draws a page and adds
 * the day's figures into the running fields, pSums and taxSumsAdder. generateMonthReport prints
 * those accumulated fields, so it must run after every day page. onPreExecute creates the writer
 * and the progress dialog, and onPostExecute dismisses the dialog.
 */
package at.garlavia.tshop.print;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import at.garlavia.tshop.GenericFileProvider;
import at.garlavia.tshop.R;
import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.model.Account;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.reporting.Adder;
import at.garlavia.tshop.model.reporting.Reporting;

import crl.android.pdfwriter.PDFWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;

public class ExportMonthReport extends AsyncTask<Void, Void, Void> {
	private ProgressDialog progressDialog;
	/**
	 * Sum of the invoice counts of all day pages drawn so far; each invoice counts as one
	 * customer.
	 */
	private long nrOfCustomers = 0;
	/**
	 * This and the following BigDecimal totals start at zero, gain one day's value per
	 * generateDayReport call and are printed once by generateMonthReport.
	 */
	private BigDecimal canceledTotal = BigDecimal.ZERO;
	private BigDecimal refundedTotal = BigDecimal.ZERO;
	private BigDecimal total = BigDecimal.ZERO;
	private BigDecimal taxTotal = BigDecimal.ZERO;
	private BigDecimal costTotal = BigDecimal.ZERO;
	private BigDecimal discountTotal = BigDecimal.ZERO;
	private BigDecimal netTotal = BigDecimal.ZERO;

	private BigDecimal giftcardTotal = BigDecimal.ZERO;
	/**
	 * Month totals per payment method key; generateDayReport reaches it as this.pSums because a
	 * local variable there has the same name.
	 */
	private final Dictionary<Integer, BigDecimal> pSums = new Hashtable<>();
	/**
	 * Month totals per tax key, filled from each day's tax totals and read back with getSums for
	 * the summary page.
	 */
	private final Adder<String> taxSumsAdder = new Adder<>();

	private PDFWriter writer;
	private Activity context;
	private Calendar month;

	public ExportMonthReport(Activity context, Calendar month) {
		super();
		this.context = context;
		this.month = month;
		// The constructor modifies the caller's Calendar: it moves it to the first day of the
		// following month, keeping its time of day. Its month ends the day loop. For example, a
		// Calendar on the 15th of March becomes the 1st of April.
		month.add(Calendar.MONTH, 1);
		month.set(Calendar.DAY_OF_MONTH, 1);
	}

	@Override
	protected void onPreExecute() {
		progressDialog
		= ProgressDialog.show(
				context,
				context.getResources().getString(
						R.string.exporting_month_report),
				context.getResources().getString(
						R.string.exporting_month_report),
				true);
		// Page size in PDF points at 72 per inch, so 612 by 936 is 8.5 by 13 inches.
		writer = new PDFWriter(612, 936);
		writer.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");
	}

	private void generateMonthReport(){
		// Vertical text position; PDF y grows upward, so each subtraction moves the next line down
		// the page.
		int cur = 860;
		writer.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");

		DateFormat dtf = Model.getInstance().getSettings()
				.getDateTimeFormatter();

		SimpleDateFormat dfm = new SimpleDateFormat("MMMyyyy");
		// month holds the first of the following month, so stepping back one month gives the
		// reported month: 1 April gives a March title.
		Calendar cal = (Calendar) month.clone();
		cal.add(Calendar.MONTH, -1);

		writer.addTextAsHex(40, cur, 20, PDFUtils.toHexString(context
				.getResources().getString(R.string.month_report)
				+ ": "
				+ dfm.format(cal.getTime())));

		// Shop text lines come next; the returned position is below them and their trailing gap.
		cur = printCompanyInfo(cur - 20);

		writer.addTextAsHex(
				40,
				cur,
				14,
				PDFUtils.toHexString(context.getResources().getString(
						R.string.customer_count)
						+ ": "
						+ Long.toString(nrOfCustomers)));
		writer.addTextAsHex(
				40,
				cur - 15,
				14,
				PDFUtils.toHexString(context.getResources().getString(
						R.string.cost_price_sum)
						+ ": " + costTotal));
		writer.addTextAsHex(
				40,
				cur - 30,
				14,
				PDFUtils.toHexString(context.getResources().getString(
						R.string.canceled_total)
						+ ": " + canceledTotal));
		writer.addTextAsHex(
				40,
				cur - 45,
				14,
				PDFUtils.toHexString(context.getResources().getString(
						R.string.refunded_total)
						+ ": " + refundedTotal));
		writer.addTextAsHex(
				40,
				cur - 60,
				14,
				PDFUtils.toHexString(context.getResources().getString(
						R.string.gift_card)
						+ ": " + giftcardTotal));
		writer.addTextAsHex(
				40,
				cur - 75,
				14,
				PDFUtils.toHexString(context.getResources().getString(
						R.string.i_discounts)
						+ ": " + discountTotal));
		writer.addTextAsHex(
				40,
				cur - 90,
				14,
				PDFUtils.toHexString(context.getResources().getString(
						R.string.i_total)
						+ ": " + total));
		writer.addTextAsHex(
				40,
				cur - 105,
				14,
				PDFUtils.toHexString(context.getResources().getString(
						R.string.i_taxes)
						+ ": " + taxTotal));

		// Moves past the eight total lines above, which sit 15 points apart: 8 × 15 = 120.
		cur = cur - 120;


		try {
			Dictionary<String, BigDecimal> taxSums = taxSumsAdder.getSums();

			// Hashtable enumeration order is unspecified, so tax lines appear in no fixed order.
			for (Enumeration<String> e = taxSums.keys(); e.hasMoreElements();) {
				String key = e.nextElement();
				BigDecimal sum = taxSums.get(key);
				writer.addTextAsHex(50, cur, 14, PDFUtils.toHexString(key + ": "
						+ sum));
				cur -= 15;
			}
		} catch (Exception e) {
			// ignore
		}
		// The net total goes 15 points below the last tax line, and the payment heading goes 30
		// points below the net total.
		writer.addTextAsHex(
				40,
				cur - 15,
				14,
				PDFUtils.toHexString(context.getResources().getString(
						R.string.net_total)
						+ ": " + netTotal));

		writer.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");
		writer.addTextAsHex(
				40,
				cur - 45,
				14,
				PDFUtils.toHexString(context.getResources().getString(
						R.string.payment_methods)));

		cur = cur - 60;

		writer.setFont("Type1", "Helvetica", "WinAnsiEncoding");
		// Payment names are resolved through the settings from the integer keys collected across
		// all days.
		for (Enumeration<Integer> e = pSums.keys(); e.hasMoreElements();) {
			Integer key = e.nextElement();
			BigDecimal sum = pSums.get(key);
			writer.addTextAsHex(
					40,
					cur,
					14,
					PDFUtils.toHexString(Model.getInstance().getSettings()
							.getPaymentName(key)
							+ ": " + sum));
			cur -= 15;
		}

		// footer
		writer.addTextAsHex(
				40,
				20,
				10,
				PDFUtils.toHexString(context.getResources().getString(
						R.string.generated_on)
						+ ": " + dtf.format(new Date())));
	}

	/**
	 * Draws one day's page and adds the day's invoice totals into the month fields. The invoice
	 * block appears only when the lookup returns a list. The account figures appear only when an
	 * accounting day exists. The page is always ended with newPage, so the next day or the summary
	 * starts on a fresh page.
	 */
	private void generateDayReport(Calendar day) {
		int cur = 860;
		writer.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");

		DateFormat dtf = Model.getInstance().getSettings()
				.getDateTimeFormatter();

		writer.addTextAsHex(
				40,
				cur,
				20,
				PDFUtils.toHexString(context.getResources().getString(
						R.string.day_report)
						+ " - " + dtf.format(day.getTime())));

		cur = printCompanyInfo(cur - 20);

		// lookup invoices of day
		List<Invoice> invoices = Model.getInvoiceDB().getNextInvoicesBetween(
				day,
				day,
				10000000,0);
		// With a null list, no invoice lines are drawn and nothing is added to the month totals;
		// the account section, footer and page break still follow.
		if (invoices != null) {
			Reporting.TotalResult tr = Reporting.calcTotalResults(invoices);

			writer.setFont("Type1", "Helvetica", "WinAnsiEncoding");

			long nrCust = invoices.size();
			nrOfCustomers += nrCust;

			writer.addTextAsHex(
					40,
					cur,
					14,
					PDFUtils.toHexString(context.getResources().getString(
							R.string.customer_count)
							+ ": " + Long.toString(nrCust)));

			BigDecimal cstTot = tr.costTotal;
			costTotal = costTotal.add(cstTot);
			writer.addTextAsHex(
					40,
					cur - 15,
					14,
					PDFUtils.toHexString(context.getResources().getString(
							R.string.cost_price_sum)
							+ ": " + cstTot));

			BigDecimal ctotal = tr.canceledTotal;
			canceledTotal = canceledTotal.add(ctotal);
			writer.addTextAsHex(
					40,
					cur - 30,
					14,
					PDFUtils.toHexString(context.getResources().getString(
							R.string.canceled_total)
							+ ": " + ctotal));

			BigDecimal rtotal = tr.refundedTotal;
			refundedTotal = refundedTotal.add(rtotal);
			writer.addTextAsHex(
					40,
					cur - 45,
					14,
					PDFUtils.toHexString(context.getResources().getString(
							R.string.refunded_total)
							+ ": " + rtotal));

			BigDecimal gtotal = tr.soldGiftcardTotal;
			giftcardTotal = giftcardTotal.add(gtotal);
			writer.addTextAsHex(
					40,
					cur - 60,
					14,
					PDFUtils.toHexString(context.getResources().getString(
							R.string.gift_card)
							+ ": " + gtotal));

			BigDecimal discTotal = tr.discountTotal;
			discountTotal = discountTotal.add(discTotal);
			writer.addTextAsHex(
					40,
					cur - 75,
					14,
					PDFUtils.toHexString(context.getResources().getString(
							R.string.i_discounts)
							+ discTotal));

			BigDecimal tot = tr.total;
			total = total.add(tot);
			writer.addTextAsHex(
					40,
					cur - 90,
					14,
					PDFUtils.toHexString(context.getResources().getString(
							R.string.i_total)
							+ tot));

			BigDecimal taxTot = tr.taxTotal;
			taxTotal = taxTotal.add(taxTot);
			writer.addTextAsHex(
					40,
					cur - 105,
					14,
					PDFUtils.toHexString(context.getResources().getString(
							R.string.i_taxes)
							+ taxTot));

			cur = cur - 120;

			// Each tax key's day total is both printed and folded into taxSumsAdder for the
			// summary page; an exception here is logged and the rest of the page still renders.
			try {
				Dictionary<String, BigDecimal> taxTots = tr.taxTotals;

				for (Enumeration<String> e = taxTots.keys(); e.hasMoreElements();) {
					String key = e.nextElement();
					BigDecimal cadd = taxTots.get(key);

					// associate to value in hashmap
					taxSumsAdder.add(key, cadd);

					writer.addTextAsHex(50, cur, 14, PDFUtils.toHexString(key + ": "
							+ cadd));
					cur -= 15;
				}
			} catch (Exception e) {
				Monitoring.getInstance().logExceptionFile(e);
			}

			BigDecimal netTot = tr.netTotal;
			netTotal = netTotal.add(netTot);

			writer.addTextAsHex(
					40,
					cur,
					14,
					PDFUtils.toHexString(context.getResources().getString(
							R.string.net_total)
							+ ": " + netTot));

			cur -= 30;

			// This local shadows the pSums field, so the month totals below are reached through
			// this.pSums.
			Dictionary<Integer, BigDecimal> pSums = tr.paymentMethodTotals;
			if (pSums.size() > 0) {
				writer.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");
				writer.addTextAsHex(
						40,
						cur,
						14,
						PDFUtils.toHexString(context.getResources().getString(
								R.string.payment_methods)));

				cur = cur - 15;

				writer.setFont("Type1", "Helvetica", "WinAnsiEncoding");
				for (Enumeration<Integer> e = pSums.keys(); e.hasMoreElements();) {
					Integer key = e.nextElement();
					BigDecimal cadd = pSums.get(key);

					// Merges the day's amount into the month total for the key. For example, 10.00
					// on one day and 5.50 on another under the same key give 15.50.
					BigDecimal old =null;
					if(this.pSums.get(key)!=null){
						old = this.pSums.get(key);
						this.pSums.remove(key);
						this.pSums.put(key, old.add(cadd));
					}else {
						old = this.pSums.put(key, cadd);
					}

					writer.addTextAsHex(
							40,
							cur,
							14,
							PDFUtils.toHexString(Model.getInstance().getSettings()
									.getPaymentName(key)
									+ ": " + cadd));
					cur -= 15;
				}
			}

			cur -= 15;

			writer.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");
			writer.addTextAsHex(40, cur,
					14,
					PDFUtils.toHexString(context.getResources().getString(
							R.string.users)));

			writer.setFont("Type1", "Helvetica", "WinAnsiEncoding");

			cur = cur - 15;

			// Each user takes three lines, 15 points apart: name, invoice count and net total. Any
			// exception in the loop, including a user missing from userNetTotals, ends the user
			// list for this page without logging.
			try {
				Dictionary<String, BigDecimal> userTotalInvoiceCounts = tr.userTotalInvoiceCounts;
				Dictionary<String, BigDecimal> userNetTotals = tr.userNetTotals;

				for (Enumeration<String> e = userTotalInvoiceCounts.keys(); e.hasMoreElements();) {
					String key = e.nextElement();
					BigDecimal cc = userTotalInvoiceCounts.get(key);
					BigDecimal nt = userNetTotals.get(key);

					writer.addTextAsHex(50, cur,
							14,
							PDFUtils.toHexString(key));
					cur = cur - 15;

					writer.addTextAsHex(
							50,
							cur,
							14,
							PDFUtils.toHexString(context.getResources().getString(
									R.string.customer_count)
									+ ": " + cc.toPlainString()));
					cur = cur - 15;
					writer.addTextAsHex(
							50,
							cur,
							14,
							PDFUtils.toHexString(context.getResources().getString(
									R.string.i_total)
									+ " " + nt.toPlainString()));

					cur = cur - 15;

				}
			} catch (Exception e) {
				//ignore
			}
		}

		// Account figures are looked up whether or not invoices were found. They use the settings
		// number formatter, while the invoice totals above print with BigDecimal's own string
		// form.
		Account acc = Model.getInstance().getAccountDatabase().getAccountingDay(day);
		NumberFormat nf = Model.getInstance().getSettings()
				.getNumberFormatter();
		if (acc != null) {
			BigDecimal accTurnover = acc.getAccountSubtotal();
			BigDecimal accDiscount = acc.getAccountDiscount();
			BigDecimal accTax = acc.getAccountTax();
			BigDecimal accTotal = acc.getAccountTotal();
			BigDecimal accCost = acc.getAccountCost();

			writer.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");
			writer.addTextAsHex(40, cur-20, 14, PDFUtils.toHexString(context.getResources().getString(R.string.account)));
			writer.setFont("Type1", "Helvetica", "WinAnsiEncoding");

			writer.addTextAsHex(40, cur-40, 14, PDFUtils.toHexString(context.getResources().getString(R.string.cost_price_sum)+ " " + nf.format(accCost)));
			writer.addTextAsHex(40, cur-60, 14, PDFUtils.toHexString(context.getResources().getString(R.string.i_taxes)+ " " + nf.format(accTax)));

			writer.addTextAsHex(40, cur-80, 14, PDFUtils.toHexString(context.getResources().getString(R.string.subtotal)+ " " + nf.format(accTurnover)));
			writer.addTextAsHex(40, cur-100, 14, PDFUtils.toHexString(context.getResources().getString(R.string.i_discounts)+ " " + nf.format(accDiscount)));
			writer.addTextAsHex(40, cur-120, 14, PDFUtils.toHexString(context.getResources().getString(R.string.i_total)+ " " + nf.format(accTotal)));
		}

		// footer
		writer.addTextAsHex(40, 20, 10,	PDFUtils.toHexString(context.getResources().getString(R.string.generated_on)+ ": " + dtf.format(new Date())));

		// Every day page ends here, so the summary drawn afterwards lands on the final page, which
		// is not followed by another newPage.
		writer.newPage();
	}

	/**
	 * Splits the shop text on newlines and draws one line every 15 points, then leaves a further
	 * 20-point gap. For example, cur 840 with three lines draws at 840, 825 and 810 and returns
	 * 775.
	 */
	private int printCompanyInfo(int cur) {
		writer.setFont("Type1", "Helvetica", "WinAnsiEncoding");
		String[] info = Model.getInstance().getSettings().getShopText()
				.split("\n");
		for (int i = 0; i < info.length; i++) {
			writer.addTextAsHex(40, cur, 14, PDFUtils.toHexString(info[i]));
			cur -= 15;
		}
		cur -= 20;
		return cur;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// Starts at midnight on the first of month's month; stepping back one month gives the
			// first day of the reported month. The loop stops when d reaches month's month. For a
			// December report, month is in January, so d runs from 1 December through 31 December.
			Calendar d = new GregorianCalendar(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1);
			d.add(Calendar.MONTH,-1);
			while (d.get(Calendar.MONTH) != month.get(Calendar.MONTH)) {
				// d is a single Calendar that is reused and advanced after each page, so each day
				// page receives the same object at its new date.
				generateDayReport(d);
				d.add(Calendar.DAY_OF_MONTH, 1);
			}

			generateMonthReport();

			SimpleDateFormat dfm = new SimpleDateFormat("MMMyyyy");
			Calendar cal = (Calendar) month.clone();
			cal.add(Calendar.MONTH, -1);

			// The file name is the reported month in MMMyyyy form with a fixed suffix; the month
			// abbreviation follows the default locale.
			String pdfName = dfm.format(cal.getTime()) + "_MonthReport.pdf";

			File root = new File(Model.getInstance().getSettings()
					.getFileslocation());
			File monthreport = new File(root, pdfName);
			// createNewFile does nothing when the file already exists, and the FileOutputStream
			// then truncates it, so an earlier report of the same month is overwritten.
			monthreport.createNewFile();

			FileOutputStream f = new FileOutputStream(monthreport);
			// ISO-8859-1 maps each character of the writer output to a single byte.
			f.write(writer.asString().getBytes("ISO-8859-1"));
			f.close();

			// The file is shared through the file provider authority as a content URI. Any
			// exception while starting the viewer, such as no app handling PDFs, is ignored, and
			// the written file remains.
			try {
				Intent i = new Intent();
				i.setAction(Intent.ACTION_VIEW);
				i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				Uri uri = GenericFileProvider.getUriForFile(context, "at.garlavia.tshop.fileprovider", monthreport);
				i.setDataAndType(uri, "application/pdf");
				context.startActivity(i);
			} catch (Exception e) {
				// ignore
			}
		} catch (IOException ioe) {
			// File errors are logged, and the warning is posted to the UI thread because
			// doInBackground runs on a worker thread. null is returned in every case, so
			// onPostExecute still runs.
			Monitoring.getInstance().logExceptionFile(ioe);
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, context.getResources().getText(R.string.set_file_storage_directory_warning), Toast.LENGTH_LONG).show();
				}
			});
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void params) {
		super.onPostExecute(params);
		progressDialog.dismiss();
	}
}
