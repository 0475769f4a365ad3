/*
 * Holds one stock entry as a read-only record: when it happened, which product, from which
 * supplier, how much and at what cost price. All values are fixed by the constructor and exposed
 * only through getters.
 */
package at.garlavia.tshop.model;

import java.math.BigDecimal;
import java.util.Date;

public class Stock {

	private long id;
	private Date date;
	private Product product;
	private String supplier;
	private BigDecimal qty;
	private BigDecimal costPrice;

	/**
	 * Instantiates a new stock object
	 * <p>
	 * @param id of the stock entry
	 * @param date of the entry
	 * @param product of the entry
	 * @param supplier of the entry
	 * @param qty of the entry
	 */
	public Stock(long id, Date date, Product product, String supplier, BigDecimal qty, BigDecimal costPrice) {
		// Values are stored as given with no null check, so any getter may return null.
		this.id = id;
		this.date = date;
		this.product = product;
		this.supplier = supplier;
		this.qty = qty;
		this.costPrice = costPrice;
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @return the date
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * @return the product
	 */
	public Product getProduct() {
		return product;
	}

	/**
	 * @return the supplier
	 */
	public String getSupplier() {
		return supplier;
	}

	/**
	 * @return the qty
	 */
	public BigDecimal getQty() {
		return qty;
	}

	/**
	 * @return the costPrice
	 */
	public BigDecimal getCostPrice() {
		return costPrice;
	}

}
