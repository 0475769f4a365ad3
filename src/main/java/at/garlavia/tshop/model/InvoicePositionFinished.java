package at.garlavia.tshop.model;

import java.math.BigDecimal;

/**
 * A position of a closed invoice whose amounts are fixed at construction and never recomputed from
 * the product. Title and tax name come from the attached product when there is one and otherwise
 * fall back to stored or empty values. Invoice.fromHashMap builds these when it loads an invoice.
 */
public class InvoicePositionFinished implements InvoicePosition {
    private long id;
    private Product p;
    private BigDecimal qty;
    private BigDecimal subtotal;
    private BigDecimal total;
    private BigDecimal tax;
    private BigDecimal discount;
    private BigDecimal cost;
    private String posTitle;
    private String orderComment;
    private String taxIdent;
    private int productAttributes;

    public InvoicePositionFinished(long id, Product p, BigDecimal qty, BigDecimal subtotal, BigDecimal total, BigDecimal tax, BigDecimal discount, BigDecimal cost, String posTitle, String orderComment, String taxIdent, int productAttributes) {
        this.id = id;
        this.p = p;
        this.qty = qty;
        this.subtotal = subtotal;
        this.total = total;
        this.tax = tax;
        this.discount = discount;
        this.cost = cost;
        this.posTitle = posTitle;
        // Goes through the setter so a null comment becomes the empty string.
        setOrderComment(orderComment);

        // fall back to the product's tax ident when none was stored
        if ((taxIdent == null || taxIdent.equals("")) && p != null && p.getTax() != null) {
            this.taxIdent = p.getTax().getTaxIdent();
        } else {
            this.taxIdent = taxIdent;
        }

        this.productAttributes = productAttributes;
    }

    @Override
    public String getPosTitle() {
        // An attached product's current title wins over the stored posTitle, so a renamed product
        // shows its new name.
        if (this.getProduct() != null) {
            return this.getProduct().getTitle();
        } else {
            return posTitle;
        }
    }

    @Override
    public Product getProduct() {
        return this.p;
    }

    @Override
    public int getProductAttributes() {
        return productAttributes;
    }

    @Override
    public BigDecimal getQty() {
        // qty must not be null. Only the quantity is rescaled here; the other amounts are returned
        // exactly as stored.
        return qty.setScale(Model.getInstance().getSettings().getDecimalPositions(), BigDecimal.ROUND_DOWN);
    }

    @Override
    public BigDecimal getSubtotal() {
        return subtotal;
    }

    @Override
    public BigDecimal getTotal() {
        return total;
    }

    @Override
    public BigDecimal getTax() {
        return tax;
    }

    @Override
    public String getTaxName() {
        // Read from the product's tax, not derived from taxIdent, so this is empty when no product
        // or tax is attached.
        if (this.p != null && this.p.getTax() != null) {
            return this.p.getTax().getName();
        } else {
            return "";
        }
    }

    @Override
    public BigDecimal getDiscount() {
        return discount;
    }

    @Override
    public BigDecimal getCostPrice() {
        return cost;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getOrderComment() {
        return orderComment;
    }

    public void setOrderComment(String orderComment) {
        if (orderComment != null) {
            this.orderComment = orderComment;
        } else {
            this.orderComment = "";
        }
    }

    @Override
    public String getTaxIdent() {
        return taxIdent;
    }
}
