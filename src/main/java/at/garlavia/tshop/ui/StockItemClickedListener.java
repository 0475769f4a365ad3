package at.garlavia.tshop.ui;

import at.garlavia.tshop.model.StockItem;

/**
 * Told when a product or category button of the stock selector is clicked.
 */
public interface StockItemClickedListener {
    void clicked(StockItem item);
}
