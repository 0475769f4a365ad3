/*
 * Owns the schema of the invoices table in invoices.db. It creates the table at version 8 on a
 * fresh install and brings older files up to that version by adding the missing columns.
 * getInstance hands out one helper per process, and InvoiceDataSource opens its database through
 * it. The column name constants are shared with the data source, whose allColumns order decides
 * how rows are read.
 */
package at.garlavia.tshop.persist;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class InvoiceDatabaseHelper extends SQLiteOpenHelper {

	public static final String TABLE_INVOICES = "invoices";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_DATE = "date";
	public static final String COLUMN_CUSTOMER_NAME = "customer";
	public static final String COLUMN_CUSTOMER_ACCOUNT_ID = "customeraccountid";
	public static final String COLUMN_CUSTOMER_ADDR = "customerAddr";
	public static final String COLUMN_CUSTOMER_EMAIL = "customerEmail";
	public static final String COLUMN_CHECKOUT_TYPE = "checkoutType";
	public static final String COLUMN_CHECKOUT_STATUS = "invoiceStatus";
	public static final String COLUMN_CHECKOUT_GIVEN_CASH = "checkoutGivenCash";
	public static final String COLUMN_CHECKOUT_RETURNED_CASH = "checkoutReturnedCash";
	public static final String COLUMN_SYNC = "sync";
	public static final String COLUMN_HASH_CHECKSUM = "hash";
	public static final String COLUMN_TABLE_NAME = "tableName";
	public static final String COLUMN_USER = "user";

	private static final String DATABASE_NAME = "invoices.db";
	private static final int DATABASE_VERSION = 8;

	private static InvoiceDatabaseHelper mInstance = null;
	
	/**
	 * Creates the helper on the first call with the application context, so the long-lived
	 * instance keeps no reference to the caller's shorter-lived context; later calls return the
	 * same instance whatever context they pass.
	 */
	public static InvoiceDatabaseHelper getInstance(Context context)
	{
	   if (mInstance == null)
	   {
	       mInstance = new InvoiceDatabaseHelper(context.getApplicationContext());	       
	   }

	   return mInstance;
	}

	/**
	 * An integer primary key makes _id the row id, so the invoice numbers chosen by the caller are
	 * the rows' keys. A fresh install runs only this statement, and onUpgrade is not called.
	 */
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_INVOICES + "(" 
			+ COLUMN_ID + " integer primary key, "
			+ COLUMN_DATE + " long not null, "
			+ COLUMN_CUSTOMER_NAME + " text, "
			+ COLUMN_CUSTOMER_ADDR + " text, "
			+ COLUMN_CUSTOMER_EMAIL + " text, " 
			+ COLUMN_CHECKOUT_TYPE + " integer, "
			+ COLUMN_CHECKOUT_STATUS + " integer, " 
			+ COLUMN_CHECKOUT_GIVEN_CASH + " float, " 
			+ COLUMN_CHECKOUT_RETURNED_CASH + " float,"
			+ COLUMN_SYNC + " text,"
			+ COLUMN_HASH_CHECKSUM + " text, "
			+ COLUMN_TABLE_NAME + " text, "
			+ COLUMN_CUSTOMER_ACCOUNT_ID + " integer DEFAULT null,"
			+ COLUMN_USER + " text DEFAULT null"
			+ ");";

	private InvoiceDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * SQLiteOpenHelper calls this when the stored version is below 8. The blocks are cumulative: a
	 * file at version 5 runs the blocks for 6, 7 and 8, and in the last block the hash and table
	 * name columns already exist, so those two ALTERs fail and are only logged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(InvoiceDatabaseHelper.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion );
		if (oldVersion < 2) {
			addColumn(db, TABLE_INVOICES, COLUMN_CHECKOUT_TYPE, "integer DEFAULT 0");
			// Rows that predate these columns get these defaults, for example checkout status 10
			// and cash amounts of 0.0.
			addColumn(db, TABLE_INVOICES, COLUMN_CHECKOUT_STATUS, "integer DEFAULT 10");
			addColumn(db, TABLE_INVOICES, COLUMN_CHECKOUT_GIVEN_CASH, "float DEFAULT 0.0");
			addColumn(db, TABLE_INVOICES, COLUMN_CHECKOUT_RETURNED_CASH, "float DEFAULT 0.0");
		}
		if (oldVersion < 3) {
			addColumn(db, TABLE_INVOICES, COLUMN_SYNC, "text");
		}
		if (oldVersion < 4) {
			addColumn(db, TABLE_INVOICES, COLUMN_HASH_CHECKSUM, "text");
		}
		if (oldVersion < 5) {
			addColumn(db, TABLE_INVOICES, COLUMN_TABLE_NAME, "text");
		}
		if (oldVersion < 6) {
			addColumn(db, TABLE_INVOICES, COLUMN_CUSTOMER_ACCOUNT_ID, "integer DEFAULT null");
		}
		if (oldVersion < 7) {
			addColumn(db, TABLE_INVOICES, COLUMN_USER, "text DEFAULT null");
		}

		// re-add the later columns; addColumn ignores ones that already exist
		if (oldVersion < 8) {
			addColumn(db, TABLE_INVOICES, COLUMN_HASH_CHECKSUM, "text");
			addColumn(db, TABLE_INVOICES, COLUMN_TABLE_NAME, "text");
			addColumn(db, TABLE_INVOICES, COLUMN_CUSTOMER_ACCOUNT_ID, "integer DEFAULT null");
			addColumn(db, TABLE_INVOICES, COLUMN_USER, "text DEFAULT null");
		}
	}
	
	/**
	 * Swallows and logs the SQLException, so one failing ALTER does not stop the remaining upgrade
	 * steps; any error is treated the same way as a duplicate column.
	 */
	private void addColumn(SQLiteDatabase db, String tableName, 
							String columnName, String columnInfo) {
		try {
			db.execSQL("ALTER TABLE " + tableName + 
					" ADD COLUMN " + columnName + " " + columnInfo);
		}
		catch (SQLException ex) {
			Log.w(InvoiceDatabaseHelper.class.getName(), 
					"Column " + columnName + " already exists or error adding it: " +
					ex.getMessage());
		}
	}
}
