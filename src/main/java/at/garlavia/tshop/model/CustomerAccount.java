/*
 * Mutable record of one customer account: the contact fields and the balance can change, while the
 * id and the status are fixed when the object is built. Equality and hashCode use only the id, so
 * a stale copy and a freshly loaded copy of the same account match in lists and hash sets. The
 * account selector's text comes from toString. mOpenPositions is a public mutable list shared with
 * every holder of the account, and nothing in this class fills or clears it.
 */
package at.garlavia.tshop.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * A customer with a balance and open positions that are not paid yet. Two accounts are equal when
 * their ids are.
 */
public class CustomerAccount {

    /**
     * Status is set only through the constructor, so changing it means building a new object.
     */
    public enum AccountStatus {ACTIVE, ARCHIVE}

    /**
     * Open positions of this account, stored ones as well as ones just added from the cart.
     */
    public final List<InvoicePosition> mOpenPositions = new ArrayList<>();

    /**
     * Identity of the account; equals and hashCode read only this field.
     */
    private final int id;
    private String firstName;
    private String lastName;
    private String shortDescription;
    private String address;
    private String phone;
    private String email;
    private String uid;
    private final AccountStatus status;
    /**
     * Replaced as a whole by setBalance; nothing in this class changes it by arithmetic.
     */
    private BigDecimal balance;

    public CustomerAccount(int id, String firstName, String lastName, String shortDescription, String address,
                           String phone, String email, String uid, AccountStatus status, BigDecimal balance) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.shortDescription = shortDescription;
        this.address = address;
        this.phone = phone;
        this.email = email;
        this.uid = uid;
        this.status = status;
        this.balance = balance;
    }

    public int getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUID() {
        return uid;
    }

    public void setUID(String uid) {
        this.uid = uid;
    }

    public AccountStatus getStatus() {
        return status;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    /**
     * Shown and filtered by the account selector, e.g. "Anna Berger [ 7 ]".
     */
    @Override
    public String toString() {
        // The id in brackets keeps two accounts with the same name apart in the selector.
        return firstName + " " + lastName + " [ " + id + " ]";
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null, so equals(null) is false.
        return o instanceof CustomerAccount && ((CustomerAccount) o).getId() == id;
    }

    @Override
    public int hashCode() {
        // The int id itself serves as the hash, which keeps it consistent with equals.
        return id;
    }
}
