package at.garlavia.tshop.persist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.widget.Toast;

import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.model.PaymentMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class PaymentMethodDataSource.
 */
public class PaymentMethodDataSource {

    /** The db. */
    private SQLiteDatabase database;

    /** The db helper. */
    private ProductDatabaseHelper dbHelper;

    /** The column names. */
    private String[] allColumns = { "_id", "method_name", "intent", "enabled" };

    /**
     * Instantiates a new payment method data source.
     * 
     * @param context
     *            the context
     */
    public PaymentMethodDataSource(Context context) {
        dbHelper = ProductDatabaseHelper.getInstance(context);
    }

    /**
     * Open.
     * 
     * @throws SQLException
     *             the sQL exception
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Checks if is open.
     * 
     * @return true, if is open
     */
    public boolean isOpen() {
        // database stays null until open() runs, so this reports false before the first open.
        if (database != null)
            return database.isOpen();
        return false;
    }

    /**
     * Close.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Creates the payment method.
     * 
     * @param context
     *            the context
     * @param paymentMethodName
     *            the payment method name
     * @param paymentMethodIntent
     *            the payment method intent
     * @param paymentMethodEnabled
     *            the boolean indicating if the payment method is enabled
     * @return the payment method
     */
    public PaymentMethod createPaymentMethod(Context context,
            String paymentMethodName, String paymentMethodIntent,
            boolean paymentMethodEnabled) {

        ContentValues values = new ContentValues();
        values.put("method_name", paymentMethodName);
        values.put("intent", paymentMethodIntent);
        // Stored as 1 or 0; cursorToMethod reads any nonzero value back as enabled.
        if (paymentMethodEnabled)
            values.put("enabled", 1);
        else
            values.put("enabled", 0);

        PaymentMethod newPaymentMethod = null;
        Cursor cursor = null;

        // Any insert or query failure leaves newPaymentMethod null, so callers get null rather
        // than an exception. SQLiteFullException extends SQLException, so its handler has to stay
        // ahead of the general one, or Java rejects the order.
        try {
            long insertId = database.insertOrThrow("payment_method", null,
                    values);
            // The row is read back by the rowid that the insert returned, so the result carries
            // the stored id.
            cursor = database.query("payment_method", allColumns, "_id = "
                    + insertId, null, null, null, null);
            cursor.moveToFirst();
            newPaymentMethod = cursorToMethod(cursor);
        } catch (SQLiteFullException ex) {
            // With a null context the full-storage case shows nothing and the method still returns
            // null.
            if (context != null) {
                Toast.makeText(context, "Device memory or database full!",
                        Toast.LENGTH_LONG).show();
            }
        } catch (SQLException ex) {
            Monitoring.getInstance().logExceptionFile(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return newPaymentMethod;
    }

    /**
     * Delete the given payment method.
     * 
     * @param method
     *            the payment method
     */
    public void deleteMethod(PaymentMethod method) {
        // the model id is the row id offset by 100
        long id = method.getId() - 100L;
        System.out.println("PaymentMethod deleted with id: " + id);
        // An id with no matching row deletes nothing and reports nothing.
        database.delete("payment_method", "_id = " + id, null);
    }

    /**
     * Update payment method.
     * 
     * @param method
     *            the payment method
     */
    public void updatePaymentMethod(PaymentMethod method) {
        // the model id is the row id offset by 100
        long id = method.getId() - 100L;

        ContentValues values = new ContentValues();
        values.put("method_name", method.getName());
        values.put("intent", method.getIntentStr());
        if (method.isEnabled())
            values.put("enabled", 1);
        else
            values.put("enabled", 0);

        // All three columns are overwritten from the model; an id with no row updates nothing.
        database.update("payment_method", values, "_id = " + id, null);
    }

    /**
     * Gets all payment method.
     * 
     * @param onlyEnabledMethods
     *            the enabled methods
     * 
     * @return the all payment method
     */
    public List<PaymentMethod> getAllPaymentMethods(boolean onlyEnabledMethods) {
        List<PaymentMethod> paymentMethods = new ArrayList<PaymentMethod>();

        Cursor cursor = database.query("payment_method", allColumns, onlyEnabledMethods ? "enabled != ?" : null,
                onlyEnabledMethods ? new String[] { "0" } : null, null, null, null);

        try {

            // On an empty table moveToFirst fails, isAfterLast is already true, and an empty list
            // is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                paymentMethods.add(cursorToMethod(cursor));
                cursor.moveToNext();
            }

        } finally {
            cursor.close();
        }
        return paymentMethods;
    }

    /**
     * Cursor to method.
     * 
     * @param cursor
     *            the cursor
     * @return the payment method
     */
    private PaymentMethod cursorToMethod(Cursor cursor) {
        // Indices follow the order of allColumns: 0 _id, 1 method_name, 2 intent, 3 enabled.
        // Reordering that array breaks this mapping.
        boolean enabledBool = cursor.getInt(3) != 0;
        return new PaymentMethod(cursor.getLong(0),
                cursor.getString(1), cursor.getString(2), enabledBool, false);
    }
}
