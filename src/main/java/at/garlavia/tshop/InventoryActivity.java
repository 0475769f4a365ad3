/*
 * Shows the product inventory as a grid whose column count follows the screen width and whose
 * order follows a sort spinner. When the sort changes or the screen resumes, applySort picks a
 * comparator from sortMode and installs a fresh InventoryListAdapter, which copies and sorts the
 * model's products. Tapping a card opens RestockActivity with that product's id, while the
 * floating button and the restock menu entry open it without an id. The options menu also leads to
 * the start screen, help, the restock archive and a spreadsheet sync that first checks for a
 * configured account.
 */
package at.garlavia.tshop;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import at.garlavia.tshop.model.GoogleSheetsSyncSettings;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.sync.googlespreadsheet.v4.InvoiceSync;

import com.dynatrace.android.callback.Callback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class InventoryActivity extends AppCompatActivity {

	/**
	 * sortMode takes the spinner position as it is, so these codes are read as positions in
	 * inventory_sort_modes; any other value falls to the name-ascending default in getComparator.
	 */
	private static final int SORT_NAME_ASC = 0;
	private static final int SORT_NAME_DESC = 1;
	private static final int SORT_STOCK_ASC = 2;
	private static final int SORT_STOCK_DESC = 3;
	private GridView inventoryListView;
	/**
	 * Starts at name ascending and is not restored from the saved Bundle, so a recreated activity
	 * sorts by name again.
	 */
	private int sortMode = SORT_NAME_ASC;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inventory);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		Utils.setTitle(this);

		inventoryListView=findViewById(R.id.inventoryListView);
		final int numberOfColumns = getInventoryColumnCount();
		inventoryListView.setNumColumns(numberOfColumns);
		inventoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Callback.onItemClick_enter(view, position);
				try {
					// The adapter is read from the grid at click time because applySort replaces
					// it, so the position indexes the currently sorted copy.
					InventoryListAdapter adapter=(InventoryListAdapter)inventoryListView.getAdapter();
					Product product=adapter.getItem(position);

					if( product != null ) {
						Intent intent=new Intent(InventoryActivity.this, RestockActivity.class);
						// Only the id travels, in the extra named productid; the floating button
						// below starts the same screen without it.
						intent.putExtra("productid", product.getId());
						startActivity(intent);
					}
				}
				finally {
					Callback.onItemClick_exit();
				}
			}
		});

		final Spinner sortSpinner=findViewById(R.id.inventorySortSpinner);
		if( sortSpinner != null ) {
			final ArrayAdapter<CharSequence> adapter=ArrayAdapter.createFromResource(this, R.array.inventory_sort_modes, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sortSpinner.setAdapter(adapter);
			// Preselects the spinner entry that matches sortMode before the listener is attached.
			sortSpinner.setSelection(sortMode);
			sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					Callback.onItemSelected_enter(view, position);
					try {
						// A new selection rebuilds the whole adapter with the new comparator
						// rather than re-sorting the existing one.
						sortMode = position;
						applySort();
					}
					finally {
						Callback.onItemSelected_exit();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}

		FloatingActionButton addInventoryFab=findViewById(R.id.addInventoryFab);
		if( addInventoryFab != null ) {
			addInventoryFab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Callback.onClick_enter(v);
					try {
						final Intent intent = new Intent(InventoryActivity.this, RestockActivity.class);
						startActivity(intent);
					}
					finally {
						Callback.onClick_exit();
					}
				}
			});
		}

		// Fills the grid at creation; onResume always follows onCreate and sorts again, so a new
		// activity builds the adapter twice.
		applySort();
	}

	@Override
	protected void onResume() {
		// Recomputes the columns and reloads the products on every return, so a changed screen
		// width and any product changes in the model appear.
		final int numberOfColumns = getInventoryColumnCount();
		inventoryListView.setNumColumns(numberOfColumns);
		applySort();
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Maps the current width in dp to 1, 2 or 3 columns: 900 dp fails the 1200 check, passes 840
	 * and gives 2; 600 dp gives 1; 1200 dp or more gives 3.
	 */
	private int getInventoryColumnCount() {
		final int screenWidthDp = getResources().getConfiguration().screenWidthDp;
		if( screenWidthDp >= 1200 ) {
			return 3;
		}
		else if( screenWidthDp >= 840 ) {
			return 2;
		}
		return 1;
	}

	/**
	 * Adapter for the inventory GridView, showing products sorted by the given comparator.
	 *
	 */
	class InventoryListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private ArrayList<Product>list;
		private NumberFormat format;

		/**
		 * Sorts a new list filled from the model's products, so the grid order leaves the model's
		 * order alone, and later model changes show only once a new adapter is built.
		 */
		public InventoryListAdapter(final Context context, final Comparator<Product> comp) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			format = Model.getInstance().getSettings().getNumberFormatter();
			list = new ArrayList<>(Model.getInstance().getProducts());
			synchronized(list){
				Collections.sort(list, comp);
			}
		}

		public int getCount() {
			return list.size();
		}

		public Product getItem(int position) {
			return list.get(position);
		}

		/**
		 * Returns the position, not the product id; the click handler gets the product through
		 * getItem.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Product product=list.get(position);
			// Inflates a card only when no recycled view is offered; a reused view has all three
			// texts overwritten below.
			if( convertView == null ){
				convertView = inflater.inflate(R.layout.discount_list_card, null);
			}

			// title
			TextView textView = convertView.findViewById(R.id.title);
			textView.setText(product.getTitle());

			// The card's percent field is reused here to show the stock quantity, formatted with
			// the settings number formatter.
			textView = convertView.findViewById(R.id.percent);
			textView.setText(format.format(product.getStockQty()));

			textView = convertView.findViewById(R.id.id);
			textView.setText(product.getId());

			return convertView;
		}
	}

	/**
	 * Returns a new comparator for sortMode. Titles compare with String.compareTo, which orders by
	 * UTF-16 code units and is case sensitive, so "Zebra" sorts before "apple" in ascending order.
	 */
	private Comparator<Product> getComparator() {
		switch(sortMode){
			case SORT_NAME_DESC:
				return new Comparator<Product>() {
					@Override
					public int compare(Product p1, Product p2) {
						return p2.getTitle().compareTo(p1.getTitle());
					}
				};
			case SORT_STOCK_ASC:
				return new Comparator<Product>() {
					@Override
					public int compare(Product p1, Product p2) {
						return p1.getStockQty().compareTo(p2.getStockQty());
					}
				};
			case SORT_STOCK_DESC:
				return new Comparator<Product>() {
					@Override
					public int compare(Product p1, Product p2) {
						return p2.getStockQty().compareTo(p1.getStockQty());
					}
				};
			default:
				return new Comparator<Product>() {
					@Override
					public int compare(Product p1, Product p2) {
						return p1.getTitle().compareTo(p2.getTitle());
					}
				};
		}
	}

	private void applySort() {
		final Comparator<Product> comp = getComparator();
		InventoryListAdapter adapter = new InventoryListAdapter(this, comp);
		inventoryListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_inventory, menu);
		// Every menu entry is set to show as an action when there is room, whatever the menu
		// resource declares.
		for( int i=0;i<menu.size();i++ ) {
			menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Callback.onOptionsItemSelected_enter(item);
		try {
			// Each branch starts another screen or syncs; every item, handled or not, returns
			// true.
			switch (item.getItemId()) {
				case android.R.id.home:
					try{
						final Intent intent = new Intent(getApplicationContext(), StartActivity.class);
						startActivity(intent);
					}
					catch(ActivityNotFoundException e){

					}
					break;
				case R.id.menu_help:
					try{
						final Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("https://docs.example/help.html#restock_view"));
						startActivity(intent);
					}
					catch(ActivityNotFoundException e){

					}
					break;
				case R.id.menu_restock:
					final Intent restockIntent = new Intent(this,RestockActivity.class);
					startActivity(restockIntent);
					break;
				case R.id.menu_history:
					final Intent historyIntent = new Intent(this,RestockArchiveActivity.class);
					startActivity(historyIntent);
					break;
				case R.id.menu_sync:
					// Without a stored account no sync runs: a non-pro user is sent to the in-app
					// store and a pro user to the spreadsheet settings screen.
					final String account = GoogleSheetsSyncSettings.getInstance().getAccountName();
					if (account==null || account.length()==0) {
						if( !Model.getInstance().getSettings().isProVersion() ) {
							final Intent inAppStore = new Intent(getApplicationContext(), InAppStoreActivity.class);
							startActivity(inAppStore);
						}
						else {
							final Intent settingsGoogleSpreadsheetActivity = new Intent(getApplicationContext(), SettingsGoogleSpreadsheetActivity.class);
							startActivity(settingsGoogleSpreadsheetActivity);
						}
					} else {
						// With an account set, only the model's out-of-sync invoices are handed to
						// the sync, with this activity as context.
						InvoiceSync.syncGoogleSpreadsheet(this, true, Model.getInstance().getInvoicesOutOfSync());
					}
					break;
			}
		    return true;
		}
		finally {
			Callback.onOptionsItemSelected_exit();
		}
	}
}
