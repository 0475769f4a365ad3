/*
 * Renders an Invoice as a PDF and writes its bytes to the stream given at construction. print lays
 * content out from the top of a 612x936 page down, using the field pos as the running vertical
 * coordinate: it starts at 900 and drops after every line or image. The helper methods take that
 * coordinate and return the updated one, so each continues where the previous stopped.
 * checkNewPage starts a new page at 900 once the coordinate falls below 50. Every text line goes
 * through encodeText and is added as hex.
 */
package at.garlavia.tshop.print;

import android.content.Context;
import android.graphics.Bitmap;

import at.garlavia.tshop.R;
import at.garlavia.tshop.Utils;
import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePosition;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.ui.InvoiceQRCode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import crl.android.pdfwriter.PDFWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;

public class InvoicePDFPrinter implements InvoicePrinter {

	/**
	 * X coordinates of the columns; the two amount columns mark a right edge, since amounts are
	 * drawn at the column minus 6 units per character.
	 */
	public final static int SUBTOTAL_COLUMN = 400;
	public final static int TOTAL_COLUMN = 500;
	public final static int QTY_COLUMN = 40;
	public final static int TITLE_COLUMN = 80;
	/**
	 * Also passed as the first size argument to getLogo.
	 */
	public final static int QR_CODE_SIZE = 200;
	
	private OutputStream out;
	/**
	 * Current baseline in PDF units, counted up from the bottom edge of the page, so lower values
	 * are further down.
	 */
	private int pos = 900;

	public InvoicePDFPrinter(OutputStream o) {
		out = o;
	}

	/**
	 * Hex-encodes text through PDFUtils; on any exception it returns the text unchanged, so the
	 * line is still printed rather than dropped.
	 */
	private static String encodeText(String text) {
		try {
			return PDFUtils.toHexString(text);
		} catch (Exception e) {
			e.printStackTrace();
			return text;
		}
	}

	@Override
	public void print(Invoice invoice) {

		// 612x936 points is 8.5x13 inches at 72 points per inch.
		PDFWriter pw = new PDFWriter(612, 936);

		pw.setDocumentInfo(Long.toString(invoice.getInvoiceNr()), Model.getInstance().getSettings().getShopName(), Model
				.getInstance().getSettings().getShopName(), "TabShop", new Date(), null);

		Bitmap logo = Model.getInstance().getSettings().getLogo(QR_CODE_SIZE, 150);

		// The image is placed by its lower edge, so pos is lowered by its height first; a 150-high
		// logo moves 900 to 750, then the 30 gap leaves 720.
		if (logo != null) {
			pos -= logo.getHeight();
			pw.addImage(40, pos, logo);
			pos -= 30;
		}

		pw.setFont("Type1", "Helvetica", "WinAnsiEncoding");

		pw.addTextAsHex(
				40,
				pos,
				16,
				encodeText(Model.getInstance().getSettings().getInvoiceTitle()
						+ Long.toString(invoice.getInvoiceNr())));

		pos -= 35;

		if (Model.getInstance().getSettings().isPrintCallNumberOnInvoice()) {
			pw.addTextAsHex(40, pos, 32, encodeText("Call Number# " + Model.getInstance().getSettings().getActualCallNumber()));
			pos -= 35;
		}

		pw.setFont("Type1", "Helvetica", "WinAnsiEncoding");

		DateFormat df = Model.getInstance().getSettings().getDateTimeFormatter();

		pw.addTextAsHex(40, pos, 14, encodeText(df.format(invoice.getDate())));
		pos -= 20;
		String[] shopText = Model.getInstance().getSettings().getShopText().split("\n");

		for (int i = 0; i < shopText.length; i++) {
			pw.addTextAsHex(40, pos, 12, encodeText(shopText[i]));
			pos -= 15;
		}

		pos -= 20;

		// The recipient block is printed only for a non-empty name; a null address adds no lines.
		if (invoice.getCustomer().getName() != null && !invoice.getCustomer().getName().equals("")) {

			pw.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");

			pw.addTextAsHex(40, pos, 12, encodeText("To: "));

			pos -= 15;

			pw.setFont("Type1", "Helvetica", "WinAnsiEncoding");

			pw.addTextAsHex(40, pos, 12, encodeText(invoice.getCustomer().getName()));

			pos -= 15;

			String[] addressLines = invoice.getCustomer().getAddress() != null
					? invoice.getCustomer().getAddress().split("\n") : new String[0];

			for (int i = 0; i < addressLines.length; i++) {
				pw.addTextAsHex(40, pos, 12, encodeText(addressLines[i]));
				pos -= 15;
			}
		}

		// Gives "table : user" when both parts apply; the line is printed and pos lowered even
		// when it is empty.
		StringBuilder tableUser = new StringBuilder("");
		if (Model.getInstance().getSettings().isPrintTableOnInvoice()) {
			tableUser.append(Utils.shortify(invoice.getTableName(), 15));
			tableUser.append(" : ");
		}
		if (null != invoice.getUserName())
			tableUser.append(Utils.shortify(invoice.getUserName(), 15));

		pw.addTextAsHex(40, pos, 12, encodeText(tableUser.toString()));

		pos -= 15;

		pos = printPositions(pw, invoice, pos);

		pos -= 30;

		pos = printInvoiceFooter(pw, pos);

		// If the code would end below the 50 margin, checkNewPage gets a value already under 50,
		// so it always starts a new page; for example pos 120 with height 200 gives -80, a new
		// page at 900, and the code drawn at 700.
		if (Model.getInstance().getSettings().isEnablePrintInvoiceQRCode()) {
			Bitmap qr = InvoiceQRCode.getInvoiceQRCodeBitmap(invoice);
			if (qr != null) {
				if (pos - qr.getHeight() < 50) {
					pos = checkNewPage(pw, pos - qr.getHeight());
				}
				pos -= qr.getHeight();
				pw.addImage(40, pos, qr);
			}
		}

		byte[] buf;

		try {
			// ISO-8859-1 maps each char of the PDF text to one byte; a write failure is logged and
			// the stream is not closed here.
			buf = pw.asString().getBytes("ISO-8859-1");
			out.write(buf);
		} catch (IOException e) {
			Monitoring.getInstance().logExceptionFile(e);
		}

	}

	private int printInvoiceFooter(PDFWriter pw, int pos) {
		// Each footer line sits 15 below the previous one, with a page check after every line.
		String[] invText = Model.getInstance().getSettings().getInvoiceFooter().split("\n");

		for (int i = 0; i < invText.length; i++) {
			pw.addTextAsHex(40, pos, 12, encodeText(invText[i]));
			pos -= 15;
			pos = checkNewPage(pw, pos);
		}
		return pos;
	}

	/**
	 * Prints one block per position, then the tax sums, the total, cash details, the payment
	 * method and optional extra lines, returning the coordinate below the last line.
	 */
	private int printPositions(PDFWriter pw, Invoice invoice, int pos) {

		String title, price, subTitle;

		Context context = Model.getInstance().getSettings().getContext();

		NumberFormat nf = Model.getInstance().getSettings().getNumberFormatter();

		pw.setFont("Type1", "Helvetica", "WinAnsiEncoding");

		pos -= 20;

		for (int i = 0; i < invoice.getPositions().size(); i++) {
			
			InvoicePosition pls = invoice.getPositions().get(i);

			// stripTrailingZeros plus at most 2 fraction digits prints 2.000 as 2 and 1.5 as 1.5.
			BigDecimal qty = pls.getQty().stripTrailingZeros();
			
			NumberFormat qtyformat = NumberFormat
					.getInstance(Model.getInstance().getSettings().getLocale());
			qtyformat.setMaximumFractionDigits(2);
			qtyformat.setMinimumFractionDigits(0);
			pw.addTextAsHex(QTY_COLUMN, pos, 12, encodeText(qtyformat.format(qty)));

			title = pls.getPosTitle();

			if (title.length() > 50) {
				title = title.substring(0, 50);
			}

			pw.addTextAsHex(TITLE_COLUMN, pos, 12, encodeText(title));

			// Unit price is subtotal divided by quantity to 10 places, for example 7.50 / 3 = 2.5;
			// a zero quantity would make the division throw, so it prints zero instead.
			if (pls.getQty().compareTo(BigDecimal.ZERO) != 0)
				price = nf.format(pls.getSubtotal().divide(pls.getQty(), 10, RoundingMode.HALF_DOWN));
			else {
				price = nf.format(BigDecimal.ZERO);
			}

			// Rough right alignment: "12,50" has 5 chars, so x = 400 - 30 = 370.
			pw.addTextAsHex(SUBTOTAL_COLUMN - price.length() * 6, pos, 12, encodeText(price));

			price = nf.format(pls.getSubtotal());

			pw.addTextAsHex(TOTAL_COLUMN - price.length() * 6, pos, 12, encodeText(price));

			pos -= 15;

			subTitle = pls.getOrderComment();

			if (subTitle != null && !subTitle.equals("")) {
				pw.addTextAsHex(TITLE_COLUMN, pos, 12, encodeText(subTitle));
				pos -= 15;
			}

			BigDecimal discount = pls.getDiscount();

			// Only a strictly positive discount gets its own line, shown with a leading minus.
			if (1 == discount.compareTo(BigDecimal.ZERO)) {
				subTitle = "-" + nf.format(discount);
				pw.addTextAsHex(QTY_COLUMN, pos, 12, encodeText(""));
				pw.addTextAsHex(TOTAL_COLUMN - subTitle.length() * 6, pos, 12, encodeText(subTitle));
				pos -= 15;
			}

			// attribute 8: print the product description below the position
			if (Model.getInstance().getSettings().isProVersion() && pls.getProduct() != null
					&& pls.getProduct().hasAttribute(8)) {
				pos = printProductDescription(pw, pos, pls.getProduct().getDescr());
			}

			// Checked after the position's comment, discount and description lines, and again below
			// before a QR code that would not fit.
			pos = checkNewPage(pw, pos);

			// attribute 16: print a QR code of the product id
			if (pls.getProduct() != null && pls.getProduct().hasAttribute(Product.ATTR_GIFTCARD_PRODUCT)) {
				try {
					Bitmap qrCode = Utils.generateQRCode(pls.getProduct().getId(), BarcodeFormat.QR_CODE, 100, 100);
					// The code goes on a new page when it would reach below the bottom margin.
					if (pos - 100 < 50) {
						pos = checkNewPage(pw, pos - 100);
					}
					pos -= 100;
					pw.addImage(30, pos, qrCode);
					pw.addTextAsHex(QTY_COLUMN, pos, 12, encodeText(pls.getProduct().getId()));
					pos -= 15;
				} catch (WriterException e) {
					e.printStackTrace();
				}
			}
		}

		pos -= 5;

		Dictionary<String, BigDecimal> dic = invoice.getTaxSums();

		// Each key is paired with the element taken at the same step, so both enumerations must
		// yield entries in the same order.
		Enumeration<BigDecimal> elements = dic.elements();
		Enumeration<String> keys = dic.keys();

		for (int i = 0; i < dic.size(); i++) {
			price = nf.format(elements.nextElement());
			title = keys.nextElement();
			pw.addTextAsHex(40, pos, 12, encodeText(title));
			pw.addTextAsHex(TOTAL_COLUMN - price.length() * 6, pos, 12, encodeText(price + " " + Model.getInstance()
					.getSettings().getCurrencySymbol()));
			pos -= 15;
		}

		pw.setFont("Type1", "Helvetica", "WinAnsiEncoding");

		price = nf.format(invoice.getTotal());

		// The label comes from the app resources, so it follows the device language.
		pw.addTextAsHex(40, pos, 12, encodeText(context.getResources().getString(R.string.print_pdf_printer_total)));

		pw.addTextAsHex(TOTAL_COLUMN - price.length() * 6, pos, 12, encodeText(price + " " + Model.getInstance().getSettings().getCurrencySymbol()));
		pos -= 15;

		// cash payment: print given cash and change
		if (invoice.getCheckoutType() == Invoice.CHECKOUT_TYPE_CASH) {

			// Extra gap before the cash lines.
			pos -= 15;

			pw.setFont("Type1", "Helvetica", "WinAnsiEncoding");

			price = nf.format(invoice.getGivenCash());

			pw.addTextAsHex(40, pos, 12, encodeText(context.getResources().getString(R.string.print_pdf_printer_cash)));

			pw.addTextAsHex(TOTAL_COLUMN - price.length() * 6, pos, 12, encodeText(price + " " + Model.getInstance().getSettings().getCurrencySymbol()));

			pos -= 15;

			price = nf.format(invoice.getReturnedCash());

			pw.addTextAsHex(40, pos, 12, encodeText(context.getResources().getString(R.string.print_pdf_printer_change)));

			pw.addTextAsHex(TOTAL_COLUMN - price.length() * 6, pos, 12, encodeText(price + " " + Model.getInstance().getSettings().getCurrencySymbol()));
		}

		// Moves below the total or the change line before printing the payment method.
		pos -= 15;

		pw.setFont("Type1", "Helvetica", "WinAnsiEncoding");

		pw.addTextAsHex(40, pos, 12, encodeText(context.getResources().getString(R.string.payment_method) + ": " +
				Model.getInstance().getSettings().getPaymentName(invoice.getCheckoutType())));

		// invoicing payment: print the invoicing infos
		if(invoice.getCheckoutType() == Invoice.CHECKOUT_TYPE_INVOICE){
			// printInvoicingInfos adds 15 before and after its lines.
			pos = printInvoicingInfos(pw, pos);
		}

		// Only Lite Version
		if (!Model.getInstance().getSettings().isProVersion()) {
			pos -= 25;
			pw.addTextAsHex(40, pos, 14, encodeText(context.getResources().getString(R.string.tabshop_advert)));
		}
		return pos;
	}

	private static int printInvoicingInfos(PDFWriter pw, int pos){
		pos -= 15;
		
		String[] invText = Model.getInstance().getSettings().getInvoicingInfos().split("\n");

		for (int i = 0; i < invText.length; i++) {
			pw.addTextAsHex(40, pos, 12, encodeText(invText[i]));
			pos -= 15;
			pos = checkNewPage(pw, pos);
		}
		
		pos -= 15;
		
		return pos;
	}
	
	/**
	 * Below the 50 margin it starts a new page and returns 900; otherwise the value comes back
	 * unchanged, so 45 gives 900 and 50 stays 50.
	 */
	private static int checkNewPage(PDFWriter pw, int pos) {
		if (pos < 50) {
			pos = 900;
			pw.newPage();
		}

		return pos;
	}
	
	/**
	 * Null or blank descriptions print nothing and leave pos as given; otherwise a 15-unit gap
	 * follows the last line.
	 */
	private static int printProductDescription(PDFWriter pw, int pos, String msg) {

		if (msg != null && !msg.trim().equals("")) {
			String[] descr = msg.split("\n");

			for (int i = 0; i < descr.length; i++) {
				pw.addTextAsHex(40, pos, 12, encodeText(descr[i]));
				pos -= 15;
				pos = checkNewPage(pw, pos);
			}

			pos -= 15;
		}

		return pos;
	}
}
