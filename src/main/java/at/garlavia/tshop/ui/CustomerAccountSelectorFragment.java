/*
 * Shows an autocomplete field of customer accounts and passes the account the user picks to one
 * registered listener. Each time the fragment resumes, the accounts are loaded again through the
 * CustomerAccounts singleton, copied from its static ITEMS into an array and put into a new
 * adapter. The root view from onCreateView is kept in a field so that this refill can find the
 * field again.
 */
package at.garlavia.tshop.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import androidx.fragment.app.Fragment;

import at.garlavia.tshop.R;
import at.garlavia.tshop.model.CustomerAccount;
import at.garlavia.tshop.model.CustomerAccounts;

import java.util.List;

public class CustomerAccountSelectorFragment extends Fragment {

    /**
     * Root view from onCreateView. fillCustomerAccounts, called in onResume, looks up the
     * autocomplete field through it.
     */
    private View view;
    private CustomerAccountSelectedListener listener;
    private List<CustomerAccount> cAccounts;



    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.customer_account_selector_fragment, container, false);

        AutoCompleteTextView editText = view.findViewById(R.id.ca_select);
        editText.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The adapter's items are CustomerAccount objects, so the clicked entry can be
                // cast directly. ArrayAdapter shows each one by its toString.
                CustomerAccount item = (CustomerAccount) parent.getItemAtPosition(position);
                if(item != null) {
                    notifyCustomerAccountSelected(item);
                }
            }
        });

        return view;
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // Reloads on every resume, so accounts changed elsewhere appear when the user returns to
        // this fragment.
        fillCustomerAccounts();
        super.onResume();
    }

    public void setOnCustomerAccountSelectedListener(CustomerAccountSelectedListener listener) {
        this.listener = listener;
    }

    private void notifyCustomerAccountSelected(CustomerAccount ca) {
        if (listener != null) {
            listener.selected(ca);
        }
    }

    private void fillCustomerAccounts() {
        CustomerAccounts.getInstance().loadAllCustomerAccounts(getActivity());

        // Copies ITEMS into an array, so changes to the list after this point reach the field only
        // on the next resume.
        CustomerAccount[] caAry  = CustomerAccounts.ITEMS.toArray(new CustomerAccount[0]);
        ArrayAdapter<CustomerAccount> adapter = new ArrayAdapter<>(
                getActivity(),
                android.R.layout.simple_dropdown_item_1line,
                caAry);

        AutoCompleteTextView editText = view.findViewById(R.id.ca_select);
        editText.setAdapter(adapter);
    }
}
