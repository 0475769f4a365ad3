/*
 * Maps customer accounts between SQLite rows and CustomerAccount objects, using a
 * "customeraccounts" table plus a "customeraccountinvoicepositions" table for each account's open
 * positions. open() must run before any other method, because every query and write uses the
 * database it sets. Reading an account runs a second query for its positions and resolves each
 * product id against a product map taken once in the constructor. Status is stored as an int code
 * and balance as a decimal string, and both are converted back on read.
 */
package at.garlavia.tshop.persist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.widget.Toast;

import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.model.CustomerAccount;
import at.garlavia.tshop.model.InvoicePosition;
import at.garlavia.tshop.model.InvoicePositionFinished;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomerAccountDataSource {
	// Database fields
	private SQLiteDatabase database;
	private ProductDatabaseHelper dbHelper;
	/**
	 * Taken once from Model when the object is built, and later product lookups use only this map,
	 * not a fresh copy.
	 */
	private HashMap<String, Product> products;
	/**
	 * cursorToCustomerAccount reads these columns by index 0 to 9, so reordering this array
	 * changes which field gets which value.
	 */
	private String[] allColumns = { "_id",
			"firstname",
			"lastname",
			"shortidentifier",
			"address",
			"phone",
			"email",
			"taxid",
			"status",
			"balance" };

	public CustomerAccountDataSource(Context context) {
		dbHelper = ProductDatabaseHelper.getInstance(context);
		products = Model.getInstance().getAllProductsAsDictionary();
	}

	/**
	 * Stored in the "status" column. On read, convStatus turns any code other than these two into
	 * ACTIVE.
	 */
	private static final int ACCOUNT_STATUS_ACTIVE = 0;
	private static final int ACCOUNT_STATUS_ARCHIVE = 1;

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
	 * Inserts with the caller's account number as _id, always with active status, and then reads
	 * the row back by the returned row id, so the account that comes back already has its stored
	 * positions loaded. It returns null if the insert fails: full storage shows a toast when ctx
	 * is non-null, and any other SQLException, including the constraint error from a duplicate
	 * _id, is logged.
	 */
	public CustomerAccount createCustomerAccount(Context ctx,
			int mAccountNumber, String mFirstName, String mLastName,
			String mShortDescription, String mStreet, String mPhoneNr,
			String mMail, String mUID, BigDecimal mBalance) {

		Cursor cursor = null;
		CustomerAccount mAccount = null;
		try {
			ContentValues values = new ContentValues();
			values.put("_id", mAccountNumber);
			values.put("firstname",
					mFirstName);
			values.put("lastname", mLastName);
			values.put("shortidentifier",
					mShortDescription);
			values.put("address", mStreet);
			values.put("phone", mPhoneNr);
			values.put("email", mMail);
			values.put("taxid", mUID);
			values.put("status",
					ACCOUNT_STATUS_ACTIVE);
			// The balance is kept as BigDecimal text so the read side can rebuild it with new
			// BigDecimal, e.g. "12.50" keeps its scale.
			values.put("balance",
					mBalance.toString());

			try {
				long insertId = database.insertOrThrow(
						"customeraccounts",
						null, values);

				cursor = database
						.query("customeraccounts",
								allColumns, "_id"
										+ " = " + insertId, null, null, null,
								null);
				cursor.moveToFirst();
				mAccount = cursorToCustomerAccount(cursor);
			} catch (SQLiteFullException e) {
				if (ctx != null)
					Toast.makeText(ctx, "Device memory or database full!",
							Toast.LENGTH_LONG).show();
			} catch (SQLException e) {
				Monitoring.getInstance().logExceptionFile(e);
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return mAccount;
	}

	/**
	 * Also deletes the account's position rows, so no positions stay behind for the removed id.
	 */
	public void deleteCustomerAccount(CustomerAccount mAccount) {
		long id = mAccount.getId();
		System.out.println("Customer account deleted with id: " + id);
		database.delete("customeraccounts",
				"_id" + " = " + id, null);

		database.delete(
				"customeraccountinvoicepositions",
				"customeraccountid"
						+ " = " + mAccount.getId(), null);
	}

	/**
	 * Every row goes through cursorToCustomerAccount, which runs one more query for that account's
	 * positions, so N accounts cost N+1 queries. An empty table gives an empty list, because
	 * isAfterLast is already true after moveToFirst.
	 */
	public List<CustomerAccount> getAllCustomerAccounts() {
		List<CustomerAccount> customeraccounts = new ArrayList<CustomerAccount>();

		Cursor cursor = database.query(
				"customeraccounts",
				allColumns, null, null, null, null, null);

		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				CustomerAccount customeraccount = cursorToCustomerAccount(cursor);
				customeraccounts.add(customeraccount);
				cursor.moveToNext();
			}
		} finally {
			// Make sure to close the cursor
			cursor.close();
		}
		return customeraccounts;
	}

	/**
	 * Rewrites every column except _id, matched by the account id. Position rows are left
	 * unchanged here.
	 */
	public void updateCustomerAccount(CustomerAccount mAccount) {
		long id = mAccount.getId();
		ContentValues values = new ContentValues();
		values.put("firstname",
				mAccount.getFirstName());
		values.put("lastname",
				mAccount.getLastName());
		values.put("shortidentifier",
				mAccount.getShortDescription());
		values.put("address",
				mAccount.getAddress());
		values.put("phone",
				mAccount.getPhone());
		values.put("email",
				mAccount.getEmail());
		values.put("taxid",
				mAccount.getUID());
		values.put("status",
				convStatusBack(mAccount.getStatus()));
		values.put("balance", mAccount
				.getBalance().toString());

		database.update("customeraccounts",
				values,
				"_id" + " = " + id, null);
	}

	/**
	 * The cursor must hold allColumns in order. Column 9 must be decimal text, or new BigDecimal
	 * throws NumberFormatException. Positions are appended to the account's mOpenPositions in the
	 * order the query returns them.
	 */
	private CustomerAccount cursorToCustomerAccount(Cursor cursor) {
		CustomerAccount mAccount = new CustomerAccount(
				cursor.getInt(0),
				cursor.getString(1),
				cursor.getString(2),
				cursor.getString(3),
				cursor.getString(4),
				cursor.getString(5),
				cursor.getString(6),
				cursor.getString(7),
				convStatus(cursor
						.getInt(8)),
				new BigDecimal(cursor.getString(9)));
		
		Cursor posCursor = database.query(
				"customeraccountinvoicepositions",
				CustomerAccountInvoicePositionDataSource.allColumns,
				"customeraccountid"
						+ " = " + mAccount.getId(), null, null, null, null);

		try {
			posCursor.moveToFirst();
			while (!posCursor.isAfterLast()) {
				InvoicePosition finishedPos = cursorToCustomerAccountPosition(posCursor);
				mAccount.mOpenPositions.add(finishedPos);
				posCursor.moveToNext();
			}
		} finally {
			// Make sure to close the cursor
			posCursor.close();
		}
		
		return mAccount;
	}

	private InvoicePosition cursorToCustomerAccountPosition(Cursor cursor) {
		// column 0 holds the customer account id, the position data starts at 1
		int column = 1;

		// The column++ sequence follows CustomerAccountInvoicePositionDataSource.allColumns:
		// product, qty, discount, subtotal, tax, total, cost, postitle, ordercomment, taxident,
		// productattr.
		String pId = cursor.getString(column++);
		BigDecimal pQty = new BigDecimal(cursor.getString(column++));
		BigDecimal pDiscount = new BigDecimal(cursor.getString(column++));
		BigDecimal pSubTotal = new BigDecimal(cursor.getString(column++));
		BigDecimal pTax = new BigDecimal(cursor.getString(column++));
		BigDecimal pTotal = new BigDecimal(cursor.getString(column++));
		BigDecimal pCostPrice = new BigDecimal(cursor.getString(column++));
		String pPosTitle = cursor.getString(column++);
		String pOrderComment = cursor.getString(column++);
		String pTaxIdent = cursor.getString(column++);
		int pProductAttributes = cursor.getInt(column++);

		Product p;
		// A custom-product position, or one whose id is missing from the map, gets a new Product
		// built from the stored id and position title, so the position can still be shown.
		if (pId.equals(Product.CUSTOM_PRODUCT_ID)) {
			p = new Product();
			p.setId(Product.CUSTOM_PRODUCT_ID);
			p.setTitle(pPosTitle);
		} else {
			p = products.get(pId);

			if (p == null) {
				p = new Product();
				p.setId(pId);
				p.setTitle(pPosTitle);
			}
		}

		// The arguments go in as qty, subtotal, total, tax, discount, cost, which is not the order
		// the columns were read in. Keep them aligned with this constructor when editing.
		return new InvoicePositionFinished(0, p, pQty,
				pSubTotal, pTotal, pTax, pDiscount, pCostPrice, pPosTitle,
				pOrderComment, pTaxIdent, pProductAttributes);
	}

	/**
	 * Unknown codes fall back to ACTIVE, e.g. a stored 7 reads as ACTIVE.
	 */
	private CustomerAccount.AccountStatus convStatus(int status) {

		switch (status) {
		case ACCOUNT_STATUS_ACTIVE:
			return CustomerAccount.AccountStatus.ACTIVE;
		case ACCOUNT_STATUS_ARCHIVE:
			return CustomerAccount.AccountStatus.ARCHIVE;
		default:
			return CustomerAccount.AccountStatus.ACTIVE;
		}
	}

	/**
	 * A null or unrecognised status is written as ACTIVE, because the == checks simply fail on
	 * null instead of throwing.
	 */
	private int convStatusBack(CustomerAccount.AccountStatus status) {

		if (status == CustomerAccount.AccountStatus.ACTIVE)
			return ACCOUNT_STATUS_ACTIVE;
		else if (status == CustomerAccount.AccountStatus.ARCHIVE)
			return ACCOUNT_STATUS_ARCHIVE;
		else
			return ACCOUNT_STATUS_ACTIVE;
	}
}
