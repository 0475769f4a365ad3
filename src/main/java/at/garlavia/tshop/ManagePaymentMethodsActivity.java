/*
 * Lets the user add and delete user payment methods by name, shown in a plain list. refreshList
 * reloads the model's methods into the paymentMethods field and rebuilds the list adapter and its
 * click handler; it runs at creation and after each add or delete. A tap opens a one-entry dialog
 * whose delete acts on the same position in that field, so the stored snapshot must match what is
 * displayed.
 */
package at.garlavia.tshop;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.PaymentMethod;

import com.dynatrace.android.callback.Callback;

import java.util.List;

/**
 * Activity class to delete and add payment methods.
 *
 */
public class ManagePaymentMethodsActivity extends AppCompatActivity {

	/**
	 * Snapshot from the last refreshList; deletePaymentMethod indexes it with list positions, so
	 * it must be replaced whenever the list view is rebuilt.
	 */
	private List<PaymentMethod> paymentMethods;

	/**
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 * @param savedInstanceState Android Bundle
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		setContentView( R.layout.activity_manage_payment_methods );

		final Toolbar toolbar = findViewById( R.id.toolbar );
		setSupportActionBar( toolbar );

		Utils.setTitle( this );

		refreshList();

		this.findViewById( R.id.store_button ).setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( final View v )
			{
				Callback.onClick_enter( v );
				try
				{
					final EditText name = ManagePaymentMethodsActivity.this.findViewById( R.id.pm_name );
					if( name != null )
					{
						final String pmName = name.getText().toString();
						// Blank or whitespace-only names are ignored, but a non-blank name is
						// passed untrimmed, so " Cash" is stored with its leading space; the text
						// field keeps its content afterwards.
						if( !pmName.trim().equals( "" ))
						{
							ManagePaymentMethodsActivity.this.addPaymentMethod( pmName );
							refreshList();
						}
					}
				}
				finally
				{
					Callback.onClick_exit();
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Callback.onOptionsItemSelected_enter(item);
		try {
			switch (item.getItemId()) {
				// Only home is handled, yet every item returns true.
				case android.R.id.home:
					try{
						final Intent intent = new Intent(getApplicationContext(), StartActivity.class);
						startActivity(intent);
					}
					catch(ActivityNotFoundException e){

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
	 * Method for adding new payment method, unless one with the same name exists.
	 */
	private void addPaymentMethod( final String name )
	{
		boolean exists = false;
		// The comparison is exact and case sensitive on the untrimmed name, so "cash" is added
		// even when "Cash" exists.
		for( final PaymentMethod pm : Model.getInstance().getAllUserPaymentMethods() )
		{
			if( name.equals( pm.getName()))
			{
				exists = true;
			}
		}
		if( !exists )
		{
			Model.getInstance().addUserPaymentMethod( name, "" );
		}
	}

	/**
	 * Refreshes the list of payment methods.
	 */
	private void refreshList()
	{
		paymentMethods = Model.getInstance().getAllUserPaymentMethods();

		// The array has the list's size and count advances once per method, so slot i holds the
		// name of paymentMethods.get(i).
		final String[] viewNames = new String[paymentMethods.size()];
		int count = 0;
		for( final PaymentMethod pm : paymentMethods )
		{
			viewNames[count] = pm.getName();
			count++;
		}

		final ListView pmList = findViewById( R.id.pm_list );
		final ArrayAdapter<String> adapter = new ArrayAdapter<>( this, android.R.layout.simple_dropdown_item_1line, viewNames );
		pmList.setAdapter( adapter );
		// The listener is attached again on every refresh, and the tapped position is captured for
		// the dialog below.
		pmList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(
					AdapterView< ? > parent,
					View view,
					final int position,
					long id )
			{
				Callback.onItemClick_enter( view, position );
				try
				{
					final AlertDialog.Builder b = new AlertDialog.Builder(new ContextThemeWrapper(ManagePaymentMethodsActivity.this, R.style.AlertDialogCustom));
					final CharSequence[] items = { getResources().getString( R.string.delete ) };
					b.setTitle( R.string.payment_method );
					b.setItems( items, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							switch( which )
							{
							// Delete is the only entry, at index 0.
							case 0:
								deletePaymentMethod( position );
								break;
							}
						}
					} );
					final AlertDialog menu = b.create();
					menu.show();
				}
				finally
				{
					Callback.onItemClick_exit();
				}
			}
		});
	}

	/**
	 * Method to delete the selected payment method, if it exists.
	 * @param pos The position of the selected payment method in the list.
	 */
	private void deletePaymentMethod( final int pos )
	{
		// Positions outside the snapshot are ignored instead of throwing; with three methods, 0 to
		// 2 are valid and 3 does nothing.
		if( pos >= 0 && pos < this.paymentMethods.size() )
		{
			// Deletes the stored object, then reloads so the list and the snapshot agree again.
			Model.getInstance().deleteUserPaymentMethod( paymentMethods.get( pos ));
			refreshList();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
