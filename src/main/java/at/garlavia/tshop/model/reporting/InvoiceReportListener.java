/*
 * Callbacks for invoice loading: one per loaded invoice, then one when loading ends.
 */
package at.garlavia.tshop.model.reporting;

import at.garlavia.tshop.model.Invoice;

public interface InvoiceReportListener {
	void invoiceLoaded(Invoice invoice);
	void invoiceLoadFinished();
}
