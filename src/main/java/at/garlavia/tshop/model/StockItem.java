/*
 * A shared id and title view of products and categories.
 */
package at.garlavia.tshop.model;

/**
 * An entry of the stock selector: a product or a category.
 */
public interface StockItem {

    String getId();

    String getTitle();
}
