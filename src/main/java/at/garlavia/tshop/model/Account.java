/*
 * Holds two parallel sets of money figures, one for the account as a whole and one for the current
 * day, each split into total, subtotal, cost, tax and discount. Values are set only in the
 * constructor and read back through getters.
 */
package at.garlavia.tshop.model;

import java.math.BigDecimal;

public class Account {


    private long id;
    private BigDecimal AccountTotal;
    private BigDecimal AccountSubtotal;
    private BigDecimal AccountCost;
    private BigDecimal AccountTax;
    private BigDecimal AccountDiscount;


    /**
     * The day figures mirror the account figures above, one field per kind.
     */
    private BigDecimal DayTotal;

    private BigDecimal DaySubtotal;

    private BigDecimal DayCost;

    private BigDecimal DayTax;

    private BigDecimal DayDiscount;


    /**
     * Within each set the parameters run total, subtotal, discount, tax, cost, which differs from
     * the field order, so callers must pass discount before tax and cost.
     */
    public Account(BigDecimal accountTotal, BigDecimal accountSubtotal, BigDecimal accountDiscount, BigDecimal accountTax, BigDecimal accountCost,
                   BigDecimal dayTotal, BigDecimal daySubtotal, BigDecimal dayDiscount, BigDecimal dayTax, BigDecimal dayCost)
    {
        AccountTotal = accountTotal;
        AccountSubtotal = accountSubtotal;
        AccountCost = accountCost;
        AccountTax = accountTax;
        AccountDiscount = accountDiscount;
        DayTotal = dayTotal;
        DaySubtotal = daySubtotal;
        DayCost = dayCost;
        DayTax = dayTax;
        DayDiscount = dayDiscount;



    }

    public long getId()
    {
        return id;
    }

    public BigDecimal getAccountTotal() {
        return AccountTotal;
    }

    public BigDecimal getAccountSubtotal() {
        return AccountSubtotal;
    }

    public BigDecimal getAccountTax() {
        return AccountTax;
    }

    public BigDecimal getAccountCost() {
        return AccountCost;
    }

    public BigDecimal getAccountDiscount() {
        return AccountDiscount;
    }

    public BigDecimal getDayTotal() {
        return DayTotal;
    }

    public BigDecimal getDaySubtotal() {
        return DaySubtotal;
    }

    public BigDecimal getDayTax()
    {
        return DayTax;
    }

    public BigDecimal getDayDiscount() {
        return DayDiscount;
    }

    public BigDecimal getDayCost(){
        return DayCost;
    }
}
