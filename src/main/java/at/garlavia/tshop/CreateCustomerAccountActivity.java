/*
 * Shows a form in a dialog that either creates a new customer account or edits an existing one,
 * then closes the activity. onCreate looks up the account by the id in the launching intent's
 * extras and keeps it in mItem. showEditDialog prefills the fields from that account and picks the
 * title and save behaviour by whether mItem is null. Saving either passes the field texts to
 * CustomerAccounts to create an account or writes them into mItem and asks CustomerAccounts to
 * update it. Every way of leaving the dialog finishes the activity.
 */
package at.garlavia.tshop;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import at.garlavia.tshop.model.CustomerAccount;
import at.garlavia.tshop.model.CustomerAccounts;

import java.math.BigDecimal;
import java.util.UUID;

public class CreateCustomerAccountActivity extends AppCompatActivity {
    public static final String ARG_ITEM_ID = "item_id";
    /**
     * The account being edited, or null when the dialog creates a new one; it is set only in
     * onCreate, before the dialog is built.
     */
    private CustomerAccount mItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_customer_account);

        Bundle arguments = getIntent().getExtras();

        if (arguments != null) {
            // Bundle.getInt yields 0 when the key is absent, so an intent without this extra still
            // looks up id 0; if nothing is found, mItem stays null and the dialog creates an
            // account.
            int customerAccountId = arguments.getInt("CUSTOMER_ACCOUNT_ID");
            mItem = CustomerAccounts.ITEM_MAP.get(customerAccountId);
        }

        showEditDialog();
    }

    private void showEditDialog() {
        // Inflated with a null parent because the AlertDialog supplies the container once setView
        // attaches it.
        final View dialog_layout =
            LayoutInflater.from(this).inflate(R.layout.dialog_create_customer_account, null);

        final EditText firstName = (EditText)dialog_layout.findViewById(R.id.firstname);
        final EditText lastName = (EditText)dialog_layout.findViewById(R.id.lastname);
        final EditText shortIdent = (EditText)dialog_layout.findViewById(R.id.accountshortident);
        final EditText address = (EditText)dialog_layout.findViewById(R.id.address);
        final EditText phone = (EditText)dialog_layout.findViewById(R.id.phone);
        final EditText email = (EditText)dialog_layout.findViewById(R.id.email);
        final EditText taxId = (EditText)dialog_layout.findViewById(R.id.taxid);

        // Fields are prefilled only in edit mode; in create mode they stay as inflated.
        if(mItem != null) {
            firstName.setText(mItem.getFirstName());
            lastName.setText(mItem.getLastName());
            shortIdent.setText(mItem.getShortDescription());
            address.setText(mItem.getAddress());
            phone.setText(mItem.getPhone());
            email.setText(mItem.getEmail());
            // The tax id field maps to the account's UID property, both when loading here and when
            // saving below.
            taxId.setText(mItem.getUID());
        }

        AlertDialog.Builder builder =
            new AlertDialog.Builder(
                new ContextThemeWrapper(
                        this,
                        R.style.AlertDialogCustom
                )
            );
        builder.setTitle((mItem == null) ? R.string.title_activity_create_customer_account : R.string.editcustomeraccount);
        builder.setView(dialog_layout);

        builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });

        // A null listener still makes the button appear. Its click handling is replaced in onShow,
        // so tapping save skips the dialog's automatic dismissal and the code closes the dialog
        // itself.
        builder.setPositiveButton(R.string.save,null);

        final AlertDialog dialog = builder.create();
        // Taps outside cannot dismiss the form by accident; back still cancels it, which reaches
        // the cancel listener below.
        dialog.setCanceledOnTouchOutside(false);

        // The save handler is attached once the dialog is shown, when its buttons exist.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Texts are read at save time, so they reflect the user's edits; nothing
                        // is validated or trimmed, so empty strings are stored as they are.
                        String firstName_text = firstName.getText().toString();
                        String lastName_text = lastName.getText().toString();
                        String shortDescription_text = shortIdent.getText().toString();
                        String address_text = address.getText().toString();
                        String phone_text = phone.getText().toString();
                        String email_text = email.getText().toString();
                        String taxId_text = taxId.getText().toString();

                        if(mItem == null) {
                            // The new account's int id is the hash code of a random UUID; the raw
                            // field texts and BigDecimal.ZERO are passed along with the context.
                            CustomerAccounts.getInstance().createNewCustomerAccount(
                                    CreateCustomerAccountActivity.this,
                                    UUID.randomUUID().hashCode(),
                                    firstName_text,
                                    lastName_text,
                                    shortDescription_text,
                                    address_text,
                                    phone_text,
                                    email_text,
                                    taxId_text,
                                    BigDecimal.ZERO
                            );
                        } else {
                            // The looked-up object is changed in place before the update call, so
                            // the instance held in ITEM_MAP already carries the new values.
                            mItem.setFirstName(firstName_text);
                            mItem.setLastName(lastName_text);
                            mItem.setShortDescription(shortDescription_text);
                            mItem.setAddress(address_text);
                            mItem.setPhone(phone_text);
                            mItem.setEmail(email_text);
                            mItem.setUID(taxId_text);

                            CustomerAccounts.getInstance().updateCustomerAccount(CreateCustomerAccountActivity.this, mItem);
                        }

                        dialog.dismiss();
                        finish();
                    }
                });
            }
        });

        // Cancelling finishes the activity, matching the cancel button, so the activity never
        // stays open without its dialog.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        dialog.show();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up navigation starts StartActivity explicitly; if that activity cannot be found, the
        // exception is swallowed and the user stays here.
        if (id == android.R.id.home) {
            try {
                Intent intent = new Intent(getApplicationContext(), StartActivity.class);
                startActivity(intent);
            } catch(ActivityNotFoundException e){
            }
        }
        // True is returned for every item, so no selection reaches the superclass, even ones other
        // than home.
        return true;
    }
}
