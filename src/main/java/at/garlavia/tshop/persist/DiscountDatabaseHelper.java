/*
 * SQLiteOpenHelper for discounts.db, which holds a single discounts table. getInstance lazily
 * creates one helper on the application context and returns it on later calls. onUpgrade only
 * reruns the create statement, which leaves an existing table and its rows as they are.
 */
package at.garlavia.tshop.persist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DiscountDatabaseHelper extends SQLiteOpenHelper {

	public static final String TABLE_DISCOUNTS = "discounts";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_PERCENT = "percent";

	private static final String DATABASE_NAME = "discounts.db";
	/**
	 * Raising this number makes onUpgrade run the next time the database is opened.
	 */
	private static final int DATABASE_VERSION = 1;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table if not exists "
			+ TABLE_DISCOUNTS + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " +
			COLUMN_NAME + " text not null, " +
			COLUMN_PERCENT + " float not null" +
			");";

	private static DiscountDatabaseHelper mInstance = null;

	/**
	 * The application context is used so the single instance does not hold on to the Context
	 * passed in by a caller.
	 */
	public static DiscountDatabaseHelper getInstance(Context ctx) {

		if (mInstance == null) {
			mInstance = new DiscountDatabaseHelper(ctx.getApplicationContext());
		}
		return mInstance;
	}

	private DiscountDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(DiscountDatabaseHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		onCreate(db);
	}

}
