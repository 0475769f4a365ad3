/*
 * Creates and opens the SQLite file that backs the account ledger, through one shared
 * SQLiteOpenHelper. On first creation it builds the account table with every amount as text, adds
 * an index on date, and inserts a seed row of zeros dated in year 1000. The seed row gives the
 * first day's update an earlier row to carry running totals from.
 */
package at.garlavia.tshop.persist;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class AccountDatabaseHelper extends SQLiteOpenHelper {

	public static final String TABLE_ACCOUNT = "account";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_DATE = "date";

	public static final String COLUMN_ACCOUNT_TOTAL = "account_total";
	public static final String COLUMN_ACCOUNT_SUBTOTAL = "account_subtotal";
	public static final String COLUMN_ACCOUNT_TAX = "account_tax";
	public static final String COLUMN_ACCOUNT_DISCOUNT = "account_discount";
	public static final String COLUMN_ACCOUNT_COSTPRICE = "account_costprice";
	
	public static final String COLUMN_DAY_TOTAL = "day_total";
	public static final String COLUMN_DAY_SUBTOTAL = "day_subtotal";
	public static final String COLUMN_DAY_TAX = "day_tax";
	public static final String COLUMN_DAY_DISCOUNT = "day_discount";
	public static final String COLUMN_DAY_COSTPRICE = "day_costprice";
	/**
	 * Name of the index on date, the column every lookup filters or sorts by.
	 */
	public static final String TABLE_ACCOUNT_DATE_IDX = "account_date_idx";
	
	
	private static final String DATABASE_NAME = "account.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on the next open.
	 */
	private static final int DATABASE_VERSION = 1;
	/**
	 * Holds the single helper created by getInstance.
	 */
	public static AccountDatabaseHelper mInstance = null;

	
	

	  // Database creation sql statement
	  private static final String DATABASE_CREATE = "create table if not exists "
	      + TABLE_ACCOUNT + "("
	      + COLUMN_ID + " integer primary key autoincrement, "
	      + COLUMN_DATE + " text not null, " 
	      + COLUMN_ACCOUNT_TOTAL + " text not null, " 
	      + COLUMN_ACCOUNT_SUBTOTAL + " text not null, " 
	      + COLUMN_ACCOUNT_TAX + " text not null, " 
	      + COLUMN_ACCOUNT_DISCOUNT + " text not null, " 
	      + COLUMN_ACCOUNT_COSTPRICE + " text not null, " 
	      + COLUMN_DAY_TOTAL + " text not null, " 
	      + COLUMN_DAY_SUBTOTAL + " text not null, " 
	      + COLUMN_DAY_TAX + " text not null, "
	      + COLUMN_DAY_DISCOUNT + " text not null, "
	      + COLUMN_DAY_COSTPRICE + " text not null );";

	  /**
	   * Creates the helper on the first call and returns that same object afterwards, so all
	   * callers share one database connection.
	   */
	  public static AccountDatabaseHelper getInstance(Context ctx) {
	        
	        if( mInstance == null ) {
	            /** 
	             * Use the application context, which will ensure that you 
	             * don't accidentally leak an Activity's context.
	             */
	            mInstance = new AccountDatabaseHelper(ctx.getApplicationContext());
	        }
	        return mInstance;
	    }
	  
	  private AccountDatabaseHelper(Context context) {
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	  }

	  @Override
	  public void onCreate(SQLiteDatabase database) {
	    database.execSQL(DATABASE_CREATE);
	    
	    // The index speeds the per-day equality lookups and the search for the newest earlier row.
	    database.execSQL("Create Index if not exists " + TABLE_ACCOUNT_DATE_IDX + " ON " + TABLE_ACCOUNT + "(" + COLUMN_DATE  + ");");
	    
	    
	    // Insert a fake entry for the "last day"
	    ContentValues values = new ContentValues();				
	    Calendar currentDate = GregorianCalendar.getInstance();
	    // The seed row keeps today's month and day but uses year 1000, which places its key before
	    // any real day's midnight.
	    Calendar calendarDate = new GregorianCalendar(1000, currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH));
        values.put(AccountDatabaseHelper.COLUMN_DATE, Long.toString(calendarDate.getTimeInMillis()));
        values.put(AccountDatabaseHelper.COLUMN_ACCOUNT_TOTAL, Integer.toString(0));
        values.put(AccountDatabaseHelper.COLUMN_ACCOUNT_SUBTOTAL, Integer.toString(0));
        values.put(AccountDatabaseHelper.COLUMN_ACCOUNT_TAX, Integer.toString(0));
        values.put(AccountDatabaseHelper.COLUMN_ACCOUNT_DISCOUNT, Integer.toString(0));
        values.put(AccountDatabaseHelper.COLUMN_ACCOUNT_COSTPRICE, Integer.toString(0));
        values.put(AccountDatabaseHelper.COLUMN_DAY_TOTAL, Integer.toString(0));
        values.put(AccountDatabaseHelper.COLUMN_DAY_SUBTOTAL, Integer.toString(0));
        values.put(AccountDatabaseHelper.COLUMN_DAY_TAX, Integer.toString(0));
        values.put(AccountDatabaseHelper.COLUMN_DAY_DISCOUNT, Integer.toString(0));
        values.put(AccountDatabaseHelper.COLUMN_DAY_COSTPRICE, Integer.toString(0));
        // insert returns -1 on failure instead of throwing, so a failed seed insert raises no
        // error.
        database.insert(
        		AccountDatabaseHelper.TABLE_ACCOUNT, 
        		null, 
        		values);
	    
	    
	  }

	  @Override
	  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		    Log.w(AccountDatabaseHelper.class.getName(),
		        "Upgrading database from version " + oldVersion + " to "
		            + newVersion + ", which will destroy all old data");
		    // Reuses onCreate, whose statements use if not exists, so the table, index and rows
		    // are kept and one more seed row is added.
		    onCreate(db);
		  }

}
