/*
 * Base for versioned importers that write parsed backup data into the model singleton. Subclasses
 * supply the version and the parsing. The helpers delete an existing record before creating or
 * storing the new one, so an import overwrites rather than duplicates.
 */
package at.garlavia.tshop.integration;

import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePosition;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;

import org.json.JSONObject;

public abstract class JsonImport {

	public abstract int getVersion();
	public abstract void importFromJson(JSONObject jsonObj);
	
	public boolean createOrUpdateProduct(Product p){
		// Deleting first lets the product be recreated under the same id; success means
		// createProduct returned non-null.
		Model.getInstance().deleteProduct(p.getId());
		return Model.getInstance().createProduct(p.getId(), p.getTitle(),
				p.getDescr(), p.getPrice(), p.getCost_price(),
				p.getStockQty(), p.getTax(), p.getDiscount(),
				p.getCategory(),p.getAttribute(), p.getImageFileName()) != null;
	}
	
	public boolean createOrUpdateInvoice(Invoice inv){
		Model.getInstance().deleteInvoice(inv);
		Model.getInstance().storeInvoice(inv);
		return true;
	}
	
	/**
	 * Returns true without touching the model.
	 */
	public boolean createOrUpdateInvoicePosition(InvoicePosition inp){
		return true;
	}
	
}
