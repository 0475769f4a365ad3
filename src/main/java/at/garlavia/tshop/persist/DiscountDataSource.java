/*
 * Creates, reads, updates and deletes discounts in the table defined by DiscountDatabaseHelper,
 * with the percent written as BigDecimal text and parsed back on read. One create method takes an
 * explicit id and the other lets autoincrement assign it. Both re-query the inserted row by its
 * row id and return null on failure. open() must run first, since every method uses the database
 * it sets.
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
import at.garlavia.tshop.model.Discount;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class DiscountDataSource {
	// Database fields
	private SQLiteDatabase database;
	private DiscountDatabaseHelper dbHelper;
	/**
	 * cursorToDiscount reads by index: 0 id, 1 name, 2 percent.
	 */
	private String[] allColumns = { DiscountDatabaseHelper.COLUMN_ID,
			DiscountDatabaseHelper.COLUMN_NAME,
			DiscountDatabaseHelper.COLUMN_PERCENT };

	public DiscountDataSource(Context context) {
		dbHelper = DiscountDatabaseHelper.getInstance(context);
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
	 * Uses the caller's id. Since _id is an integer primary key, the row id returned equals mId. A
	 * duplicate id raises a constraint SQLException, which is logged, and the method returns null.
	 * Full storage shows a toast when ctx is non-null.
	 */
	public Discount createDiscount(Context ctx, long mId, String mName,
			BigDecimal mPercent) {
		Cursor cursor = null;
		Discount mDiscount = null;
		try {
			ContentValues values = new ContentValues();
			values.put(DiscountDatabaseHelper.COLUMN_ID, mId);
			values.put(DiscountDatabaseHelper.COLUMN_NAME, mName);
			values.put(DiscountDatabaseHelper.COLUMN_PERCENT,
					mPercent.toString());

			try {
				long insertId = database.insertOrThrow(
						DiscountDatabaseHelper.TABLE_DISCOUNTS, null, values);

				cursor = database.query(DiscountDatabaseHelper.TABLE_DISCOUNTS,
						allColumns, DiscountDatabaseHelper.COLUMN_ID + " = "
								+ insertId, null, null, null, null);
				cursor.moveToFirst();
				mDiscount = cursorToDiscount(cursor);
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
		return mDiscount;
	}

	/**
	 * Leaves _id out, so autoincrement assigns a value above any id the table has used, and the
	 * re-query uses that returned id.
	 */
	public Discount createDiscount(Context ctx, String mName, BigDecimal mPercent) {
		Cursor cursor = null;
		Discount mDiscount = null;
		try {
			ContentValues values = new ContentValues();
			values.put(DiscountDatabaseHelper.COLUMN_NAME, mName);
			values.put(DiscountDatabaseHelper.COLUMN_PERCENT,
					mPercent.toString());

			try {
				long insertId = database.insertOrThrow(
						DiscountDatabaseHelper.TABLE_DISCOUNTS, null, values);

				cursor = database.query(DiscountDatabaseHelper.TABLE_DISCOUNTS,
						allColumns, DiscountDatabaseHelper.COLUMN_ID + " = "
								+ insertId, null, null, null, null);
				cursor.moveToFirst();
				mDiscount = cursorToDiscount(cursor);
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
		return mDiscount;
	}

	/**
	 * Deletes by id only. If no row matches, nothing changes.
	 */
	public void deleteDiscount(Discount mDiscount) {
		long id = mDiscount.getId();
		System.out.println("Discount deleted with id: " + id);
		database.delete(DiscountDatabaseHelper.TABLE_DISCOUNTS,
				DiscountDatabaseHelper.COLUMN_ID + " = " + id, null);
	}

	/**
	 * Returns one Discount per row in query order, or an empty list for an empty table.
	 */
	public List<Discount> getAllDiscounts() {
		List<Discount> mDiscounts = new ArrayList<Discount>();

		Cursor cursor = database.query(DiscountDatabaseHelper.TABLE_DISCOUNTS,
				allColumns, null, null, null, null, null);

		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Discount mDiscount = cursorToDiscount(cursor);
				mDiscounts.add(mDiscount);
				cursor.moveToNext();
			}
		} finally {
			// Make sure to close the cursor
			cursor.close();
		}
		return mDiscounts;
	}

	/**
	 * Only name and percent change. The id is used just to find the row.
	 */
	public void updateDiscount(Discount mDiscount) {
		long id = mDiscount.getId();
		ContentValues values = new ContentValues();
		values.put(DiscountDatabaseHelper.COLUMN_NAME, mDiscount.getName());
		values.put(DiscountDatabaseHelper.COLUMN_PERCENT, mDiscount.getPercent()
				.toString());

		database.update(DiscountDatabaseHelper.TABLE_DISCOUNTS, values,
				DiscountDatabaseHelper.COLUMN_ID + " = " + id, null);
	}

	/**
	 * The percent column has float affinity, so SQLite stores the text as a REAL and getString
	 * returns that REAL's text form, e.g. "10" comes back as "10.0" before it is parsed.
	 */
	private Discount cursorToDiscount(Cursor cursor) {
		Discount discount = new Discount();
		discount.setId(cursor.getLong(0));
		discount.setName(cursor.getString(1));
		discount.setPercent(new BigDecimal(cursor.getString(2)));

		return discount;
	}
}
