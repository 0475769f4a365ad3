/*
 * Collects the current table's not-yet-ordered positions into a kitchen order, then prints it as
 * text or sends it as JSON to a kitchen display over a TCP socket. The order is built in the
 * constructor on the calling thread, which also marks positions as ordered. doInBackground only
 * sends the prebuilt orderStr or jsonOrderStr. When a display host is set, the printer is skipped
 * and the JSON goes to host:port; otherwise the text goes to the printer unless onlyKitchenDisplay
 * is set.
 */
package at.garlavia.tshop.print;

import android.content.Context;
import android.os.AsyncTask;

import at.garlavia.tshop.R;
import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePositionActive;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.print.printer.PrinterConnection;
import at.garlavia.tshop.print.printer.PrinterFactory;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrintOrderAsyncTask extends AsyncTask<Invoice, Void, Void> {

	private String orderStr = "";
	private String jsonOrderStr = ""; 
	/**
	 * True only when buildOrder added at least one kitchen item; otherwise doInBackground sends
	 * nothing.
	 */
	private boolean buildOrder = false; 
	private final boolean onlyKitchenDisplay;
	private final String kitchenDisplayHost;
	private final int kitchenDisplayPort;

	public PrintOrderAsyncTask(boolean onlyKitchenDisplay, String kitchenDisplayHost, int kitchenDisplayPort) {
		this.onlyKitchenDisplay = onlyKitchenDisplay;
		this.kitchenDisplayHost = kitchenDisplayHost;
		this.kitchenDisplayPort = kitchenDisplayPort;
		// Building here means positions are marked at construction time, before execute is called.
		buildOrder = buildOrder();
	}

	private boolean isKitchenDisplayPresent() {
		return (kitchenDisplayHost != null && !kitchenDisplayHost.isEmpty());
	}

	@Override
	protected Void doInBackground(Invoice... arg0) {
		try {
			if (!buildOrder)
				return null;

			PrinterConnection printer = PrinterFactory.getInstance().getPrinter();

			// A printer connection is attempted only when no display host is configured.
			if (!isKitchenDisplayPresent() && printer != null && printer.connect()) {
				if (!onlyKitchenDisplay) {
					if (Model.getInstance().getSettings().isEscPos()) {
						printer.print(Model.getInstance().getSettings().getUnescapedHeaderCmds());
					}
					// Encoded as US-ASCII, so characters outside it are replaced.
					printer.print(orderStr.getBytes(StandardCharsets.US_ASCII));
					if (Model.getInstance().getSettings().isEscPos()) {
						printer.print(Model.getInstance().getSettings().getUnescapedCutterCmds());
					}
					printer.close();
				}
			}
			if (isKitchenDisplayPresent()) {
				// Each order opens a new connection, writes the JSON in the platform default
				// charset and closes. A failure to connect throws and is logged.
				Socket socket = new Socket(kitchenDisplayHost, kitchenDisplayPort);
				OutputStream stream = socket.getOutputStream();
				stream.write(jsonOrderStr.getBytes());
				stream.close();
				socket.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Monitoring.getInstance().logExceptionFile(e);
		}

		return null;
	}

	/**
	 * Returns true only when at least one position with attribute 128 was added. On an exception,
	 * it returns false and the positions it had marked are unmarked, so a later order sends them.
	 */
	private boolean buildOrder() {

		boolean itemPresent = false;
		ArrayList<InvoicePositionActive> marked = new ArrayList<InvoicePositionActive>();
		try {
			JSONObject order = new JSONObject();
			// The JSON holds the table name, the call number and a positions array of
			// product/amount objects.
			order.put("table", Model.getInstance().getSettings().getTableNames().get(Model.getInstance().getIndex()));
			order.put("call", Integer.toString(Model.getInstance().getSettings().getActualCallNumber()));
			JSONArray positions = new JSONArray();
			Context context = Model.getInstance().getSettings().getContext();
			NumberFormat nf = Model.getInstance().getSettings().getNumberFormatter();
			ArrayList<InvoicePositionActive> positionActiveList = Model.getInstance().getActualPositionList();
			StringBuffer buffer = new StringBuffer();
			
			if(Model.getInstance().getSettings().isPrintCallNumberOnInvoice()){
				buffer.append("Call Number# " + Model.getInstance().getSettings().getActualCallNumber() + "\n\r");
			}
			
			buffer.append(context.getResources().getString(R.string.print_order_title)
					+ " " + Model.getInstance().getSettings().getTableNames().get(Model.getInstance().getIndex()) + "\n\r");
			
			buffer.append(Model.getInstance().getSettings().getDateTimeFormatter().format(new GregorianCalendar().getTime()) + "\n\r");
			buffer.append("\n\r");

			for (int i = 0; i < positionActiveList.size(); i++) {
				InvoicePositionActive invoicePositionActive = positionActiveList.get(i);
				// Already ordered positions are skipped. Every other position is marked even when
				// it is not a kitchen item, so no later order considers it again.
				if (invoicePositionActive.isAlreadyOrdered()) {
					continue;
				}
				
				invoicePositionActive.setAlreadyOrdered(true);
				marked.add(invoicePositionActive);

				// attribute 128: product is part of the order
				if (invoicePositionActive.getProduct() != null
						&& invoicePositionActive.getProduct().hasAttribute(Product.ATTR_KITCHEN_ORDER)) {

					// The quantity is padded to 10 characters before "x ". For example, "2" is
					// followed by 9 spaces and then "x Soup".
					String qty = nf.format(invoicePositionActive.getQty());
					buffer.append(qty);
					fill(buffer, 10 - qty.length());
					buffer.append("x ");
					buffer.append(invoicePositionActive.getPosTitle());
					buffer.append("\n\r");

					if (!invoicePositionActive.getOrderComment().equals("")) {
						buffer.append(invoicePositionActive.getOrderComment() + "!\n\r");
					}
					JSONObject position = new JSONObject();
					position.put("product", invoicePositionActive.getPosTitle() + " " + invoicePositionActive.getOrderComment());
					// toPlainString avoids exponent notation, so 1.50 is sent as "1.50".
					position.put("amount", invoicePositionActive.getQty().toPlainString());
					positions.put(position);
					itemPresent = true;
				}
			}
			order.put("positions", positions);
			jsonOrderStr = order.toString();
			orderStr = buffer.toString();
			return itemPresent;
		} catch (Exception e) {
			// Unmarking restores these positions, so the next order picks them up again.
			for (InvoicePositionActive invoicePositionActive : marked) {
				invoicePositionActive.setAlreadyOrdered(false);
			}
			return false;
		}

	}

	private void fill(StringBuffer buffer, int numOfSpaces) {
		for (int i = 0; i < numOfSpaces; i++) {
			buffer.append(' ');
		}

	}

}
