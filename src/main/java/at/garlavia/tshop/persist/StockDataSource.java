/*
 * Stores and reads stock entries in the stock table of the shared product database. A source is
 * usable only after open(), which fetches the writable database from the shared helper; until then
 * the database field is null. Quantities and cost prices are stored as BigDecimal strings and the
 * date as text in one pattern. cursorToStock turns a row back into a Stock and resolves the
 * product through the Model. close() closes the helper that every data source shares.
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
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.Stock;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class StockDataSource {

	// Database fields
	private SQLiteDatabase database;
	private ProductDatabaseHelper dbHelper;
	/**
	 * Order matters: cursorToStock reads by position, with 0 the _id and 5 the cost price.
	 */
	private String[] allColumns = { ProductDatabaseHelper.COLUMN_ID,
			ProductDatabaseHelper.COLUMN_DATE,
			ProductDatabaseHelper.COLUMN_PRODUCT,
			ProductDatabaseHelper.COLUMN_SUPPLIER,
			ProductDatabaseHelper.COLUMN_QTY,
			ProductDatabaseHelper.COLUMN_COST_PRICE };

	public StockDataSource(Context context) {
		dbHelper = ProductDatabaseHelper.getInstance(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public boolean isOpen() {
		if (database != null)
			return database.isOpen();
		return false;
	}

	/**
	 * Closes the shared helper's database, so any other source opened on the same helper loses its
	 * connection too.
	 */
	public void close() {
		dbHelper.close();
	}

	/**
	 * Uses the same pattern and settings locale as cursorToStock, so a stored date parses back to
	 * the same second.
	 */
	private String toString(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Model.getInstance()
				.getSettings().getLocale()).format(date);
	}

	/**
	 * Stamps the row with the current time and reads it back as stored. Returns null when the
	 * insert fails. A full database shows a toast only when ctx is not null, and other SQL
	 * errors are only logged. SQLiteFullException must stay before SQLException, its superclass.
	 */
	public Stock createStock(Context ctx, Product product,
			String supplier, BigDecimal qty, BigDecimal costPrice) {
		ContentValues values = new ContentValues();
		values.put(ProductDatabaseHelper.COLUMN_DATE,
				toString(new GregorianCalendar().getTime()));
		values.put(ProductDatabaseHelper.COLUMN_PRODUCT, product.getId());
		values.put(ProductDatabaseHelper.COLUMN_SUPPLIER, supplier);
		values.put(ProductDatabaseHelper.COLUMN_QTY, qty.toString());
		values.put(ProductDatabaseHelper.COLUMN_COST_PRICE, costPrice.toString());
		Cursor cursor = null;
		try {
			// insertOrThrow raises on failure instead of returning -1, which sends errors to the
			// catch blocks below.
			long insertId = database.insertOrThrow(ProductDatabaseHelper.TABLE_STOCK, null,
					values);
			cursor = database.query(ProductDatabaseHelper.TABLE_STOCK, allColumns,
					ProductDatabaseHelper.COLUMN_ID + " = " + insertId, null,
					null, null, null);
			cursor.moveToFirst();
			return cursorToStock(cursor);
		} catch (SQLiteFullException e) {
			if (ctx != null) {
				Toast.makeText(ctx, "Device memory or database full!",
						Toast.LENGTH_LONG).show();
			}
		} catch (SQLException e) {
			Monitoring.getInstance().logExceptionFile(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	public void deleteStock(Stock stock) {
		long id = stock.getId();
		System.out.println("Stock deleted with id: " + id);
		database.delete(ProductDatabaseHelper.TABLE_STOCK,
				ProductDatabaseHelper.COLUMN_ID + " = " + id, null);
	}

	/**
	 * Rows that cursorToStock fails to parse are added as null entries, so callers may find nulls
	 * in the list.
	 */
	public List<Stock> getAllStocks() {
		List<Stock> stocks = new ArrayList<Stock>();

		Cursor cursor = database.query(ProductDatabaseHelper.TABLE_STOCK, allColumns,
				null, null, null, null, null);

		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				stocks.add(cursorToStock(cursor));
				cursor.moveToNext();
			}
		} finally {
			cursor.close();
		}

		return stocks;
	}

	/**
	 * A bad date or amount is logged and turned into null rather than thrown, so one broken row
	 * does not stop a listing.
	 */
	private Stock cursorToStock(Cursor cursor) {
		SimpleDateFormat dbDateFmt = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Model.getInstance().getSettings()
						.getLocale());
		Date date;
		try {
			date = dbDateFmt.parse(cursor.getString(1));
			// The product column holds the id as text and is resolved through the Model, not
			// joined in SQL.
			return new Stock(cursor.getLong(0), date, Model.getInstance().getProduct(cursor.getString(2)),
					cursor.getString(3), new BigDecimal(cursor.getString(4)), new BigDecimal(cursor.getString(5)));
		} catch (Exception e) {
			e.printStackTrace();
			Monitoring.getInstance().logExceptionFile(e);
			return null;
		}

	}

}
