/*
 * Creates and opens taxes.db, with its single taxes table, through one shared helper.
 */
package at.garlavia.tshop.persist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Simple SQLite helper class for SQLite management
 * 
 */
public class TaxDatabaseHelper extends SQLiteOpenHelper {

	public static final String TABLE_TAXES = "taxes";

	public static final String COLUMN_ID = "_id";

	public static final String COLUMN_NAME = "name";
	
	public static final String COLUMN_PERCENT = "percent";
	
	// Database name
	private static final String DATABASE_NAME = "taxes.db";
	// Database version
	private static final int DATABASE_VERSION = 1;
	
	private static TaxDatabaseHelper mInstance = null;

	/**
	 * Builds the helper lazily around the application context, and all TaxDataSource instances
	 * share it.
	 */
	public static TaxDatabaseHelper getInstance(Context ctx) {

		if (mInstance == null) {
			mInstance = new TaxDatabaseHelper(ctx.getApplicationContext());
		}
		return mInstance;
	}

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table if not exists "
			+ TABLE_TAXES + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_NAME
			+ " text not null, " + COLUMN_PERCENT + " float not null);";

	private TaxDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TaxDatabaseHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");

		// The create statement skips an existing table, so an upgrade keeps the current table and
		// its data as they are.
		onCreate(db);
	}

}
