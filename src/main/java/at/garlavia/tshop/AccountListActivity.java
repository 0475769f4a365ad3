/*
 * Shows every customer account in a list that is rebuilt from CustomerAccounts each time the
 * screen resumes, so accounts changed on the screens it opens appear on return. A tap passes the
 * tapped account's id to AccountDetailActivity under AccountDetailFragment.CUSTOMER_ACCOUNT_ID,
 * and the button opens CreateCustomerAccountActivity with no id. The accounts array is both the
 * adapter's data and what the click handler reads by position, so refreshList replaces the two
 * together.
 */
package at.garlavia.tshop;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import at.garlavia.tshop.model.CustomerAccount;
import at.garlavia.tshop.model.CustomerAccounts;

/**
 * Lists the customer accounts: a tap opens the account's details, the button creates a new account.
 */
public class AccountListActivity extends AppCompatActivity {

    /**
     * Snapshot of CustomerAccounts.ITEMS taken at the last refresh; list positions index straight
     * into it.
     */
    private CustomerAccount[] accounts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        Utils.setTitle(this);

        ((Button) findViewById(R.id.create_account)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // without an account id the screen creates a new account
                startActivity(new Intent(getApplicationContext(), CreateCustomerAccountActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // shown again on every resume, so created, edited and deleted accounts appear
        refreshList();
    }

    /**
     * The accounts are loaded into CustomerAccounts.ITEMS before they are copied into the array,
     * so the list never shows the set from before the load.
     */
    private void refreshList() {
        CustomerAccounts.getInstance().loadAllCustomerAccounts(this);
        this.accounts = CustomerAccounts.ITEMS.toArray(new CustomerAccount[0]);
        ListView accountsList = (ListView) findViewById(R.id.accounts_list);
        accountsList.setAdapter(new ArrayAdapter<CustomerAccount>(this, android.R.layout.simple_list_item_1, accounts));
        accountsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getApplicationContext(), AccountDetailActivity.class);
                // The position maps directly into accounts because the adapter was built from the
                // same array.
                intent.putExtra(AccountDetailFragment.CUSTOMER_ACCOUNT_ID, accounts[position].getId());
                startActivity(intent);
            }
        });
    }
}
