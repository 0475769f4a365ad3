/*
 * Lists the taxes held by the Model singleton in a grid and lets the user add, modify or delete
 * them through dialogs. Tapping a grid cell opens a two-item menu. The floating button and the add
 * menu entry open the edit dialog with no tax, while the modify entry opens it with the chosen
 * tax. Every change goes to Model first, and then a new TaxListAdapter is set so the grid rereads
 * Model.getInstance().getTaxes(). Percentages are shown and typed as whole percents but are stored
 * as ratios with four decimal places.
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
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Tax;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;

public class ManageTaxesActivity extends AppCompatActivity {

    /**
     * The grid's adapter is replaced after each change, and showContextMenu reads the tapped Tax
     * back from whichever adapter is current at that moment.
     */
    private GridView taxListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_taxes);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        Utils.setTitle(this);

        taxListView = findViewById(R.id.taxListView);
        TaxListAdapter adapter = new TaxListAdapter(this);
        taxListView.setAdapter(adapter);
        taxListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                showContextMenu(pos);
            }
        });

        // FAB click listener
        FloatingActionButton fab = findViewById(R.id.addTaxFab);
        // The floating button and the add menu entry both call addTax with null, which puts the
        // dialog into create mode.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTax(null);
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
     * Looks up the tax at pos in the current adapter and offers delete or modify. The dialog
     * reports the index within the items array, so 0 deletes and 1 modifies, and reordering the
     * array changes which action runs.
     */
    protected void showContextMenu(int pos) {
        ListAdapter adapter = taxListView.getAdapter();
        final Tax tax = (Tax) adapter.getItem(pos);


        final CharSequence[] items = {getResources().getString(R.string.delete), getResources().getString(R.string.modify)};

        // Creating and Building the Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        // The chosen tax's name titles the menu, so the user sees which entry the action applies
        // to.
        builder.setTitle(tax.getName());
        builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                        case 0:
                            deleteTax(tax);
                            break;
                        case 1:
                            modifyTax(tax);
                    }
                }
            });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Removes the tax from Model, then installs a fresh adapter, because the existing one keeps
     * the list reference it fetched when it was built.
     */
    private void deleteTax(Tax tax) {
        Model.getInstance().deleteTax(tax);

        TaxListAdapter adapter = new TaxListAdapter(this);
        taxListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Editing reuses the add dialog; a non-null tax switches addTax into modify mode and keeps the
     * tax id.
     */
    private void modifyTax(Tax tax) {
        addTax(tax);
    }

    /**
     * Inflates the tax menu and asks for every entry to appear in the action bar when there is
     * room.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_tax, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home goes back to StartActivity, add opens an empty tax dialog, and help opens a page in
     * whatever app handles the view intent. If no activity can handle it, the
     * ActivityNotFoundException is swallowed and nothing happens. True is returned for every item,
     * so no selection is passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                try {
                    startActivity(new Intent(getApplicationContext(), StartActivity.class));
                } catch (ActivityNotFoundException e) {
                }
                break;
            case R.id.menu_add:
                addTax(null);
                break;
            case R.id.menu_help:
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://docs.example/help.html#tax_discount_view"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
                break;
        }

        return true;
    }

    /**
     * Shows the name and percentage dialog. When tax is null a new tax is created; otherwise the
     * fields are prefilled and saving updates the tax with the same id.
     */
    private void addTax(Tax tax) {
        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout dialogLayout = (LinearLayout) inflater.inflate(R.layout.percentage_dialog, null);

        final EditText title = dialogLayout.findViewById(R.id.title);
        title.setHint(getResources().getString(R.string.taxName));

        final EditText percent = dialogLayout.findViewById(R.id.percentage);

        if (tax == null) {
            alert.setTitle(R.string.add);
        }
        else {
            alert.setTitle(R.string.modify);
            title.setText(tax.getName());
            // The stored ratio is shown as a percent: 0.1900 times 100 gives 19.0000, because
            // BigDecimal keeps the combined scale of both factors.
            percent.setText(tax.getPercent().multiply(new BigDecimal("100")).toString());
        }

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    String taxname = title.getText().toString();
                    String percentage = percent.getText().toString();
                    // The typed percent becomes a ratio rounded half up to four places, so 19
                    // gives 0.1900 and 12.345 gives 0.1235. Empty or non-numeric input throws
                    // here, so nothing is saved, and the dialog still closes because this is the
                    // standard positive button.
                    BigDecimal ratio = new BigDecimal(percentage).divide(new BigDecimal("100"), 4, BigDecimal.ROUND_HALF_UP);

                    if (tax == null) Model.getInstance().addTax(taxname, ratio);
                    else Model.getInstance().modifyTax(tax.getId(), taxname, ratio);

                    // Rebuilds the adapter so the grid reads the list again and shows the saved
                    // change.
                    TaxListAdapter adapter = new TaxListAdapter(ManageTaxesActivity.this);
                    taxListView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.setView(dialogLayout);
        alert.create().show();
    }

    /**
     * Takes Model's tax list and the settings' number formatter once, in the constructor, so a new
     * instance is needed before later changes can appear.
     */
    class TaxListAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private ArrayList<Tax> list;
        private NumberFormat format;

        public TaxListAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            format = Model.getInstance().getSettings().getNumberFormatter();
            list = Model.getInstance().getTaxes();
        }

        public int getCount() {
            return list.size();
        }

        public Tax getItem(int position) {
            return list.get(position);
        }

        /**
         * The position serves as the row id; the tax's own id is shown on the card instead.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Fills a card with the tax id, its name, and the ratio times 100 passed through the
         * settings' number formatter, followed by " %".
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            Tax item = list.get(position);

            // Recycled cards are reused and every text field below is overwritten, so no text from
            // the previous tax remains.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.discount_list_card, null);
            }

            // Items
            ((TextView) convertView.findViewById(R.id.id)).setText(Long.toString(item.getId()));
            ((TextView) convertView.findViewById(R.id.title)).setText(item.getName());
            ((TextView) convertView.findViewById(R.id.percent)).setText(format.format(item.getPercent().multiply(new BigDecimal("100"))) + " %");

            return convertView;
        }
    }
}
