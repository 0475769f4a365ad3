/*
 * Connect, send raw bytes, close; each step returns a boolean result.
 */
package at.garlavia.tshop.print.printer;

/**
 * A connection to a receipt printer that takes raw ESC/POS bytes.
 */
public interface PrinterConnection {
	boolean connect();

	boolean print(byte[] data);

	boolean close();
}
