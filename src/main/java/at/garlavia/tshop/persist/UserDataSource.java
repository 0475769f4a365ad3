/*
 * Stores user accounts in the "user" table and maps each row to a User object and back. A caller
 * must call open() first, because every query goes through the database field, which stays null
 * until then. createUser, updateUser and the row reader share the allColumns order and the same
 * encodings: role is stored as 0 or 1 and the active flag as 1 or 0. getAllUsers and createUser
 * turn cursor rows into User objects through cursorToUser.
 */
package at.garlavia.tshop.persist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.util.Log;

import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.model.User;

import java.util.ArrayList;
import java.util.List;

public class UserDataSource {

	// Database fields
	private SQLiteDatabase database;
	private ProductDatabaseHelper dbHelper;
	/**
	 * The order here is fixed: cursorToUser reads by position, so index 0 is the id and index 4 is
	 * the active flag.
	 */
	private String[] allColumns = { "_id",
			"name", "pwd", "role",
			"isactive" };

	public UserDataSource(Context context) {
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
	 * Returns null, not an exception, when the insert or the read-back fails.
	 */
	public User createUser(String username, String pwd, User.Role role, boolean active) {
		ContentValues values = new ContentValues();
		values.put("name", username);
		values.put("pwd", pwd);
		values.put("role", roleToInt(role));
		values.put("isactive", (active ? 1 : 0));
		Cursor cursor = null;
		try {
			// insertOrThrow returns the new row id. That id is needed for the read-back, so the
			// returned User carries the id the database assigned.
			long insertId = database.insertOrThrow("user", null, values);
			cursor = database.query("user", allColumns,
					"_id = " + insertId, null, null, null, null);
			cursor.moveToFirst();
			return cursorToUser(cursor);
		} catch (SQLiteFullException e) {
			Log.d("TabShop", e.getMessage());
			return null;
		} catch (SQLException e) {
			Monitoring.getInstance().logExceptionFile(e);
			Log.d("TabShop", e.toString());
			return null;
		} finally {
			// The cursor is closed on every path, including the early null returns.
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * True only if exactly one row was removed, so an id with no row gives false.
	 */
	public boolean deleteUser(User user) {
		return 1 == database.delete("user",
				"_id = " + user.getId(), null);
	}

	/**
	 * All four columns are overwritten from the User, matched on its id. The result is true only
	 * when exactly one row changed.
	 */
	public boolean updateUser(User user) {
		ContentValues values = new ContentValues();
		values.put("name", user.getUserName());
		values.put("pwd", user.getPassword());
		values.put("role", roleToInt(user.getRole()));
		values.put("isactive", (user.isActive() ? 1 : 0));
		return 1 == database.update("user", values,
				"_id = " + user.getId(), null);
	}

	public List<User> getAllUsers() {
		List<User> result = new ArrayList<>();
		Cursor cursor = database.query("user", allColumns, null, null, null, null, null);
		try {
			// On an empty table moveToFirst fails and isAfterLast is already true, so the loop is
			// skipped and an empty list is returned.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				result.add(cursorToUser(cursor));
				cursor.moveToNext();
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	private int roleToInt(User.Role role) {
		// Any role other than USER is stored as 1.
		return ((role == User.Role.USER) ? 0 : 1);
	}

	private User.Role intToRole(int role) {
		// Any nonzero value reads back as ADMIN, so the pair round-trips for USER and ADMIN.
		return (role == 0) ? User.Role.USER : User.Role.ADMIN;
	}

	private User cursorToUser(Cursor cursor) {
		int id = cursor.getInt(0);
		String username = cursor.getString(1);
		String pwd = cursor.getString(2);
		User.Role role = intToRole(cursor.getInt(3));
		// Only the value 1 counts as active; any other stored number reads as inactive.
		boolean active = cursor.getInt(4) == 1;
		return new User(id, username, pwd, role, active);
	}
}
