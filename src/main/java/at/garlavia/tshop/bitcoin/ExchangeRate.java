/*
 * Immutable value for one currency pair and its rate, set once in the constructor; of the three
 * fields, only the rate has a getter.
 */
package at.garlavia.tshop.bitcoin;

import java.math.BigDecimal;

/**
 * The rate of one currency in another, as the ticker gives it: one unit of "from" costs "rate" units of "to".
 */
public class ExchangeRate {

    private final String from;
    private final String to;
    private final BigDecimal rate;

    public ExchangeRate(String from, String to, BigDecimal rate) {
        this.from = from;
        this.to = to;
        this.rate = rate;
    }

    public BigDecimal getRate() {
        return rate;
    }
}
