/*
 * Shows one card per open table in a grid and lets the user select, add and rename tables. Table
 * names and the table count live in the Model's Settings, which are written to the "Preferences"
 * shared preferences after each add or rename; the active table is the Model's index. Every
 * change, including cart changes reported through the registered listener, ends in updateTables.
 * That method installs a new TableCardAdapter, so all cards are rebuilt from current Model state.
 * The cart listener is added when the view is created and removed when it is destroyed.
 */
package at.garlavia.tshop.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import at.garlavia.tshop.R;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Settings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

public class TableSelectorFragment extends Fragment {

    private View view;
    private GridView cardContainer;
    /**
     * Redraws the cards whenever the cart list changes, since each card shows its table's position
     * count; single position deletions are ignored here.
     */
    Model.CartListChangedListener cartListener = new Model.CartListChangedListener() {
        @Override
        public void cartChanged() {
            updateTables();
        }

        @Override
        public void positionDeleted(int pos) {

        }
    };

    public void updateTables() {
        // Returns without drawing when the fragment has no activity or no inflated view, since the
        // card container and the adapter both need them.
        if (getActivity() == null || view == null) {
            return;
        }

        if (cardContainer == null) {
            cardContainer = view.findViewById(R.id.tableCardContainer);
        }
        // The column count is recomputed on every refresh, so a rotation or width change takes
        // effect at the next update.
        cardContainer.setNumColumns(getTableColumnCount());
        // A new adapter replaces the old one, so every card re-reads names, counts and the active
        // index.
        TableCardAdapter adapter = new TableCardAdapter();
        cardContainer.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Portrait always gets one column; landscape gets 2, 3 or 4 depending on screen width in dp,
     * e.g. 900 dp gives 3 and 1300 dp gives 4.
     */
    private int getTableColumnCount() {
        Configuration configuration = getResources().getConfiguration();
        if (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            return 1;
        }
        if (configuration.screenWidthDp >= 1200) {
            return 4;
        }
        if (configuration.screenWidthDp >= 840) {
            return 3;
        }
        return 2;
    }

    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Scales by the display density and rounds, e.g. 8 dp at density 2.75 gives 22 px.
        return Math.round(dp * displayMetrics.density);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.table_selector, container, false);
        cardContainer = view.findViewById(R.id.tableCardContainer);
        FloatingActionButton addTableFab = view.findViewById(R.id.addTableFab);
        addTableFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddTableDialog();
            }
        });
        // Paired with the removal in onDestroyView, so the listener does not outlive the view it
        // redraws.
        Model.getInstance().addCartListChangedListener(cartListener);
        return view;
    }

    private void showAddTableDialog() {
        if (getActivity() == null) {
            return;
        }

        EditText nameInput = new EditText(getActivity());
        nameInput.setHint(getString(R.string.table_selector_new_table_name));

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
        dialogBuilder.setTitle(getString(R.string.table_selector_add_table));
        dialogBuilder.setView(nameInput);
        dialogBuilder.setNegativeButton(getString(R.string.cancel), null);
        // The positive button gets a null listener here and its real handler in onShow, because
        // the builder's default handler dismisses the dialog even when the name is empty.
        dialogBuilder.setPositiveButton(getString(R.string.add), null);

        AlertDialog addTableDialog = dialogBuilder.create();
        addTableDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                addTableDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String tableName = nameInput.getText().toString().trim();
                        if (tableName.isEmpty()) {
                            Toast.makeText(getActivity(), R.string.table_selector_name_required, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Settings settings = Model.getInstance().getSettings();
                        // The current table count is the index of the new table: with 5 tables the
                        // new one gets index 5 and the count becomes 6.
                        int tableIndex = settings.getNrOfTables();
                        settings.setNrOfTables(tableIndex + 1);
                        List<String> tableNames = settings.getTableNames();
                        // The name is written only when the name list already has a slot at the
                        // new index; otherwise the card falls back to the generated name.
                        if (tableNames.size() >= tableIndex + 1) {
                            tableNames.set(tableIndex, tableName);
                        }
                        settings.storeSettings(getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE));
                        // The new table becomes the active one before the grid is redrawn.
                        Model.getInstance().setIndex(tableIndex);
                        updateTables();
                        addTableDialog.dismiss();
                    }
                });
            }
        });

        addTableDialog.show();
    }

    private void showTableCardContextMenu(View anchor, int index) {
        if (getActivity() == null) {
            return;
        }

        PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
        popupMenu.getMenuInflater().inflate(R.menu.table_selector_card_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the rename entry is handled; returning false for other items leaves them to
                // default processing.
                if (item.getItemId() == R.id.menu_rename_table) {
                    showRenameTableDialog(index);
                    return true;
                }
                return false;
            }
        });
        popupMenu.show();
    }

    private void showRenameTableDialog(int tableIndex) {
        if (getActivity() == null) {
            return;
        }

        Settings settings = Model.getInstance().getSettings();
        List<String> tableNames = settings.getTableNames();
        // Indices outside the name list open no dialog, since there is no stored name to edit or
        // replace.
        if (tableIndex < 0 || tableIndex >= tableNames.size()) {
            return;
        }

        EditText nameInput = new EditText(getActivity());
        nameInput.setHint(getString(R.string.table_selector_new_table_name));
        nameInput.setText(tableNames.get(tableIndex));
        // Puts the cursor after the prefilled name, so typing continues at the end of it.
        nameInput.setSelection(nameInput.getText().length());

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
        dialogBuilder.setTitle(getString(R.string.table_selector_rename_table));
        dialogBuilder.setView(nameInput);
        dialogBuilder.setNegativeButton(getString(R.string.cancel), null);
        dialogBuilder.setPositiveButton(getString(R.string.save), null);

        AlertDialog renameDialog = dialogBuilder.create();
        renameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // As in the add dialog, the handler is attached after show, so an empty name keeps
                // the dialog open.
                renameDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String tableName = nameInput.getText().toString().trim();
                        if (tableName.isEmpty()) {
                            Toast.makeText(getActivity(), R.string.table_selector_name_required, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The trimmed name replaces the entry at this index; then Settings are
                        // stored and the cards are redrawn.
                        tableNames.set(tableIndex, tableName);
                        settings.storeSettings(getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE));
                        updateTables();
                        renameDialog.dismiss();
                    }
                });
            }
        });

        renameDialog.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Model.getInstance().removeCartListChangedListener(cartListener);
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onResume() {
        super.onResume();
        updateTables();
    }

    /**
     * A new instance is built by each updateTables call and reads the name list once in its
     * constructor, so names are looked up again only at the next refresh.
     */
    class TableCardAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final List<String> tableNames;

        TableCardAdapter() {
            inflater = LayoutInflater.from(getActivity());
            tableNames = Model.getInstance().getSettings().getTableNames();
        }

        @Override
        public int getCount() {
            // The card count comes from the Model's open invoice lists, not from the name list, so
            // it can exceed the number of stored names.
            return Model.getInstance().getNrOfOpenInvoiceLists();
        }

        @Override
        public Object getItem(int position) {
            return tableNames.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.table_selector_card, parent, false);
            }

            MaterialCardView card = view.findViewById(R.id.tableCard);
            TextView tableNameView = view.findViewById(R.id.tableName);
            TextView orderCountView = view.findViewById(R.id.orderCount);

            // A missing name falls back to a numbered string that counts from 1: index 4 with
            // three stored names is formatted with 5.
            String tableName = index < tableNames.size() ? tableNames.get(index) : getString(R.string.table_selector_fallback_table_name, index + 1);
            int positions = Model.getInstance().getNrOfPositions(index);
            // Tables with no positions use the empty colour for both texts.
            boolean hasContent = positions > 0;
            boolean active = Model.getInstance().getIndex() == index;

            tableNameView.setText(tableName);
            orderCountView.setText(getResources().getQuantityString(R.plurals.table_selector_order_count, positions, positions));
            tableNameView.setTextColor(ContextCompat.getColor(getActivity(), hasContent ? R.color.table_content : R.color.table_empty));
            orderCountView.setTextColor(ContextCompat.getColor(getActivity(), hasContent ? R.color.gray : R.color.table_empty));
            orderCountView.setGravity(Gravity.END);

            // The active table gets a light grey fill and a 3 px grey stroke; the others get an
            // almost-white fill and a 1 px light grey stroke.
            card.setSelected(active);
            if (active) {
                card.setCardBackgroundColor(ContextCompat.getColor(getActivity(), R.color.light_gray));
                card.setStrokeColor(ContextCompat.getColor(getActivity(), R.color.gray));
                card.setStrokeWidth(3);
            } else {
                card.setCardBackgroundColor(ContextCompat.getColor(getActivity(), R.color.almost_white));
                card.setStrokeColor(ContextCompat.getColor(getActivity(), R.color.light_gray));
                card.setStrokeWidth(1);
            }

            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a card makes its table active and redraws the grid, so the highlight
                    // moves to it.
                    Model.getInstance().setIndex(index);
                    updateTables();
                }
            });
            card.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press, so a normal click does not also
                    // fire.
                    showTableCardContextMenu(v, index);
                    return true;
                }
            });

            return view;
        }
    }
}
