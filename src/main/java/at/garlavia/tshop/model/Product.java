/*
 * Holds one sellable item: identity, texts, prices, tax, discount, stock quantity, category and a
 * bit set of ATTR_* flags. Setters for id, title and description rebuild the cached display and
 * search strings, so toString and searchString stay in step only through those setters. Getters
 * replace missing prices, tax and discount with zero-valued defaults, and getStockQty rounds to
 * the decimal positions in Model's settings. getAsHashMap and the copy constructor read through
 * the getters, so they see those defaults rather than nulls.
 */
package at.garlavia.tshop.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class Product implements StockItem {

	/**
	 * Single-bit flags combined with bitwise OR into attribute; each constant owns one bit, so for
	 * example ATTR_SALE_PRODUCT | ATTR_PURCHASABLE gives 0x21.
	 */
	public static final int ATTR_SALE_PRODUCT = 0x00000001;
	public static final int ATTR_DISCONTINUED_PRODUCT = 0x00000002;
	public static final int ATTR_BACKORDER_PRODUCT = 0x00000004;
	public static final int ATTR_PRINT_PRODUCT_DESCR = 0x00000008;
	public static final int ATTR_GIFTCARD_PRODUCT = 0x00000010;
	public static final int ATTR_PURCHASABLE = 0x00000020;
	public static final int ATTR_OPEN_QTY_PRODUCT = 0x00000040;
	public static final int ATTR_KITCHEN_ORDER = 0x00000080;

	/**
	 * Fixed ID strings built from Long.MAX_VALUE and the value one below it, so the two never
	 * collide with each other.
	 */
	public static final String CUSTOM_PRODUCT_ID = Long.toString(Long.MAX_VALUE);
	public static final String ACCOUNT_DEPOSIT_PRODUCT_ID = Long.toString(Long.MAX_VALUE - 1);

	private String id;
	private String title;
	private String descr;
	private BigDecimal price;
	private BigDecimal cost_price;
	/**
	 * The field defaults use the id "-", while getTax and getDiscount substitute an object with id
	 * "" when the field has been set to null.
	 */
	private Tax tax = new Tax("-", new BigDecimal(0));
	private String imageFileName;
	private BigDecimal stockQty = BigDecimal.ZERO;
	private Discount discount = new Discount("-", new BigDecimal(0));
	private String category = "/";
	private int attribute = 0;
	/**
	 * Caches rebuilt by updateStrings; they stay "" on an instance made with the no-argument
	 * constructor until setId, setTitle or setDescr is called.
	 */
	private String displayText = "";
	private String searchString = "";
	public static final int PRODUCT_IMAGE_MAX = 512;

	/**
	 * Exports the product under string keys; numbers go out as BigDecimal.toString text, and tax
	 * and discount only by id. Because it reads through the getters, a null price becomes "0" and
	 * the stock quantity is already truncated to the configured decimal positions.
	 */
	public Map<String, Object> getAsHashMap() {
		Map<String, Object> result = new HashMap<>();

		result.put("id", getId());
		result.put("title", getTitle());
		result.put("category", getCategory());
		result.put("description", getDescr());
		result.put("attribute", getAttribute());
		result.put("image", getImageFileName());
		result.put("price", getPrice().toString());
		result.put("costPrice", getCost_price().toString());
		result.put("taxId", getTax().getId());
		result.put("stockQty", getStockQty().toString());
		result.put("discountId", getDiscount().getId());

		return result;

	}

	/**
	 * Copies through the getters, so the copy gets zero instead of null prices, "" instead of a
	 * null image name, and a stock quantity truncated to the current decimal positions; the Tax
	 * and Discount objects are the same instances as in the source. updateStrings runs last
	 * because the cached strings are not copied.
	 */
	public Product(Product prod) {
		id = prod.getId();
		title = prod.getTitle();
		descr = prod.getDescr();
		imageFileName = prod.getImageFileName();
		price = prod.getPrice();
		cost_price = prod.getCost_price();
		tax = prod.getTax();
		stockQty = prod.getStockQty();
		discount = prod.getDiscount();
		category = prod.getCategory();
		attribute = prod.getAttribute();
		updateStrings();
	}

	public Product() {}

	/**
	 * Concatenation turns a null part into the text "null". Example: title "Tea", description
	 * "Green", id "7" gives displayText "Tea [ 7 ]" and searchString "teagreen [ 7 ]", since title
	 * and description are joined with no space.
	 */
	private void updateStrings() {
		displayText = getTitle() + " [ " + getId() + " ]";
		searchString = (getTitle() + getDescr() + " [ " + getId() + " ]").toLowerCase();
	}

	public String toString() {
		return displayText;
	}

	public String searchString() {
		return searchString;
	}

	/**
	 * Checks a product ID for validity
	 * <p>
	 *
	 * @param id the product id
	 * @return true if valid
	 */
	public static boolean checkValidProductID(String id) {
		// Trimming happens before the checks, so "  " counts as empty and is rejected; any single
		// or double quote anywhere in the ID also rejects it.
		if (id == null) return false;
		String idt = id.trim();
		if (idt.length() <= 0) return false;
		else if (idt.contains("'")) return false;
		else if (idt.contains("\"")) return false;
		return true;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
		updateStrings();
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Sets the title of this product
	 * <p>
	 *
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
		updateStrings();
	}

	/**
	 * @return the image file name (empty if not set)
	 */
	public String getImageFileName() {
		return imageFileName == null ? "" : imageFileName;
	}

	/**
	 * @param imageFileName the imageFileName to set
	 */
	public void setImageFileName(String imageFileName) {
		this.imageFileName = imageFileName;
	}

	/**
	 * checks if this product has an given attribute
	 * <p>
	 *
	 * @param attribute the attribute to be checked (one of the ATTR_* constants)
	 * @return true if this product has the given attribute
	 */
	public boolean hasAttribute(int attribute) {
		// Every bit of the argument must be set, not just one: with attribute 0x21,
		// hasAttribute(ATTR_PURCHASABLE) is true but hasAttribute(ATTR_PURCHASABLE |
		// ATTR_DISCONTINUED_PRODUCT) is false.
		return (getAttribute() & attribute) == attribute;
	}

	/**
	 * @return the attributes of this product
	 */
	public int getAttribute() {
		return attribute;
	}

	/**
	 * Sets the attributes of this product
	 * <p>
	 * 
	 * @param attribute the attribute to set
	 */
	public void setAttribute(int attribute) {
		// Replaces all flags at once; to add a single flag, pass getAttribute() | flag.
		this.attribute = attribute;
	}

	/**
	 * @return the descr
	 */
	public String getDescr() {
		return descr;
	}

	/**
	 * @param descr the descr to set
	 */
	public void setDescr(String descr) {
		this.descr = descr;
		updateStrings();
	}

	/**
	 * @return the price (if not defined, returns zero)
	 */
	public BigDecimal getPrice() {
		return price != null ? price : new BigDecimal(0);
	}

	/**
	 * @param price the price to set
	 */
	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	/**
	 * @return the tax (returns an empty tax object if not defined)
	 */
	public Tax getTax() {
		// Null is replaced lazily and the replacement is kept in the field, so later calls return
		// the same object.
		if (tax == null) tax = new Tax("", new BigDecimal(0));
		return tax;
	}

	/**
	 * @param tax the tax to set
	 */
	public void setTax(Tax tax) {
		this.tax = tax;
	}

	/**
	 * @return the stockQty
	 */
	public BigDecimal getStockQty() {
		// Truncates toward zero to the configured decimal positions: 2.789 with 2 positions
		// becomes 2.78. Model's settings must be available at call time. The stored value keeps
		// its full scale; only the returned value is scaled.
		return stockQty != null ? stockQty.setScale(Model.getInstance().getSettings().getDecimalPositions(),
				BigDecimal.ROUND_DOWN) : new BigDecimal(0);
	}

	/**
	 * Increases the stock qty
	 * <p>
	 *
	 * @param inc to be increased by
	 */
	public void incStockQty(BigDecimal inc) {
		// Adds to the unscaled stored value, so fractions beyond the decimal positions accumulate
		// even though getStockQty hides them.
		if (stockQty != null) stockQty = stockQty.add(inc);
	}

	/**
	 * Decreases the stock qty
	 * <p>
	 *
	 * @param dec to be decreased by
	 */
	public void decStockQty(BigDecimal dec) {
		if (stockQty != null) stockQty = stockQty.subtract(dec);
	}

	/**
	 * @return the discount
	 */
	public Discount getDiscount() {
		if (discount == null) discount = new Discount("", new BigDecimal(0));
		return discount;
	}

	/**
	 * @param discount the discount to set
	 */
	public void setDiscount(Discount discount) {
		this.discount = discount;
	}

	/**
	 * @return the cost_price
	 */
	public BigDecimal getCost_price() {
		return cost_price != null ? cost_price : new BigDecimal(0);
	}

	/**
	 * @param cost_price the cost_price to set
	 */
	public void setCost_price(BigDecimal cost_price) {
		this.cost_price = cost_price;
	}

	/**
	 * Sets the stockqty
	 * <p>
	 *
	 * @param d to be set to
	 */
	public void setStockQty(BigDecimal d) {
		// Null is stored as zero, so stockQty is never set to null through this setter.
		if (d == null) stockQty = BigDecimal.ZERO;
		else this.stockQty = d;
	}

	/**
	 * @return the category
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * @param category the category to set
	 */
	public void setCategory(String category) {
		this.category = category;
	}
}
