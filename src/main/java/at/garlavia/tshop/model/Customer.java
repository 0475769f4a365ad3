/*
 * Immutable invoice customer whose name, address and email are set once and only read; Model
 * builds one with three empty strings when an invoice has no customer.
 */
package at.garlavia.tshop.model;

/**
 * The customer printed on an invoice. All three values may be empty.
 */
public class Customer {
    private final String name;
    private final String address;
    private final String email;

    public Customer(String name, String address, String email) {
        this.name = name;
        this.address = address;
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getEmail() {
        return email;
    }
}
