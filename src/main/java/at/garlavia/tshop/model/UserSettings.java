/*
 * Keeps the current user and manages user accounts through the user database that Model provides.
 * Lookups by name always load the full user list via getUsers and compare names without regard to
 * case. Admin rights follow from the current user's role, or are granted to everyone when no admin
 * exists at all.
 */
package at.garlavia.tshop.model;

import android.util.Log;

import at.garlavia.tshop.Utils;
import at.garlavia.tshop.persist.UserDataSource;

import java.util.List;

public class UserSettings {

	private static final UserSettings instance = new UserSettings();
	private boolean isUserManagementEnabled;
	private User actualUser;
	{
		isUserManagementEnabled = false;
	}

	public static UserSettings getInstance() {
		return instance;
	}

	public boolean authenticate(User user, String pw) {

		// The stored password is compared with Utils.md5 of the given text, so the user object
		// must hold the hashed form.
		if (user.getPassword().equals(Utils.md5(pw))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns an empty array when Model has no user database, so callers can loop without a null
	 * check.
	 */
	public User[] getUsers() {
		UserDataSource userDatabase = Model.getInstance().getUserDatabase();
		if (userDatabase != null) {
			List<User> result = userDatabase.getAllUsers();
			return result.toArray(new User[result.size()]);
		} else {
			return new User[] {};
		}
	}

	public User createUser(String name, String pw, User.Role role) {
		for (User u : getUsers()) {
			// Names differing only in case count as duplicates: with "Anna" stored, creating
			// "anna" throws.
			if (u.getUserName().equalsIgnoreCase(name)) {
				throw new IllegalArgumentException("User already exists");
			}
		}
		return Model.getInstance().getUserDatabase().createUser(name, pw, role, false);
	}

	public User createOrUpdateUser(String name, String pw, User.Role role) {
		for (User u : getUsers()) {
			if (u.getUserName().equalsIgnoreCase(name)) {
				u.setPassword(pw);
				u.setRole(role);
				updateUser(u);
				return u;
			}
		}
		Log.d("TabShop", "Create new user " + name);
		return Model.getInstance().getUserDatabase().createUser(name, pw, role, false);
	}

	public boolean deleteUser(String name) {
		for (User u : getUsers()) {
			if (u.getUserName().equalsIgnoreCase(name)) {
				Model.getInstance().getUserDatabase().deleteUser(u);
				return true;
			}
		}
		return false;
	}

	public boolean deleteUser(User user) {
		return Model.getInstance().getUserDatabase().deleteUser(user);
	}

	public boolean updateUser(User user) {
		return Model.getInstance().getUserDatabase().updateUser(user);
	}

	public int getUserCount() {
		return getUsers().length;
	}

	/**
	 * True for a current ADMIN user; otherwise true only when no user at all has the ADMIN role.
	 * An empty user list therefore grants access, while a single stored admin denies it to every
	 * other current user.
	 */
	public boolean hasAdminAccess() {
		User aUser = getActualUser();
		if (aUser != null && aUser.getRole() == User.Role.ADMIN) {
			return true;
		}
		for (User u : getUsers()) {
			if (u.getRole() == User.Role.ADMIN) {
				return false;
			}
		}
		return true;
	}

	public User getActualUser() {
		return actualUser;
	}

	public void setActualUser(User actualUser) {
		// Null and the already-current user are ignored; otherwise the previous user is marked
		// inactive and saved before the new one is marked active and saved, so the active flag
		// moves from one user to the next.
		if(actualUser != null){
			if(actualUser != this.actualUser){
				if(this.actualUser != null){
					this.actualUser.setActive(false);
					updateUser(this.actualUser);
				}
				this.actualUser = actualUser;
				this.actualUser.setActive(true);
				updateUser(this.actualUser);
			}
		}
	}

	public String getActualUserName(){
		if(actualUser != null)return actualUser.getUserName();
		// When no current user is set in this instance, falls back to the first stored user marked
		// active, or null if none is.
		for (User u : getUsers()) {
			if(u.isActive()){
				return u.getUserName();
			}
		}
		return null;
	}
}
