/*
 * Read-only view of one invoice line that Model walks when it stores or undoes an invoice,
 * whatever the line's concrete class; all amounts are BigDecimal.
 */
package at.garlavia.tshop.model;

import java.math.BigDecimal;

/**
 * One line of an invoice, either still in the cart (InvoicePositionActive) or stored
 * (InvoicePositionFinished).
 */
public interface InvoicePosition {

    long getId();

    Product getProduct();

    String getPosTitle();

    String getOrderComment();

    BigDecimal getQty();

    BigDecimal getSubtotal();

    BigDecimal getTotal();

    BigDecimal getTax();

    BigDecimal getDiscount();

    BigDecimal getCostPrice();

    String getTaxName();

    String getTaxIdent();

    int getProductAttributes();
}
