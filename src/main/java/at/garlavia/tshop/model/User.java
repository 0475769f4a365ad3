/*
 * A POS user holding name, password, role and active flag. The role is mapped to and from the user
 * table's integer code, and the user can be exported as a map.
 */
package at.garlavia.tshop.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A POS user. The password is held as its MD5 hash. Users built from a spreadsheet row have no
 * database id (0).
 */
public class User {

    /**
     * Only two roles exist, so every integer code of the table reduces to one of these.
     */
    public enum Role {USER, ADMIN}

    /**
     * Stays 0 when the four-argument constructor is used.
     */
    private int id;
    private String userName;
    private String password;
    private Role role;
    private boolean active;

    /**
     * Takes the password exactly as given; nothing here hashes it.
     */
    public User(int id, String userName, String password, Role role, boolean active) {
        this.id = id;
        this.userName = userName;
        this.password = password;
        this.role = role;
        this.active = active;
    }

    public User(String userName, String password, Role role, boolean active) {
        this(0, userName, password, role, active);
    }

    /**
     * Same codes as the user table: 0 is USER, anything else ADMIN.
     */
    public static Role fromInt(int role) {
        // 0 gives USER, and 1 or any other value, even a negative one, gives ADMIN.
        return role == 0 ? Role.USER : Role.ADMIN;
    }

    public int getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * The role is written as the code fromInt reads back.
     */
    public Map<String, Object> getAsHashMap() {
        Map<String, Object> result = new HashMap<>();

        result.put("name", getUserName());
        result.put("password", getPassword());
        // A null role is not USER and so is written as 1.
        result.put("role", getRole() == Role.USER ? 0 : 1);

        return result;
    }

    @Override
    public String toString() {
        // The enum constant's name follows in brackets, for example "(USER)".
        return userName + " (" + role + ")";
    }
}
