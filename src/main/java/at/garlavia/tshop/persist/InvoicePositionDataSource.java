/*
 * Stores invoice positions in invoicepositions.db and rebuilds them as InvoicePositionFinished
 * objects, matching each row's product id against the product map taken from Model when the source
 * is built. InvoiceDataSource calls getAllInvoicePositions for every invoice it loads and
 * deleteAllPositions when it clears all invoices. open() must run before any query, because
 * database stays null until then. Rows are read by column index, so allColumns and
 * cursorToInvoicePosition must change together.
 */
package at.garlavia.tshop.persist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import at.garlavia.tshop.model.InvoicePosition;
import at.garlavia.tshop.model.InvoicePositionFinished;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InvoicePositionDataSource {

	private SQLiteDatabase database;
	private InvoicePositionDatabaseHelper dbHelper;
	private String[] allColumns = { 
			InvoicePositionDatabaseHelper.COLUMN_ID,
			InvoicePositionDatabaseHelper.COLUMN_INVOICE_ID,
			InvoicePositionDatabaseHelper.COLUMN_PRODUCT_ID,
			InvoicePositionDatabaseHelper.COLUMN_QTY,
			InvoicePositionDatabaseHelper.COLUMN_DISCOUNT,
			InvoicePositionDatabaseHelper.COLUMN_SUBTOTAL,
			InvoicePositionDatabaseHelper.COLUMN_TAX,
			InvoicePositionDatabaseHelper.COLUMN_TOTAL,
			InvoicePositionDatabaseHelper.COLUMN_COSTPRICE,
			InvoicePositionDatabaseHelper.COLUMN_POS_TITLE,
			InvoicePositionDatabaseHelper.COLUMN_ORDER_COMMENT,
			InvoicePositionDatabaseHelper.COLUMN_TAX_IDENT,
			InvoicePositionDatabaseHelper.COLUMN_PRODUCT_ATTRIBUTE,
	};
	/**
	 * Product lookup by id; taken once in the constructor and used for every row read afterwards.
	 */
	private HashMap<String, Product> products;

	public InvoicePositionDataSource(Context context) {
		dbHelper = InvoicePositionDatabaseHelper.getInstance(context);
		products = Model.getInstance().getAllProductsAsDictionary();
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public boolean isOpen() {
		if (database != null) {
			return database.isOpen();
		} else {
			return false;
		}
	}

	public void close() {
		dbHelper.close();
	}
	
	public void beginTransaction() {
		database.beginTransaction();
	}

	/**
	 * Unlike in InvoiceDataSource, an SQLException here reaches the caller.
	 */
	public void setTransactionSuccessful() {
		database.setTransactionSuccessful();
	}

	public void endTransaction() {
		database.endTransaction();
	}

	/**
	 * A null position writes nothing and returns null. Any other position needs a product, because
	 * its id and attribute are stored. Amounts are written as BigDecimal text: the float columns
	 * turn them into real numbers, while cost is a text column and keeps the exact text. The
	 * autoincrement id from insertOrThrow is used to read the row back, so the returned position
	 * carries its database id.
	 */
	public InvoicePosition createInvoicePosition(long invoiceNr,
			InvoicePosition pos) {
		if (pos == null) {
			return null;
		}

		ContentValues values = new ContentValues();
		values.put(InvoicePositionDatabaseHelper.COLUMN_INVOICE_ID, invoiceNr);
		values.put(InvoicePositionDatabaseHelper.COLUMN_PRODUCT_ID, pos
				.getProduct().getId());
		values.put(InvoicePositionDatabaseHelper.COLUMN_QTY, pos.getQty()
				.toString());
		values.put(InvoicePositionDatabaseHelper.COLUMN_DISCOUNT, pos
				.getDiscount().toString());
		values.put(InvoicePositionDatabaseHelper.COLUMN_SUBTOTAL, pos
				.getSubtotal().toString());
		values.put(InvoicePositionDatabaseHelper.COLUMN_TAX, pos.getTax()
				.toString());
		values.put(InvoicePositionDatabaseHelper.COLUMN_TOTAL, pos.getTotal()
				.toString());
		values.put(InvoicePositionDatabaseHelper.COLUMN_COSTPRICE, pos.getCostPrice()
				.toString());
		values.put(InvoicePositionDatabaseHelper.COLUMN_POS_TITLE, pos.getPosTitle());
		values.put(InvoicePositionDatabaseHelper.COLUMN_ORDER_COMMENT, pos.getOrderComment());
		values.put(InvoicePositionDatabaseHelper.COLUMN_TAX_IDENT, pos.getTaxIdent());
		values.put(InvoicePositionDatabaseHelper.COLUMN_PRODUCT_ATTRIBUTE, pos.getProduct().getAttribute());

		long insertId = database.insertOrThrow(
				InvoicePositionDatabaseHelper.TABLE_INVOICE_POSITIONS, null,
				values);
		Cursor cursor = database.query(
				InvoicePositionDatabaseHelper.TABLE_INVOICE_POSITIONS,
				allColumns,
				InvoicePositionDatabaseHelper.COLUMN_ID + " = " + insertId,
				null, null, null, null);

		try {
			cursor.moveToFirst();
			return cursorToInvoicePosition(cursor);
		} finally {
			// Make sure to close the cursor
			cursor.close();
		}
	}

	/**
	 * Deletes every position stored under that invoice number; zero matches is not an error.
	 */
	public void deleteInvoicePositions(long invoiceNr) {
		database.delete(
				InvoicePositionDatabaseHelper.TABLE_INVOICE_POSITIONS,
				InvoicePositionDatabaseHelper.COLUMN_INVOICE_ID + " = "
						+ invoiceNr, null);
	}

	public List<InvoicePosition> getAllInvoicePositions(long invoiceNr) {
		List<InvoicePosition> invoicePositions = new ArrayList<InvoicePosition>();

		// The invoice number is compared as a quoted string, but the column's long type gives it
		// numeric affinity, so SQLite converts '42' to 42 before comparing and the rows still
		// match.
		Cursor cursor = database
				.query(InvoicePositionDatabaseHelper.TABLE_INVOICE_POSITIONS,
						allColumns,
						InvoicePositionDatabaseHelper.COLUMN_INVOICE_ID 
							+ " = '" + invoiceNr + "'", null, null, null, null);

		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				InvoicePosition invoicePosition = cursorToInvoicePosition(cursor);
				invoicePositions.add(invoicePosition);
				cursor.moveToNext();
			}
		} finally {
			cursor.close();
		}
		return invoicePositions;
	}

	/**
	 * Column 1, the invoice number, is skipped because the built position does not take it. The
	 * stored title keeps custom items and products missing from the map readable.
	 */
	private InvoicePosition cursorToInvoicePosition(Cursor cursor) {
		long id = cursor.getLong(0);
		String productId = cursor.getString(2);
		BigDecimal qty = new BigDecimal(cursor.getString(3));
		BigDecimal discount = new BigDecimal(cursor.getString(4));
		BigDecimal subtotal = new BigDecimal(cursor.getString(5));
		BigDecimal tax = new BigDecimal(cursor.getString(6));
		BigDecimal total = new BigDecimal(cursor.getString(7));
		BigDecimal costPrice = new BigDecimal(cursor.getString(8));
		String posTitle = cursor.getString(9);
		String orderComment = cursor.getString(10);
		String taxIdent = cursor.getString(11);
		int attr = cursor.getInt(12);
		
		Product product = null;
		// Custom items never come from the map; each read rebuilds one with the stored title as
		// its name.
		if (productId.equals(Product.CUSTOM_PRODUCT_ID)) {
			product = new Product();
			product.setId(Product.CUSTOM_PRODUCT_ID);
			product.setTitle(posTitle);
		} else {
			product = products.get(productId);
			if (product == null) {
				// product no longer in the catalogue: rebuild it from the stored title
				product = new Product();
				product.setId(productId);
				product.setTitle(posTitle);
			}
		}
		
		return new InvoicePositionFinished(id, product, qty, subtotal, total, tax,
				discount, costPrice, posTitle, orderComment, taxIdent, attr);
	}

	/**
	 * Removes the rows of every invoice at once; InvoiceDataSource.clearAllInvoices relies on
	 * this.
	 */
	public void deleteAllPositions() {
		database.delete(
				InvoicePositionDatabaseHelper.TABLE_INVOICE_POSITIONS, null, null);
	}

}
