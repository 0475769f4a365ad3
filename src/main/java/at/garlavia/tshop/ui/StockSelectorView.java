/*
 * Shows a grid of stock buttons for the Model's root category with hideEmpty on, and forwards
 * listener registration to that grid's adapter. The adapter casts in both listener methods rely on
 * init having set a StockSelectionButtonAdapter.
 */
package at.garlavia.tshop.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import at.garlavia.tshop.model.Model;

public class StockSelectorView extends GridView {

    public StockSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StockSelectorView(Context context) {
        this(context, null);
        init();
    }

    protected void init() {
        setAdapter(new StockSelectionButtonAdapter(getContext(), Model.getInstance().getRootCategory(), true));
    }

    public void addStockItemClickedListener(StockItemClickedListener l) {
        ((StockSelectionButtonAdapter) getAdapter()).addStockItemClickedListener(l);
    }

    public void removeStockItemClickedListener(StockItemClickedListener l) {
        ((StockSelectionButtonAdapter) getAdapter()).removeStockItemClickedListener(l);
    }
}
