/*
 * A discount rate with a mutable id, name and fraction. calcDiscount multiplies an amount by the
 * fraction, toString turns the fraction into a percent label, and getAsHashMap gives the name and
 * rate as a map keyed "name" and "percentage". A discount built with either constructor has id 0
 * until setId runs, so all such discounts compare equal.
 */
package at.garlavia.tshop.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * A discount rate. percent is a fraction, so 20 % is held as 0.2. Two discounts are equal when
 * their ids are, whatever their name or rate.
 */
public class Discount {
    private long id;
    private String name;
    private BigDecimal percent;

    public Discount() {
    }

    public Discount(String name, BigDecimal percent) {
        this.name = name;
        this.percent = percent;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getPercent() {
        return percent;
    }

    public void setPercent(BigDecimal percent) {
        this.percent = percent;
    }

    /**
     * The discount on the given amount, unrounded: 10.00 at 0.2 gives 2.000.
     */
    public BigDecimal calcDiscount(BigDecimal amount) {
        return amount.multiply(percent);
    }

    public Map<String, Object> getAsHashMap() {
        Map<String, Object> result = new HashMap<>();

        result.put("name", getName());
        // The rate goes out as the fraction's string, e.g. "0.2", not as a percentage.
        result.put("percentage", getPercent().toString());

        return result;
    }

    /**
     * Name and rate in percent, e.g. "SpecialSale (20%)".
     */
    @Override
    public String toString() {
        // 0.2 times 100 is 20.0, which strips to 20 and prints as "20"; 0.125 gives "12.5" and 1
        // gives "100", never an exponent form.
        return name + " (" + percent.multiply(new BigDecimal(100)).stripTrailingZeros().toPlainString() + "%)";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Discount && ((Discount) o).getId() == id;
    }

    @Override
    public int hashCode() {
        // Hashes the same long id that equals compares, so equal discounts share a hash.
        return Long.hashCode(id);
    }
}
