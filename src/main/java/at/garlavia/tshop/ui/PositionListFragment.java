/*
 * Runs the sales screen: a stock selector grid, a keypad, the cart list and the subtotal,
 * discount, tax and total fields. onCreateView registers table, cart and product-selected
 * listeners on the Model singleton, and onDestroyView removes them. A product chosen in the grid
 * or announced through Model goes to AddProduct. AddProduct takes its quantity from Model's
 * working command buffer, which the keypad fills, or uses 1. It adds a position to Model and
 * recomputes the totals. Cart and table events rebuild the cart list from Model's positions
 * through showPositions.
 */
package at.garlavia.tshop.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import at.garlavia.tshop.R;
import at.garlavia.tshop.Utils;
import at.garlavia.tshop.model.AppearanceSettings;
import at.garlavia.tshop.model.InvoicePositionActive;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.StockCategory;
import at.garlavia.tshop.model.StockItem;
import at.garlavia.tshop.model.User;
import at.garlavia.tshop.model.UserSettings;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;

public class PositionListFragment extends Fragment implements CartListView.DataChangedListener, StockItemClickedListener, View.OnClickListener, Model.TableSelectionListener {

    private StockSelectorView siv;
    private CartListView clv;
    private TextView totalView;
    private TextView discountView;
    private TextView subtotalView;
    private TextView taxView;
    private TextView tableAndUser;
    private NumberBlockView nb;
    private LinearLayout cartListArea;

    /**
     * Each beep creates a new player. The field holds only the latest one, and each player is
     * released by its own completion listener.
     */
    private MediaPlayer mMediaplayer;


    /**
     * Kept as a field so the same instance can be removed in onDestroyView. Both callbacks rebuild
     * the whole cart list.
     */
    private Model.CartListChangedListener cartListener = new Model.CartListChangedListener() {

        @Override
        public void positionDeleted(int invoicePositionId) {
            positionDelete(invoicePositionId);
        }

        @Override
        public void cartChanged() {
            updateCartList();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View ret = inflater.inflate(R.layout.position_list_view, container, false);
        clv = (CartListView) ret.findViewById(R.id.cartListView);
        clv.setDataChangedListener(this);
        siv = (StockSelectorView) ret.findViewById(R.id.productGridView);
        siv.addStockItemClickedListener(this);

        nb = (NumberBlockView) ret.findViewById(R.id.cmdsGridView);
        nb.addOnClickListener(this);

        cartListArea = (LinearLayout) ret.findViewById(R.id.cartListArea);

        totalView = (TextView) ret.findViewById(R.id.totalText);
        taxView = (TextView) ret.findViewById(R.id.taxText);
        discountView = (TextView) ret.findViewById(R.id.discountText);
        subtotalView = (TextView) ret.findViewById(R.id.subtotalText);
        // Shows zero values until onResume computes the real totals.
        NumberFormat nf = Model.getInstance().getSettings().getNumberFormatter();

        subtotalView.setText(nf.format(0));
        discountView.setText(nf.format(0));
        taxView.setText(nf.format(0));
        totalView.setText(nf.format(0) + Model.getInstance().getSettings().getCurrencySymbol());
        tableAndUser = (TextView) ret.findViewById(R.id.tableAndUser);
        if( tableAndUser!=null ) {
            StringBuilder tUser = new StringBuilder();
            // The table name is shown only when Model's index falls inside the configured name
            // list. With three names and index 3, the label is just ":" plus the user name. Both
            // parts are cut to 15 characters by shortify.
            if( Model.getInstance().getSettings().getTableNames().size()>Model.getInstance().getIndex() ) {
                tUser.append(Utils.shortify(Model.getInstance().getSettings().getTableNames().get(Model.getInstance().getIndex()), 15));
            }
            User user = UserSettings.getInstance().getActualUser();
            if( UserSettings.getInstance().getActualUser()!=null ) {
                tUser.append(":");
                tUser.append(Utils.shortify(user.getUserName(), 15));
            }
            tableAndUser.setText(tUser.toString());
        }

        // Model keeps a single product-selected listener, so setting it replaces any earlier one.
        // onDestroyView clears it again.
        Model.getInstance().setProductSelectedListener(new Model.ProductSelectedListener() {
            @Override
            public void productSelected(Product product) {
                AddProduct(product);
            }
        });


        Model.getInstance().addTableSelectionListener(this);
        Model.getInstance().addCartListChangedListener(cartListener);

        return ret;
    }

    /**
     * Plays the beep.mp3 asset through a new MediaPlayer. prepare runs synchronously before start.
     * Any exception, such as a missing asset, is printed and swallowed, so the result is simply no
     * sound.
     */
    protected void playBeep() {

        try {

            AssetFileDescriptor afd = getActivity().getAssets().openFd( "beep.mp3" );
            mMediaplayer = new MediaPlayer();
            mMediaplayer.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
            // The descriptor can be closed here because setDataSource has already taken its file
            // descriptor, offset and length.
            afd.close();

            mMediaplayer.prepare();
            mMediaplayer.start();
            mMediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void  onCompletion(MediaPlayer mp) {
                    mp.stop();

                    mp.release();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Model.getInstance().removeCartListChangedListener(cartListener);
        Model.getInstance().setProductSelectedListener(null);
        Model.getInstance().removeTableSelectionListener(this);
    }

    /**
     * Runs on each resume. It rebuilds the cart, fixes the grid's column count and cart height,
     * and resets the stock selector to the root category.
     */
    @Override
    public void onResume() {
        showPositions();

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int width = display.getWidth();  // deprecated
        int height = display.getHeight();  // deprecated


        // The column count is computed only while the stored value is 0, then saved to the
        // "AppearancePreferences" preferences so later resumes reuse it. For example, a width of
        // 1280 px and a button width of 160 px give 8 columns.
        if( AppearanceSettings.getInstance().getStockSelectorGridColumnCount()==0 ) {
            Float oneColButtonWith = getResources().getDimension(R.dimen.stock_button_width);
            int colCount = (int) (width / oneColButtonWith);
            AppearanceSettings.getInstance().setStockSelectorGridColumnCount(colCount);
            AppearanceSettings.getInstance().storeSettings(getActivity().getSharedPreferences("AppearancePreferences", Context.MODE_PRIVATE));
        }
        siv.setNumColumns(AppearanceSettings.getInstance().getStockSelectorGridColumnCount());

        ViewGroup.LayoutParams lp = cartListArea.getLayoutParams();
        // The cart area takes 40% of the display height, with at least 150 px. A height of 800
        // gives 320; a height of 300 gives 120, which is raised to 150.
        lp.height = (int) (height*0.40);
        if (lp.height<150) {
            lp.height = 150;
        }
        cartListArea.setLayoutParams(lp);

        // A new adapter starts again at the root category, so any category the user had opened is
        // left. The click listener is registered again after the adapter is replaced.
        siv.setAdapter(new StockSelectionButtonAdapter(getActivity().getBaseContext(), Model.getInstance().getRootCategory(), true));
        siv.addStockItemClickedListener(this);
        ((StockSelectionButtonAdapter)siv.getAdapter()).notifyDataSetChanged();
        updateTotal();


        super.onResume();
    }

    public void positionDelete(int invPosId) {
        showPositions();
    }

    public void updateCartList() {
        showPositions();
    }

    /**
     * Copies Model's positions into a fresh list and gives it to a new CartListAdapter, so the
     * adapter's list is separate from Model's. It ends by recomputing the totals.
     */
    private void showPositions() {

        ArrayList<InvoicePositionActive> positions = new ArrayList<InvoicePositionActive>();
        for(InvoicePositionActive inv : Model.getInstance().getPositions()) {
            positions.add(inv);
        }

        CartListAdapter cartadapter = new CartListAdapter(getActivity(), positions);
        clv.setAdapter(cartadapter);
        clv.setDataChangedListener(this);
        cartadapter.notifyDataSetChanged();
        clv.invalidateViews();
        updateTotal();

    }

    /**
     * Sums tax, discount, total and subtotal over all of Model's current positions. Two positions
     * with totals 3.50 and 2.00 show 5.50 followed by a space and the currency symbol. The
     * discount is shown with a leading minus.
     */
    protected void updateTotal() {
        NumberFormat nf = Model.getInstance().getSettings().getNumberFormatter();

        BigDecimal tax = new BigDecimal(0);
        BigDecimal totalDiscount = new BigDecimal(0);
        BigDecimal total = new BigDecimal(0);
        BigDecimal subtotal = new BigDecimal(0);
        ArrayList<InvoicePositionActive> aips = Model.getInstance().getPositions();
        for(int a=0; a<aips.size(); a++) {
            tax = tax.add(aips.get(a).getTax());
            totalDiscount = totalDiscount.add(aips.get(a).getDiscount());
            total = total.add(aips.get(a).getTotal());
            subtotal = subtotal.add(aips.get(a).getSubtotal());
        }

        subtotalView.setText(nf.format(subtotal));
        discountView.setText("-" + nf.format(totalDiscount));
        taxView.setText(nf.format(tax));
        totalView.setText(nf.format(total) + " " + Model.getInstance().getSettings().getCurrencySymbol());

        // Once the keypad buffer is empty, the typed-amount field, if present in the activity, is
        // cleared as well.
        if (Model.getInstance().getWorkingCmd()!=null && Model.getInstance().getWorkingCmd().length()==0) {
            TextView tv = (TextView) getActivity().findViewById(R.id.typedAmount);
            if(tv!=null) {
                tv.setText("");
            }
        }
    }


    /**
     * Each keypad button edits Model's working command buffer by its label. "C" empties the
     * buffer; any other label is appended. For example, "2" then "5" gives "25", which AddProduct
     * later reads as the quantity. The typed-amount field mirrors the buffer.
     */
    @Override
    public void onClick(View view) {
        String btnTxt = ((Button)view).getText().toString();
        if (btnTxt.equals("C")) {
            Model.getInstance().getWorkingCmd().delete(0, Model.getInstance().getWorkingCmd().length());
        } else {
            Model.getInstance().getWorkingCmd().append(btnTxt);
        }

        TextView tv = (TextView) getActivity().findViewById(R.id.typedAmount);
        if (tv!=null && Model.getInstance().getWorkingCmd()!=null) {
            tv.setText(Model.getInstance().getWorkingCmd());
        }
    }

    /**
     * A category opens its own items in the grid through a new adapter. Any other item is cast to
     * Product and added to the cart.
     */
    @Override
    public void clicked(StockItem item) {

        if (item instanceof StockCategory) {
            siv.setAdapter(new StockSelectionButtonAdapter(getActivity().getBaseContext(), (StockCategory)item, true));
            siv.addStockItemClickedListener(this);
            ((StockSelectionButtonAdapter)siv.getAdapter()).notifyDataSetChanged();
        } else {
            AddProduct((Product)item);
        }
    }

    /**
     * Only informs the user. The button merely dismisses the dialog, and callers add the position
     * whether or not the dialog is shown.
     */
    private void showEmptyProductStockDialog() {

        new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom))
                .setTitle("Product stock empty")
                .setMessage("Product stock empty")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Asks for a decimal quantity for an open-quantity product. An empty, unparsable, zero or
     * negative entry is silently dropped. An entry of "0.5" adds a position of half a unit.
     */
    private void showQtyInputDialog(final Product product) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.open_qty_dialog_title);

        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setHint(R.string.open_qty_dialog_hint);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        input.setPadding(padding, padding, padding, padding);
        builder.setView(input);

        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            String qtyString = input.getText().toString().trim();
            if (!qtyString.isEmpty()) {
                try {
                    BigDecimal qty = new BigDecimal(qtyString);
                    // Ensure quantity is positive
                    if (qty.compareTo(BigDecimal.ZERO) > 0) {
                        Model.getInstance().addNewInvoicePosition(new InvoicePositionActive(product, qty, Model.getInstance().getSettings().isUSTaxMode()));
                        ((CartListAdapter)clv.getAdapter()).notifyDataSetChanged();
                        updateTotal();
                    }
                } catch (NumberFormatException e) {
                    // invalid input is ignored
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel());

        AlertDialog dialog = builder.create();
        // Set before show so the soft keyboard opens together with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * A null product is ignored. Open-quantity products always go through the dialog and ignore
     * the keypad buffer. All other products use the typed quantity, or 1 when nothing is typed.
     */
    public void AddProduct(Product product) {
        if(product==null) {
            return;
        }

        // attribute 64: quantity has to be entered by hand
        if(product.hasAttribute(Product.ATTR_OPEN_QTY_PRODUCT)) {
            showQtyInputDialog(product);
        } else {


            if (Model.getInstance().getWorkingCmd().length()>0) {
                // Stays 1 when the buffer cannot be parsed, so a buffer of "." still adds one
                // unit.
                BigDecimal qty=new BigDecimal("1");
                try {
                    qty = new BigDecimal(Model.getInstance().getWorkingCmd().toString());

                    // compareTo returns 1 when the typed quantity exceeds the stock. Typing 5 with
                    // a stock of 3 shows the warning, and the position for 5 is still added.
                    if (qty.compareTo(product.getStockQty())==1) {
                        showEmptyProductStockDialog();
                    }
                } catch (NumberFormatException e) {
                }
                InvoicePositionActive invoicePositionActive=new InvoicePositionActive(product, qty, Model.getInstance().getSettings().isUSTaxMode());
                Model.getInstance().addNewInvoicePosition(invoicePositionActive);
                // The buffer and its display are cleared whether or not the typed text parsed, so
                // the next product starts again from 1.
                Model.getInstance().getWorkingCmd().delete(0, Model.getInstance().getWorkingCmd().length());
                ((TextView) getActivity().findViewById(R.id.typedAmount)).setText("");
            } else {
                BigDecimal stockQty = new BigDecimal("1");
                // Warns when the stock is below 1, for example a stock of 0, and still adds one
                // unit.
                if (stockQty.compareTo(product.getStockQty())==1) {
                    showEmptyProductStockDialog();
                }
                InvoicePositionActive invoicePositionActive=new InvoicePositionActive(product, new BigDecimal("1"), Model.getInstance().getSettings().isUSTaxMode());
                Model.getInstance().addNewInvoicePosition(invoicePositionActive);
            }
            ((CartListAdapter)clv.getAdapter()).notifyDataSetChanged();
            updateTotal();
        }

    }

    /**
     * Redraws the stock grid and the cart list, skipping either one that has no adapter, then
     * recomputes the totals.
     */
    @Override
    public void dataChanged(int dataId) {
        if( siv!=null && siv.getAdapter()!=null ) {
            ((StockSelectionButtonAdapter) siv.getAdapter()).notifyDataSetChanged();
        }
        if( clv!=null && clv.getAdapter()!=null ) {
            ((CartListAdapter) clv.getAdapter()).notifyDataSetChanged();
        }
        updateTotal();
    }

    /**
     * Rebuilds the cart for the new table. The label is built from Model's current index, not from
     * the index argument, using the same rules as in onCreateView.
     */
    @Override
    public void tableSelected(int index) {
        showPositions();
        if( tableAndUser!=null ) {
            StringBuilder tUser = new StringBuilder();
            if( Model.getInstance().getSettings().getTableNames().size()>Model.getInstance().getIndex() ) {
                tUser.append(Utils.shortify(Model.getInstance().getSettings().getTableNames().get(Model.getInstance().getIndex()), 15));
            }
            User user = UserSettings.getInstance().getActualUser();
            if( UserSettings.getInstance().getActualUser()!=null ) {
                tUser.append(":");
                tUser.append(Utils.shortify(user.getUserName(), 15));
            }
            tableAndUser.setText(tUser.toString());
        }
    }
}
