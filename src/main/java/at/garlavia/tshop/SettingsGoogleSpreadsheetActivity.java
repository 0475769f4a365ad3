/*
 * Lets a user connect a Google account, pick or create a spreadsheet, and pull users, taxes,
 * discounts and products from that spreadsheet into the local model. All state is shared through
 * the GoogleSheetsSyncSettings singleton, which is loaded from the private
 * "GoogleSheetsSyncSettings" preferences in onCreate and written back after each change and again
 * in onStop. The usual path is: connect button, account picker, onActivityResult,
 * loadGoogleAccount to get a token, then spreadsheet selection, which stores the name and id and
 * runs initializeSpreadsheet. Sync starts four tasks back to back without waiting for any of them.
 * Every failed task calls receiveNewAccessToken to refresh the stored token but does not repeat
 * the failed request.
 */
package at.garlavia.tshop;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import at.garlavia.tshop.model.Discount;
import at.garlavia.tshop.model.GoogleSheetsSyncSettings;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.Tax;
import at.garlavia.tshop.model.User;
import at.garlavia.tshop.model.UserSettings;
import at.garlavia.tshop.sync.googlespreadsheet.ReceiveTokenTask;
import at.garlavia.tshop.sync.googlespreadsheet.v4.CreateNewSpreadsheetTask;
import at.garlavia.tshop.sync.googlespreadsheet.v4.GoogleApiGlobals;
import at.garlavia.tshop.sync.googlespreadsheet.v4.InitializeSpreadsheetTask;
import at.garlavia.tshop.sync.googlespreadsheet.v4.ReceiveDiscountsTask;
import at.garlavia.tshop.sync.googlespreadsheet.v4.ReceiveSpreadsheetsTask;
import at.garlavia.tshop.sync.googlespreadsheet.v4.ReceiveStockTask;
import at.garlavia.tshop.sync.googlespreadsheet.v4.ReceiveTaxesTask;
import at.garlavia.tshop.sync.googlespreadsheet.v4.ReceiveUsersTask;
import at.garlavia.tshop.utils.RequestActivityPermission;

import com.google.android.gms.common.AccountPicker;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Hashtable;
import java.util.List;

public class SettingsGoogleSpreadsheetActivity extends AppCompatActivity {

    /**
     * Set in onCreate and cleared in onDestroy; showSheetSelectorDialog reads it so a spreadsheet
     * list that arrives after the activity is gone opens no dialog. It is volatile so a write on
     * one thread is seen by a read on another.
     */
    private volatile boolean running = false;

    /**
     * Ties the account picker's result to its request in onActivityResult; any other request code
     * is passed over there.
     */
    private static final int REQUEST_CODE_PICK_ACCOUNT = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_spreadsheet_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.google_spreadsheet_integration);
        }

        // The network permission check runs only on API level 31 (Android 12) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            RequestActivityPermission.verifyNetworkPermissions(this);
        }

        TextView textView = findViewById(R.id.accountPermissionLinkText);
        textView.setMovementMethod(new LinkMovementMethod());
        // The string resource holds HTML link markup; Html.fromHtml turns it into spans, and the
        // LinkMovementMethod set above makes those links respond to taps.
        textView.setText(Html.fromHtml(getResources().getString(R.string.account_permission_link_text)));

        // Settings must be loaded before updateValues so the first screen reflects the stored
        // account, spreadsheet and sync flag.
        running = true;
        GoogleSheetsSyncSettings.getInstance().loadSettings(getSharedPreferences("GoogleSheetsSyncSettings", Context.MODE_PRIVATE));
        updateValues();

        findViewById(R.id.connectAccount).setOnClickListener(v -> SettingsGoogleSpreadsheetActivity.this.pickUserAccount());
        findViewById(R.id.disconnectAccount).setOnClickListener(v -> SettingsGoogleSpreadsheetActivity.this.disconnectAccount());
        // Clicks do nothing while no account name is stored, although updateValues already hides
        // this section in that state.
        findViewById(R.id.selectSpreadsheet).setOnClickListener(v -> {
            if (GoogleSheetsSyncSettings.getInstance().getAccountName() != null) {
                chooseSpreadsheet();
            }
        });
        // Example: typing "My Shop-2" creates a spreadsheet titled "MyShop2"; input made only of
        // symbols becomes an empty title, which is still passed on. The dialog opens only when an
        // account name is stored.
        findViewById(R.id.newSpreadsheet).setOnClickListener(v -> {
            if (GoogleSheetsSyncSettings.getInstance().getAccountName() != null) {
                EditText input = new EditText(SettingsGoogleSpreadsheetActivity.this);
                input.setText("tabshop");

                // only letters and digits are kept in the new spreadsheet title
                new MaterialAlertDialogBuilder(this)
                        .setTitle("Spreadsheet title")
                        .setView(input)
                        .setPositiveButton(R.string.ok, (dialog, which) ->
                            addNewSpreadsheet(input.getText().toString().replaceAll("[^a-zA-Z0-9]", "")))
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        });
        // The button is disabled first so one tap starts one sync. Only the stock task's callbacks
        // or a successful initializeSpreadsheet enable it again.
        findViewById(R.id.doSync).setOnClickListener(v -> {
            v.setEnabled(false);
            syncStock();
        });

        MaterialCheckBox syncEnabled = findViewById(R.id.syncSpreadsheetEnabled);
        // Every change is persisted at once. Because updateValues calls setChecked, this listener
        // also fires when a refresh flips the box to the stored value, which writes that same
        // value back.
        syncEnabled.setOnCheckedChangeListener((buttonView, isChecked) -> {
            GoogleSheetsSyncSettings.getInstance().setIsSyncEnabled(isChecked);
            GoogleSheetsSyncSettings.getInstance().storeSettings(getSharedPreferences("GoogleSheetsSyncSettings", Context.MODE_PRIVATE));
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // From here on a late spreadsheet list is dropped instead of opening a dialog on a
        // destroyed activity.
        running = false;
    }

    /**
     * Refreshes the stored access token for the saved account. It does nothing unless the account
     * name is non-empty and the account type is non-null. On success the new token is stored and
     * persisted. On failure it only logs. It is the common recovery step for every failed task in
     * this class.
     */
    private void receiveNewAccessToken() {
        String accountName = GoogleSheetsSyncSettings.getInstance().getAccountName();
        String accountType = GoogleSheetsSyncSettings.getInstance().getAccountType();

        if (accountName != null && !accountName.isEmpty() && accountType != null) {
            ReceiveTokenTask task = new ReceiveTokenTask(this, new ReceiveTokenTask.ReceiveTokenDelegate() {

                @Override
                public void tokenReceived(final String token) {
                    GoogleSheetsSyncSettings.getInstance().setAccessToken(token);
                    GoogleSheetsSyncSettings.getInstance().storeSettings(getSharedPreferences("GoogleSheetsSyncSettings", Context.MODE_PRIVATE));
                }

                @Override
                public void failed(String message) {
                    Log.e("TabShop", "Token refresh failed: " + message);
                }
            });

            task.execute(accountName, accountType);
        }
    }

    /**
     * Nothing happens when the settings are not valid. Each task receives the access token,
     * spreadsheet name and spreadsheet id as they are at call time, so a token refreshed by an
     * earlier failure reaches only later calls.
     */
    private void syncStock() {
        if (!GoogleSheetsSyncSettings.getInstance().isSettingValid()) {
            return;
        }

        // user
        ReceiveUsersTask getUserTask = new ReceiveUsersTask(new ReceiveUsersTask.ReceiveUsersDelegate() {

            @Override
            public void usersReceived(List<User> users) {
                // A null list is ignored. Each user is created or updated by user name, password
                // and role, and local users missing from the list are left alone.
                if (users != null) {
                    for (User user : users) {
                        UserSettings.getInstance().createOrUpdateUser(user.getUserName(), user.getPassword(), user.getRole());
                    }
                }
            }

            @Override
            public void failed() {
                SettingsGoogleSpreadsheetActivity.this.receiveNewAccessToken();
            }
        });
        getUserTask.execute(GoogleSheetsSyncSettings.getInstance().getAccessToken(),
                GoogleSheetsSyncSettings.getInstance().getSpreadsheetName(),
                GoogleSheetsSyncSettings.getInstance().getSpreadsheetId());

        // tax
        ReceiveTaxesTask getTaxTask = new ReceiveTaxesTask(new ReceiveTaxesTask.ReceiveTaxesDelegate() {

            @Override
            public void taxesReceived(List<Tax> taxes) {
                if (taxes != null) {
                    for (Tax tax : taxes) {
                        // Entries without a name or percent are skipped. Each valid tax is deleted
                        // and then re-added with the spreadsheet's id, name and percent, so the
                        // local copy takes the sheet's values.
                        if (tax != null && tax.getName() != null && tax.getPercent() != null) {
                            Model.getInstance().deleteTax(tax);
                            Model.getInstance().addTax(tax.getId(), tax.getName(), tax.getPercent());
                        }
                    }
                }
            }

            @Override
            public void failed() {
                SettingsGoogleSpreadsheetActivity.this.receiveNewAccessToken();
            }
        });
        getTaxTask.execute(GoogleSheetsSyncSettings.getInstance().getAccessToken(),
                GoogleSheetsSyncSettings.getInstance().getSpreadsheetName(),
                GoogleSheetsSyncSettings.getInstance().getSpreadsheetId());

        // discount
        ReceiveDiscountsTask getDiscountTask = new ReceiveDiscountsTask(new ReceiveDiscountsTask.ReceiveDiscountsDelegate() {

            @Override
            public void discountsReceived(List<Discount> discounts) {
                if (discounts != null) {
                    for (Discount discount : discounts) {
                        // Uses the same rule as for taxes: null entries and entries missing a name
                        // or percent are skipped, and the rest are deleted and re-added from the
                        // sheet's values.
                        if (discount != null && discount.getName() != null && discount.getPercent() != null) {
                            Model.getInstance().deleteDiscount(discount);
                            Model.getInstance().addDiscount(discount.getId(), discount.getName(), discount.getPercent());
                        }
                    }
                }
            }

            @Override
            public void failed() {
                SettingsGoogleSpreadsheetActivity.this.receiveNewAccessToken();
            }
        });
        getDiscountTask.execute(GoogleSheetsSyncSettings.getInstance().getAccessToken(),
                GoogleSheetsSyncSettings.getInstance().getSpreadsheetName(),
                GoogleSheetsSyncSettings.getInstance().getSpreadsheetId());

        // stock
        Hashtable<String, BigDecimal> stockUpdate = new Hashtable<>();
        // The stock table starts empty and is handed to the task together with the context and the
        // true flag.
        ReceiveStockTask stockTask = new ReceiveStockTask(this, true, stockUpdate, new ReceiveStockTask.ReceiveStockDelegate() {

            @Override
            public void stockReceived(List<Product> products) {
                if (products != null) {
                    for (Product product : products) {
                        if (product != null) {
                            // The product is removed by id and recreated with every field from the
                            // sheet, including stock quantity and image file name. Products absent
                            // from the list stay untouched.
                            Model.getInstance().deleteProduct(product.getId());
                            Model.getInstance().createProduct(product.getId(), product.getTitle(), product.getDescr(), product.getPrice(),
                                    product.getCost_price(), product.getStockQty(), product.getTax(),
                                    product.getDiscount(), product.getCategory(), product.getAttribute(), product.getImageFileName());
                        }
                    }
                }
                // The sync button is enabled again on both the success and failure paths. This is
                // the end of the chain that began with disabling it in the click handler.
                findViewById(R.id.doSync).setEnabled(true);
            }

            @Override
            public void failed() {
                findViewById(R.id.doSync).setEnabled(true);
                SettingsGoogleSpreadsheetActivity.this.receiveNewAccessToken();
            }
        });
        stockTask.execute(GoogleSheetsSyncSettings.getInstance().getAccessToken(),
                GoogleSheetsSyncSettings.getInstance().getSpreadsheetName(),
                GoogleSheetsSyncSettings.getInstance().getSpreadsheetId());
    }

    /**
     * Creates a spreadsheet with the given title using the stored token. Success only shows a
     * toast; the new sheet is not selected and the settings stay unchanged.
     */
    private void addNewSpreadsheet(String spreadsheetName) {
        CreateNewSpreadsheetTask task = new CreateNewSpreadsheetTask(new CreateNewSpreadsheetTask.CreateNewSpreadsheetDelegate() {

            @Override
            public void succeeded() {
                Toast.makeText(SettingsGoogleSpreadsheetActivity.this, "Spreadsheet created!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void failed() {
                SettingsGoogleSpreadsheetActivity.this.receiveNewAccessToken();
            }
        });
        task.execute(GoogleSheetsSyncSettings.getInstance().getAccessToken(), spreadsheetName);
    }

    /**
     * Prepares the chosen spreadsheet for sync. Success enables the sync button and the enable
     * checkbox. Failure redraws the screen from the settings and then refreshes the token.
     */
    private void initializeSpreadsheet() {
        InitializeSpreadsheetTask initializeTask = new InitializeSpreadsheetTask(new InitializeSpreadsheetTask.InitializeSpreadsheetDelegate() {

            @Override
            public void succeeded() {
                findViewById(R.id.doSync).setEnabled(true);
                findViewById(R.id.syncSpreadsheetEnabled).setEnabled(true);
            }

            @Override
            public void failed() {
                updateValues();
                SettingsGoogleSpreadsheetActivity.this.receiveNewAccessToken();
            }
        });
        initializeTask.execute(GoogleSheetsSyncSettings.getInstance().getAccessToken(),
                GoogleSheetsSyncSettings.getInstance().getSpreadsheetName(),
                GoogleSheetsSyncSettings.getInstance().getSpreadsheetId());
    }

    /**
     * Redraws the screen from the singleton. Example: with no account, both sections are hidden,
     * because hiding the selection section also hides the action section. With an account but a
     * null spreadsheet name, the selection section shows and the action section is hidden. An
     * empty spreadsheet name still counts as chosen.
     */
    private void updateValues() {
        String accountName = GoogleSheetsSyncSettings.getInstance().getAccountName();
        boolean hasAccountSelected = accountName != null && !accountName.isEmpty();

        showSpreadsheetSelectionSection(hasAccountSelected);

        TextView connectedAccount = findViewById(R.id.connectedAccount);
        if (hasAccountSelected) {
            connectedAccount.setText(accountName);
        } else {
            connectedAccount.setText(R.string.google_no_account_selected);
        }

        String spreadsheetName = GoogleSheetsSyncSettings.getInstance().getSpreadsheetName();

        TextView chosenSpreadsheet = findViewById(R.id.chosenSpreadsheet);
        // A null spreadsheet name shows fallback text instead of an empty label.
        chosenSpreadsheet.setText(spreadsheetName != null ? spreadsheetName : "No spreadsheet chosen");

        ((MaterialCheckBox) findViewById(R.id.syncSpreadsheetEnabled)).setChecked(GoogleSheetsSyncSettings.getInstance().isSyncEnabled());

        showGoogleSheetActionSection(spreadsheetName != null && hasAccountSelected);
    }

    /**
     * Resets the token, account name, spreadsheet name and sync flag on the singleton. It then
     * clears the stored preferences and redraws the screen, so both sections end up hidden.
     */
    private void disconnectAccount() {
        GoogleSheetsSyncSettings.getInstance().setAccessToken(null);
        GoogleSheetsSyncSettings.getInstance().setAccountName(null);
        GoogleSheetsSyncSettings.getInstance().setSpreadsheetName(null);

        GoogleSheetsSyncSettings.getInstance().setIsSyncEnabled(false);

        GoogleSheetsSyncSettings.getInstance().clearSettings(getSharedPreferences("GoogleSheetsSyncSettings", Context.MODE_PRIVATE));
        updateValues();
    }

    private void pickUserAccount() {
        try {
            // The picker is limited to the "com.google" account type, and every other option is
            // left at its default.
            Intent pickerIntent = AccountPicker.newChooseAccountIntent(
                    null,
                    null,
                    new String[]{"com.google"},
                    false,
                    null,
                    null,
                    null,
                    null
            );
            startActivityForResult(pickerIntent, REQUEST_CODE_PICK_ACCOUNT);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Google Play Services not installed!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_PICK_ACCOUNT) {
            if (resultCode == RESULT_OK && data != null) {
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                String accountType = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);

                // The account type is checked again here, because only "com.google" accounts lead
                // to a token request. Result codes other than OK and CANCELED are ignored without
                // a message.
                if (accountName != null && "com.google".equals(accountType)) {
                    Account account = new Account(accountName, accountType);
                    loadGoogleAccount(account);
                } else {
                    Toast.makeText(this, "Please select a Google account.", Toast.LENGTH_SHORT).show();
                }
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "Account picker cancelled.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Requests an auth token for the account with the scope from GoogleApiGlobals, passing this
     * activity so any consent screen can be shown. With a null handler, AccountManager runs the
     * callback on the main thread, so updateValues and the toasts can touch views directly.
     */
    private void loadGoogleAccount(Account account) {
        AccountManager.get(this).getAuthToken(account, GoogleApiGlobals.getOAuthAccessScope(), null, this,
                (AccountManagerFuture<Bundle> future) -> {
            try {
                Bundle result = future.getResult();
                String token = result.getString(AccountManager.KEY_AUTHTOKEN);
                // The account name and type are stored and persisted even when the token comes
                // back null, so the account shows as connected and the toast reports the missing
                // token.
                GoogleSheetsSyncSettings.getInstance().setAccessToken(token);
                GoogleSheetsSyncSettings.getInstance().setAccountName(account.name);
                GoogleSheetsSyncSettings.getInstance().setAccountType(account.type);
                GoogleSheetsSyncSettings.getInstance().storeSettings(
                        getSharedPreferences("GoogleSheetsSyncSettings", Context.MODE_PRIVATE));

                updateValues();
                if (token != null) {
                    Toast.makeText(SettingsGoogleSpreadsheetActivity.this, "Auth token retrieved!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SettingsGoogleSpreadsheetActivity.this, "Could not retrieve auth token.", Toast.LENGTH_SHORT).show();
                }
            } catch (OperationCanceledException | AuthenticatorException | IOException e) {
                Log.e("AccountLoad", "Error loading account", e);
                Toast.makeText(SettingsGoogleSpreadsheetActivity.this, "IO error or cancelled.", Toast.LENGTH_SHORT).show();
            }
        }, null);
    }

    /**
     * Fetches the account's spreadsheet names and ids as two lists and hands them to the selector
     * dialog. Failure refreshes the token and shows the task's message.
     */
    private void chooseSpreadsheet() {
        ReceiveSpreadsheetsTask receiveSpreadsheetsTask = new ReceiveSpreadsheetsTask(this, new ReceiveSpreadsheetsTask.ReceiveSpreadsheetsDelegate() {

            @Override
            public void spreadsheetsReceived(List<String> spreadsheetNames, List<String> spreadsheetIds) {
                showSheetSelectorDialog(spreadsheetNames, spreadsheetIds);
            }

            @Override
            public void failed(String message) {
                SettingsGoogleSpreadsheetActivity.this.receiveNewAccessToken();
                Toast.makeText(SettingsGoogleSpreadsheetActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
        receiveSpreadsheetsTask.execute(GoogleSheetsSyncSettings.getInstance().getAccessToken());
    }

    /**
     * Hiding this section also hides the action section. Showing it leaves the action section as
     * it was, and updateValues sets that section afterwards.
     */
    private void showSpreadsheetSelectionSection(boolean show) {
        findViewById(R.id.googleSyncSelectSpreadsheetSection).setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) {
            showGoogleSheetActionSection(false);
        }
    }

    private void showGoogleSheetActionSection(boolean show) {
        findViewById(R.id.googleSyncActionSection).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Both lists are read by the same index, so they must have the same order and length. The
     * selected row's name and id are stored together, the screen is redrawn, and only then is the
     * sheet initialized.
     */
    private void showSheetSelectorDialog(List<String> spreadsheetNames, List<String> spreadsheetIds) {
        if (!running) {
            return;
        }

        String[] items = spreadsheetNames.toArray(new String[0]);

        new MaterialAlertDialogBuilder(this)
                .setTitle("Select Spreadsheet")
                .setItems(items, (dialog, which) -> {
                    String sheetName = items[which];
                    String sheetId = spreadsheetIds.get(which);
                    GoogleSheetsSyncSettings.getInstance().setSpreadsheetName(sheetName);
                    GoogleSheetsSyncSettings.getInstance().setSpreadsheetId(sheetId);
                    GoogleSheetsSyncSettings.getInstance().storeSettings(getSharedPreferences("GoogleSheetsSyncSettings", Context.MODE_PRIVATE));
                    updateValues();
                    initializeSpreadsheet();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the screen each time the activity returns to the foreground, so changes made
        // while it was hidden show up.
        updateValues();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Persists the singleton each time the activity leaves the screen, covering any change not
        // yet written.
        GoogleSheetsSyncSettings.getInstance().storeSettings(getSharedPreferences("GoogleSheetsSyncSettings", Context.MODE_PRIVATE));
    }
}
