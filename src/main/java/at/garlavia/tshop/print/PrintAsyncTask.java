/*
 * Builds a plain-text receipt for an invoice and sends it, along with images and QR codes, to the
 * configured printer on a background thread. doInBackground picks the line ending from the ESC/POS
 * setting and renders the text through getInvoiceStr. getInvoiceStr writes the header and calls
 * getPositionsStr for the position table, tax lines, totals and payment lines, while printLine and
 * fill pad output to the column width. LINE_END and maxCol are static and shared by every caller,
 * so getInvoiceStr must assign maxCol before the helpers read it. The printer connection is closed
 * in finally whether printing succeeded or not.
 */
package at.garlavia.tshop.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import at.garlavia.tshop.R;
import at.garlavia.tshop.Utils;
import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePosition;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.print.printer.PrinterConnection;
import at.garlavia.tshop.print.printer.PrinterFactory;
import at.garlavia.tshop.ui.InvoiceQRCode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;

public class PrintAsyncTask extends AsyncTask<Invoice, Void, Void> {

	/**
	 * Every rendered line ends with this value. It is set by doInBackground or by the two-argument
	 * getInvoiceStr before rendering, and it stays set for later calls.
	 */
	private static String LINE_END = "";
	/**
	 * Total character width of a printed line. It is assigned at the start of getInvoiceStr and
	 * read by printLine and getPositionsStr.
	 */
	private static int    maxCol;
	

	@Override
	protected Void doInBackground(Invoice... arg0) {

			Invoice invoice;
			PrinterConnection escposPrinter = null;
			try {
				invoice = arg0[0];
				escposPrinter = PrinterFactory.getInstance().getPrinter();
				ESCPos pos = new ESCPos(escposPrinter);
				// ESC/POS printers get "\n". Other printers get "\n\r", and their text ends with a
				// form feed "\f" to eject the page.
				if (Model.getInstance().getSettings().isEscPos()) {
					LINE_END = "\n";
				} else {
					LINE_END = "\n\r";
				}
				String str = getInvoiceStr(invoice);
				if( ! Model.getInstance().getSettings().isEscPos() ) {
					str += LINE_END + "\f";
				}
				// If there is no printer or connect fails, nothing is sent, although the text has
				// already been built.
				if (escposPrinter != null) {
					if (escposPrinter.connect()) {
	
						// Header commands, the optional logo, character size and character table
						// are sent before the text so that they apply to it.
						if (Model.getInstance().getSettings().isEscPos()) {
							escposPrinter.print(Model.getInstance().getSettings().getUnescapedHeaderCmds());
							if( Model.getInstance().getSettings().isPrintEscPosLogo() ){
								Bitmap logo = Model.getInstance().getSettings().getLogo(200, 150);
								if (logo != null) {
									pos.printImage(logo);
								}
							}
							// The configured size is used as an index into ESCPos.FONT_SIZES. An
							// out-of-range value throws, and the exception is caught and logged
							// below.
							pos.setCharSize(ESCPos.FONT_SIZES[Model.getInstance().getSettings().getEscPosCharSize()]);
							pos.setCharTable(Model.getInstance().getSettings().getEscPosCharTable());
						}
						
						
						// The text is encoded with the configured character encoding. An
						// unsupported encoding name throws and is logged.
						escposPrinter.print(str.getBytes(Model.getInstance().getSettings().getCharacterEncoding()));

						Bitmap logo = Model.getInstance().getSettings().getLogo(200, 150);
						if (logo != null) {
							pos.printImage(logo);
						}
						
						//invoice qr-codes
						if ( Model.getInstance().getSettings().isEnablePrintInvoiceQRCode() ) { 
							Bitmap invoiceQRcode = InvoiceQRCode.getInvoiceQRCodeBitmap(invoice);
							pos.printImage( invoiceQRcode );
						}
						
						//product qr codes
						
						String[] productQRCodes = getQRCodes(invoice);
						
						
						// On ESC/POS each product code is printed as a QR image followed by a
						// newline, then the cutter and drawer commands are sent. Otherwise each
						// code is printed as text in parentheses.
						if (Model.getInstance().getSettings().isEscPos()) {
							for (String qrCodeStr:productQRCodes) {
								pos.printQR(qrCodeStr, 50, 5);
								escposPrinter.print(new byte[]{'\n'});
							}
							escposPrinter.print(Model.getInstance().getSettings().getUnescapedCutterCmds());
							escposPrinter.print(Model.getInstance().getSettings().getUnescapedDrawerCmds());					
											
						} else {
							for (String qrCodeStr:productQRCodes) {
								escposPrinter.print(("\n(" + qrCodeStr + ")\n").getBytes(Model.getInstance().getSettings().getCharacterEncoding()));
							}
						}
					
										
					}
	
				}
			
			} catch (Exception e) {
				// Any failure is only logged. The task still returns null, and the printer is
				// closed below all the same.
				Monitoring.getInstance().logExceptionFile(e);
			} finally {
				if( escposPrinter != null ){
					escposPrinter.close();
				}
			}
		

		return null;
	}

	/**
	 * Returns the ids of positions whose product has the QR attribute. With none it returns an
	 * empty array, so the print loops do nothing.
	 */
	private String[] getQRCodes(Invoice invoice) {
		
		ArrayList<String> qrCodeContents = new ArrayList<String>();
		for (InvoicePosition ip: invoice.getPositions()) {
			// attribute 16: product carries a QR code
			if ((ip.getProduct()!=null) && (ip.getProduct().hasAttribute(Product.ATTR_GIFTCARD_PRODUCT))) {
				qrCodeContents.add(ip.getProduct().getId());
			}
		}
		
		return qrCodeContents.toArray(new String[qrCodeContents.size()]);
	}


	/**
	 * For example, maxCol 32 gives 32 dashes plus the line end. A maxCol of zero or less gives
	 * only the line end.
	 */
	private static String printLine() {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < maxCol; i++) {
			result.append('-');
		}
		result.append(LINE_END);
		return result.toString();

	}

	

	/**
	 * Sets the shared line end before rendering. The value persists for every later call that does
	 * not set it again.
	 */
	public static String getInvoiceStr(Invoice invoice, String lineEnd) {
		LINE_END = lineEnd;
		return getInvoiceStr(invoice);
	}

	/**
	 * Output order is title and invoice number, optional call number, date, shop text, a blank
	 * line, then a recipient block only when the customer name is non-empty. After that come the
	 * table/user line, a separator, the positions and the footer.
	 */
	public static String getInvoiceStr(Invoice invoice) {

		Context context = Model.getInstance().getSettings().getContext();

		// This must run before printLine and getPositionsStr, because both depend on maxCol.
		maxCol = Model.getInstance().getSettings().getMaxPrintColumnNr();

		StringBuffer buffer = new StringBuffer();
		buffer.append(Model.getInstance().getSettings().getInvoiceTitle()
				.trim() + " ");
		buffer.append(Long.toString(invoice.getInvoiceNr()) + LINE_END);
		
		if(Model.getInstance().getSettings().isPrintCallNumberOnInvoice()){
			buffer.append("Call Number# " + Model.getInstance().getSettings().getActualCallNumber() + LINE_END);
		}

		buffer.append(Model.getInstance().getSettings().getDateTimeFormatter()
				.format(invoice.getDate()) + LINE_END);

		String[] shopTextLines = Model.getInstance().getSettings()
				.getShopText().split("\n");
		for (int i = 0; i < shopTextLines.length; i++) {
			buffer.append(shopTextLines[i] + LINE_END);
		}

		buffer.append(LINE_END);

		if (invoice.getCustomer().getName() != null
				&& !invoice.getCustomer().getName().equals("")) {
			buffer.append(context.getResources().getString(
					R.string.print_pdf_printer_recipient)
					+ LINE_END);
			buffer.append(invoice.getCustomer().getName() + LINE_END);

			String[] customerAddressLines = invoice.getCustomer().getAddress() != null
					? invoice.getCustomer().getAddress().split("\n") : new String[0];
			for (int i = 0; i < customerAddressLines.length; i++) {
				buffer.append(customerAddressLines[i] + LINE_END);
			}
		}

		// Table name and user name are each shortened to 15 characters. The line is appended even
		// when both are absent, which yields an empty line.
		StringBuilder userTableStr = new StringBuilder("");

		if (Model.getInstance().getSettings().isPrintTableOnInvoice()) {
			userTableStr.append(Utils.shortify(invoice.getTableName(), 15));
			userTableStr.append(" : ");
		}

		if (invoice.getUserName() != null) {
			userTableStr.append(Utils.shortify(invoice.getUserName(), 15));
		}

		buffer.append(userTableStr.toString() + LINE_END);

		buffer.append(printLine());
		buffer.append(getPositionsStr(invoice));
		// The footer is trimmed as a whole, and then each of its lines is trimmed again.
		String[] footerLines = Model.getInstance().getSettings()
				.getInvoiceFooter().trim().split("\n");
		for (int i = 0; i < footerLines.length; i++) {
			buffer.append(footerLines[i].trim() + LINE_END);
		}		

		return buffer.toString();
	}

	/**
	 * For example, 2.50 strips to 2.5 with scale 1. 100 strips to 1E+2 with scale -2, which
	 * Math.max turns into 0.
	 */
	private int getNumberOfDecimalPlaces(BigDecimal bigDecimal) {
		  return Math.max(0, bigDecimal.stripTrailingZeros().scale());
	}


	 private static String getPositionsStr(Invoice invoice) {
		 
		 // Casts truncate, and the last column takes the remainder so the widths sum to maxCol.
		 // For example, maxCol 40 gives widths 7, 15, 8 and 10.
		 int 
		 	column_1 = (int) (maxCol * 0.18),
			column_2 = (int) (maxCol * 0.38),
			column_3 = (int) (maxCol * 0.2),
			column_4 = maxCol - column_1 - column_2 - column_3;
		 
			Context context = Model.getInstance().getSettings().getContext();

			StringBuffer buffer = new StringBuffer();

			NumberFormat nf = Model.getInstance().getSettings()
					.getNumberFormatter();

			for (int i = 0; i < invoice.getPositions().size(); i++) {
				InvoicePosition position = invoice.getPositions().get(i);

				BigDecimal qty_new = position.getQty().stripTrailingZeros();
				// The quantity is formatted for the locale with at most two fraction digits and
				// none forced. For example, 3.000 prints as "3" and 1.5 as "1.5".
				NumberFormat docNumberFormat = NumberFormat.getInstance(Model.getInstance().getSettings().getLocale());
				docNumberFormat.setMaximumFractionDigits(2);
				docNumberFormat.setMinimumFractionDigits(0);
				String formatted = docNumberFormat.format(qty_new);
				
				String posTitle = position.getPosTitle();

				// Only the title is cut to its column width. Longer values in the other columns
				// widen the line.
				if (posTitle != null && posTitle.length() > column_2) {
					posTitle = posTitle.substring(0, column_2);
				}

				BigDecimal posPrice = position.getSubtotal();
				String posPriceStr = "";

				
				String price = "";
				// The unit price is subtotal divided by quantity at 10 digits, HALF_DOWN. For
				// example, 10.00 / 3 gives 3.3333333333 before nf formats it. A zero quantity
				// prints zero instead, avoiding an ArithmeticException.
				if (position.getQty().compareTo(BigDecimal.ZERO) != 0) {
					price = nf
							.format(posPrice.divide(position.getQty(), 10, RoundingMode.HALF_DOWN));
				} else {
					price = nf.format(BigDecimal.ZERO);
				}
				posPriceStr = nf.format(posPrice);

				Object[] o = { formatted, posTitle, price, posPriceStr };
				// Quantity and title are left-aligned, while unit price and line total are
				// right-aligned.
				buffer.append(String.format("%-" + column_1 + "s%-" + column_2
						+ "s%" + column_3 + "s%" + column_4 + "s", o));
				buffer.append(LINE_END);
				
				// print the order comment of the position
				if( position.getOrderComment() != null && !(position.getOrderComment().equals(""))){
					// The comment is padded to the first column width but not cut.
					buffer.append(String.format("%-" + column_1 + "s", position.getOrderComment() ));
					buffer.append(LINE_END);	
				}

				BigDecimal discount = position.getDiscount();

				// A discount is printed only when strictly positive, right-aligned over the full
				// width with a leading minus.
				if (1 == discount.compareTo(BigDecimal.ZERO)) {
					Object[] o2 = { "-" + nf.format(discount) };
					buffer.append(String.format("%" + maxCol + "s", o2));
					buffer.append(LINE_END);					
				}
				
				// attribute 8: print the product description
				if ( Model.getInstance().getSettings().isProVersion()  && (position.getProduct()!=null) && (position.getProduct().hasAttribute(8))) {
					printProductDescription(buffer, position.getProduct().getDescr());
				}	
			}
			
			buffer.append(printLine());
			Dictionary<String, BigDecimal> taxSums = invoice.getTaxSums();
			
			// Keys and values come from two enumerations advanced together, so the i-th key is
			// paired with the i-th value. Each line is the name in maxCol-14 columns, the value in
			// 10, a space and the symbol in 3, which together fill maxCol.
			Enumeration<BigDecimal> values = taxSums.elements();
			Enumeration<String> keys = taxSums.keys();
			for( int i=0; i < taxSums.size(); i++ ) {								
				String formattedValue = nf.format (values.nextElement());
				Object[] o3 = { keys.nextElement(), formattedValue, Model.getInstance().getSettings().getCurrencySymbol() };
				buffer.append(String.format("%-" + (maxCol - 14)  + "s%10s %3s" + LINE_END , o3));
			}
			
			/*
			 * Print Total as sum of all items
			 */			
			String total = nf.format(invoice.getTotal());
			String totalStr = context.getResources().getString(
					R.string.print_invoice_total);

			buffer.append(totalStr);
			// For example, maxCol 40, label "Total" (5) and amount "12,50" (5) give 40-9-5-0 = 26
			// spaces. A negative count adds no padding.
			fill(buffer, maxCol - 9 - totalStr.length() - (total.length()-5));
			buffer.append(total + " "+ Model.getInstance().getSettings().getCurrencySymbol() + LINE_END);

			// checkout type 0: cash
			if (invoice.getCheckoutType() == Invoice.CHECKOUT_TYPE_CASH) {
				String givenCash = nf.format(invoice.getGivenCash());
				String givenCashStr = context.getResources().getString(
						R.string.print_invoice_cash);
				buffer.append(givenCashStr);
				fill(buffer, maxCol - 9 - givenCashStr.length() - (givenCash.length()-5));
				buffer.append(givenCash + " " + Model.getInstance().getSettings().getCurrencySymbol()+LINE_END);

				String returnedCash = nf.format(invoice.getReturnedCash());
				String returnedCashStr = context.getResources().getString(
						R.string.print_invoice_change);
				buffer.append(returnedCashStr);
				fill(buffer, maxCol - 9 - returnedCashStr.length() - (returnedCash.length()-5));
				buffer.append(returnedCash + " " +  Model.getInstance().getSettings().getCurrencySymbol()+LINE_END);
			}			

			// The payment method line is printed for every checkout type.
			buffer.append(context.getResources().getString(
					R.string.payment_method));
			buffer.append(": ");
			buffer.append(Model.getInstance().getSettings()
					.getPaymentName(invoice.getCheckoutType()));
			buffer.append(LINE_END);			
			
			// checkout type 6: invoice
			if ( invoice.getCheckoutType() == Invoice.CHECKOUT_TYPE_INVOICE ) {
				printInvoicingInfos( buffer);
			}
			
			// The advert text is appended without a trailing line end.
			if (! Model.getInstance().getSettings().isProVersion()){
				buffer.append(context.getResources().getString(
						R.string.tabshop_advert));
			}			

			return buffer.toString();
	}
	
	 /**
	  * Appends a blank line, each line of the configured invoicing text, then another blank line.
	  */
	 private static void printInvoicingInfos( StringBuffer buffer ){
		 buffer.append(LINE_END);			
			String invoicingInfos = Model.getInstance().getSettings().getInvoicingInfos();
			
			String [] lines = invoicingInfos.split( "\n" );
			for (int i = 0; i < lines.length; i++){
				buffer.append(lines[i]+ LINE_END );			
			}
			
			buffer.append(LINE_END);	
	 }
	
	 /**
	  * Null or blank descriptions add nothing. Otherwise each line is followed by the line end,
	  * plus one extra blank line.
	  */
	 private static void printProductDescription( StringBuffer buffer, String description ){
		 if( (description == null) || description.trim().equals("")){
			 return;
		 }
		 
		 String [] lines = description.split( "\n" );
		 for (int i = 0; i < lines.length; i++){
			buffer.append(lines[i]+ LINE_END );			
		 }
			 
		 buffer.append(LINE_END);	
	 }
	 
	/**
	 * A count of zero or less appends nothing.
	 */
	private static void fill(StringBuffer buffer, int numOfSpaces) {
		for (int i = 0; i < numOfSpaces; i++) {
			buffer.append(' ');
		}

	}

}
