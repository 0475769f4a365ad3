/*
 * Serializes the shop's whole state into one JSON backup document: settings, POS users, customer
 * accounts, products, discounts, taxes and every invoice. Each get method reads current data from
 * the model singletons and builds a fresh JSON array or object. toString calls them in a fixed
 * order and puts each result under a named key, and getCompressedBytes compresses that text.
 * Nothing is cached between calls, so each export shows the model as it is when toString runs.
 * Products refer to taxes and discounts by id, while invoices embed their customer and positions.
 */
package at.garlavia.tshop.integration;

import at.garlavia.tshop.model.AppearanceSettings;
import at.garlavia.tshop.model.Customer;
import at.garlavia.tshop.model.CustomerAccount;
import at.garlavia.tshop.model.CustomerAccounts;
import at.garlavia.tshop.model.Discount;
import at.garlavia.tshop.model.GoogleSheetsSyncSettings;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePosition;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.Settings;
import at.garlavia.tshop.model.Tax;
import at.garlavia.tshop.model.User;
import at.garlavia.tshop.model.UserSettings;
import at.garlavia.tshop.model.settings.WooCommerceSyncSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Version 1 of the export format; JsonImportFactory accepts documents whose version key is 1 and
 * hands them to JsonImport_v1.
 */
public class JsonExport_v1 implements JsonExport {
	/**
	 * Holds the document built by the most recent toString call; it is replaced on each call and
	 * is null before the first.
	 */
	protected JSONObject document;
	/**
	 * Format version returned by getVersion and stamped into every document; being protected,
	 * subclasses can set their own.
	 */
	protected int version=1;
	
	/**
	 * Does no work; all data is read when toString runs.
	 */
	public JsonExport_v1() throws JSONException{
	}
	
	@Override
	public JSONArray getProductArray() throws Exception {
		// Iterates over a copy of the product collection, so the loop does not walk the model's
		// own collection while building JSON.
		ArrayList<Product> products = new ArrayList<Product>(Model.getInstance().getProducts());
		JSONArray parray = new JSONArray();
		
		for(Product p : products){
			JSONObject obj = new JSONObject();
	        obj.put("id", p.getId());
	        obj.put("title", p.getTitle());
	        obj.put("description", p.getDescr());
	        obj.put("price", p.getPrice());
	        obj.put("costprice", p.getCost_price());
	        // Tax and discount are stored by id only; their full records go into the separate
	        // taxes and discounts arrays.
	        obj.put("taxid", p.getTax().getId());
	        obj.put("stockqty", p.getStockQty());
	        obj.put("discountid", p.getDiscount().getId());
	        obj.put("category", p.getCategory());
	        // The attribute int is written as a string, e.g. 3 becomes "3".
	        obj.put("attribute", Integer.toString(p.getAttribute()));
	        obj.put("image", p.getImageFileName());
	        parray.put(obj);
		}
        return parray;
	}

	@Override
	public JSONArray getTaxArray() throws Exception {
		ArrayList<Tax> taxes = Model.getInstance().getTaxes();
		JSONArray jsonTaxes = new JSONArray();
		
		for(Tax t : taxes){
			JSONObject obj = new JSONObject();
	        obj.put("id", t.getId());
	        obj.put("name", t.getName());
	        obj.put("percentage", t.getPercent());
	        jsonTaxes.put(obj);
		}
		
		return jsonTaxes;
	}

	@Override
	public JSONArray getDiscountArray() throws Exception {
		ArrayList<Discount> discounts = Model.getInstance().getDiscounts();
		JSONArray jsonDiscounts = new JSONArray();
		
		for(Discount d : discounts){
			JSONObject obj = new JSONObject();
	        
	        obj.put("id", d.getId());
	        obj.put("name", d.getName());
	        obj.put("percentage", d.getPercent());
	        jsonDiscounts.put(obj);
		}
		
		return jsonDiscounts;
	}
	
	/**
	 * A null customer yields an empty object, so every invoice still gets a customer key.
	 */
	protected JSONObject customerAsJson(Customer invCustomer) throws JSONException {
		JSONObject obj = new JSONObject();
		
		if(invCustomer != null){
			obj.put("name", invCustomer.getName());
	        obj.put("address", invCustomer.getAddress());
	        obj.put("email", invCustomer.getEmail());
		}
		
		return obj;
	}
	
	protected JSONArray positionsAsJson(ArrayList<InvoicePosition> positions) throws JSONException {
		JSONArray jsonPositions = new JSONArray();
		
		for(InvoicePosition p : positions){
			JSONObject pObj = new JSONObject();
			// Positions without a product are written with Product.CUSTOM_PRODUCT_ID, so each
			// position carries a product id.
			if (p.getProduct() != null){
	        	pObj.put("productId", p.getProduct().getId());
	        } else {
	        	pObj.put("productId", Product.CUSTOM_PRODUCT_ID);
	        }
			// productName takes the position title, the same value as posTitle, not the linked
			// product's current title.
			pObj.put("productName", p.getPosTitle());
	        pObj.put("costPrice", p.getCostPrice());
	        pObj.put("posTitle", p.getPosTitle());
	        pObj.put("discount", p.getDiscount());
	        pObj.put("qty", p.getQty());
	        pObj.put("tax", p.getTax());
	        pObj.put("subtotal", p.getSubtotal());
	        pObj.put("total", p.getTotal());
	        pObj.put("ordercomment", p.getOrderComment());
	        pObj.put("taxIdent", p.getTaxIdent());
	        pObj.put("productAttrs", p.getProductAttributes());
	        jsonPositions.put(pObj);
		}
		
		return jsonPositions;
	}
	
	private JSONObject invoiceToJson(Invoice inv) throws JSONException{
		JSONObject jsonInv = new JSONObject();
		
		jsonInv.put("id", inv.getInvoiceNr());
        // The date is written as epoch milliseconds in a string, e.g. a Date at 1000 ms becomes
        // "1000".
        jsonInv.put("date", Long.toString(inv.getDate().getTime()));
        // Status and type ints are written as strings, like the version and the date.
        jsonInv.put("checkoutStatus", Integer.toString(inv.getCheckoutStatus()));
        jsonInv.put("checkoutType", Integer.toString(inv.getCheckoutType()));
        jsonInv.put("costPrice", inv.getCostPrice());
        jsonInv.put("discount", inv.getDiscount());
        jsonInv.put("tax", inv.getTax());
        jsonInv.put("givenCash", inv.getGivenCash());
        jsonInv.put("returnedCash", inv.getReturnedCash());
        jsonInv.put("total", inv.getTotal());
        jsonInv.put("table", inv.getTableName());
        // The user key is left out when the invoice has no user name.
        if (inv.getUserName() != null){
        	jsonInv.put("user", inv.getUserName());
        }
        jsonInv.put("customer", customerAsJson(inv.getCustomer()));
        jsonInv.put("positions", positionsAsJson(inv.getPositions()));
        
		return jsonInv;
	}

	@Override
	public JSONArray getInvoicesArray() throws Exception {
		JSONArray jsonInvoices = new JSONArray();
		
		// Reads invoices in pages of 1000 from offset 0; after each non-empty page the offset
		// grows by the number returned, e.g. pages of 1000 and 250 leave start at 1250, and the
		// next empty page ends the loop.
		int start=0;
		int nrOfInvoices=1000;
		List<Invoice> invoices = Model.getInstance().getInvoices(nrOfInvoices, start);
		
		while(!invoices.isEmpty()){
			for(Invoice inv : invoices){
				jsonInvoices.put(invoiceToJson(inv));
			}
			start+=invoices.size();
			invoices = Model.getInstance().getInvoices(nrOfInvoices, start);
		}
		
		return jsonInvoices;
	}

	@Override
	public JSONObject getSettings() throws Exception{
		JSONObject set = new JSONObject();
		Settings mset = Model.getInstance().getSettings();
		
		// Without settings the result is an empty object, and none of the sync or appearance
		// values below are written either.
		if(mset == null){
			return set;
		}
		
		if(mset.getLocale() != null){
			// The locale is stored by its display name, not by a language tag.
			set.put("locale", mset.getLocale().getDisplayName());
		}
		// The currency symbol key is written only when a symbol is set.
		if(mset.getCurrencySymbol()!=null){
			set.put("manualCurrencySymbol", mset.getCurrencySymbol());
		}
		set.put("decimalPositions", mset.getDecimalPositions());
		set.put("lastUsedPaymentIndex", mset.getLastUsedPaymentIndex());
		set.put("shopText", mset.getShopText());
		set.put("autoBackup", mset.isAutoBackup());
		set.put("backupInterval", mset.getBackupInterval());
		set.put("escPos", mset.isEscPos());
		set.put("keepDisplayEnabled", mset.isKeepDisplayEnabled());
		set.put("characterEncoding", mset.getCharacterEncoding());
		set.put("escPosCharSize", mset.getEscPosCharSize());
		set.put("escPosCharTable", mset.getEscPosCharTable());
		set.put("drawerCmds", mset.getDrawerCmds());
		set.put("cutterCmds", mset.getCutterCmds());
		set.put("headerCmds", mset.getHeaderCmds());
		set.put("invoiceFooter", mset.getInvoiceFooter());
		set.put("printerIP", mset.getPrinter());
		set.put("posId", mset.getPos_id());
		set.put("paypalAccount", mset.getPaypalAccount());
		set.put("bitcoin", mset.getBitcoinAddress());
		set.put("shopName", mset.getShopName());
		set.put("nrOfTables", mset.getNrOfTables());
		set.put("invoiceTitle", mset.getInvoiceTitle());
		set.put("printTableOnInvoice", mset.isPrintTableOnInvoice());
		set.put("printEscPosLogo", mset.isPrintEscPosLogo());
		set.put("printCallNumberOnInvoice", mset.isPrintCallNumberOnInvoice());
		set.put("checkoutPrint", mset.isCheckoutPrint());
		set.put("checkoutImagePrint", mset.isCheckoutImagePrint());
		set.put("checkoutPdfPrint", mset.isCheckoutPdfPrint());
		set.put("invoicePrintMultiply", mset.getInvoicePrintMultiply());
		set.put("stripekey", mset.getStripeKey());
		set.put("exclusiveTaxMode", mset.isUSTaxMode());
		set.put("maxPrintColumnNr", mset.getMaxPrintColumnNr());
		set.put("minStockValue", mset.getMinStockValue());
		set.put("wireTransferInfos", mset.getInvoicingInfos());
		set.put("btName", mset.getBluetoothPrinterName());
		set.put("btAdr", mset.getBluetoothPrinterAddress());
		set.put("kitchenDisplayAdr", mset.getKitchenDisplayHost());
		set.put("proVersion", mset.isProVersion());
		set.put("fileslocation", mset.getFileslocation());
		set.put("alipayMerchantAccount", mset.getAlipayMerchantAccount());
		set.put("alipayPartnerId", mset.getAlipayPartnerId());
		set.put("alipaySecretMd5", mset.getAlipaySecretMd5());
		set.put("alipayShopId", mset.getAlipayStoreId());
		set.put("alipaySecondaryMerchantId", mset.getAlipaySecondaryMerchantId());
		set.put("alipaySecondaryMerchantIndustry", mset.getAlipaySecondaryMerchantIndustry());
		set.put("isEnablePrintInvoiceQRCode", mset.isEnablePrintInvoiceQRCode());
		set.put("getPrintInvoiceQRCodeString", mset.getPrintInvoiceQRCodeString());
		// Joins table names with commas and no trailing separator, e.g. [A, B, C] becomes "A,B,C"
		// and an empty list becomes an empty string.
		StringBuilder sb = new StringBuilder("");
		List<String> tnames = mset.getTableNames();
		for(int i = 0; i < tnames.size(); i++){
			sb.append(tnames.get(i));
			if(i < tnames.size() - 1){
				sb.append(",");
			}
		}
		set.put("tableNames", sb.toString());
		// Sync and appearance values come from their own singletons, not from the Settings object.
		set.put("spreadsheetAccountName", GoogleSheetsSyncSettings.getInstance().getAccountName());
		set.put("spreadsheetAccountType", GoogleSheetsSyncSettings.getInstance().getAccountType());
		set.put("spreadsheetName", GoogleSheetsSyncSettings.getInstance().getSpreadsheetName());
		set.put("spreadsheetId", GoogleSheetsSyncSettings.getInstance().getSpreadsheetId());
		set.put("spreadsheetSyncEnabled", GoogleSheetsSyncSettings.getInstance().isSyncEnabled());
		
		set.put("woocommerce-enabled", WooCommerceSyncSettings.getInstance().isWoocommerceEnabled());
		set.put("woocommerce-url", WooCommerceSyncSettings.getInstance().getWoocommerceUrl());
		set.put("woocommerce-consumer-key", WooCommerceSyncSettings.getInstance().getWoocommerceConsumerKey());
		set.put("woocommerce-consumer-secret", WooCommerceSyncSettings.getInstance().getWoocommerceConsumerSecret());
		
		set.put("stockButtonColor", AppearanceSettings.getInstance().getStockButtonColor());
		set.put("stockButtonHeight", AppearanceSettings.getInstance().getStockButtonHeight());
		set.put("stockCategoryButtonColor", AppearanceSettings.getInstance().getStockCategoryButtonColor());
		set.put("stockSelectorGridColumnCount", AppearanceSettings.getInstance().getStockSelectorGridColumnCount());
		set.put("tileColor1", AppearanceSettings.getInstance().getTileColor1());
		set.put("tileColor2", AppearanceSettings.getInstance().getTileColor2());
		set.put("tileColor3", AppearanceSettings.getInstance().getTileColor3());
		set.put("tileColor4", AppearanceSettings.getInstance().getTileColor4());
		
		return set;
	}

	@Override
	public JSONArray getPosUsers() throws Exception {
		JSONArray jsonusers = new JSONArray();
		
		for(User u : UserSettings.getInstance().getUsers()){
			JSONObject jUser = new JSONObject();
			
			jUser.put("pos_user_id", u.getId());
			jUser.put("pos_user_name", u.getUserName());
			jUser.put("pos_user_pwd", u.getPassword());
			jUser.put("pos_user_active", u.isActive());
			jUser.put("pos_user_role", u.getRole());
			
			jsonusers.put(jUser);
		}
		return jsonusers;
	}

	@Override
	public JSONArray getCustomerAccounts() throws Exception {
		JSONArray jsonAccounts = new JSONArray();
		
		// Accounts are loaded with the settings context before the list is read, so the export
		// sees the stored accounts; this step calls getContext, so it needs Settings to be
		// present, unlike getSettings.
		CustomerAccounts.getInstance().loadAllCustomerAccounts(Model.getInstance().getSettings().getContext());
		for(CustomerAccount ca : CustomerAccounts.getInstance().getAllCustomerAccounts()){
			JSONObject jAccount = new JSONObject();
			jAccount.put("ca_id", ca.getId());
			jAccount.put("ca_address", ca.getAddress());
			jAccount.put("ca_balance", ca.getBalance());
			jAccount.put("ca_descr", ca.getShortDescription());
			jAccount.put("ca_firstName", ca.getFirstName());
			jAccount.put("ca_lastName", ca.getLastName());
			jAccount.put("ca_email", ca.getEmail());
			jAccount.put("ca_phone", ca.getPhone());
			// Status is written by its enum constant name.
			jAccount.put("ca_status", ca.getStatus().name());
			jAccount.put("ca_uid", ca.getUID());
			jsonAccounts.put(jAccount);
		}
		
		return jsonAccounts;
	}

	@Override
	public int getVersion() {
		return this.version;
	}
	
	/**
	 * Rebuilds the document on every call, so each call has a new "creationtime". If any section
	 * throws, this throws IllegalStateException, so no partial document passes for a whole one.
	 */
	@Override
	public String toString() {
	    try{
	    	this.document = new JSONObject();
	    	// Version and creation time are stored as strings; JsonImportFactory reads version
	    	// with getString and then parses it to an int.
	    	this.document.put("version", Integer.toString(this.version));
	    	this.document.put("creationtime", Long.toString(System.currentTimeMillis()));
	        this.document.put("settings", getSettings());
	        this.document.put("pos_users", getPosUsers());
	        this.document.put("c_accounts", getCustomerAccounts());
	        // putOpt adds a key only when the value is non-null; the arrays built in this class
	        // are always new objects.
	        this.document.putOpt("products", getProductArray());
	        this.document.putOpt("discounts", getDiscountArray());
	        this.document.putOpt("taxes", getTaxArray());
	        this.document.putOpt("invoices", getInvoicesArray());
	    }
	    catch(Exception jse){
	    	throw new IllegalStateException(jse);
	    }
	    return this.document.toString();
	}

	@Override
	public byte[] getCompressedBytes() throws IOException {
		// Goes through toString, so each call rebuilds the whole document and throws
		// IllegalStateException if any section fails.
		return ZipUtil.compress(this.toString());
	}

}
