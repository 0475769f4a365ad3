package at.garlavia.tshop.model;

import java.math.BigDecimal;

/**
 * An active position that also carries a customer account. Every amount and all tax handling are
 * inherited unchanged from InvoicePositionActive.
 */
public class InvoicePositionCustomerAccountActive extends InvoicePositionActive {
    private CustomerAccount mCustomerAccount;

    public InvoicePositionCustomerAccountActive(CustomerAccount customerAccount, Product product, BigDecimal qty, boolean usTaxMode) {
        super(product, qty, usTaxMode);
        mCustomerAccount = customerAccount;
    }

    public CustomerAccount getCustomerAccount() {
        return mCustomerAccount;
    }

    public void setCustomerAccount(CustomerAccount customerAccount) {
        mCustomerAccount = customerAccount;
    }
}
