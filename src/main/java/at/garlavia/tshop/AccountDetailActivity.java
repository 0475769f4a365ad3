package at.garlavia.tshop;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

/**
 * Hosts an account detail fragment for the account id passed in the launching intent. Up
 * navigation returns to the account list.
 */
public class AccountDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one, so a second copy would be stacked otherwise.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            // Passes on the intent's id; if the extra is missing, 0 is used.
            arguments.putInt("CUSTOMER_ACCOUNT_ID", getIntent().getIntExtra("CUSTOMER_ACCOUNT_ID", 0));
            AccountDetailFragment accountDetailFragment = new AccountDetailFragment();
            accountDetailFragment.setArguments(arguments);
            getFragmentManager().beginTransaction()
                    .add(R.id.account_detail_container, accountDetailFragment)
                    .commit();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {

            // Navigates up explicitly to the account list activity and consumes the event.
            NavUtils.navigateUpTo(this, new Intent(this, AccountListActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
