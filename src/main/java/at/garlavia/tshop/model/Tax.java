/*
 * A tax rate kept as id, name and fractional percent. It computes tax amounts and prints or
 * exports the rate. Equality and hashing rest on the id alone.
 */
package at.garlavia.tshop.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * A tax rate. percent is a fraction, so 20 % is held as 0.2. Two taxes are equal when their ids
 * are, whatever their name or rate.
 */
public class Tax {
    /**
     * Zero until set, since the name and percent constructor leaves it unset, so all such taxes
     * are equal to one another.
     */
    private long id;
    private String name;
    private BigDecimal percent;

    public Tax() {
    }

    public Tax(String name, BigDecimal percent) {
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
     * The tax on the given amount, unrounded: 10.00 at 0.2 gives 2.000.
     */
    public BigDecimal calcTax(BigDecimal price) {
        return price.multiply(percent);
    }

    /**
     * Groups tax sums on invoices and reports; a nameless tax gives "".
     */
    public String getTaxIdent() {
        return name == null ? "" : name;
    }

    public Map<String, Object> getAsHashMap() {
        Map<String, Object> result = new HashMap<>();

        result.put("name", getName());
        // toString rather than toPlainString, so the rate is exported in BigDecimal's own
        // notation, with 0.2 as "0.2".
        result.put("percentage", getPercent().toString());

        return result;
    }

    /**
     * Name and rate in percent, e.g. "VAT (20%)".
     */
    @Override
    public String toString() {
        // 0.2 times 100 is 20.0, stripped to 20, and 0.125 gives 12.5.
        return name + " (" + percent.multiply(new BigDecimal(100)).stripTrailingZeros().toPlainString() + "%)";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Tax && ((Tax) o).getId() == id;
    }

    @Override
    public int hashCode() {
        // Matches equals, so equal ids always give equal hashes.
        return Long.hashCode(id);
    }
}
