/*
 * A non-empty network host setting wins over a Bluetooth address, and the connection is handed out
 * unconnected, so each implementation's own connect rules apply.
 */
package at.garlavia.tshop.print.printer;

import at.garlavia.tshop.model.Model;

/**
 * Factory to open printer port. Once created, the printer connection is kept by this singleton
 * and handed out on every further request.
 *
 */
public class PrinterFactory { 
	private static final PrinterFactory instance = new PrinterFactory();
	private PrinterConnection printer;
	
	
	public static PrinterFactory getInstance() {
		return instance;
	}
	
	
	private PrinterConnection createPrinter() {
		// When both settings are empty, null is returned and not cached, so getPrinter checks the
		// settings again on its next call.
		if(!Model.getInstance().getSettings().getPrinter().equals("")) {
			return new NetworkPrinter(Model.getInstance().getSettings().getPrinter(), Model.getInstance().getSettings().getPrinterPort());
		} else if(!Model.getInstance().getSettings().getBluetoothPrinterAddress().equals("")) {
			if(printer == null) {
				printer = new BluetoothPrinter(Model.getInstance().getSettings().getBluetoothPrinterAddress());
			}
			return printer;
		}else {
			return null;
		}
	}
	
	public PrinterConnection getPrinter() {
		return printer != null? printer : (printer = createPrinter());
	}
}
