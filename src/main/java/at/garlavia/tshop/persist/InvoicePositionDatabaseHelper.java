/*
 * Owns the schema of the invoicepositions table in its own file, invoicepositions.db, separate
 * from invoices.db. onCreate builds the version 7 table, and onUpgrade adds the columns that an
 * older file lacks. getInstance hands one shared helper to InvoicePositionDataSource.
 */
package at.garlavia.tshop.persist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class InvoicePositionDatabaseHelper extends SQLiteOpenHelper {

	public static final String TABLE_INVOICE_POSITIONS = "invoicepositions";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_INVOICE_ID = "invoice";
	public static final String COLUMN_PRODUCT_ID = "product";
	public static final String COLUMN_QTY = "qty";
	public static final String COLUMN_DISCOUNT = "discount";
	public static final String COLUMN_SUBTOTAL = "subtotal";
	public static final String COLUMN_TAX = "tax";
	public static final String COLUMN_TOTAL = "total";
	public static final String COLUMN_COSTPRICE = "cost";
	public static final String COLUMN_POS_TITLE = "postitle";
	public static final String COLUMN_ORDER_COMMENT = "ordercomment";
	public static final String COLUMN_TAX_IDENT = "taxident";
	public static final String COLUMN_PRODUCT_ATTRIBUTE = "productattr";

	public static final String TABLE_INVOICE_ID_IDX = TABLE_INVOICE_POSITIONS
			+ "_idx";

	private static final String DATABASE_NAME = "invoicepositions.db";
	private static final int DATABASE_VERSION = 7;
	
	
	private static InvoicePositionDatabaseHelper mInstance = null;
	
	/**
	 * Lazily creates the single helper with the application context; the context passed in later
	 * calls is ignored.
	 */
	public static InvoicePositionDatabaseHelper getInstance(Context context)
	{
	   if (mInstance == null)
	   {
	       mInstance = new InvoicePositionDatabaseHelper(context.getApplicationContext());	       
	   }

	   return mInstance;
	}

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_INVOICE_POSITIONS + "(" 
			+ COLUMN_ID + " integer primary key autoincrement, "
			+ COLUMN_INVOICE_ID + " long not null, "
			+ COLUMN_PRODUCT_ID + " long not null, "
			+ COLUMN_QTY + " float not null, " 
			+ COLUMN_DISCOUNT + " float, "
			+ COLUMN_SUBTOTAL + " float, " 
			+ COLUMN_TAX + " float, " 
			+ COLUMN_TOTAL + " float, " 
			+ COLUMN_COSTPRICE + " text not null DEFAULT '0', " 
			+ COLUMN_POS_TITLE + " text, "
			+ COLUMN_ORDER_COMMENT + " text, "
			+ COLUMN_TAX_IDENT + " text not null DEFAULT '',"
			+ COLUMN_PRODUCT_ATTRIBUTE + " integer not null DEFAULT '0'"
			+ ");";

	private InvoicePositionDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * Unlike the invoice helper, each ALTER runs unguarded: an error propagates, SQLiteOpenHelper
	 * rolls back its upgrade transaction and the stored version stays unchanged, so the upgrade is
	 * tried again on the next open.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 3) {
			// SQLite only adds a NOT NULL column when a non-null default is given, which is why
			// cost price here and product attribute below come with DEFAULT '0'.
			db.execSQL("ALTER TABLE " + TABLE_INVOICE_POSITIONS + " ADD " + COLUMN_COSTPRICE + " text not null DEFAULT '0'");
		}
		
		// The steps are cumulative: a database at version 4 runs the blocks for 5, 6 and 7.
		if (oldVersion < 4) {
			db.execSQL("ALTER TABLE " + TABLE_INVOICE_POSITIONS + " ADD " + COLUMN_POS_TITLE + " text DEFAULT ''");			
		}

		if (oldVersion < 5) {
			db.execSQL("ALTER TABLE " + TABLE_INVOICE_POSITIONS + " ADD " + COLUMN_ORDER_COMMENT + " text DEFAULT ''");			
		}
		
		if (oldVersion < 6) {
			db.execSQL("ALTER TABLE " + TABLE_INVOICE_POSITIONS + " ADD " + COLUMN_TAX_IDENT + " text DEFAULT ''");
		}

		if (oldVersion < 7) {
			// The text default '0' ends up as the integer 0 because of the column's integer
			// affinity, which is the value cursorToInvoicePosition reads with getInt.
			db.execSQL("ALTER TABLE " + TABLE_INVOICE_POSITIONS + " ADD " + COLUMN_PRODUCT_ATTRIBUTE + " integer not null DEFAULT '0'");
		}

	}
}
