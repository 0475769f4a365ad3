/*
 * Shows one customer account, looked up by the integer id passed as a fragment argument, and
 * connects its buttons to actions on that account. onCreate resolves the account once from the
 * CustomerAccounts map, and both onCreateView and onResume fill the views from that same object.
 * Checkout copies the account's open positions into the shared Model cart, removes them from the
 * account and opens the cashier screen. Buying credit replaces the cart with a single deposit
 * position and opens the checkout screen. Deleting asks for confirmation, then closes the hosting
 * activity.
 */
package at.garlavia.tshop;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import at.garlavia.tshop.model.CustomerAccount;
import at.garlavia.tshop.model.CustomerAccounts;
import at.garlavia.tshop.model.InvoicePosition;
import at.garlavia.tshop.model.InvoicePositionCustomerAccountActive;
import at.garlavia.tshop.model.InvoicePositionRestored;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;

import java.math.BigDecimal;

/**
 * A fragment representing a single Account detail screen.
 */
public class AccountDetailFragment extends Fragment {
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String CUSTOMER_ACCOUNT_ID = "CUSTOMER_ACCOUNT_ID";

    /**
     * The content this fragment is presenting.
     */
    private CustomerAccount mItem;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public AccountDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this argument mItem stays null, and showCustomerAccountDetails then leaves the
        // inflated layout empty with no button listeners attached.
        if (getArguments().containsKey(CUSTOMER_ACCOUNT_ID)) {
            int customerAccountId = getArguments().getInt(CUSTOMER_ACCOUNT_ID);
            mItem = CustomerAccounts.ITEM_MAP.get(customerAccountId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_detail, container, false);

        showCustomerAccountDetails(mItem, view);

        return view;
    }

    /**
     * Every call re-reads all fields from the account and attaches fresh listeners, so repeated
     * calls from onCreateView and onResume replace the earlier ones. A null item leaves the view
     * untouched.
     */
    private void showCustomerAccountDetails(CustomerAccount item, View view) {
        if (item != null) {
            // set the views correct
            ((TextView) view.findViewById(R.id.accountTitle)).setText(item.getShortDescription());
            ((TextView) view.findViewById(R.id.customerName)).setText(item.getFirstName() + " "
                    + item.getLastName());
            ((TextView) view.findViewById(R.id.address)).setText(item.getAddress());
            ((TextView) view.findViewById(R.id.phone)).setText(item.getPhone());
            ((TextView) view.findViewById(R.id.uid)).setText(item.getUID());
            ((TextView) view.findViewById(R.id.balance)).setText(item.getBalance().toString() + " " + Model.getInstance().getSettings().getCurrencySymbol());

            ((Button) view.findViewById(R.id.delete)).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    deleteCustomerAccount();
                }
            });
            ((Button) view.findViewById(R.id.buycredit)).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    buyCredit();
                }
            });

            // Checkout is only possible when the account holds open positions; with zero positions
            // the button is disabled, though its listener is still set below.
            if (item.mOpenPositions.size() > 0)
            {
                ((Button) view.findViewById(R.id.checkoutAccount)).setEnabled(true);
            }
            else
            {
                ((Button) view.findViewById(R.id.checkoutAccount)).setEnabled(false);
            }
            ((Button) view.findViewById(R.id.checkoutAccount)).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    checkout();
                }
            });
            ((Button) view.findViewById(R.id.edit)).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    editAccount();
                }
            });
            ((Button) view.findViewById(R.id.invoices)).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    filterInvoices();
                }
            });
        }
    }

    private void filterInvoices()
    {
        Intent i = new Intent(getActivity(), InvoicesActivity.class);
        i.putExtra(CUSTOMER_ACCOUNT_ID, mItem.getId()); // filter invoices by this customer account
        startActivity(i);
    }

    @Override
    public void onResume() {
        super.onResume();

        // mItem is not looked up again here, so the refresh shows whatever state this same account
        // instance holds when the fragment returns to the foreground.
        showCustomerAccountDetails(mItem, getView());
    }

    private void editAccount()
    {
        Intent addCustomerAccountIntent = new Intent(getActivity().getApplicationContext(), CreateCustomerAccountActivity.class);
        // The account id goes along so the started activity receives which account was chosen, the
        // same way filterInvoices passes it.
        addCustomerAccountIntent.putExtra(CUSTOMER_ACCOUNT_ID, mItem.getId());
        startActivity(addCustomerAccountIntent);
    }

    private void checkout()
    {
        // The cart is emptied first so that afterwards it holds only this account's positions.
        Model.getInstance().clearCart();
        for (InvoicePosition pos : mItem.mOpenPositions)
        {
            // Each position is wrapped together with its account before it enters the cart.
            InvoicePositionRestored ipr = new InvoicePositionRestored(pos, mItem);
            // Positions for the custom product go through the variable-position path; all others
            // are added as regular positions.
            if (pos.getProduct().getId() == Product.CUSTOM_PRODUCT_ID)
            {
                Model.getInstance().addNewVariableInvoicePosition(ipr);
            }
            else
            {
                Model.getInstance().addNewInvoicePosition(ipr);
            }
        }

        // The positions are deleted from the account only after they were copied into the cart,
        // and before the cashier screen opens, so the account no longer lists them as open.
        CustomerAccounts.getInstance().deleteAllCustomerAccountPositions(getActivity(), mItem);

        Intent checkoutActivity = new Intent(getActivity(), CashierActivity.class);
        startActivity(checkoutActivity);
    }

    private void buyCredit()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
        alert.setTitle(R.string.buy_credit);

        final View view = getActivity().getLayoutInflater().inflate(R.layout.buy_credit_dialog, null);

        alert.setView(view);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The text is parsed as an exact decimal; for example "12.50" becomes a price of
                // 12.50. Empty or non-numeric input makes the BigDecimal constructor throw, which
                // the empty catch swallows, so the dialog closes with nothing changed.
                String buyCreditAsString = ((EditText) view.findViewById(R.id.buy_credit)).getText().toString();
                try
                {
                    BigDecimal buyCredit = new BigDecimal(buyCreditAsString);

                    Product p = new Product();
                    // The deposit is modelled as a product with the fixed deposit id and the
                    // entered amount as its price.
                    p.setId(Product.ACCOUNT_DEPOSIT_PRODUCT_ID);
                    p.setTitle(getActivity().getResources().getString(R.string.account_deposit));
                    p.setPrice(buyCredit);

                    // Anything already in the cart is discarded, so checkout covers only this
                    // deposit.
                    Model.getInstance().clearCart();
                    // With quantity one the position's total equals the entered amount; the tax
                    // mode is taken from the current settings.
                    InvoicePositionCustomerAccountActive pos = new InvoicePositionCustomerAccountActive(mItem, p, BigDecimal.ONE, Model.getInstance().getSettings().isUSTaxMode());
                    Model.getInstance().addNewVariableInvoicePosition(pos);

                    Intent checkoutActivity = new Intent(getActivity(), CheckoutActivity.class);
                    // The account id lets the checkout screen know which account the deposit
                    // belongs to.
                    checkoutActivity.putExtra(CUSTOMER_ACCOUNT_ID, mItem.getId());
                    startActivity(checkoutActivity);
                }
                catch (Exception e)
                {
                }
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });

        alert.create().show();
    }

    private void deleteCustomerAccount() {
        // Guards against a fragment created without a valid account id.
        if (mItem != null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
            alert.setTitle(getActivity().getResources().getString(R.string.delete) + "?");

            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // After deletion the activity is finished, since the account it shows no
                    // longer exists.
                    CustomerAccounts.getInstance().deleteCustomerAccount(getActivity(), mItem);

                    getActivity().finish();
                }
            });

            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                }
            });

            alert.create().show();
        }
    }
}
