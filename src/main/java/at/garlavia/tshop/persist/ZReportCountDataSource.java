/*
 * Issues running Z report numbers that start again at 1 for each calendar day. The z_reports_count
 * table keeps one row per day string, holding the last number given out that day. Each call to
 * getNextZReportNumber reads that row, increments it and writes it back. open() must be called
 * before use.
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

import java.text.SimpleDateFormat;
import java.util.Date;

public class ZReportCountDataSource {
	// Database fields
	private SQLiteDatabase database;
	private ProductDatabaseHelper dbHelper;
	private String[] allColumns = { "day", "count" };

	public ZReportCountDataSource(Context context) {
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
	 * Returns 0 on any database failure, so callers can tell a failure from a real number, which
	 * is never below 1.
	 */
	public int getNextZReportNumber(Context context, Date currentDay) {
		int result = 1;
		Cursor cursor = null;
		try {
			cursor = database.query("z_reports_count", allColumns,
					"day = '" + dayString(currentDay) + "'", null, null, null, null);
			if (cursor.moveToFirst()) {
				String day = cursor.getString(0);
				// Example: if the stored count is 3, result becomes 4, the row is updated to 4 and
				// 4 is returned.
				result = cursor.getInt(1);
				result++;
				ContentValues values = new ContentValues();
				values.put("day", day);
				values.put("count", result);
				database.update("z_reports_count", values,
						"day = '" + day + "'", null);
			} else {
				// The first call for a day inserts count 1 and returns the initial result of 1.
				ContentValues values = new ContentValues();
				values.put("day", dayString(currentDay));
				values.put("count", 1);
				database.insertOrThrow("z_reports_count", null, values);
			}
			return result;
		} catch (SQLiteFullException e) {
			// A toast is shown only when a context was passed; with null the failure is silent
			// apart from the 0 return.
			if (context != null) {
				Toast.makeText(context, "Device memory or database full!", Toast.LENGTH_LONG).show();
			}
			return 0;
		} catch (SQLException e) {
			Monitoring.getInstance().logExceptionFile(e);
			return 0;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	private String dayString(Date currentDay) {
		// The formatter uses the default locale and time zone, so the day boundary follows the
		// device settings.
		return new SimpleDateFormat("yyyy-MM-dd").format(currentDay);
	}
}
