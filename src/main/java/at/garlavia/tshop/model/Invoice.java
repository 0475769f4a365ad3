/*
 * Holds one sale: its positions, customer, table, user, payment type and status, cash given and
 * returned, and a stored checksum. Subtotal, total, tax, discount and cost are not stored. Each
 * call sums them from the positions and scales the result to the decimal places in the global
 * settings. getAsHashMap and fromHashMap turn the invoice into a map of plain values and back,
 * with amounts carried as strings, and fromHashMap rebuilds every position as a fixed
 * InvoicePositionFinished. wasManipulated recomputes the checksum and compares it with the one
 * stored by the constructor, the setter or fromHashMap.
 */
package at.garlavia.tshop.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class Invoice {
    /**
     * Status codes kept in checkoutStatus. Because the codes jump from 2 to 10,
     * getCheckoutStatusName reports any value from 3 to 9 as "Unknown".
     */
    public static final int CHECKOUT_STATUS_OPEN = 0;
    public static final int CHECKOUT_STATUS_CHARGED = 1;
    public static final int CHECKOUT_STATUS_INVOICE = 2;
    public static final int CHECKOUT_STATUS_FINISHED = 10;
    public static final int CHECKOUT_STATUS_REFUND = 11;
    public static final int CHECKOUT_STATUS_STORNO = 12;

    /**
     * Payment type codes for checkoutType. They are not contiguous: no constant here has 8 or 15,
     * and 12 and 13 are declared further down.
     */
    public static final int CHECKOUT_TYPE_CASH = 0;
    public static final int CHECKOUT_TYPE_CREDITCARD = 1;
    public static final int CHECKOUT_TYPE_CASHCARD = 2;
    public static final int CHECKOUT_TYPE_PAYPAL = 3;
    public static final int CHECKOUT_TYPE_CHECK = 4;
    public static final int CHECKOUT_TYPE_PAYPALHERE = 5;
    public static final int CHECKOUT_TYPE_INVOICE = 6;
    public static final int CHECKOUT_TYPE_BITCOIN = 7;
    public static final int CHECKOUT_TYPE_PAYLEVEN = 9;
    public static final int CHECKOUT_TYPE_YODO = 10;
    public static final int CHECKOUT_TYPE_STRIPE = 11;
    public static final int UNIFIED_PAYMENT_INTERFACE = 14;
    public static final int CHECKOUT_SUMUP_PAYMENT = 16;

    public static final int CHECKOUT_TYPE_ALIPAY = 13;
    public static final int CHECKOUT_TYPE_CUSTOMER_ACCOUNT = 12;
    /**
     * Equals the offset that PaymentMethod.getId adds to non-system ids, so a non-system method
     * with stored id 0 reports 100.
     */
    public static final int CHECKOUT_TYPE_USERDEFINED = 100;

    private long invoiceNr;
    private Date date;
    /**
     * Created once and never replaced. The constructors copy into it, fromHashMap clears and
     * refills it, and getPositions hands out this same list, so a caller's additions show up in
     * every total.
     */
    private final ArrayList<InvoicePosition> positions = new ArrayList<>();
    private Customer customer;
    private String tableName;
    private int checkoutType;
    private int checkoutStatus;
    private BigDecimal givenCash;
    private BigDecimal returnedCash;
    /**
     * Kept as loaded, not recomputed; wasManipulated compares a fresh checksum against it.
     */
    private String persistedChecksumHash;
    private String userName;

    private boolean sync = false;
    private CustomerAccount customerAccount;

    public Invoice() {
    }

    /**
     * Copies each element into the invoice's own list, so later changes to the passed list do not
     * reach this invoice, and positions must not be null. Checkout type and status stay 0, which
     * is cash and open, and both cash amounts stay null.
     */
    public Invoice(long invoiceNr, Date date, String tableName, ArrayList<InvoicePositionActive> positions, Customer customer, String userName) {
        this.invoiceNr = invoiceNr;
        this.date = date;
        this.tableName = tableName;
        this.customer = customer;

        for (int i = 0; i < positions.size(); i++) {
            this.positions.add(positions.get(i));
        }
        this.userName = userName;
    }

    /**
     * Same as the constructor above, but also keeps the stored checksum that wasManipulated
     * compares against.
     */
    public Invoice(long invoiceNr, Date date, String tableName, ArrayList<InvoicePositionActive> positions, Customer customer, String checksum, String userName) {
        this.invoiceNr = invoiceNr;
        this.date = date;
        this.tableName = tableName;
        this.customer = customer;

        for (int i = 0; i < positions.size(); i++) {
            this.positions.add(positions.get(i));
        }
        this.persistedChecksumHash = checksum;
        this.userName = userName;
    }

    public long getInvoiceNr() {
        return invoiceNr;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<InvoicePosition> getPositions() {
        return positions;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setInvoiceNr(long invoiceNr) {
        this.invoiceNr = invoiceNr;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getTableName() {
        // Null becomes the empty string, so getAsHashMap never writes a null "table".
        return tableName == null ? "" : tableName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public void setCustomerAccount(CustomerAccount customerAccount) {
        this.customerAccount = customerAccount;
    }

    public CustomerAccount getCustomerAccount() {
        return customerAccount;
    }

    /**
     * Adds each position's subtotal, then cuts the sum to the configured places with ROUND_FLOOR.
     * Example with two places: 1.005 + 2.004 = 3.009 gives 3.00. An empty invoice gives zero at
     * that scale.
     */
    public BigDecimal getSubtotal() {
        BigDecimal subtotal = new BigDecimal(0);

        for (InvoicePosition p : this.getPositions()) {
            subtotal = subtotal.add(p.getSubtotal());
        }

        return subtotal.setScale(Model.getInstance().getSettings().getDecimalPositions(), BigDecimal.ROUND_FLOOR);
    }

    /**
     * Same summing over position totals, also floored. For a negative sum, floor moves away from
     * zero, so -1.239 gives -1.24.
     */
    public BigDecimal getTotal() {
        BigDecimal total = new BigDecimal(0);

        for (InvoicePosition p : this.getPositions()) {
            total = total.add(p.getTotal());
        }

        return total.setScale(Model.getInstance().getSettings().getDecimalPositions(), BigDecimal.ROUND_FLOOR);
    }

    /**
     * Unlike the other sums this is rounded half up, so 0.125 at two places becomes 0.13. The
     * position taxes summed here can carry many fraction digits, and only this final step rounds
     * them.
     */
    public BigDecimal getTax() {
        BigDecimal tax = new BigDecimal(0);

        for (InvoicePosition p : this.getPositions()) {
            tax = tax.add(p.getTax());
        }

        return tax.setScale(Model.getInstance().getSettings().getDecimalPositions(), BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Groups the unrounded position taxes by tax ident. Example: ident A with 1.20 and 0.80 plus
     * ident B with 0.50 give A=2.00 and B=0.50. Hashtable throws NullPointerException if a
     * position's tax ident is null.
     */
    public Dictionary<String, BigDecimal> getTaxSums(){
        Hashtable<String, BigDecimal> dict = new Hashtable<>();
        for (InvoicePosition p: this.getPositions()){
            BigDecimal taxSum = dict.get(p.getTaxIdent());
            if (taxSum == null){
                taxSum = new BigDecimal(0);
            }

            taxSum = taxSum.add(p.getTax());
            dict.put(p.getTaxIdent(), taxSum);
        }

        return dict;
    }

    /**
     * Rounded toward zero, so 2.999 at two places gives 2.99.
     */
    public BigDecimal getDiscount() {
        BigDecimal discount = new BigDecimal(0);

        for (InvoicePosition p : this.getPositions()) {
            discount = discount.add(p.getDiscount());
        }

        return discount.setScale(Model.getInstance().getSettings().getDecimalPositions(), BigDecimal.ROUND_DOWN);
    }

    /**
     * Rounded toward zero like the discount.
     */
    public BigDecimal getCostPrice() {
        BigDecimal cost = new BigDecimal(0);

        for (InvoicePosition p : this.getPositions()) {
            cost = cost.add(p.getCostPrice());
        }

        return cost.setScale(Model.getInstance().getSettings().getDecimalPositions(), BigDecimal.ROUND_DOWN);
    }

    public int getCheckoutType() {
        return checkoutType;
    }

    public void setCheckoutType(int checkoutType) {
        this.checkoutType = checkoutType;
    }

    public int getCheckoutStatus() {
        return checkoutStatus;
    }

    /**
     * Maps each status constant to a fixed English label. Any other value gives "Unknown".
     */
    public String getCheckoutStatusName() {
        switch (getCheckoutStatus()) {
            case CHECKOUT_STATUS_OPEN:
                return "Open";
            case CHECKOUT_STATUS_CHARGED:
                return "Charged";
            case CHECKOUT_STATUS_INVOICE:
                return "Invoice";
            case CHECKOUT_STATUS_FINISHED:
                return "Finished";
            case CHECKOUT_STATUS_REFUND:
                return "Refund";
            case CHECKOUT_STATUS_STORNO:
                return "Storno";
            default:
                return "Unknown";
        }
    }

    public void setCheckoutStatus(int checkoutStatus) {
        this.checkoutStatus = checkoutStatus;
    }

    public BigDecimal getGivenCash() {
        return givenCash;
    }

    public void setGivenCash(BigDecimal givenCash) {
        this.givenCash = givenCash;
    }

    public BigDecimal getReturnedCash() {
        return returnedCash;
    }

    public void setReturnedCash(BigDecimal returnedCash) {
        this.returnedCash = returnedCash;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public String getPersistedChecksumHash() {
        return persistedChecksumHash;
    }

    public void setPersistedChecksumHash(String persistedChecksumHash) {
        this.persistedChecksumHash = persistedChecksumHash;
    }

    /**
     * The invoice as a document for the cloud sync. Amounts are written as text, the date in
     * epoch milliseconds, the customer as a map and the positions as a list of maps.
     */
    public Map<String, Object> getAsHashMap() {
        // getDate() must not be null, or getTime throws. Missing cash amounts are written as "0",
        // which fromHashMap can parse back. The "customer" entry is always present and is empty
        // when there is no customer.
        Map<String, Object> result = new HashMap<>();

        result.put("id", getInvoiceNr());
        result.put("date", getDate().getTime());
        result.put("table", getTableName());
        result.put("user", getUserName());
        result.put("checkoutType", getCheckoutType());
        result.put("checkoutStatus", getCheckoutStatus());
        result.put("givenCash", getGivenCash() != null ? getGivenCash().toString() : "0");
        result.put("returnedCash", getReturnedCash() != null ? getReturnedCash().toString() : "0");
        // Written from the computed getTotal. fromHashMap does not read this key back; the total
        // comes from the restored positions instead.
        result.put("total", getTotal().toString());
        result.put("checksum", getPersistedChecksumHash());
        if (getCustomerAccount() != null) {
            result.put("customerAccount", getCustomerAccount().getId());
        }

        Map<String, Object> customerMap = new HashMap<>();
        if (getCustomer() != null) {
            customerMap.put("name", getCustomer().getName());
            customerMap.put("address", getCustomer().getAddress());
            customerMap.put("email", getCustomer().getEmail());
        }
        result.put("customer", customerMap);

        List<Map<String, Object>> positionList = new ArrayList<>();
        for (InvoicePosition pos : getPositions()) {
            Map<String, Object> posMap = new HashMap<>();
            // A position without a product is written with Product.CUSTOM_PRODUCT_ID, so
            // fromHashMap still finds a string id.
            posMap.put("productId", pos.getProduct() != null ? pos.getProduct().getId() : Product.CUSTOM_PRODUCT_ID);
            posMap.put("posTitle", pos.getPosTitle());
            posMap.put("qty", pos.getQty().toString());
            posMap.put("subtotal", pos.getSubtotal().toString());
            posMap.put("total", pos.getTotal().toString());
            posMap.put("tax", pos.getTax().toString());
            posMap.put("discount", pos.getDiscount().toString());
            posMap.put("costPrice", pos.getCostPrice().toString());
            posMap.put("ordercomment", pos.getOrderComment());
            posMap.put("taxIdent", pos.getTaxIdent());
            // The only position value written as an int rather than a string; fromHashMap reads it
            // through Number.
            posMap.put("productAttrs", pos.getProductAttributes());
            positionList.add(posMap);
        }
        result.put("positions", positionList);

        return result;
    }

    /**
     * Takes over a document written by getAsHashMap, positions included. Numbers may come back
     * as any Number type. A position whose product is not in the catalogue gets a product built
     * from its id and title.
     */
    @SuppressWarnings("unchecked")
    public void fromHashMap(Map<String, Object> map) {
        // Numbers go through Number, so Integer and Long values from a store both work. A missing
        // key throws NullPointerException, and each amount must be a string that BigDecimal can
        // parse.
        setInvoiceNr(((Number) map.get("id")).longValue());
        setDate(new Date(((Number) map.get("date")).longValue()));
        setTableName((String) map.get("table"));
        setUserName((String) map.get("user"));
        setCheckoutType(((Number) map.get("checkoutType")).intValue());
        setCheckoutStatus(((Number) map.get("checkoutStatus")).intValue());
        setGivenCash(new BigDecimal((String) map.get("givenCash")));
        setReturnedCash(new BigDecimal((String) map.get("returnedCash")));
        setPersistedChecksumHash((String) map.get("checksum"));
        // Looks the account up by id. If the key is absent, any account set earlier stays on the
        // invoice; the customer below behaves the same way.
        if (map.get("customerAccount") != null) {
            setCustomerAccount(CustomerAccounts.getInstance().getCustomerAccount(((Number) map.get("customerAccount")).intValue()));
        }

        Map<String, Object> customerMap = (Map<String, Object>) map.get("customer");
        if (customerMap != null) {
            setCustomer(new Customer((String) customerMap.get("name"), (String) customerMap.get("address"), (String) customerMap.get("email")));
        }

        // Old positions are dropped first, so calling fromHashMap twice on one invoice does not
        // double them.
        positions.clear();
        List<Map<String, Object>> positionList = (List<Map<String, Object>>) map.get("positions");
        if (positionList != null) {
            for (Map<String, Object> posMap : positionList) {
                String productId = (String) posMap.get("productId");
                String posTitle = (String) posMap.get("posTitle");
                // If the id is not in the catalogue, a bare product is built from the stored id
                // and title, so the position still has a product.
                Product product = Model.getInstance().getProduct(productId);
                if (product == null) {
                    product = new Product();
                    product.setId(productId);
                    product.setTitle(posTitle);
                }
                // Every restored position gets id 0 and the stored amounts. Totals after loading
                // therefore reflect the saved values, not current product prices.
                positions.add(new InvoicePositionFinished(0, product,
                        new BigDecimal((String) posMap.get("qty")),
                        new BigDecimal((String) posMap.get("subtotal")),
                        new BigDecimal((String) posMap.get("total")),
                        new BigDecimal((String) posMap.get("tax")),
                        new BigDecimal((String) posMap.get("discount")),
                        new BigDecimal((String) posMap.get("costPrice")),
                        posTitle, (String) posMap.get("ordercomment"), (String) posMap.get("taxIdent"),
                        ((Number) posMap.get("productAttrs")).intValue()));
            }
        }
    }

    /**
     * Any difference between the fresh checksum and the stored one makes this return true.
     */
    public boolean wasManipulated() {
        return !Checksum.calcChecksum(this).equals(this.getPersistedChecksumHash());
    }
}
