/*
 * Writes a customer account's open invoice positions to the "customeraccountinvoicepositions"
 * table, one row per position keyed by the account id, and deletes all rows for an account. The
 * column list is public because CustomerAccountDataSource queries this table with it and reads the
 * values back by index. open() must be called before adding or deleting, since both use the
 * database it sets.
 */
package at.garlavia.tshop.persist;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.widget.Toast;

import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.model.CustomerAccount;
import at.garlavia.tshop.model.InvoicePositionActive;

public class CustomerAccountInvoicePositionDataSource {
	// Database fields
	private SQLiteDatabase database;
	private ProductDatabaseHelper dbHelper;

	/**
	 * Row order is the read order in CustomerAccountDataSource.cursorToCustomerAccountPosition, so
	 * inserting or moving a column shifts every index after it.
	 */
	public static final String[] allColumns = {
			"customeraccountid",
			"product",
			"qty",
			"discount",
			"subtotal",
			"tax",
			"total",
			"cost",
			"postitle",
			"ordercomment",
			"taxident",
			"productattr" };

	public CustomerAccountInvoicePositionDataSource(Context context) {
		dbHelper = ProductDatabaseHelper.getInstance(context);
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

	/**
	 * Appends the position to the account's in-memory list and then inserts the row. It returns
	 * the new row id, or 0 when storage is full (toast if ctx is non-null) or another SQLException
	 * is logged.
	 */
	public long addCustomerAccountInvoicePosition(Context ctx,
			CustomerAccount account, InvoicePositionActive position)
			throws IllegalArgumentException {

		// Null input is rejected before the list or the table is touched.
		if (account == null || position == null) {
			throw new IllegalArgumentException();
		}

		try {
			account.mOpenPositions.add(position);

			ContentValues values = new ContentValues();
			values.put(
					"customeraccountid",
					account.getId());
			values.put(
					"product",
					position.getProduct().getId());
			// Amounts are stored as BigDecimal text, and the reader parses them back with new
			// BigDecimal.
			values.put("qty",
					position.getQty().toString());
			values.put(
					"discount",
					position.getDiscount().toString());
			values.put(
					"subtotal",
					position.getSubtotal().toString());
			values.put("tax",
					position.getTax().toString());
			values.put(
					"total",
					position.getTotal().toString());
			values.put("cost",
					position.getCostPrice().toString());
			values.put(
					"postitle",
					position.getPosTitle());
			values.put(
					"ordercomment",
					position.getOrderComment());
			values.put(
					"taxident",
					position.getTaxIdent());
			values.put(
					"productattr",
					position.getProductAttributes());

			return database
					.insertOrThrow(
							"customeraccountinvoicepositions",
							null, values);
		} catch (SQLiteFullException e) {
			if (ctx != null)
				Toast.makeText(ctx, "Device memory or database full!",
						Toast.LENGTH_LONG).show();
		} catch (SQLException e) {
			Monitoring.getInstance().logExceptionFile(e);
		}
		return 0;
	}

	/**
	 * Removes every stored position of the account. A null account is ignored.
	 */
	public void deleteAllPositions(CustomerAccount acc) {
		if (acc != null) {
			database.delete(
					"customeraccountinvoicepositions",
					"customeraccountid"
							+ " = " + acc.getId(), null);
		}
	}

}
