/*
 * Renders an invoice as a white RGB_565 bitmap at double resolution: logo, title, date, shop text,
 * customer, positions, taxes, totals, payment details, footer and an optional QR code are drawn
 * onto a canvas scaled by 2. calcInvoiceHeight estimates the height from the same content and, as
 * a side effect, loads the logo into a static field that drawInvoice later draws, so it must run
 * before drawing; checkAvailableMemory and the bitmap creation both call it. The drawing helpers
 * share the static canvas and paints, take the running y coordinate and return where the next
 * content begins. Because bitmap, canvas and logo are static, only one invoice can be drawn at a
 * time.
 */
package at.garlavia.tshop.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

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

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Dictionary;
import java.util.Enumeration;

public class InvoiceImage {

	public final static int WIDTH = 600;
	public final static int TITLE_COLUMN = 80;
	public final static int QTY_COLUMN = 40;
	public final static int SUBTOTAL_COLUMN = 400;
	public final static int TOTAL_COLUMN = 500;
	
	public final static int QR_CODE_SIZE = 200;
	
	private static Bitmap bitmap;
	/**
	 * Scaled 2x in drawInvoice, so every coordinate the helpers use is in units of two bitmap
	 * pixels.
	 */
	private static Canvas canvas;
	private static Paint titlePaint = new TextPaint();
	private static Paint textPaint;
	private static Paint textPaintBold;
	/**
	 * Set by calcInvoiceHeight, not by drawInvoice; when it is null the logo block is skipped both
	 * in the estimate and in the drawing.
	 */
	private static Bitmap logo;

	/**
	 * Ignores the invoice and returns a fixed pixel width, which after the 2x canvas scale gives
	 * 612 drawing units for the columns below.
	 */
	public static int calcImageWidth(Invoice invoice) {
		return 1224;
	}


	/**
	 * Returns the bitmap height in pixels: the sum is built in drawing units and doubled at the
	 * end to match the 2x scale. Text blocks reserve 15 units per line, the step drawInvoice
	 * advances, so a three-line shop text reserves 20+45 = 65 units.
	 */
	public static int calcInvoiceHeight(Invoice invoice) {
		int height=0;

		
		logo = Model.getInstance().getSettings().getLogo(QR_CODE_SIZE,150);

		
		//logo
		height+=50;
		if (logo!=null) {
			height+=logo.getHeight();
		}

		//invoicetitle
		height+=40;
		//shoptext
		height+=20;
		// split always yields at least one element, so even an empty shop text reserves one
		// 15-unit line.
		height+=15 * Model.getInstance().getSettings().getShopText().split("\n").length;
		//customer
		
		if (invoice.getCustomer().getName()!=null && !invoice.getCustomer().getName().equals("")){
			height+=30;
			if (invoice.getCustomer()!=null && invoice.getCustomer().getAddress()!=null){
				height+=15 * invoice.getCustomer().getAddress().split("\n").length;
			}
		}
		height+=20;

		//position list
		for (InvoicePosition pos : invoice.getPositions()) {
			// Reserves 115 per QR-code position, the same amount printPositions advances after
			// drawing a 100x100 code, on top of the position's own line.
			if (pos.getProduct()!=null && pos.getProduct().hasAttribute(Product.ATTR_GIFTCARD_PRODUCT)){
				height+=115;
			}
			// BigDecimal.equals also compares scale, so a discount of 0.00 counts as nonzero here
			// and reserves the second line.
			if (!pos.getDiscount().equals(BigDecimal.ZERO)){
				height+=30;
			} else {
				height+=15;
			}
			if (pos.getOrderComment()!=null && !pos.getOrderComment().equals("")) {
				height+=15;
			}
			if (Model.getInstance().getSettings().isProVersion() && pos.getProduct()!=null && pos.getProduct().hasAttribute(8)
					&& pos.getProduct().getDescr()!=null && !pos.getProduct().getDescr().trim().equals("")) {
				// Description lines plus one trailing blank line, the same amount
				// printProductDescription advances.
				height+=15 * pos.getProduct().getDescr().split("\n").length + 15;
			}
		}

		/*
		 * Taxes, Total, Cashgiven, Change
		 */
		
		
			height+=200;
		

		/*
		 * Invoicefooter
		 */
		
		height+=15 * Model.getInstance().getSettings().getInvoiceFooter().split("\n").length;
		// Reserves QR_CODE_SIZE units for the code drawn after the footer.
		if(Model.getInstance().getSettings().isEnablePrintInvoiceQRCode()){
			height+=QR_CODE_SIZE;
		}
		
		// Example: an estimate of 700 units gives a 1400-pixel-high bitmap.
		return height*2;
	}
	
	/**
	 * Returns true when the heap headroom (max heap minus used heap) exceeds width*4*height bytes,
	 * four bytes per pixel, twice what an RGB_565 bitmap needs. Example: a 1600-pixel height asks
	 * for 1224*4*1600 = 7,833,600 bytes.
	 */
	public static boolean checkAvailableMemory(Invoice invoice) {
		long heapStartSize = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		long heapSizeLimit = Runtime.getRuntime().maxMemory();
		if (heapSizeLimit-heapStartSize>InvoiceImage.calcImageWidth(invoice)*4*InvoiceImage.calcInvoiceHeight(invoice)){
			return true;
		}
		return false;
	}

	/**
	 * Returns null for a missing invoice or position list, when memory is short, or when an
	 * exception comes before the new bitmap is created. After a caught exception while drawing it
	 * still returns the partly drawn bitmap.
	 */
	public static Bitmap drawInvoice(Invoice invoice) {

		if (invoice == null || invoice.getPositions() == null)
			return null;
		// The previous invoice's bitmap must not be returned for this one.
		bitmap = null;
		try {
			
			// This call also loads the logo through calcInvoiceHeight; the height is computed
			// again for createBitmap.
			if (!checkAvailableMemory(invoice))
				return null;

			// RGB_565 has no alpha channel, so the white rectangle drawn below supplies the
			// background.
			bitmap = Bitmap.createBitmap(InvoiceImage.calcImageWidth(invoice), InvoiceImage.calcInvoiceHeight(invoice),
					Bitmap.Config.RGB_565);

			Paint erasePaint = new Paint();
			erasePaint.setColor(Color.WHITE);

			canvas = new Canvas(bitmap);
			// From here on all coordinates are drawing units; the erase rectangle halves the pixel
			// size so it covers the whole bitmap.
			canvas.scale(2f, 2f);
			canvas.drawRect(0, 0, bitmap.getWidth()/2, bitmap.getHeight()/2,
					erasePaint);
			

			// Left margin and first baseline; y is the running baseline threaded through every
			// helper.
			int x = 40;
			int y = 50;

			/*
			 * Logo
			 */
			if (logo!=null) {
				canvas.drawBitmap(logo, x, y, erasePaint);
				y+=logo.getHeight()+40;
			}

			/*
			 * Invoice title
			 */
			canvas.drawText(Model.getInstance().getSettings().getInvoiceTitle() + " "
							+ Long.toString(invoice.getInvoiceNr()), x, y,
							titlePaint);
			
			// When enabled, the date and everything after it move down by 20.
			if (Model.getInstance().getSettings().isPrintCallNumberOnInvoice()) {
				y+=20;
				canvas.drawText("Call Number# "
								+ Model.getInstance().getSettings().getActualCallNumber(), x, y,
								titlePaint);
			}
			
			DateFormat dateFormat = Model.getInstance().getSettings().getDateTimeFormatter();
			// The date sits 20 below the title or call number, and y then skips past it.
			canvas.drawText(dateFormat.format(invoice.getDate()), x,
					y + 20, textPaint);
			y += 40;

			/*
			 * ShopText
			 */

			String[] shopDataLines = Model.getInstance().getSettings().getShopText().split("\n");
			for (int i = 0; i < shopDataLines.length; i++) {
				canvas.drawText(shopDataLines[i], x,
						y, textPaint);
				y += 15;

			}
			y += 20;

			/*
			 * Customer
			 */
			if (invoice.getCustomer().getName() != null && !invoice.getCustomer().getName().equals("")) {
				canvas.drawText("To: ", x,
						y, titlePaint);
				canvas.drawText(invoice.getCustomer().getName(), x,
						y + 15, textPaint);
				// A null address yields no lines, so only the heading and name are printed.
				String[] addressLines = invoice.getCustomer().getAddress() != null
						? invoice.getCustomer().getAddress().split("\n") : new String[0];
				// 30 covers the "To:" heading and the name drawn 15 below it.
				y += 30;
				for (int k = 0; k < addressLines.length; k++) {
					canvas.drawText(addressLines[k], x, y, textPaint);
					y += 15;
				}
			}

			// Builds "table : user" with each part cut to 15 characters by Utils.shortify; if
			// neither applies, an empty line is still drawn.
			StringBuilder tableInfos = new StringBuilder("");
			if (Model.getInstance().getSettings().isPrintTableOnInvoice()) {
				tableInfos
						.append(Utils.shortify(invoice.getTableName(), 15)
								+ " : ");
			}
			if (invoice.getUserName() != null) {
				tableInfos.append(Utils.shortify(invoice.getUserName(), 15));
			}

			y += 20;
			canvas.drawText(tableInfos.toString(),
					x, y, textPaint);

			/*
			 * Positions
			 */
			y=printPositions(invoice,y);
			
			y+=30;
			/*
			 * Footer
			 */
			y = printInvoiceFooter(invoice, y);

			/*
			 * QR-Code
			 */
			
			if(Model.getInstance().getSettings().isEnablePrintInvoiceQRCode()){
				// Drawn at x 0 directly below the footer; a null result leaves that space blank.
				Bitmap qrCodeBitmap = InvoiceQRCode.getInvoiceQRCodeBitmap(invoice);
				if(qrCodeBitmap!=null)
					canvas.drawBitmap(qrCodeBitmap, 0, y, erasePaint);
			}

		} catch (Exception e) {
			// Logged and swallowed; the method comment describes what is returned.
			Monitoring.getInstance().logExceptionFile(e);
		}

		return bitmap;
	}

	private static int printInvoiceFooter(Invoice invoice, int y) {
		/*
		 * Invoice Footer
		 */
		String[] invoiceFooterLines = Model.getInstance().getSettings().getInvoiceFooter()
				.split("\n");
		for (int k = 0; k < invoiceFooterLines.length; k++) {
			canvas.drawText(invoiceFooterLines[k], 40, y,
					textPaint);
			y += 15;
		}

		y += 15;
		return y;
	}

	/**
	 * Draws one row per position (quantity, title, unit price, line subtotal) plus extra rows for
	 * comment, discount, description and gift-card QR code, then tax sums, total, cash given and
	 * change for cash payments, the payment method, invoicing infos and the non-pro advert.
	 * Returns the baseline after the last line.
	 */
	private static int printPositions(Invoice invoice, int y) {

		int x = 40;
		Context context = Model.getInstance().getSettings().getContext();
		NumberFormat numberFormat = Model.getInstance().getSettings().getNumberFormatter();

		y += 20;
		for (int i = 0; i < invoice.getPositions().size(); i++) {
			InvoicePosition pos = invoice.getPositions()
					.get(i);

			BigDecimal qty = pos.getQty().stripTrailingZeros();
			
			// Created per position from the settings locale; with trailing zeros stripped and at
			// most two decimals, 2.500 prints as 2.5 and 1.000 as 1, using the locale's separator.
			NumberFormat quantityFormat = NumberFormat.getInstance(Model.getInstance().getSettings().getLocale());
			quantityFormat.setMaximumFractionDigits(2);
			quantityFormat.setMinimumFractionDigits(0);
			String qtyString =  quantityFormat.format(qty);
				
			canvas.drawText(qtyString, x , y, textPaint);
			canvas.drawText(pos.getPosTitle(), TITLE_COLUMN, y, textPaint);
			
			
			String priceFormatted = "";

			// Unit price is subtotal divided by quantity, kept to 10 decimals with HALF_DOWN
			// before formatting; a zero quantity prints 0 instead of dividing. Example: 7.50 over
			// 3 gives 2.5000000000, and numberFormat decides the shown digits.
			if (pos.getQty().compareTo(BigDecimal.ZERO) != 0)
				priceFormatted = numberFormat.format(pos.getSubtotal().divide(
						pos.getQty(), 10, RoundingMode.HALF_DOWN));
			else
				priceFormatted = numberFormat.format(BigDecimal.ZERO);

			// Shifts left 6 units per character, about one glyph of the size-10 monospace font, so
			// the text ends near the column; a 5-character price starts at 400-30 = 370.
			canvas.drawText(priceFormatted, SUBTOTAL_COLUMN-(priceFormatted.length()*6), y, textPaint);

			String subTotalPrinting = numberFormat.format(pos.getSubtotal());
			canvas.drawText(subTotalPrinting, TOTAL_COLUMN-(subTotalPrinting.length()*6),y, textPaint);
			
			// The comment gets its own line under the title, pushing the rest of the position down
			// by 15.
			if (pos.getOrderComment()!=null && !pos.getOrderComment().equals("")) {
				y+=15;
				canvas.drawText(pos.getOrderComment(), TITLE_COLUMN, y, textPaint);
			}
			y+=15;
			
			BigDecimal discount = pos.getDiscount();
			// Only a positive discount is printed, as a negative amount on the line below the
			// position, which then adds 15 more.
			if (discount.compareTo(BigDecimal.ZERO) == 1) {
				String discountPrint = "-" + numberFormat.format(discount);
				canvas.drawText(discountPrint, TOTAL_COLUMN-(discountPrint.length()*6), y, textPaint);
				y+=30-15;
			}
			if (Model.getInstance().getSettings().isProVersion() && pos.getProduct()!=null && pos.getProduct().hasAttribute(8)) {
				y=printProductDescription(y, pos.getProduct().getDescr());
			}
			// The QR code encodes the product id at 100x100 and takes 115 units including a gap;
			// on WriterException nothing is drawn and y is not advanced.
			if (pos.getProduct()!=null && pos.getProduct().hasAttribute(Product.ATTR_GIFTCARD_PRODUCT)){
				try {
					Bitmap bm = Utils.generateQRCode(pos.getProduct().getId(), BarcodeFormat.QR_CODE, 100, 100);
					canvas.drawBitmap(bm, x, y, textPaint);
					y+=115;
				} catch (WriterException e) {
					e.printStackTrace();
				}
			}


		}
		
		y+=5;
		
		Dictionary<String, BigDecimal> taxSums = invoice.getTaxSums();
		Enumeration<BigDecimal> values = taxSums.elements();
		Enumeration<String> keys = taxSums.keys();
		
		// Pairs the i-th value with the i-th key, so the two enumerations must walk the entries in
		// the same order.
		for (int i = 0; i < taxSums.size(); i++) {
			String taxAmount = numberFormat.format(values.nextElement());
			String valuePrinting = taxAmount + " "
					+ Model.getInstance().getSettings().getCurrencySymbol();
			String taxKey = keys.nextElement();
			canvas.drawText(taxKey, x, y, textPaint);
			// Alignment uses only the amount's length, so the appended currency symbol extends
			// past the column.
			canvas.drawText(valuePrinting, TOTAL_COLUMN-(taxAmount.length()*6), y, textPaint);
			y+=15;
		}

		String totalString = numberFormat.format(invoice.getTotal());
		canvas.drawText(
				context.getResources().getString(R.string.print_pdf_printer_total), x,
				y, textPaintBold);
		canvas.drawText(
				totalString + " "
						+ Model.getInstance().getSettings().getCurrencySymbol(), TOTAL_COLUMN-(totalString.length()*6),y,textPaintBold);
		y+=15;
		// Cash payments add a blank line, then the given and returned amounts on two further
		// lines.
		if (invoice.getCheckoutType() == Invoice.CHECKOUT_TYPE_CASH) {
			y += 15;
			String givenCash = numberFormat.format(invoice
					.getGivenCash());
			canvas.drawText(
					context.getResources().getString(R.string.print_pdf_printer_cash),
					x, y, textPaint);
			canvas.drawText(
					givenCash
							+ " "
							+ Model.getInstance().getSettings().getCurrencySymbol(),
					TOTAL_COLUMN-(givenCash.length()*6), y, textPaint);

			String returnedCash = numberFormat.format(invoice
					.getReturnedCash());
			y += 15;
			canvas.drawText(
					context.getResources().getString(R.string.print_pdf_printer_change),
					x, y, textPaint);
			canvas.drawText(
					returnedCash
							+ " "
							+ Model.getInstance().getSettings().getCurrencySymbol(),
					TOTAL_COLUMN-(returnedCash.length()*6), y, textPaint);
		}
		
		y+=15;
		String paymentMethod = Model.getInstance().getSettings().getPaymentName(invoice.getCheckoutType());
		canvas.drawText(
				context.getResources().getString(R.string.payment_method) + ": " + paymentMethod, x,
				y, textPaint);

		// payment on invoice
		if (invoice.getCheckoutType() == Invoice.CHECKOUT_TYPE_INVOICE) {
			y = printInvoicingInfos(y);
		}
		
		// The advert is drawn 25 below the payment line only when the settings report no pro
		// version.
		if (!Model.getInstance().getSettings().isProVersion()) {
			y+=25;
			canvas.drawText(
					context.getResources().getString(R.string.tabshop_advert), x,
					y, textPaintBold);
		
		}
		return y;
	}

	/**
	 * Invoicing infos start 15 below the payment line, 15 apart, followed by one blank line.
	 */
	private static int printInvoicingInfos(int y) {
		int x=40;
		y+=15;
		String[] infos = Model.getInstance().getSettings().getInvoicingInfos()
				.split("\n");
		for (int k = 0; k < infos.length; k++) {
			canvas.drawText(infos[k], x, y, textPaint);
			y += 15;
		}
		y += 15;

		return y;
	}
	

	/**
	 * Leaves y unchanged for a null or blank description; otherwise each line plus one trailing
	 * blank line.
	 */
	private static int printProductDescription(int y, String descr) {
		if (descr != null && !descr.trim().equals("")) {
			String[] descArray = descr.split("\n");
			for (int i = 0; i < descArray.length; i++) {
				canvas.drawText(descArray[i], 40, y, textPaint);
				y += 15;
			}
			y+=15;
		}
		
		return y;
	}
	
	
	static {

		// titlePaint comes from its field initializer, which runs before this block; all three
		// paints use monospace, which the length*6 alignment relies on.
		titlePaint.setColor(Color.BLACK);
		titlePaint.setTypeface(Typeface.MONOSPACE);
		titlePaint.setTextAlign(Paint.Align.LEFT);
		titlePaint.setTextSize(16);
		titlePaint.setFakeBoldText(true);
		titlePaint.setAntiAlias(true);
		titlePaint.setSubpixelText(true);

		textPaint = new TextPaint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTypeface(Typeface.MONOSPACE);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTextSize(10);
		textPaint.setAntiAlias(true);
		textPaint.setSubpixelText(true);

		textPaintBold = new TextPaint();
		textPaintBold.setColor(Color.BLACK);
		textPaintBold.setTypeface(Typeface.MONOSPACE);
		textPaintBold.setTextAlign(Paint.Align.LEFT);
		textPaintBold.setTextSize(10);
		textPaintBold.setFakeBoldText(true);
		textPaintBold.setAntiAlias(true);
		textPaintBold.setSubpixelText(true);
	}

}
