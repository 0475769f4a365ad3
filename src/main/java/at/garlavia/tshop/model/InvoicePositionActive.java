/*
 * A position that is still being edited. It keeps the product, quantity, selected tax and selected
 * discount, and computes every amount from the product price on each call. Tax and discount start
 * as the product's own and can be replaced through the setters. usTaxMode chooses between adding
 * tax on top of the price and treating the price as already including tax. Most amounts are scaled
 * to the configured decimal places.
 */
package at.garlavia.tshop.model;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class InvoicePositionActive implements InvoicePosition {
    private long id;

    private boolean selected;
    /**
     * Starts empty rather than null.
     */
    private String orderComment = "";
    private boolean alreadyOrdered = false;
    private Product product;
    private BigDecimal qty;
    private boolean usTaxMode;
    private Tax selTax;
    private Discount selDiscount;


    /**
     * With a null product, selTax and selDiscount stay null and the amount getters throw until a
     * product, tax and discount are set.
     */
    public InvoicePositionActive(Product product, BigDecimal qty, boolean usTaxMode) {
        this.product = product;
        this.qty = qty;
        this.usTaxMode = usTaxMode;

        if (product != null) {
            selTax = product.getTax();
            selDiscount = product.getDiscount();
        }
    }

    @Override
    public String getPosTitle() {
        if (this.getProduct() != null) {
            return this.getProduct().getTitle();
        } else {
            return "";
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selectCB) {
        this.selected = selectCB;
    }

    public boolean isAlreadyOrdered() {
        return alreadyOrdered;
    }

    public void setAlreadyOrdered(boolean alreadyOrdered) {
        this.alreadyOrdered = alreadyOrdered;
    }

    @Override
    public String getOrderComment() {
        return orderComment;
    }

    public void setOrderComment(String orderComment) {
        this.orderComment = orderComment;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public Tax getSelTax() {
        return selTax;
    }

    @Override
    public String getTaxName() {
        return selTax.getName();
    }

    public Discount getSelDiscount() {
        return selDiscount;
    }

    public void setSelDiscount(Discount selDiscount) {
        this.selDiscount = selDiscount;
    }

    public void setSelTax(Tax selTax) {
        this.selTax = selTax;
    }

    @Override
    public Product getProduct() {
        return this.product;
    }

    @Override
    public BigDecimal getQty() {
        // A null qty returns plain zero, without the configured scale.
        if (this.qty != null) {
            return qty.setScale(Model.getInstance().getSettings().getDecimalPositions(), BigDecimal.ROUND_DOWN);
        }

        return new BigDecimal(0);
    }

    /**
     * In both modes this is qty × price, rounded toward zero. Example with two places: qty 3 at
     * price 1.999 gives 5.997, which becomes 5.99.
     */
    @Override
    public BigDecimal getSubtotal() {
        if (this.usTaxMode) {
            BigDecimal price = this.product.getPrice();
            return this.qty.multiply(price).setScale(Model.getInstance().getSettings().getDecimalPositions(), BigDecimal.ROUND_DOWN);
        } else {
            return this.qty.multiply(this.product.getPrice()).setScale(Model.getInstance().getSettings().getDecimalPositions(), BigDecimal.ROUND_DOWN);
        }
    }

    /**
     * usTaxMode adds the unit tax to the price, multiplies by qty and subtracts the discount
     * computed on that taxed amount. The other mode subtracts the discount from getSubtotal. Both
     * round half up. Example: price 10.00, calcTax 1.00, qty 2 and no discount give 22.00.
     */
    @Override
    public BigDecimal getTotal() {
        if (this.usTaxMode) {
            BigDecimal tax = this.selTax.calcTax(this.product.getPrice());
            BigDecimal price = this.product.getPrice().add(tax);
            BigDecimal subtotal = this.qty.multiply(price);
            BigDecimal total = subtotal.subtract(this.selDiscount.calcDiscount(subtotal));
            return total.setScale(Model.getInstance().getSettings().getDecimalPositions(), BigDecimal.ROUND_HALF_UP);
        } else {
            BigDecimal discount = this.selDiscount.calcDiscount(this.getSubtotal());
            BigDecimal total = this.getSubtotal().subtract(discount);
            return total.setScale(Model.getInstance().getSettings().getDecimalPositions(), BigDecimal.ROUND_HALF_UP);
        }
    }

    /**
     * The tax is extracted from the total rather than added to it. Non-US mode with percent 0.20
     * and total 12.00 computes 12.00 / 120 × 20 = 2.00. US mode with percent 0.10 and total 22.00
     * computes a net of 22.00 / 110 × 100 = 20.00, so the tax is 2.00. The result is not scaled
     * here.
     */
    @Override
    public BigDecimal getTax() {
        if (this.usTaxMode) {
            BigDecimal tax = this.selTax.getPercent().add(new BigDecimal(1)).multiply(new BigDecimal(100));
            BigDecimal total = this.getTotal().divide(tax, 10, RoundingMode.HALF_DOWN).multiply(new BigDecimal(100));
            return this.getTotal().subtract(total);
        } else {
            BigDecimal taxPercent = this.selTax.getPercent().multiply(new BigDecimal(100));

            BigDecimal sum = taxPercent.add(new BigDecimal(100));
            BigDecimal total = this.getTotal().divide(sum, 10, RoundingMode.HALF_DOWN).multiply(taxPercent);
            return total;
        }
    }

    /**
     * In usTaxMode the discount is computed on the taxed amount; otherwise it is computed on the
     * subtotal. Both are rounded toward zero.
     */
    @Override
    public BigDecimal getDiscount() {
        if (this.usTaxMode) {
            BigDecimal tax = this.selTax.calcTax(this.product.getPrice());
            BigDecimal price = this.product.getPrice().add(tax);
            BigDecimal subTotal = this.qty.multiply(price);

            BigDecimal discount = this.selDiscount.calcDiscount(subTotal);
            return discount.setScale(Model.getInstance().getSettings().getDecimalPositions(), BigDecimal.ROUND_DOWN);
        } else {
            BigDecimal discount = this.selDiscount.calcDiscount(this.getSubtotal());
            return discount.setScale(Model.getInstance().getSettings().getDecimalPositions(), BigDecimal.ROUND_DOWN);
        }
    }

    /**
     * Uses getQty, which is scaled and zero for a null qty, rather than the raw field.
     */
    @Override
    public BigDecimal getCostPrice() {
        BigDecimal cost = this.getQty().multiply(this.product.getCost_price());
        return cost.setScale(Model.getInstance().getSettings().getDecimalPositions(), BigDecimal.ROUND_DOWN);
    }

    @Override
    public long getId() {
        return id;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String getTaxIdent() {
        // Requires a selected tax; a null selTax throws.
        return this.getSelTax().getTaxIdent();
    }

    @Override
    public int getProductAttributes() {
        // Without a product the attributes are 0.
        if (this.product != null) {
            return this.product.getAttribute();
        }

        return 0;
    }
}
