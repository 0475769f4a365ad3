/*
 * Builds a read-only list of restocks from a StockDataSource opened for this screen. Each readable
 * entry becomes a two-line text whose date is formatted with the settings' date-time format, and
 * each line is inserted at the front of the list, so the display order is the reverse of the order
 * the data source returns.
 */
package at.garlavia.tshop;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Stock;
import at.garlavia.tshop.persist.StockDataSource;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the recorded restocks, newest first: date, product, quantity, supplier and cost price.
 */
public class RestockArchiveActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_restock_archive);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		Utils.setTitle(this);

		final StockDataSource stockDataSource = new StockDataSource(this);
		stockDataSource.open();
		final DateFormat df = Model.getInstance().getSettings().getDateTimeFormatter();

		// Rows that could not be read come back as null and are left out; a restock of a product
		// deleted since then shows "-" as its product.
		final List<String> lines = new ArrayList<>();
		for( Stock stock : stockDataSource.getAllStocks() ) {
			if( stock != null ) {
				final String product = stock.getProduct() != null ? stock.getProduct().getTitle() : "-";
				// Inserting at index 0 reverses the data source's order: entries A, B, C are shown
				// as C, B, A.
				lines.add(0, df.format(stock.getDate()) + "\n" + product + ": " + stock.getQty()
						+ " (" + stock.getSupplier() + ", " + stock.getCostPrice() + ")");
			}
		}

		final ListView restockListView = findViewById(R.id.restockListView);
		restockListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
	}
}
