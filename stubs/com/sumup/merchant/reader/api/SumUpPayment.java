// Stand-in for the payment SDK's SumUpPayment (not served): the amount, currency, title and the caller's own
// transaction id of one card payment.
package com.sumup.merchant.reader.api;

import java.math.BigDecimal;

public class SumUpPayment {

    public enum Currency { BGN, BRL, CHF, CLP, COP, CZK, DKK, EUR, GBP, HUF, NOK, PLN, RON, SEK, USD }

    private final BigDecimal total;
    private final Currency currency;
    private final String title;
    private final String foreignTransactionId;

    private SumUpPayment(Builder b) {
        total = b.total;
        currency = b.currency;
        title = b.title;
        foreignTransactionId = b.foreignTransactionId;
    }

    public static Builder builder() { return new Builder(); }

    public BigDecimal getTotal() { return total; }

    public Currency getCurrency() { return currency; }

    public String getTitle() { return title; }

    public String getForeignTransactionId() { return foreignTransactionId; }

    public static class Builder {
        private BigDecimal total;
        private Currency currency;
        private String title;
        private String foreignTransactionId;

        public Builder total(BigDecimal total) { this.total = total; return this; }

        public Builder currency(Currency currency) { this.currency = currency; return this; }

        public Builder title(String title) { this.title = title; return this; }

        public Builder foreignTransactionId(String foreignTransactionId) { this.foreignTransactionId = foreignTransactionId; return this; }

        public SumUpPayment build() { return new SumUpPayment(this); }
    }
}
