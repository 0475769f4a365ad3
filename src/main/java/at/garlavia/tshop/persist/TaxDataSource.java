/*
 * Stores and reads tax rates in taxes.db, a file separate from the product data. open() must run
 * before any other call, because every query uses the database it fetches. Percentages are written
 * as BigDecimal strings into a float column and read back as strings to rebuild BigDecimal values.
 * The two createTax overloads differ in who picks the id and in how errors reach the caller.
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
import at.garlavia.tshop.model.Tax;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class TaxDataSource {

	// Database fields
	private SQLiteDatabase database;
	private TaxDatabaseHelper dbHelper;
	/**
	 * cursorToTax reads by these positions: id, then name, then percent.
	 */
	private String[] allColumns = { TaxDatabaseHelper.COLUMN_ID,
			TaxDatabaseHelper.COLUMN_NAME, TaxDatabaseHelper.COLUMN_PERCENT  };

	public TaxDataSource(Context context) {
		dbHelper = TaxDatabaseHelper.getInstance(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public boolean isOpen()
	{
		if (database != null)
			return database.isOpen();
		return false;
	}
	
	public void close() {
		dbHelper.close();
	}

	/**
	 * Lets SQLite assign the id. Returns null on failure, and the toast for a full database is
	 * shown only when ctx is not null.
	 */
	public Tax createTax(Context ctx, String name, BigDecimal percent) {
		ContentValues values = new ContentValues();
		values.put(TaxDatabaseHelper.COLUMN_NAME, name);
		// The column has float affinity, so SQLite stores numeric text as a real number; a written
		// 20 reads back as 20.0, a BigDecimal of scale 1.
		values.put(TaxDatabaseHelper.COLUMN_PERCENT, percent.toString());
		Cursor cursor = null;
		try
		{
			long insertId = database.insertOrThrow(TaxDatabaseHelper.TABLE_TAXES, null, values);
			
			cursor = database.query(TaxDatabaseHelper.TABLE_TAXES,
					allColumns, TaxDatabaseHelper.COLUMN_ID + " = " + insertId, null,
					null, null, null);
			cursor.moveToFirst();
			return cursorToTax(cursor);
		}
		catch (SQLiteFullException e)
		{
			if (ctx != null)
			{
				Toast.makeText(ctx, "Device memory or database full!", Toast.LENGTH_LONG).show();
			}
		}
		catch (SQLException e)
		{
			Monitoring.getInstance().logExceptionFile(e);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	/**
	 * Inserts with an id chosen by the caller. Unlike the other overload it catches nothing, so a
	 * duplicate id or a full database reaches the caller as an SQLException.
	 */
	public Tax createTax(long id, String name, BigDecimal percent) {
		ContentValues values = new ContentValues();
		values.put(TaxDatabaseHelper.COLUMN_ID, id);
		values.put(TaxDatabaseHelper.COLUMN_NAME, name);
		values.put(TaxDatabaseHelper.COLUMN_PERCENT, percent.toString());
		long insertId = database.insertOrThrow(TaxDatabaseHelper.TABLE_TAXES, null, values);
		Cursor cursor = database.query(TaxDatabaseHelper.TABLE_TAXES,
				allColumns, TaxDatabaseHelper.COLUMN_ID + " = " + insertId, null,
				null, null, null);
		try {
			cursor.moveToFirst();
			return cursorToTax(cursor);
		} finally {
			cursor.close();
		}
	}

	/**
	 * An id that is not in the table removes nothing and raises no error.
	 */
	public void deleteTax(Tax tax) {
		long id = tax.getId();
		System.out.println("Tax deleted with id: " + id);
		database.delete(TaxDatabaseHelper.TABLE_TAXES, TaxDatabaseHelper.COLUMN_ID
				+ " = " + id, null);
	}

	public List<Tax> getAllTaxes() {
		List<Tax> taxes = new ArrayList<Tax>();

		Cursor cursor = database.query(TaxDatabaseHelper.TABLE_TAXES,
				allColumns, null, null, null, null, null);

		try
		{
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Tax tax = cursorToTax(cursor);
				taxes.add(tax);
				cursor.moveToNext();
			}
		}
		finally
		{
			cursor.close();
		}
		
		return taxes;		
	}

	
	/**
	 * Only name and percent are written, and the row is matched by id; an id that is not present
	 * changes nothing.
	 */
	public void updateTax(Tax tax) {
		long id = tax.getId();
		ContentValues values = new ContentValues();
		values.put(TaxDatabaseHelper.COLUMN_NAME, tax.getName());
		values.put(TaxDatabaseHelper.COLUMN_PERCENT, tax.getPercent().toString());
		database.update(TaxDatabaseHelper.TABLE_TAXES, values, TaxDatabaseHelper.COLUMN_ID
				+ " = " + id, null);
	}
	
	private Tax cursorToTax(Cursor cursor) {
		Tax tax = new Tax();
		tax.setId(cursor.getLong(0));
		tax.setName(cursor.getString(1));
		tax.setPercent(new BigDecimal(cursor.getString(2)));
		return tax;
	}

}
