/*
 * Lists the model's discounts in a grid and lets the user add, edit and delete them through
 * dialogs. A tap on a card opens a two-entry menu: delete goes straight to the model, while modify
 * and both add paths share addDiscount, where a null discount means a new one. Percentages are
 * typed and shown as percent values but stored as ratios, so the dialog divides by 100 on save,
 * and the card and edit form multiply by 100. After each change a new DiscountListAdapter is
 * installed so the grid reads the model again.
 */
package at.garlavia.tshop;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.model.Discount;
import at.garlavia.tshop.model.Model;

import com.dynatrace.android.callback.Callback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;

public class ManageDiscountsActivity extends AppCompatActivity {

	private GridView discountListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_discounts);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		Utils.setTitle(this);

		discountListView=findViewById(R.id.discountListView);
		final FloatingActionButton addDiscountButton=findViewById(R.id.addDiscountFab);
		if( addDiscountButton != null ) {
			addDiscountButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					Callback.onClick_enter(v);
					try {
						addDiscount(null);
					}
					finally {
						Callback.onClick_exit();
					}
				}
			});
		}

		// The adapter is built once here, and onResume does not reload it, so the grid changes
		// only when the handlers below replace it.
		final DiscountListAdapter adapter=new DiscountListAdapter(this);
		discountListView.setAdapter(adapter);
		discountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Callback.onItemClick_enter(view, position);
				try {
					showContextMenu(position);
				}
				finally {
					Callback.onItemClick_exit();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * The position indexes the adapter currently on the grid, which every change replaces with a
	 * fresh one read from the model.
	 */
	protected void showContextMenu( final int position ){

		final DiscountListAdapter adapter=(DiscountListAdapter)discountListView.getAdapter();
		final Discount discount=adapter.getItem(position);
		
		// The order of these labels fixes the which values below: 0 deletes and 1 modifies.
		final CharSequence[] items={getResources().getString(R.string.delete) ,getResources().getString(R.string.modify)};
		
		final AlertDialog.Builder b=new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
		b.setTitle(discount.getName());
		b.setItems(items, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch(which){
				case 0: deleteDiscount(discount);
					break;
				case 1: modifyDiscount(discount);
					break;
				}
			}
		});
		
		final AlertDialog menu=b.create();
		menu.show();
	}
	
	private void deleteDiscount( final Discount discount ){

		// Deletes with no confirmation step, then installs a new adapter that rereads the model's
		// discounts.
		Model.getInstance().deleteDiscount(discount);
		final DiscountListAdapter adapter=new DiscountListAdapter(this);
		discountListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	private void modifyDiscount( final Discount disc ){
		
		addDiscount(disc);
	}
	
	/**
	 * Adapter for the discount GridView.
	 *
	 */
	class DiscountListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private ArrayList<Discount>list;
		private NumberFormat format;

		public DiscountListAdapter(Context context) {
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			format = Model.getInstance().getSettings().getNumberFormatter();
			// Uses the list as the model returns it, unsorted, so cards follow the model's order.
			list = Model.getInstance().getDiscounts();
		}

		public int getCount() {
			return list.size();
		}

		public Discount getItem(int position) {
			return list.get(position);
		}

		/**
		 * Returns the position, not the discount id; the discount id is shown as text on the card.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final Discount discount=list.get(position);
			if( convertView == null ){
				convertView = inflater.inflate(R.layout.discount_list_card, null);
			}

			TextView textView = convertView.findViewById(R.id.id);
			textView.setText(Long.toString(discount.getId()));

			// title
			textView = convertView.findViewById(R.id.title);
			textView.setText(discount.getName());

			textView = convertView.findViewById(R.id.percent);
			// Stored ratios are shown as percent: 0.1250 times 100 is 12.5000, which the settings
			// formatter renders before " %" is appended.
			textView.setText(format.format(discount.getPercent().multiply(new BigDecimal("100"))) + " %");

			return convertView;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_discount, menu);
		for( int i=0;i<menu.size();i++ ) {
			menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Callback.onOptionsItemSelected_enter(item);
		try {
			// Every item returns true; for home and help, a missing target activity is logged to
			// the monitoring file instead of failing.
			switch (item.getItemId()) {
			case android.R.id.home:
				try{
					final Intent intent = new Intent(getApplicationContext(), StartActivity.class);
					startActivity(intent);
				}
				catch(ActivityNotFoundException e){
					Monitoring.getInstance().logExceptionFile(e);
				}
				break;
			case R.id.menu_add:
				addDiscount(null);
				break;
			case R.id.menu_help:
				try{
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("https://docs.example/help.html#tax_discount_view"));
					startActivity(intent);
				}
				catch(ActivityNotFoundException e){
					Monitoring.getInstance().logExceptionFile(e);
				}
				break;
			}
		    return true;
		}
		finally {
			Callback.onOptionsItemSelected_exit();
		}
	}
	
	/**
	 * A null discount opens an empty add dialog; a non-null one preloads its name and percent and
	 * saves under its id.
	 */
	private void addDiscount( final Discount discount ){
		
		final AlertDialog.Builder alert=new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));

		final LayoutInflater layoutInflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		final LinearLayout dialogView=(LinearLayout)layoutInflater.inflate(R.layout.percentage_dialog, null);
		final EditText title=dialogView.findViewById(R.id.title);
        title.setHint(getResources().getString(R.string.discountName));
        final EditText percent=dialogView.findViewById(R.id.percentage);
        
		if( discount == null ){
			alert.setTitle(R.string.add);
		}
		else {
			alert.setTitle(R.string.modify);
			title.setText(discount.getName());
			// Shows the ratio as percent text: 0.1250 becomes "12.5000", because multiplying by
			// 100 keeps the ratio's scale of 4.
			percent.setText(discount.getPercent().multiply(new BigDecimal("100")).toString());
		}

		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				
				// Empty or non-numeric percent text makes new BigDecimal throw before the model is
				// touched, so the exception is printed, the dialog still closes and nothing is
				// saved.
				try{
					final String name=title.getText().toString();
					final String percentage=percent.getText().toString();
					
					// Divides by 100 to scale 4, rounding half up.
					// For example, "12.345" becomes 0.1235 and "12.5" becomes 0.1250. Negative
					// values and values above 100 are not rejected.
					final BigDecimal ratio=new BigDecimal(percentage).divide(new BigDecimal("100"),4,BigDecimal.ROUND_HALF_UP);
					
					if( discount == null ){
						Model.getInstance().addDiscount(name, ratio);	
					}
					else {
						Model.getInstance().modifyDiscount(discount.getId(), name, ratio);
					}
					
					// Installing a new adapter makes the grid show the saved change.
					final DiscountListAdapter adapter=new DiscountListAdapter(ManageDiscountsActivity.this);
					discountListView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
				catch(final Exception ex){
					ex.printStackTrace();
				}
			}
		});
		
		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
			}
		});

		alert.setView(dialogView);
		alert.create().show();
	}
}
