/*
 * Turns a list of invoices into one TotalResult of sales figures. Invoices with refund or storno
 * status only add their total to refundedTotal or canceledTotal; every other invoice feeds the
 * gross, net, cost, discount, tax, payment-method and per-user sums. Gift card positions are taken
 * out of gross and net, and positive ones count as sold gift cards. Per-key sums are built with
 * Adder, whose dictionaries are placed into the result at the end.
 */
package at.garlavia.tshop.model.reporting;

import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePosition;
import at.garlavia.tshop.model.Product;

import java.math.BigDecimal;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

public class Reporting {
	
	/**
	 * Example: an invoice with total 50, tax 8 and one gift card position of 20 adds 30 to total,
	 * 50 - 8 - 20 = 22 to netTotal, 20 to soldGiftcardTotal and the full 50 to its payment method.
	 */
	public static TotalResult calcTotalResults(List<Invoice> invoices) {
		TotalResult totals = new TotalResult();
		
		Adder<String> taxAdder = new Adder<String>();
		Adder<String> userNetTotalAdder = new Adder<String>();
		Adder<String> userInvoiceCountAdder = new Adder<String>();
		for (Invoice invoice : invoices) {
			if(invoice.getCheckoutStatus() != Invoice.CHECKOUT_STATUS_REFUND 
					&& invoice.getCheckoutStatus() != Invoice.CHECKOUT_STATUS_STORNO) {
				//Invoice normal

				//Sum up
				totals.total = totals.total.add(invoice.getTotal());

				// Per-user sums are kept only for a non-empty user name; the same check guards the
				// gift card deduction and the invoice count below.
				String userName = invoice.getUserName();
				if(userName != null && !userName.equals("")) {
					userNetTotalAdder.add(userName, invoice.getTotal());
				}

				// Net is the invoice total minus the invoice tax, while taxTotal is summed from
				// the positions below.
				totals.netTotal = totals.netTotal.add(invoice.getTotal().subtract(invoice.getTax()));
				totals.costTotal = totals.costTotal.add(invoice.getCostPrice());
				totals.discountTotal = totals.discountTotal.add(invoice.getDiscount());

				for (InvoicePosition pos : invoice.getPositions()) {

					totals.taxTotal = totals.taxTotal.add(pos.getTax());

					//Is gift card?
					int attrs = pos.getProductAttributes();
					// Bit test: the position is a gift card when all bits of ATTR_GIFTCARD_PRODUCT
					// are set in its attributes.
					if((attrs & Product.ATTR_GIFTCARD_PRODUCT) == Product.ATTR_GIFTCARD_PRODUCT) {
						//Subtract gift card redeem
						totals.total = totals.total.subtract(pos.getTotal());
						totals.netTotal = totals.netTotal.subtract(pos.getTotal());
						if(userName != null && !userName.equals("")) {
							userNetTotalAdder.add(userName, pos.getTotal().negate());
						}
						// Only positive gift card positions count as sold; the deduction above
						// applies whatever the sign.
						if(pos.getTotal().compareTo(BigDecimal.ZERO) > 0) {
							totals.soldGiftcardTotal =  totals.soldGiftcardTotal.add(pos.getTotal());
						}
					}

					String tax = pos.getTaxIdent();
					// Missing, empty and "-" tax idents are pooled under "-", which also keeps
					// null out of the Hashtable keys.
					if(tax == null || tax.equals("-") || tax.equals("")) {
						taxAdder.add("-", pos.getTax());
					} else {
						taxAdder.add(tax, pos.getTax());
					}
				}

				//Payment method
				if(totals.paymentMethodTotals.get(invoice.getCheckoutType()) != null) {
					BigDecimal oldTotal = totals.paymentMethodTotals.get(invoice.getCheckoutType());
					totals.paymentMethodTotals.remove(invoice.getCheckoutType());
					oldTotal = oldTotal.add(invoice.getTotal());
					totals.paymentMethodTotals.put(invoice.getCheckoutType(), oldTotal);
				} else {
					totals.paymentMethodTotals.put(invoice.getCheckoutType(), invoice.getTotal());
				}

				//User invoice count
				if(userName != null && !userName.equals("")) {
					// Counts are kept as BigDecimal so the same Adder type serves; each counted
					// invoice adds one.
					userInvoiceCountAdder.add(userName, BigDecimal.ONE);
				}
			} else {
				//Canceled or refunded
				if(invoice.getCheckoutStatus() == Invoice.CHECKOUT_STATUS_STORNO) {
					totals.canceledTotal = totals.canceledTotal.add(invoice.getTotal());
				} else if(invoice.getCheckoutStatus() == Invoice.CHECKOUT_STATUS_REFUND) {
					totals.refundedTotal = totals.refundedTotal.add(invoice.getTotal());
				}
			}
		}
		
		totals.taxTotals = taxAdder.getSums();
		totals.userTotalInvoiceCounts = userInvoiceCountAdder.getSums();
		totals.userNetTotals = userNetTotalAdder.getSums();
		
		return totals;
	}
	
	/**
	 * Every amount starts at zero, so an empty invoice list returns all zeros and empty
	 * dictionaries.
	 */
	public static class TotalResult {
		public BigDecimal total = BigDecimal.ZERO;
		public BigDecimal soldGiftcardTotal = BigDecimal.ZERO;
		public BigDecimal netTotal = BigDecimal.ZERO;
		public BigDecimal costTotal = BigDecimal.ZERO;
		public BigDecimal taxTotal = BigDecimal.ZERO;
		public BigDecimal discountTotal = BigDecimal.ZERO;
		
		public BigDecimal canceledTotal = BigDecimal.ZERO;
		public BigDecimal refundedTotal = BigDecimal.ZERO;
		
		public Dictionary<Integer, BigDecimal> paymentMethodTotals = new Hashtable<Integer, BigDecimal>();
		public Dictionary<String, BigDecimal> taxTotals = new Hashtable<String, BigDecimal>();
		public Dictionary<String, BigDecimal> userNetTotals = new Hashtable<String, BigDecimal>();
		public Dictionary<String, BigDecimal> userTotalInvoiceCounts = new Hashtable<String, BigDecimal>();
	}
}
