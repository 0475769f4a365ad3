/*
 * Defines the schema of the shared products.db file and hands out one helper for it. Every table
 * and column name the data sources use is a constant here, and the create statements are built
 * from them. onCreate builds all eight tables for a new file, while onUpgrade walks an older file
 * forward one version step at a time. When a new version is added, both paths must end with the
 * same tables. deleteAll empties only the product table.
 */
package at.garlavia.tshop.persist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Simple SQLite helper class for SQLite management
 * 
 */
public class ProductDatabaseHelper extends SQLiteOpenHelper {

	public static final String TABLE_STOCK = "stock";

	public static final String TABLE_PAYMENT_METHOD = "payment_method";
	
	public static final String TABLE_CUSTOMER_ACCOUNTS = "customeraccounts";

	public static final String TABLE_CUSTOMER_ACCOUNT_INVOICE_POSITIONS = "customeraccountinvoicepositions";
	
	public static final String TABLE_PRODUCTS = "products";

	public static final String TABLE_Z_REPORTS_COUNT_TABLE = "z_reports_count";

	public static final String TABLE_Z_REPORT_TABLE = "z_report";
	
	public static final String TABLE_USER = "user";
	
	public static final String COLUMN_USER_NAME = "name";
	
	public static final String COLUMN_USER_PWD = "pwd";
		
	public static final String COLUMN_USER_ROLE   = "role";

	public static final String COLUMN_USER_ISACTIVE   = "isactive";
	
	public static final String COLUMN_ID = "_id";
	
	public static final String COLUMN_DATE = "date";
	
	/**
	 * Stock column holding the product id; createStock writes product.getId() into it and
	 * cursorToStock looks the product up again by that value.
	 */
	public static final String COLUMN_PRODUCT = "productId";
	
	public static final String COLUMN_SUPPLIER = "supplier";
	
	public static final String COLUMN_QTY = "qty";
	
	/**
	 * Same string as COLUMN_COSTPRICE, so either constant names a column called costprice in
	 * whichever table it is used with.
	 */
	public static final String COLUMN_COST_PRICE = "costprice";
	
	public static final String COLUMN_METHOD_NAME = "method_name";
	
	public static final String COLUMN_METHOD_INTENT = "intent";
	
	public static final String COLUMN_METHOD_ENABLED = "enabled";
	
	public static final String COLUMN_TITLE = "title";
	
	public static final String COLUMN_DESCRIPTION = "description";
	
	public static final String COLUMN_PRICE = "price";
	
	public static final String COLUMN_TAX = "tax";
	
	public static final String COLUMN_DISCOUNT = "discount";

	public static final String COLUMN_STOCKQTY = "stockqty";
		
	public static final String COLUMN_COSTPRICE = "costprice";

	public static final String COLUMN_CATEGORY = "category";

	public static final String COLUMN_BARCODE = "barcode";

	public static final String COLUMN_ATTRIBUTE = "attr";

	public static final String COLUMN_IMAGE_NAME = "imagename";

	public static final String COLUMN_DAY = "day";

	public static final String COLUMN_COUNT = "count";

	public static final String COLUMN_ZREPORT_STR = "report";

	public static final String COLUMN_SHORTIDENTIFIER = "shortidentifier";
	
	public static final String COLUMN_FIRSTNAME = "firstname";
	
	public static final String COLUMN_LASTNAME = "lastname";
	
	public static final String COLUMN_TAXID = "taxid";
	
	public static final String COLUMN_ADDRESS = "address";
	
	public static final String COLUMN_PHONE = "phone";
	
	public static final String COLUMN_EMAIL = "email";
	
	public static final String COLUMN_STATUS = "status";
	
	public static final String COLUMN_BALANCE = "balance";

	/**
	 * Constants from here down to COLUMN_POS_ORDER_COMMENT belong to the invoice positions table;
	 * COLUMN_POS_QTY, COLUMN_POS_DISCOUNT and COLUMN_POS_TAX repeat the strings of COLUMN_QTY,
	 * COLUMN_DISCOUNT and COLUMN_TAX.
	 */
	public static final String COLUMN_POS_CUSTOMER_ACCOUNT_ID = "customeraccountid";
	
	public static final String COLUMN_POS_PRODUCT_ID = "product";
	
	public static final String COLUMN_POS_PRODUCT_ATTRIBUTE = "productattr";
	
	public static final String COLUMN_POS_QTY = "qty";
	
	public static final String COLUMN_POS_DISCOUNT = "discount";
	
	public static final String COLUMN_POS_SUBTOTAL = "subtotal";
	
	public static final String COLUMN_POS_TAX = "tax";
	
	public static final String COLUMN_POS_TOTAL = "total";
	
	public static final String COLUMN_POS_COSTPRICE = "cost";
	
	public static final String COLUMN_POS_TAX_IDENT = "taxident";
	
	public static final String COLUMN_POS_TITLE = "postitle";
	
	public static final String COLUMN_POS_ORDER_COMMENT = "ordercomment";
	
	// Database name
	private static final String DATABASE_NAME = "products.db";
	// Database version
	private static final int DATABASE_VERSION = 12;
	
	/**
	 * Created on the first getInstance call and kept for the life of the process, so every data
	 * source shares one helper and one open database.
	 */
	private static ProductDatabaseHelper mInstance = null;

	/**
	 * Builds the helper with the application context rather than the caller's, so keeping it in a
	 * static field does not keep an Activity alive.
	 */
	public static ProductDatabaseHelper getInstance(Context ctx) {

		if (mInstance == null) {
			mInstance = new ProductDatabaseHelper(ctx.getApplicationContext());
		}
		return mInstance;
	}

	// Database creation sql statement
	private static final String DATABASE_CREATE_USER_TABLE = 
				"create table " 
						+ TABLE_USER 
						+ "("  + COLUMN_ID + " integer primary key autoincrement, "
						+ COLUMN_USER_NAME  + " text not null, "
						+ COLUMN_USER_PWD  + " text not null, "
						+ COLUMN_USER_ROLE  + " integer not null DEFAULT 0,"
						+ COLUMN_USER_ISACTIVE  + " integer not null DEFAULT 0);";
	
	/**
	 * Product ids have no autoincrement and are supplied by the caller; barcode, attr and
	 * imagename are the columns that later upgrade steps add to older files.
	 */
	private static final String DATABASE_CREATE_PRODUCTS_TABLE = 
				"create table " 
						+ TABLE_PRODUCTS 
						+ "("  + COLUMN_ID + " long primary key, "
						+ COLUMN_TITLE  + " text not null, "
						+ COLUMN_DESCRIPTION  + " text, "
						+ COLUMN_PRICE  + " float, "
						+ COLUMN_COSTPRICE  + " float, "
						+ COLUMN_TAX  + " integer, "
						+ COLUMN_DISCOUNT  + " integer, "
						+ COLUMN_STOCKQTY  + " float, "
						+ COLUMN_CATEGORY  + " text, "
						+ COLUMN_BARCODE  + " text, "
						+ COLUMN_ATTRIBUTE  + " integer, "
						+ COLUMN_IMAGE_NAME  + " text); ";

	/**
	 * Date, quantity and cost price are text here; StockDataSource writes a formatted timestamp
	 * and BigDecimal strings and parses them back.
	 */
	private static final String DATABASE_CREATE_STOCK_TABLE = 
				"create table " 
						+ TABLE_STOCK 
						+ "("  + COLUMN_ID + " integer primary key autoincrement, "
						+ COLUMN_DATE  + " text not null, "
						+ COLUMN_PRODUCT  + " text not null, "
						+ COLUMN_SUPPLIER  + " text, "
						+ COLUMN_QTY  + " text not null, "
						+ COLUMN_COST_PRICE  + " text not null);";

	private static final String DATABASE_CREATE_PAYMENT_METHOD_TABLE = 
			"create table " 
					+ TABLE_PAYMENT_METHOD 
					+ "("  + COLUMN_ID + " integer primary key autoincrement, "
					+ COLUMN_METHOD_NAME  + " text not null, "
					+ COLUMN_METHOD_INTENT  + " text not null, "
					+ COLUMN_METHOD_ENABLED  + " integer not null DEFAULT 1);";

	
	private static final String DATABASE_CREATE_CUSTOMER_ACCOUNTS_TABLE = 
			"create table " 
					+ TABLE_CUSTOMER_ACCOUNTS 
					+ "(" + COLUMN_ID + " integer primary key, "
					+ COLUMN_FIRSTNAME + " text, "
					+ COLUMN_LASTNAME + " text, "
					+ COLUMN_SHORTIDENTIFIER + " text, "
					+ COLUMN_ADDRESS + " text, "
					+ COLUMN_PHONE + " text, "
					+ COLUMN_EMAIL + " text, "
					+ COLUMN_TAXID + " text, "
					+ COLUMN_STATUS + " text, "
					+ COLUMN_BALANCE + " text" + " );";	

	/**
	 * Positions refer to an account and a product by id only; no foreign keys are declared, so
	 * deleting an account leaves its positions in place.
	 */
	private static final String DATABASE_CREATE_CUSTOMER_ACCOUNT_POSITIONS_TABLE = 
			"create table " 
					+ TABLE_CUSTOMER_ACCOUNT_INVOICE_POSITIONS 
					+ "("  + COLUMN_ID + " integer primary key autoincrement, "
					+ COLUMN_POS_CUSTOMER_ACCOUNT_ID  + " long not null, "
					+ COLUMN_POS_PRODUCT_ID  + " long not null, "
					+ COLUMN_POS_QTY  + " text not null, "
					+ COLUMN_POS_DISCOUNT  + " text, "
					+ COLUMN_POS_SUBTOTAL  + " text, "
					+ COLUMN_POS_TAX  + " text, "
					+ COLUMN_POS_TOTAL  + " text, "
					+ COLUMN_POS_COSTPRICE  + " text not null DEFAULT '0', "
					+ COLUMN_POS_TITLE  + " text, "
					+ COLUMN_POS_ORDER_COMMENT  + " text, "
					+ COLUMN_POS_TAX_IDENT  + " text not null DEFAULT '',"
					+ COLUMN_POS_PRODUCT_ATTRIBUTE + " integer not null DEFAULT '0');";

	private static final String DATABASE_CREATE_TABLE_Z_REPORT_TABLE ="create table " 
					+ TABLE_Z_REPORT_TABLE 
					+ "("  + COLUMN_ID + " integer primary key, "
					+ COLUMN_ZREPORT_STR + " text);";

	/**
	 * Keyed by the day string, so there is at most one row per day; count is 0 for a row inserted
	 * without a value for it.
	 */
	private static final String DATABASE_CREATE_TABLE_Z_REPORTS_COUNT_TABLE ="create table " 
					+ TABLE_Z_REPORTS_COUNT_TABLE
					+ "("  + COLUMN_DAY + " text primary key not null, "
					+ COLUMN_COUNT + " integer not null DEFAULT 0);";

	/**
	 * Private so instances come only from getInstance; SQLiteOpenHelper compares the version
	 * passed here with the file's to choose onCreate or onUpgrade.
	 */
	private ProductDatabaseHelper(Context context) {
		super(context, DATABASE_NAME,null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Runs only for a file that does not exist yet, and each statement uses the current column
		// lists.
		database.execSQL(DATABASE_CREATE_PRODUCTS_TABLE);
		database.execSQL(DATABASE_CREATE_STOCK_TABLE);
		database.execSQL(DATABASE_CREATE_PAYMENT_METHOD_TABLE);
		database.execSQL(DATABASE_CREATE_TABLE_Z_REPORTS_COUNT_TABLE);
		database.execSQL(DATABASE_CREATE_TABLE_Z_REPORT_TABLE);
		database.execSQL(DATABASE_CREATE_CUSTOMER_ACCOUNTS_TABLE);
		database.execSQL(DATABASE_CREATE_CUSTOMER_ACCOUNT_POSITIONS_TABLE);
		database.execSQL(DATABASE_CREATE_USER_TABLE);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(ProductDatabaseHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");

		// Steps are cumulative: a file at version 3 runs every block from here to the version 12
		// one, in order. Existing products get their _id copied into the new barcode column, so a
		// product with _id 42 gets barcode '42'.
		if (oldVersion < 4) {
			db.execSQL("ALTER TABLE "+TABLE_PRODUCTS+" ADD "+COLUMN_BARCODE+" text");
			db.execSQL("UPDATE "+TABLE_PRODUCTS+" SET "+COLUMN_BARCODE+"="+COLUMN_ID);
		}
		
		if (oldVersion < 5)
		{
			db.execSQL("ALTER TABLE "+TABLE_PRODUCTS+" ADD "+COLUMN_ATTRIBUTE+" integer");
		}

		// Steps that create tables use plain create table, so each assumes its table is not in the
		// file yet; an existing table makes execSQL throw and ends the upgrade there.
		if (oldVersion < 6)
		{
			db.execSQL(DATABASE_CREATE_STOCK_TABLE);
			db.execSQL(DATABASE_CREATE_PAYMENT_METHOD_TABLE);
		}

		if (oldVersion < 7)
		{
			db.execSQL("ALTER TABLE "+TABLE_PRODUCTS+" ADD "+COLUMN_IMAGE_NAME+" text");
		}

		if (oldVersion < 8)
		{
			db.execSQL(DATABASE_CREATE_TABLE_Z_REPORTS_COUNT_TABLE);
		}

		if (oldVersion < 9)
		{
			db.execSQL(DATABASE_CREATE_TABLE_Z_REPORT_TABLE);
		}
		
		if (oldVersion < 10)
		{
			try
			{
			// The payment method table created in the version 6 step already has the enabled
			// column, so for a file older than version 6 this alter fails; catching the
			// SQLiteException lets the later steps still run.
			db.execSQL("ALTER TABLE "+TABLE_PAYMENT_METHOD+" ADD "+COLUMN_METHOD_ENABLED+" integer not null DEFAULT '1'");
			}
			catch (SQLiteException e)
			{
				
			}
		}
		
		if (oldVersion < 11)
		{
			db.execSQL(DATABASE_CREATE_CUSTOMER_ACCOUNTS_TABLE);
			db.execSQL(DATABASE_CREATE_CUSTOMER_ACCOUNT_POSITIONS_TABLE);
		}

		if (oldVersion < 12)
		{
			db.execSQL(DATABASE_CREATE_USER_TABLE);
		}		

	}
	
	/**
	 * Drops and recreates only the product table, losing every product row; stock and invoice rows
	 * that name product ids stay, and the caller must pass a writable database.
	 */
	public void deleteAll(SQLiteDatabase database)
	{
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_PRODUCTS);
		database.execSQL(DATABASE_CREATE_PRODUCTS_TABLE);
	}

}
