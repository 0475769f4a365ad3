/*
 * A cart list whose item clicks either toggle a position's selection (in split mode) or open a
 * menu to delete, comment, discount, re-tax, re-price or change the amount of that position. Every
 * action finds its position by index in the Model singleton's lists, and most then call the
 * DataChangedListener with that index so the owner can refresh. Discount and price changes require
 * admin access from UserSettings, and other users get a toast instead. Input comes from EditText
 * dialogs, and the OK handlers catch parse errors. The discount dialog shares the percent and all
 * fields with its OK handler.
 */
package at.garlavia.tshop.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import at.garlavia.tshop.R;
import at.garlavia.tshop.model.Discount;
import at.garlavia.tshop.model.InvoicePositionActive;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.Tax;
import at.garlavia.tshop.model.UserSettings;

import java.math.BigDecimal;
import java.util.ArrayList;

public class CartListView extends ListView {

    /**
     * Callback that receives the index of the position that was just edited or toggled.
     */
    public interface DataChangedListener {
        void dataChanged(int pos);
    }

    /**
     * Holds at most one listener; while it is null, edits still happen but nobody is told.
     */
    private DataChangedListener dataChangedListener;
    /**
     * Input field of the discount dialog, set each time that dialog is built and read by its OK
     * handler.
     */
    private EditText percent;
    /**
     * Whether the next discount goes to every position instead of only the clicked one. It is
     * reset when the dialog is built and after OK.
     */
    private boolean all = false;

    private AdapterView.OnItemClickListener clickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, final int pos, long id) {
            // In split mode a click only flips the position's selected flag, which CartListAdapter
            // draws as a gray background, and no menu opens.
            if (Model.getInstance().isInSplitMode()) {
                Model.getInstance().getPositions().get(pos).setSelected(!Model.getInstance().getPositions().get(pos).isSelected());
                if (dataChangedListener != null) {
                    dataChangedListener.dataChanged(pos);
                }
            } else {

                // The order of this array must match the switch cases 0 to 5 below, because the
                // dialog reports the index of the chosen entry.
                String[] items = {getResources().getString(R.string.delete), getResources().getString(R.string.order_comment),
                        getResources().getString(R.string.discount),
                        getResources().getString(R.string.tax), getResources().getString(R.string.change_price),
                        getContext().getString(R.string.changeamount)};

                // Select the action for the item
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(getContext(), R.style.AlertDialogCustom));

                builder.setTitle(R.string.item);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0:
                                // Deletion happens at once and without a confirmation; this case
                                // makes no dataChanged call.
                                Model.getInstance().deleteInvoicePosition(pos);
                                break;
                            case 1:
                                addOrderComment(pos);
                                break;
                            case 2:
                                // Discounts need admin access, and otherwise only a toast appears.
                                if (UserSettings.getInstance().hasAdminAccess()) {
                                    addDiscount(pos);
                                } else {
                                    Toast.makeText(view.getContext(), view.getContext().getText(R.string.login_as_admin), Toast.LENGTH_LONG).show();
                                }
                                break;
                            case 3:
                                changeTax(pos);
                                break;
                            case 4:
                                // Price changes are gated by admin access just like discounts.
                                if (UserSettings.getInstance().hasAdminAccess()) {
                                    changePrice(pos);
                                } else {
                                    Toast.makeText(view.getContext(), view.getContext().getText(R.string.login_as_admin), Toast.LENGTH_LONG).show();
                                }
                                break;
                            case 5:
                                changeAmount(pos);
                                break;
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }


    };

    /**
     * Both constructors end here, so every instance gets the item click listener through init.
     */
    public CartListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CartListView(Context context) {
        this(context, null);
    }

    public void setDataChangedListener(DataChangedListener dataChangedListener) {
        this.dataChangedListener = dataChangedListener;
    }

    public void removeDataChangedListener() {
        this.dataChangedListener = null;
    }

    private void changePrice(final int pos) {

        // Bounds guard, because pos comes from the click and the positions list may have shrunk
        // before the action was chosen.
        if (Model.getInstance().getPositions().size() <= pos) {
            return;
        }

        // Set an EditText view to get user input
        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.AlertDialogCustom));

        alert.setTitle(R.string.change_price);
        final EditText price = new EditText(this.getContext());
        price.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (Model.getInstance().getPositions().get(pos).getProduct() != null) {
            // Prefills the current product price. A position without a product starts with an
            // empty field.
            price.setText(Model.getInstance().getPositions().get(pos).getProduct().getPrice().toString());
        }
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    InvoicePositionActive pos2 = Model.getInstance().getPositions().get(pos);
                    Product p = pos2.getProduct();
                    // The new price is set on a new Product built from the old one and given to
                    // the position, so setPrice does not act on p itself. Bad input such as "abc"
                    // throws NumberFormatException, which is caught, and the position keeps its
                    // product.
                    Product np = new Product(p);
                    np.setPrice(new BigDecimal(price.getText().toString()));
                    pos2.setProduct(np);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The listener fires even when parsing or updating failed, so the view refreshes
                // either way.
                if (dataChangedListener != null) {
                    dataChangedListener.dataChanged(pos);
                }
            }
        });

        alert.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

        alert.setView(price);
        alert.create().show();
    }

    private void changeAmount(final int pos) {

        if (Model.getInstance().getPositions().size() <= pos) {
            return;
        }

        // Set an EditText view to get user input
        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.AlertDialogCustom));

        alert.setTitle(R.string.changeamount);
        final EditText amount = new EditText(this.getContext());
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (Model.getInstance().getPositions().get(pos).getProduct() != null) {
            // The current quantity is prefilled only when the position has a product.
            amount.setText(Model.getInstance().getPositions().get(pos).getQty().toString());
        }
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    BigDecimal new_qty = new BigDecimal(amount.getText().toString());
                    // Only amounts above zero are applied. Zero or negative input is ignored
                    // without a message, and the listener still fires.
                    if (new_qty.compareTo(BigDecimal.ZERO) > 0) {
                        BigDecimal old_qty = Model.getInstance().getPositions().get(pos).getQty();
                        Product product = Model.getInstance().getPositions().get(pos).getProduct();

                        Model.getInstance().getPositions().get(pos).setQty(new_qty);

                        if (product != null) {
                            // Stock is corrected by giving back the old quantity and taking the
                            // new one. For example, old 2 and new 5 add 2 and then remove 5, so
                            // stock drops by 3 in total.
                            product.incStockQty(old_qty);
                            product.decStockQty(new_qty);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (dataChangedListener != null) {
                    dataChangedListener.dataChanged(pos);
                }
            }
        });

        alert.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

        alert.setView(amount);
        alert.create().show();
    }

    private void changeTax(final int pos) {
        if (Model.getInstance().getPositions().size() <= pos) {
            return;
        }
        // With no taxes defined, no dialog is shown at all.
        if (Model.getInstance().getTaxes().size() > 0) {
            int size = Model.getInstance().getTaxes().size();
            CharSequence[] items = new CharSequence[size];
            for (int i = 0; i < size; i++) {
                // Tax percents are stored as fractions and scaled for display, so 0.20 shows as
                // "name(20.00%)".
                BigDecimal bd = Model.getInstance().getTaxes().get(i).getPercent().multiply(new BigDecimal(100));
                items[i] = Model.getInstance().getTaxes().get(i).getName() + "(" + bd + "%)";
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(getContext(), R.style.AlertDialogCustom));

            builder.setTitle(R.string.pick_tax);

            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // The chosen index maps straight into the taxes list because the items were
                    // built from that list in the same order.
                    Model.getInstance().getActualPositionList().get(pos).setSelTax(Model.getInstance().getTaxes().get(item));
                    // update view
                    if (dataChangedListener != null) {
                        dataChangedListener.dataChanged(pos);
                    }
                }
            });


            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private void addOrderComment(final int pos) {
        if (Model.getInstance().getPositions().size() <= pos) {
            return;
        }

        // Set an EditText view to get user input
        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.AlertDialogCustom));

        alert.setTitle(R.string.order_comment);
        final EditText comment = new EditText(this.getContext());

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    Model.getInstance().getPositions().get(pos).setOrderComment(comment.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (dataChangedListener != null) {
                    dataChangedListener.dataChanged(pos);
                }
            }
        });

        alert.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

        alert.setView(comment);
        alert.create().show();
    }

    private void addDiscount(final int pos) {
        if (Model.getInstance().getPositions().size() <= pos) {
            return;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.AlertDialogCustom));

        alert.setTitle(R.string.discount);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                try {
                    String str = percent.getText().toString();
                    // The entered percent becomes a fraction with 4 decimals, rounded half up, so
                    // "12.5" gives 0.1250 and "33.333" gives 0.3333.
                    BigDecimal bd = new BigDecimal(str).divide(new BigDecimal("100"), 4, BigDecimal.ROUND_HALF_UP);

                    // With "all" checked, this one Discount instance is set on every position.
                    Discount d = new Discount("", bd);
                    if (all) {
                        ArrayList<InvoicePositionActive> pas = Model.getInstance().getActualPositionList();
                        for (int i = 0; i < pas.size(); i++) {
                            pas.get(i).setSelDiscount(d);
                        }
                    } else {
                        Model.getInstance().getActualPositionList().get(pos).setSelDiscount(d);
                    }

                    // Even when every position was changed, only pos is reported to the listener.
                    if (dataChangedListener != null) {
                        dataChangedListener.dataChanged(pos);
                    }
                } catch (Exception e) {
                    // catch if parsing to BigDecimal fails
                }
                // Reset after every OK, whether parsing worked or not, so the next dialog starts
                // in single-position mode.
                all = false;
            }
        });

        alert.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.discount_selector_dialog_template, null);

        // The field with id coupon_code is where the discount percent is typed.
        percent = view.findViewById(R.id.coupon_code);

        CheckBox check = view.findViewById(R.id.all_items);
        // The checkbox starts unchecked, so the flag does too, also after a cancelled dialog.
        all = false;
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // The flag follows the checkbox live, so the OK handler sees its state at the
                // moment OK is pressed.
                all = isChecked;

            }
        });

        alert.setView(view);


        AlertDialog al = alert.create();
        al.show();
    }


    /**
     * Installs the click handler that drives both split-mode toggling and the action menu.
     */
    private void init() {
        // Item klick listener

        setOnItemClickListener(clickListener);
    }
}
