/*
 * Keeps a single Z report text in the z_report table, always under _id 1. saveZReport overwrites
 * it, getZReport reads it back, and open() must be called before either.
 */
package at.garlavia.tshop.persist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ZReportDataSource {

	// Database fields
	private SQLiteDatabase database;
	private ProductDatabaseHelper dbHelper;
	private String[] allColumns = { "_id", "report" };

	public ZReportDataSource(Context context) {
		dbHelper = ProductDatabaseHelper.getInstance(context);
	}

	public void open() {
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

	public String getZReport() {
		// An empty string is returned when no report has been saved yet.
		String result = "";
		Cursor cursor = database.query("z_report", allColumns,
				"_id = 1", null, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				result = cursor.getString(1);
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	public void saveZReport(String zReport) {
		ContentValues values = new ContentValues();
		values.put("_id", 1);
		values.put("report", zReport);
		// CONFLICT_REPLACE with the fixed id 1 makes every save replace the previous report, so
		// the table never holds more than one row.
		database.insertWithOnConflict("z_report", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
