/*
 * A callback the model uses to report a product whose stock runs low.
 */
package at.garlavia.tshop.model;

/**
 * Told by the model when a product added to the cart leaves its stock at or below the minimum
 * stock value of the settings.
 */
public interface StockLowListener {

    void notifyItemStockLow(Product p);
}
