/*
 * Builds the button grid for one stock category and puts a sale button first whenever the sale
 * category from Model holds stock. With hideEmpty set, the constructor precomputes a filtered list
 * of entries: every subcategory, plus each stock item whose Product passes the stock and attribute
 * checks. For each kept entry it also records the entry's original index. getCount and getView
 * then read either that filtered list or the category's raw stock list. Every button click is
 * passed on to the registered StockItemClickedListener objects.
 */
package at.garlavia.tshop.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;

import at.garlavia.tshop.R;
import at.garlavia.tshop.model.AppearanceSettings;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.StockCategory;
import at.garlavia.tshop.model.StockItem;

import java.math.BigDecimal;
import java.util.ArrayList;

public class StockSelectionButtonAdapter extends BaseAdapter {
    private StockCategory category;
    private LayoutInflater inflater;
    private StockCategory saleCat;
    private boolean hideEmpty;
    private ArrayList<StockItemClickedListener> listener = new ArrayList<StockItemClickedListener>();
    private ArrayList<StockItem> items = new ArrayList<>();
    /**
     * Parallel to items: the index each kept entry had in the unfiltered sequence of subcategories
     * followed by stock, used later as the button id.
     */
    private ArrayList<Integer> itemPos = new ArrayList<>();

    public StockSelectionButtonAdapter(Context context, StockCategory category, boolean hideEmpty) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.category = category;
        // Sorting happens before filtering, so the kept entries and their recorded indices follow
        // the sorted order.
        this.category.sortSubCategories();
        this.category.sortStock();
        saleCat = Model.getInstance().getCloseSaleCategory(".", 1);

        if(hideEmpty){
            for(int i = 0; i < category.getSubcategories().size(); i++){
                items.add(category.getSubcategories().get(i));
                itemPos.add(i);
            }
            for(int i = 0; i < category.getStock().size(); i++){
                String id = category.getStock().get(i).getId();
                Product p = Model.getInstance().getProduct(id);
                if(p != null) {
                    // attribute flags 4 and 32 keep a product visible without stock, 16 hides it
                    if (p.getStockQty().compareTo(BigDecimal.ZERO) > 0 || p.hasAttribute(Product.ATTR_BACKORDER_PRODUCT) || p.hasAttribute(Product.ATTR_PURCHASABLE)) {
                        if(!p.hasAttribute(Product.ATTR_GIFTCARD_PRODUCT)) {
                            items.add(category.getStock().get(i));
                            // Stock items are numbered after all subcategories; with 3
                            // subcategories, stock item 2 gets index 5.
                            itemPos.add(category.getSubcategories().size() + i);
                        }
                    }
                }
            }
        }
        this.hideEmpty = hideEmpty;
    }

    public void addStockItemClickedListener(StockItemClickedListener l) {
        listener.add(l);
    }

    public void removeStockItemClickedListener(StockItemClickedListener l) {
        listener.remove(l);
    }

    /**
     * Listeners are called in registration order, on the main thread that handled the click.
     */
    private void fireStockItemClickedEvent(StockItem si) {
        for (int i = 0; i < listener.size(); i++) {
            listener.get(i).clicked(si);
        }
    }

    @Override
    public int getCount() {
        // Example: hideEmpty with 6 kept entries and a sale category that has stock gives 7 cells.
        int count = 0;
        if(hideEmpty){
            count = items.size();
        } else {
            count = category.getStock().size();
        }
        if(saleCat.getStock().size() > 0){
            count++;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // When the sale button occupies cell 0, every position shifts down by one, so -1 marks the
        // sale button and the other values index the list as usual.
        if(saleCat.getStock().size() > 0){
            position -= 1;
        }
        StockItem si;
        if(position == -1){
            si = saleCat;
        } else {
            if (hideEmpty) {
                si = items.get(position);
            } else {
                si = category.getStock().get(position);
            }
        }
        Button stockBtn = null;
        if(position == -1){
            // The sale button is an image without text, so it returns before the title, id and
            // height handling below.
            final ImageButton imgBtn = (ImageButton) inflater.inflate(R.layout.sale_icon_template, null);
            imgBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fireStockItemClickedEvent(si);
                }
            });
            return imgBtn;
        } else if (si instanceof StockCategory) {
            stockBtn = (Button) inflater.inflate(R.layout.category_button_template, null);
            stockBtn.setBackgroundColor(Color.parseColor(AppearanceSettings.getInstance().getStockCategoryButtonColor()));
        } else {
            stockBtn = (Button) inflater.inflate(R.layout.product_button_template, null);
            stockBtn.setBackgroundColor(Color.parseColor(AppearanceSettings.getInstance().getStockButtonColor()));
        }
        // A stored height of 0 means no height is recorded yet, so this button's height is saved;
        // later buttons take the stored height.
        if(AppearanceSettings.getInstance().getStockButtonHeight() == 0) {
            AppearanceSettings.getInstance().setStockButtonHeight(stockBtn.getHeight());
        } else {
            stockBtn.setHeight(AppearanceSettings.getInstance().getStockButtonHeight());
        }
        // Filtered mode uses the recorded original index as the view id, so a button keeps the
        // same id whether or not earlier entries were hidden.
        if(hideEmpty){
            stockBtn.setText(items.get(position).getTitle());
            stockBtn.setId(itemPos.get(position));
        } else {
            stockBtn.setText(category.getStock().get(position).getTitle());
            stockBtn.setId(position);
        }
        stockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fireStockItemClickedEvent(si);
            }
        });
        return stockBtn;
    }

    public StockCategory getCategory() {
        return category;
    }
}
