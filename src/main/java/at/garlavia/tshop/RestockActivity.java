/*
 * Records one restock. onCreate opens a StockDataSource for this screen, fills the spinner with a
 * sorted copy of the model's products and preselects the product named in the intent. The save
 * button runs saveRestock, which parses quantity and cost price, stores the stock entry, and only
 * then raises the product's stock in memory and in the product database before closing. The screen
 * stays open and nothing is written when the spinner is empty or a number does not parse.
 */
package at.garlavia.tshop;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.Stock;
import at.garlavia.tshop.persist.StockDataSource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Records a restock: the product (given by the "productid" extra or picked in the list), the
 * supplier, the quantity and the cost price are stored as a stock entry dated now, and the
 * product's stock is raised by the quantity.
 */
public class RestockActivity extends AppCompatActivity {

	/**
	 * Sorted copy of the model's products whose order is the spinner's order, so indexOf gives a
	 * spinner position.
	 */
	private final ArrayList<Product> products = new ArrayList<>();
	private Spinner productSpinner;
	private StockDataSource stockDataSource;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_restock);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		Utils.setTitle(this);

		stockDataSource = new StockDataSource(this);
		stockDataSource.open();

		products.addAll(Model.getInstance().getProducts());
		// Sorted by toString, the same text the spinner shows, so the entries read alphabetically.
		Collections.sort(products, new Comparator<Product>() {
			@Override
			public int compare(Product p1, Product p2) {
				return p1.toString().compareTo(p2.toString());
			}
		});
		productSpinner = findViewById(R.id.restockProduct);
		productSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, products));

		// A missing or unknown id yields null from the product map and leaves the first product
		// selected.
		final Product product = Model.getInstance().getProduct(getIntent().getStringExtra("productid"));
		if( product != null ) {
			// The product comes from the same map the list was copied from, so indexOf finds it in
			// the list.
			productSpinner.setSelection(products.indexOf(product));
		}

		findViewById(R.id.restockSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveRestock();
			}
		});
	}

	/**
	 * Stays on the screen with a message when a number does not parse, and without one when the
	 * entry could not be stored (StockDataSource shows a full database itself).
	 */
	private void saveRestock() {
		final Product product = (Product) productSpinner.getSelectedItem();
		// The selection is null only when there are no products at all.
		if( product == null ) {
			return;
		}
		final BigDecimal qty;
		try {
			// BigDecimal accepts forms such as "2.5" or "1E2"; an empty field throws
			// NumberFormatException and ends in the message branch.
			qty = new BigDecimal(((EditText) findViewById(R.id.restockQty)).getText().toString().trim());
		} catch (NumberFormatException e) {
			Toast.makeText(this, R.string.product_qty_no_num, Toast.LENGTH_LONG).show();
			return;
		}
		final BigDecimal costPrice;
		try {
			costPrice = new BigDecimal(((EditText) findViewById(R.id.restockCostPrice)).getText().toString().trim());
		} catch (NumberFormatException e) {
			Toast.makeText(this, R.string.product_cost_price_no_num, Toast.LENGTH_LONG).show();
			return;
		}
		final String supplier = ((EditText) findViewById(R.id.restockSupplier)).getText().toString().trim();

		// Stock is raised only after the entry is stored; a null result leaves the product
		// untouched and the screen open.
		final Stock stock = stockDataSource.createStock(this, product, supplier, qty, costPrice);
		if( stock != null ) {
			product.incStockQty(qty);
			// Persists the raised quantity so that it survives the next product reload.
			Model.getInstance().getProductDatabase().updateStock(product);
			finish();
		}
	}
}
