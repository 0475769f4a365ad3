package at.garlavia.tshop.model;

import java.math.BigDecimal;

/**
 * Wraps an existing position so it can go back into an active invoice. The wrapped position
 * supplies every amount, the title, the comment and the tax details, while the inherited fields
 * only hold its product and quantity. The tax mode is always false, and a customer account is kept
 * alongside.
 */
public class InvoicePositionRestored extends InvoicePositionActive {

    private InvoicePosition mRestoredPosition;
    private CustomerAccount mCustomerAccount;

    public InvoicePositionRestored(InvoicePosition toBeRestored, CustomerAccount customerAccount) {
        // toBeRestored must not be null. Its scaled quantity and its product are copied into the
        // inherited fields.
        super(toBeRestored.getProduct(), toBeRestored.getQty(), false);

        mRestoredPosition = toBeRestored;
        mCustomerAccount = customerAccount;
    }


    /**
     * getQty is not overridden. A later setQty therefore changes the quantity but none of these
     * amounts, which still come from the wrapped position.
     */
    @Override
    public BigDecimal getCostPrice() {
        return mRestoredPosition.getCostPrice();
    }

    @Override
    public BigDecimal getDiscount() {
        return mRestoredPosition.getDiscount();
    }

    @Override
    public BigDecimal getSubtotal() {
        return mRestoredPosition.getSubtotal();
    }

    @Override
    public BigDecimal getTax() {
        return mRestoredPosition.getTax();
    }

    @Override
    public BigDecimal getTotal() {
        return mRestoredPosition.getTotal();
    }

    @Override
    public int getProductAttributes() {
        return mRestoredPosition.getProductAttributes();
    }

    @Override
    public String getOrderComment() {
        return mRestoredPosition.getOrderComment();
    }

    @Override
    public String getPosTitle() {
        return mRestoredPosition.getPosTitle();
    }

    @Override
    public String getTaxIdent() {
        return mRestoredPosition.getTaxIdent();
    }


    @Override
    public String getTaxName() {
        return mRestoredPosition.getTaxName();
    }

    public CustomerAccount getCustomerAccount() {
        return mCustomerAccount;
    }

}
