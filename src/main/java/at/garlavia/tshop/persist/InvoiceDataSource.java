/*
 * Reads and writes invoice rows in the invoices table through the shared InvoiceDatabaseHelper,
 * and turns each row into an Invoice whose positions are fetched from the separate positions
 * database. open() must run before any other call, because it obtains the writable database and
 * the InvoicePositionDataSource from Model that cursorToInvoice uses for every loaded invoice.
 * Every read goes through cursorToInvoice, which depends on the column order in allColumns. The
 * transaction methods cover invoices.db only; position writes go through their own database.
 */
package at.garlavia.tshop.persist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import at.garlavia.tshop.model.Customer;
import at.garlavia.tshop.model.CustomerAccount;
import at.garlavia.tshop.model.CustomerAccounts;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePosition;
import at.garlavia.tshop.model.Model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class InvoiceDataSource {

	// Database fields
	private SQLiteDatabase database;
	private InvoiceDatabaseHelper dbHelper;
	/**
	 * Set in open() from Model; used to load the positions of every invoice read and to wipe all
	 * positions in clearAllInvoices.
	 */
	private InvoicePositionDataSource positionsDB;
	/**
	 * Order matters: cursorToInvoice reads columns by index 0 to 13 in exactly this sequence, so a
	 * new column must be appended here and read at the matching index.
	 */
	private String[] allColumns = { 
			InvoiceDatabaseHelper.COLUMN_ID, 
			InvoiceDatabaseHelper.COLUMN_DATE,
			InvoiceDatabaseHelper.COLUMN_CUSTOMER_NAME,
			InvoiceDatabaseHelper.COLUMN_CUSTOMER_ADDR,
			InvoiceDatabaseHelper.COLUMN_CUSTOMER_EMAIL,
			InvoiceDatabaseHelper.COLUMN_CHECKOUT_TYPE,
			InvoiceDatabaseHelper.COLUMN_CHECKOUT_STATUS,
			InvoiceDatabaseHelper.COLUMN_CHECKOUT_GIVEN_CASH,
			InvoiceDatabaseHelper.COLUMN_CHECKOUT_RETURNED_CASH,
			InvoiceDatabaseHelper.COLUMN_SYNC,
			InvoiceDatabaseHelper.COLUMN_HASH_CHECKSUM,
			InvoiceDatabaseHelper.COLUMN_TABLE_NAME,
			InvoiceDatabaseHelper.COLUMN_CUSTOMER_ACCOUNT_ID,
			InvoiceDatabaseHelper.COLUMN_USER
	};

	public InvoiceDataSource(Context context) {
		dbHelper = InvoiceDatabaseHelper.getInstance(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
		positionsDB = Model.getInstance().getInvoicePositionDatabase();
	}

	/**
	 * Closes the helper that getInstance hands to every caller, so this closes the database object
	 * that all users of that helper hold; positionsDB is not closed here.
	 */
	public void close() {
		dbHelper.close();
	}
	
	/**
	 * Reports false before open() has run, while database is still null.
	 */
	public boolean isOpen() {
		if (database != null) {
			return database.isOpen();
		} else {
			return false;
		}
	}

	/**
	 * Standard Android pairing: do the writes, call setTransactionSuccessful, then call
	 * endTransaction in a finally block; endTransaction without the success mark rolls the writes
	 * back.
	 */
	public void beginTransaction() {
		database.beginTransaction();
	}
	
	public void setTransactionSuccessful() {
		try {
			database.setTransactionSuccessful();
		}
		catch (SQLException ex) {
			// ignore for now
		}
	}

	public void endTransaction() {
		try {
			database.endTransaction();
		}
		catch (SQLException ex) {
			// a failed commit must reach the caller, the writes are not stored
			throw ex;
		}
	}
	
	/**
	 * Stores a new invoice under the caller's invoice number, which is the table's integer primary
	 * key, so a number already in use makes insertOrThrow throw an SQLException. The sync flag
	 * always starts as the text "false", and a null account leaves its column at its null default.
	 * The row is then read back so the returned Invoice carries the stored values and any
	 * positions already saved under that number.
	 */
	public Invoice createInvoice(long invoiceNr, Date datetime,
			String tableName, String customerName, String customerAddr,
			String customerEmail, CustomerAccount ca, int checkoutType, int invoiceStatus,
			String checkoutGivenCash, String checkoutReturnedCash,
			String checksumHash, String userName) {
		ContentValues values = new ContentValues();
		values.put(InvoiceDatabaseHelper.COLUMN_ID, invoiceNr);
		// Stored as milliseconds since the epoch; cursorToInvoice rebuilds the Date from that
		// value.
		values.put(InvoiceDatabaseHelper.COLUMN_DATE, datetime.getTime());
		values.put(InvoiceDatabaseHelper.COLUMN_CUSTOMER_NAME, customerName);
		values.put(InvoiceDatabaseHelper.COLUMN_CUSTOMER_ADDR, customerAddr);
		values.put(InvoiceDatabaseHelper.COLUMN_CUSTOMER_EMAIL, customerEmail);
		values.put(InvoiceDatabaseHelper.COLUMN_CHECKOUT_TYPE, checkoutType);
		values.put(InvoiceDatabaseHelper.COLUMN_CHECKOUT_STATUS,
				invoiceStatus);
		values.put(InvoiceDatabaseHelper.COLUMN_CHECKOUT_GIVEN_CASH,
				checkoutGivenCash);
		values.put(InvoiceDatabaseHelper.COLUMN_CHECKOUT_RETURNED_CASH,
				checkoutReturnedCash);
		values.put(InvoiceDatabaseHelper.COLUMN_SYNC,
				Boolean.toString(false));
		values.put(InvoiceDatabaseHelper.COLUMN_HASH_CHECKSUM, checksumHash);
		values.put(InvoiceDatabaseHelper.COLUMN_TABLE_NAME, tableName);
		if (ca != null) {
			values.put(InvoiceDatabaseHelper.COLUMN_CUSTOMER_ACCOUNT_ID, ca.getId());
		}
		values.put(InvoiceDatabaseHelper.COLUMN_USER, userName);

		database.insertOrThrow(InvoiceDatabaseHelper.TABLE_INVOICES, null,
				values);
		Cursor cursor = database.query(InvoiceDatabaseHelper.TABLE_INVOICES,
				allColumns, InvoiceDatabaseHelper.COLUMN_ID + " = " + invoiceNr,
				null, null, null, null);

		try {
			cursor.moveToFirst();
			return cursorToInvoice(cursor);
		} finally {
			cursor.close();
		}
	}

	/**
	 * Removes only the invoice row; its positions live in invoicepositions.db and stay there until
	 * deleteInvoicePositions runs for the same number.
	 */
	public void deleteInvoice(Invoice invoice) {
		long id = invoice.getInvoiceNr();
		database.delete(InvoiceDatabaseHelper.TABLE_INVOICES,
				InvoiceDatabaseHelper.COLUMN_ID + " = " + id, null);
	}

	/**
	 * Returns null when no row has that number.
	 */
	public Invoice loadInvoice(long id) {
		Cursor cursor = database.query(InvoiceDatabaseHelper.TABLE_INVOICES, allColumns,
				InvoiceDatabaseHelper.COLUMN_ID + " = " + id, null, null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			} else {
				return cursorToInvoice(cursor);
			} 
		} finally {
			cursor.close();
		}
	}

	/**
	 * Each invoice triggers its own positions query in cursorToInvoice, so the cost grows with the
	 * number of rows.
	 */
	public List<Invoice> getAllInvoices() {
		List<Invoice> invoices = new ArrayList<Invoice>();

		Cursor cursor = database.query(InvoiceDatabaseHelper.TABLE_INVOICES,
				allColumns, null, null, null, null, null);

		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Invoice invoice = cursorToInvoice(cursor);
				invoices.add(invoice);
				cursor.moveToNext();
			}
		} finally {
			cursor.close();
		}
		return invoices;
	}

	/**
	 * Pages through invoices, highest number first. The limit string uses SQLite's "offset, count"
	 * form: offset 20 and pageSize 10 give "20, 10", which skips the 20 highest numbers and
	 * returns at most the next 10; past the end the list is empty.
	 */
	public List<Invoice> getNextInvoices(int pageSize, int offset) {
		List<Invoice> invoices = new ArrayList<Invoice>();

		Cursor cursor = database.query(InvoiceDatabaseHelper.TABLE_INVOICES,
				allColumns, null, null, null, null, InvoiceDatabaseHelper.COLUMN_ID
						+ " DESC", offset + ", " + pageSize);

		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Invoice invoice = cursorToInvoice(cursor);
				invoices.add(invoice);
				cursor.moveToNext();
			}
		} finally {
			cursor.close();
		}
		return invoices;
	}

	/**
	 * Matches rows whose sync text equals "false", the text createInvoice writes and updateInvoice
	 * writes while isSync() is false.
	 */
	public List<Invoice> getSyncInvoices() {
		List<Invoice> invoices = new ArrayList<Invoice>();

		Cursor cursor = database.query(InvoiceDatabaseHelper.TABLE_INVOICES,
				allColumns, InvoiceDatabaseHelper.COLUMN_SYNC + " = '" + false + "'",
				null, null, null, null, null);

		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Invoice invoice = cursorToInvoice(cursor);
				invoices.add(invoice);
				cursor.moveToNext();
			}
		} finally {
			cursor.close();
		}
		return invoices;
	}
	
	/**
	 * Builds two numeric bounds and relies on invoice numbers that start with the date as a
	 * four-digit year, a two-digit month and a two-digit day, followed by seven more digits. The
	 * lower bound is dayFrom's digits plus seven zeros. The exclusive upper bound uses dayTo's day
	 * plus one, so every invoice of dayTo is included.
	 */
	public List<Invoice> getNextInvoicesBetween(Calendar dayFrom, Calendar dayTo,
			int pageSize, int offset) {
		List<Invoice> invoices = new ArrayList<Invoice>();

		String from = String.format(Locale.US, "%04d", dayFrom.get(Calendar.YEAR));
		// Calendar.MONTH counts from zero, so the plus one makes the first month "01".
		from += String.format(Locale.US, "%02d", dayFrom.get(Calendar.MONTH) + 1);
		from += String.format(Locale.US, "%02d", dayFrom.get(Calendar.DAY_OF_MONTH));
		from += "0000000";
		
		String to = String.format(Locale.US, "%04d", dayTo.get(Calendar.YEAR));
		to += String.format(Locale.US, "%02d", dayTo.get(Calendar.MONTH) + 1);
		// On the last day of a month this yields a day such as 32; as a number that bound still
		// lies above every invoice of that month and below the first day of the next.
		to += String.format(Locale.US, "%02d", dayTo.get(Calendar.DAY_OF_MONTH) + 1);
		to += "0000000";

		String selectWhere = InvoiceDatabaseHelper.COLUMN_ID +
				" >= " + from + " and " + 
				InvoiceDatabaseHelper.COLUMN_ID +
				" < " + to; 

		Cursor cursor = database.query(InvoiceDatabaseHelper.TABLE_INVOICES,
				allColumns, selectWhere, null, null, null, InvoiceDatabaseHelper.COLUMN_ID
						+ " DESC", offset + ", " + pageSize);

		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Invoice invoice = cursorToInvoice(cursor);
				invoices.add(invoice);
				cursor.moveToNext();
			}
		} finally {
			cursor.close();
		}
		return invoices;
	}

	/**
	 * Maps one cursor row to an Invoice by index, following allColumns. The cash columns have
	 * float type, so SQLite stores the text that createInvoice writes as a real number and
	 * getString returns its numeric text: "10.00" comes back as "10.0". Sync is parsed with
	 * Boolean.parseBoolean, so anything other than "true", ignoring case, reads as false.
	 * Positions come from positionsDB for the same invoice number, so that source must be open.
	 */
	private Invoice cursorToInvoice(Cursor cursor) {
		Invoice invoice = new Invoice();
		invoice.setInvoiceNr(cursor.getLong(0));
		invoice.setDate(new Date(cursor.getLong(1)));
		invoice.setCustomer(new Customer(cursor.getString(2), cursor
				.getString(3), cursor.getString(4)));
		invoice.setCheckoutType(cursor.getInt(5));
		invoice.setCheckoutStatus(cursor.getInt(6));
		invoice.setGivenCash(new BigDecimal(cursor.getString(7)));
		invoice.setReturnedCash(new BigDecimal(cursor.getString(8)));
		invoice.setSync(Boolean.parseBoolean(cursor.getString(9)));
		invoice.setPersistedChecksumHash(cursor.getString(10));
		invoice.setTableName(cursor.getString(11));
		invoice.setCustomerAccount(CustomerAccounts.ITEM_MAP.get(cursor.getInt(12)));
		invoice.setUserName(cursor.getString(13));

		List<InvoicePosition> positions = positionsDB
				.getAllInvoicePositions(invoice.getInvoiceNr());
		for (int i = 0; i < positions.size(); i++) {
			invoice.getPositions().add(positions.get(i));
		}

		return invoice;
	}

	/**
	 * Writes back the columns up to sync; hash, table name, customer account and user are not in
	 * the update and keep their stored values. Customer, date and both cash amounts must be
	 * non-null because methods are called on them. If no row has that number, nothing changes.
	 */
	public void updateInvoice(Invoice invoice) {
		long id = invoice.getInvoiceNr();

		ContentValues values = new ContentValues();
		values.put(InvoiceDatabaseHelper.COLUMN_ID, id);
		values.put(InvoiceDatabaseHelper.COLUMN_DATE, invoice.getDate().getTime());
		values.put(InvoiceDatabaseHelper.COLUMN_CUSTOMER_NAME, invoice.getCustomer()
				.getName());
		values.put(InvoiceDatabaseHelper.COLUMN_CUSTOMER_ADDR, invoice.getCustomer()
				.getAddress());
		values.put(InvoiceDatabaseHelper.COLUMN_CUSTOMER_EMAIL, invoice.getCustomer()
				.getEmail());
		values.put(InvoiceDatabaseHelper.COLUMN_CHECKOUT_TYPE,
				invoice.getCheckoutType());
		values.put(InvoiceDatabaseHelper.COLUMN_CHECKOUT_STATUS,
				invoice.getCheckoutStatus());
		values.put(InvoiceDatabaseHelper.COLUMN_CHECKOUT_GIVEN_CASH, invoice
				.getGivenCash().toString());
		values.put(InvoiceDatabaseHelper.COLUMN_CHECKOUT_RETURNED_CASH, invoice
				.getReturnedCash().toString());
		values.put(InvoiceDatabaseHelper.COLUMN_SYNC, Boolean.toString(invoice.isSync()));

		database.update(InvoiceDatabaseHelper.TABLE_INVOICES, values,
				InvoiceDatabaseHelper.COLUMN_ID + " = " + id, null);
	}

	/**
	 * Empties both tables. They sit in separate database files, so a transaction begun on this
	 * source does not cover the positions delete.
	 */
	public void clearAllInvoices() {
		database.delete(InvoiceDatabaseHelper.TABLE_INVOICES, null, null);
		positionsDB.deleteAllPositions();
	}

}
