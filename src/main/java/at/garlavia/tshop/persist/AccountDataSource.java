/*
 * Keeps a daily ledger of sales totals in one SQLite table, with one row per calendar day keyed by
 * that day's local midnight in milliseconds. Each row holds running account totals carried across
 * days and the day's own totals, stored as decimal text and read back as BigDecimal. open must be
 * called before the other methods, because every query goes through the database field it sets.
 * updateAccount adds amounts to a day's row and creates the row from the newest earlier row when
 * it is missing. getAccountingDay reads a row into an Account, and the reset methods zero one
 * group of columns.
 */
package at.garlavia.tshop.persist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.model.Account;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AccountDataSource {

	  // Database fields
	  private SQLiteDatabase database;
	  private AccountDatabaseHelper dbHelper;
	  /**
	   * Column order of every query. getAccountingDay and updateAccount read values by index, so 2
	   * to 6 are the running account totals and 7 to 11 the day totals; reordering this array
	   * breaks those reads.
	   */
	  private String[] allColumns = { AccountDatabaseHelper.COLUMN_ID,
			  						  AccountDatabaseHelper.COLUMN_DATE,
			  						  AccountDatabaseHelper.COLUMN_ACCOUNT_TOTAL,
			  						  AccountDatabaseHelper.COLUMN_ACCOUNT_SUBTOTAL,
			  						  AccountDatabaseHelper.COLUMN_ACCOUNT_TAX,
			  						  AccountDatabaseHelper.COLUMN_ACCOUNT_DISCOUNT,
			  						  AccountDatabaseHelper.COLUMN_ACCOUNT_COSTPRICE,
	  								  AccountDatabaseHelper.COLUMN_DAY_TOTAL,
	  								  AccountDatabaseHelper.COLUMN_DAY_SUBTOTAL,
	  								  AccountDatabaseHelper.COLUMN_DAY_TAX,
	  								  AccountDatabaseHelper.COLUMN_DAY_DISCOUNT,
	  								  AccountDatabaseHelper.COLUMN_DAY_COSTPRICE
	  		};

	  public AccountDataSource(Context context) {
	    // The helper comes from a shared singleton, so every data source uses the same helper and
	    // database file.
	    dbHelper = AccountDatabaseHelper.getInstance(context);
	  }

	  public void open() throws SQLException {
	    // Must run before the query and transaction methods, which use database without a null
	    // check.
	    database = dbHelper.getWritableDatabase();
	  }
	  
	  /**
	   * False before open has been called, since database is still null then.
	   */
	  public boolean isOpen() {
		  if(database != null)
			  return database.isOpen();
		  else
			  return false;
	  }

	  public void close() {
	    // Closes the shared helper's database, which also affects other data sources holding the
	    // same helper.
	    dbHelper.close();
	  }

	  /**
	   * These pass straight through to SQLiteDatabase. The usual pattern is begin, then
	   * setTransactionSuccessful after the work, then endTransaction in a finally block; otherwise
	   * the changes are rolled back.
	   */
	  public void beginTransaction(){
		  database.beginTransaction();
	  }

	  public void setTransactionSuccessful() {
		  database.setTransactionSuccessful();
	  }

	  public void endTransaction(){
		  database.endTransaction();
	  }
	  
	  protected Cursor findLastAccountingDay() {
		// Find the most recent entry before today
		Calendar currentDate = GregorianCalendar.getInstance();
		// Rebuilds the date from year, month and day only, giving local midnight, so every time on
		// the same day maps to the same key.
		Calendar calendarToday = new GregorianCalendar(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH));		
		long today = calendarToday.getTimeInMillis();
		
		// Selects rows dated before today, newest first. The returned cursor is already on that
		// row, and the caller must close it.
		Cursor cursor = database.query(AccountDatabaseHelper.TABLE_ACCOUNT, 
				allColumns, AccountDatabaseHelper.COLUMN_DATE + " < " + today, null, null, null, AccountDatabaseHelper.COLUMN_DATE + " DESC");
		
		cursor.moveToFirst();
		return cursor;
	  }
	  
	  /**
	   * Returns today's row as an Account, creating the row first if it is absent.
	   */
	  public Account getAccountingDay() {
		// Check if an entry exist for the given date		  
		Calendar currentDate = GregorianCalendar.getInstance();
		Calendar calendarToday = new GregorianCalendar(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH));		
		long today = calendarToday.getTimeInMillis();
		Account account = null;

		Cursor cursor = database.query(AccountDatabaseHelper.TABLE_ACCOUNT, 
				allColumns, AccountDatabaseHelper.COLUMN_DATE + " = " + today, null, null, null, AccountDatabaseHelper.COLUMN_DATE + " DESC");
		
		
		try{
			cursor.moveToFirst();

			// If the item has never been written, insert an "zero" item
			if(cursor.getCount() == 0) {
				updateAccount(currentDate, 
								new BigDecimal(0), 
								new BigDecimal(0), 
								new BigDecimal(0), 
								new BigDecimal(0), 
								new BigDecimal(0));
				cursor.close();
				cursor = database.query(AccountDatabaseHelper.TABLE_ACCOUNT, 
						allColumns, AccountDatabaseHelper.COLUMN_DATE + " = " + today, null, null, null, AccountDatabaseHelper.COLUMN_DATE + " DESC");
					cursor.moveToFirst();
			}
		
			if(cursor.getCount() > 0)
			{
				// The strings are parsed exactly as stored, so "12.50" keeps its scale; a
				// non-numeric value would throw NumberFormatException.
				BigDecimal accTotal = new BigDecimal(cursor.getString(2));
				BigDecimal accSubTotal = new BigDecimal(cursor.getString(3));
				BigDecimal accTax = new BigDecimal(cursor.getString(4));
				BigDecimal accDiscount = new BigDecimal(cursor.getString(5));	
				BigDecimal accCostprice = new BigDecimal(cursor.getString(6));	
				
				BigDecimal accDayTotal = new BigDecimal(cursor.getString(7));
				BigDecimal accDaySubTotal = new BigDecimal(cursor.getString(8));
				BigDecimal accDayTax = new BigDecimal(cursor.getString(9));
				BigDecimal accDayDiscount = new BigDecimal(cursor.getString(10));
				BigDecimal accDayCostprice = new BigDecimal(cursor.getString(11));
						
	
				// Account's constructor takes discount before tax, so these two are passed in the
				// opposite order to their columns.
				account = new Account(accTotal, accSubTotal, accDiscount, accTax, accCostprice, 
								accDayTotal, accDaySubTotal, accDayDiscount, accDayTax, accDayCostprice);
			}
		
		}
		finally{
			cursor.close();
		}
		
		return account;
		
	  }

	  /**
	   * Same read as the no-argument variant but for any date, and it returns null when that day
	   * has no row instead of creating one.
	   */
	  public Account getAccountingDay(Calendar currentDate) {
		// Check if an entry exist for the given date		  
		Calendar calendarDate = new GregorianCalendar(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH));		
		long date = calendarDate.getTimeInMillis();
		Account account = null;

		Cursor cursor = database.query(AccountDatabaseHelper.TABLE_ACCOUNT, 
				allColumns, AccountDatabaseHelper.COLUMN_DATE + " = " + date, null, null, null, AccountDatabaseHelper.COLUMN_DATE + " DESC");
		
		
		try{
			cursor.moveToFirst();
		
			if(cursor.getCount() > 0)
			{
				BigDecimal accTotal = new BigDecimal(cursor.getString(2));
				BigDecimal accSubTotal = new BigDecimal(cursor.getString(3));
				BigDecimal accTax = new BigDecimal(cursor.getString(4));
				BigDecimal accDiscount = new BigDecimal(cursor.getString(5));	
				BigDecimal accCostprice = new BigDecimal(cursor.getString(6));	
				
				BigDecimal accDayTotal = new BigDecimal(cursor.getString(7));
				BigDecimal accDaySubTotal = new BigDecimal(cursor.getString(8));
				BigDecimal accDayTax = new BigDecimal(cursor.getString(9));
				BigDecimal accDayDiscount = new BigDecimal(cursor.getString(10));
				BigDecimal accDayCostprice = new BigDecimal(cursor.getString(11));
						
	
				account = new Account(accTotal, accSubTotal, accDiscount, accTax, accCostprice, 
								accDayTotal, accDaySubTotal, accDayDiscount, accDayTax, accDayCostprice);
			}
		
		}
		finally{
			cursor.close();
		}
		
		return account;
		
	  }
	  
	  /**
	   * Zeros the day totals of the given date's row and keeps the running account totals; does
	   * nothing when the date has no row.
	   */
	  public void resetAccountDay(Calendar date) {
			// Check if an entry exist for the given date		  
			Calendar calendarDate = new GregorianCalendar(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
			long calendarDateInMillis = calendarDate.getTimeInMillis();
			
			// The row is looked up first only to skip the update when it is absent.
			Cursor cursor = database.query(AccountDatabaseHelper.TABLE_ACCOUNT, 
					allColumns, AccountDatabaseHelper.COLUMN_DATE + " = " + calendarDateInMillis, null, null, null, null);
			try {						
				cursor.moveToFirst();
				
				if(cursor.getCount() > 0) {
			        ContentValues values = new ContentValues();
			        // Zero is stored as the text "0", matching the decimal strings the read
			        // methods parse.
			        values.put(AccountDatabaseHelper.COLUMN_DAY_TOTAL, Integer.toString(0));
			        values.put(AccountDatabaseHelper.COLUMN_DAY_SUBTOTAL, Integer.toString(0));
			        values.put(AccountDatabaseHelper.COLUMN_DAY_TAX, Integer.toString(0));
			        values.put(AccountDatabaseHelper.COLUMN_DAY_DISCOUNT, Integer.toString(0));
			        values.put(AccountDatabaseHelper.COLUMN_DAY_COSTPRICE,  Integer.toString(0));

			        database.update(
			        		AccountDatabaseHelper.TABLE_ACCOUNT, 
			        		values, 
			        		AccountDatabaseHelper.COLUMN_DATE + " = " + Long.toString(calendarDateInMillis), 
			        		null);
				}
				
				} finally{
				cursor.close();
			}
	}
	  
	  /**
	   * Zeros the running account totals of the given date's row but leaves the day totals; no row
	   * means no change. If this is the newest earlier row, later days created by updateAccount
	   * carry forward from these zeros.
	   */
	  public void resetAccount(Calendar date) {
			// Check if an entry exist for the given date		  
			Calendar calendarDate = new GregorianCalendar(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
			long calendarDateInMillis = calendarDate.getTimeInMillis();
			
			Cursor cursor = database.query(AccountDatabaseHelper.TABLE_ACCOUNT, 
					allColumns, AccountDatabaseHelper.COLUMN_DATE + " = " + calendarDateInMillis, null, null, null, null);
			try {						
				cursor.moveToFirst();
				
				if(cursor.getCount() > 0) {
			        ContentValues values = new ContentValues();
			        values.put(AccountDatabaseHelper.COLUMN_ACCOUNT_TOTAL, Integer.toString(0));
			        values.put(AccountDatabaseHelper.COLUMN_ACCOUNT_SUBTOTAL, Integer.toString(0));
			        values.put(AccountDatabaseHelper.COLUMN_ACCOUNT_TAX, Integer.toString(0));
			        values.put(AccountDatabaseHelper.COLUMN_ACCOUNT_DISCOUNT, Integer.toString(0));
			        values.put(AccountDatabaseHelper.COLUMN_ACCOUNT_COSTPRICE, Integer.toString(0));

			        database.update(
			        		AccountDatabaseHelper.TABLE_ACCOUNT, 
			        		values, 
			        		AccountDatabaseHelper.COLUMN_DATE + " = " + Long.toString(calendarDateInMillis), 
			        		null);
				}
				
				} finally{
				cursor.close();
			}
	}
	  
	  /**
	   * Adds one set of amounts to the row for date's day. Example: the newest earlier row has
	   * account_total 100, today has no row, and a sale of 20 arrives; a row is inserted with
	   * account_total 120 and day_total 20. A second sale of 5 takes the update branch and gives
	   * 125 and 25.
	   */
	  public void updateAccount(Calendar date, BigDecimal total, 
			  BigDecimal subTotal, 
			  BigDecimal tax, 
			  BigDecimal discount,
			  BigDecimal costprice) {
		// Check if an entry exist for the given date		  
		Calendar calendarDate = new GregorianCalendar(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		long calendarDateInMillis = calendarDate.getTimeInMillis();
		
		Cursor cursor = database.query(AccountDatabaseHelper.TABLE_ACCOUNT, 
				allColumns, AccountDatabaseHelper.COLUMN_DATE + " = " + calendarDateInMillis, null, null, null, null);
		try {						
			cursor.moveToFirst();
			
			if(cursor.getCount() <= 0) {
				
				// Running totals continue from the newest row before the current real day, not
				// from the newest row before the date argument.
				Cursor lastEntryCursor = findLastAccountingDay();
				
				
				try {
					// there was no entry
					// take the last available entry
					
					BigDecimal oldaccTotal = new BigDecimal(lastEntryCursor.getString(2));
					BigDecimal oldaccSubTotal = new BigDecimal(lastEntryCursor.getString(3));
					BigDecimal oldaccTax = new BigDecimal(lastEntryCursor.getString(4));
					BigDecimal oldaccDiscount = new BigDecimal(lastEntryCursor.getString(5));	
					BigDecimal oldaccCostprice = new BigDecimal(lastEntryCursor.getString(6));	

					
			        // BigDecimal addition is exact, so 0.10 plus 0.20 gives 0.30 with no rounding.
			        BigDecimal accTotal = oldaccTotal.add(total);
			        BigDecimal accSubTotal = oldaccSubTotal.add(subTotal);
			        BigDecimal accTax = oldaccTax.add(tax);
			        BigDecimal accDiscount = oldaccDiscount.add(discount);		
			        BigDecimal accCostprice = oldaccCostprice.add(costprice);		        
			        

			        ContentValues values = new ContentValues();
			        values.put(AccountDatabaseHelper.COLUMN_DATE, Long.toString(calendarDateInMillis));
			        values.put(AccountDatabaseHelper.COLUMN_ACCOUNT_TOTAL, accTotal.toString());
			        values.put(AccountDatabaseHelper.COLUMN_ACCOUNT_SUBTOTAL, accSubTotal.toString());
			        values.put(AccountDatabaseHelper.COLUMN_ACCOUNT_TAX, accTax.toString());
			        values.put(AccountDatabaseHelper.COLUMN_ACCOUNT_DISCOUNT, accDiscount.toString());
			        values.put(AccountDatabaseHelper.COLUMN_ACCOUNT_COSTPRICE, accCostprice.toString());
			        // In a new row, the day totals are just this call's amounts.
			        values.put(AccountDatabaseHelper.COLUMN_DAY_TOTAL, total.toString());
			        values.put(AccountDatabaseHelper.COLUMN_DAY_SUBTOTAL, subTotal.toString());
			        values.put(AccountDatabaseHelper.COLUMN_DAY_TAX, tax.toString());
			        values.put(AccountDatabaseHelper.COLUMN_DAY_DISCOUNT, discount.toString());
			        values.put(AccountDatabaseHelper.COLUMN_DAY_COSTPRICE, costprice.toString());
			        
			        try {			        
			        	database.insertOrThrow(
			        		AccountDatabaseHelper.TABLE_ACCOUNT, 
			        		null, 
			        		values);
			        }
			        catch(SQLException e) {
			        	Monitoring.getInstance().logExceptionFile(e);
			        }			
				} finally {
					lastEntryCursor.close();
				}
			}
			else
			{
								
				BigDecimal oldaccTotal = new BigDecimal(cursor.getString(2));
				BigDecimal oldaccSubTotal = new BigDecimal(cursor.getString(3));
				BigDecimal oldaccTax = new BigDecimal(cursor.getString(4));
				BigDecimal oldaccDiscount = new BigDecimal(cursor.getString(5));	
				BigDecimal oldaccCostprice = new BigDecimal(cursor.getString(6));	
								
				BigDecimal olddayTotal = new BigDecimal(cursor.getString(7));
				BigDecimal olddaySubTotal = new BigDecimal(cursor.getString(8));
				BigDecimal olddayTax = new BigDecimal(cursor.getString(9));
				BigDecimal olddayDiscount = new BigDecimal(cursor.getString(10));	
				BigDecimal olddayCostprice = new BigDecimal(cursor.getString(11));	
				
		        // The row exists, so the running totals and the day totals grow by the same
		        // amounts.
		        BigDecimal accTotal = oldaccTotal.add(total);
		        BigDecimal accSubTotal = oldaccSubTotal.add(subTotal);
		        BigDecimal accTax = oldaccTax.add(tax);
		        BigDecimal accDiscount = oldaccDiscount.add(discount);		        
		        BigDecimal accCostprice = oldaccCostprice.add(costprice);	
		        
		        BigDecimal dayTotal = olddayTotal.add(total);
		        BigDecimal daySubTotal = olddaySubTotal.add(subTotal);
		        BigDecimal dayTax = olddayTax.add(tax);
		        BigDecimal dayDiscount = olddayDiscount.add(discount);		        
		        BigDecimal dayCostprice = olddayCostprice.add(costprice);	
		        
		        ContentValues values = new ContentValues();
		        values.put(AccountDatabaseHelper.COLUMN_DATE, Long.toString(calendarDateInMillis));
		        values.put(AccountDatabaseHelper.COLUMN_ACCOUNT_TOTAL, accTotal.toString());
		        values.put(AccountDatabaseHelper.COLUMN_ACCOUNT_SUBTOTAL, accSubTotal.toString());
		        values.put(AccountDatabaseHelper.COLUMN_ACCOUNT_TAX, accTax.toString());
		        values.put(AccountDatabaseHelper.COLUMN_ACCOUNT_DISCOUNT, accDiscount.toString());		        
		        values.put(AccountDatabaseHelper.COLUMN_ACCOUNT_COSTPRICE, accCostprice.toString());
		        values.put(AccountDatabaseHelper.COLUMN_DAY_TOTAL, dayTotal.toString());
		        values.put(AccountDatabaseHelper.COLUMN_DAY_SUBTOTAL, daySubTotal.toString());
		        values.put(AccountDatabaseHelper.COLUMN_DAY_TAX, dayTax.toString());
		        values.put(AccountDatabaseHelper.COLUMN_DAY_DISCOUNT, dayDiscount.toString());
		        values.put(AccountDatabaseHelper.COLUMN_DAY_COSTPRICE, dayCostprice.toString());

		        // Updates by date rather than by id, so duplicate rows for one date would all
		        // receive these values.
		        database.update(
		        		AccountDatabaseHelper.TABLE_ACCOUNT, 
		        		values, 
		        		AccountDatabaseHelper.COLUMN_DATE + " = " + Long.toString(calendarDateInMillis), 
		        		null);
			}
			
		} finally {
			if(cursor != null)
				cursor.close();
		}

	    
	  }

	  	  	  
	}
