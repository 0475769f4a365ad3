/*
 * A renderer that writes one invoice to its printer's output.
 */
package at.garlavia.tshop.print;

import at.garlavia.tshop.model.Invoice;

/**
 * Renders an invoice into the output that the printer was created with.
 */
public interface InvoicePrinter {
	void print(Invoice invoice);
}
