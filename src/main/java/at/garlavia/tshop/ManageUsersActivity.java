/*
 * Manages the user accounts kept by UserSettings: it lists them, creates new ones, deletes them
 * and changes passwords. refreshList loads the users into the users field and rebuilds the list
 * view and its tap handler. It runs again after every delete, create or password change, so the
 * list rows and the array stay aligned. The create and change-password dialogs replace the
 * positive button's click handler after show(), so each dialog closes only once validation passes.
 * Passwords go through Utils.md5 before they are stored or compared.
 */
package at.garlavia.tshop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import at.garlavia.tshop.model.User;
import at.garlavia.tshop.model.UserSettings;

public class ManageUsersActivity extends AppCompatActivity {

    /**
     * Snapshot of the UserSettings users taken by refreshList. List positions index into this
     * array, so it must be reloaded every time the list is rebuilt.
     */
    private User[] users;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_users);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        Utils.setTitle(this);

        refreshList();

        findViewById(R.id.create_user).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateUserDialog();
            }
        });

    }

    /**
     * Only the Up/Home button is handled; it returns to StartActivity. True is returned for every
     * item.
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
        }

        return true;
    }

    /**
     * The buttons get empty listeners here so that they are created. getButton returns null until
     * the dialog is shown, so the real handler is attached only after show().
     */
    private void showChangePasswordDialog(final User user) {
        LayoutInflater inflater = getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        final View view = inflater.inflate(R.layout.dialog_change_user_pwd, null);
        builder.setView(view).setMessage(R.string.change_password)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        final AlertDialog dialog = builder.create();
        dialog.show();
        // Setting the button's own click listener bypasses the dialog's automatic dismiss, which
        // leaves CustomPwdChangeListener to close the dialog on success.
        Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new CustomPwdChangeListener(dialog, view, user));
    }

    /**
     * Follows the same pattern as the password dialog, with CustomListener validating the input
     * and creating the user.
     */
    private void showCreateUserDialog() {

        LayoutInflater inflater = getLayoutInflater();

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        final View view = inflater.inflate(R.layout.dialog_create_user, null);
        builder.setView(view).setMessage(R.string.create_user)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        final AlertDialog dialog = builder.create();
        dialog.show();
        Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new CustomListener(dialog, view));
    }

    /**
     * Reads the users and builds one label per user from toString, in the same order, then
     * installs a new adapter and item-click handler. If the layout has no users_list view, only
     * the users field is updated.
     */
    private void refreshList() {
        this.users = UserSettings.getInstance().getUsers();
        String names[] = new String[users.length];
        int i = 0;
        for (User user : this.users) {
            names[i++] = user.toString();
        }
        ListView usersList = findViewById(R.id.users_list);
        if (usersList != null) {
            ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, names);
            usersList.setAdapter(adapter);
            usersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    // The bounds check guards against a position outside the current users array.
                    // A tapped user opens a menu in which 0 deletes and 1 changes the password,
                    // following the order of the items array.
                    if (position >= 0 && position < users.length) {


                        final CharSequence[] items = {getResources().getString(R.string.delete), getResources().getString(R.string.change_password)};

                        // Creating and Building the Dialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ManageUsersActivity.this, R.style.AlertDialogCustom));
                        builder.setTitle(users[position].getUserName());
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                switch (item) {
                                    case 0:
                                        // The delete takes effect at once, and the list is rebuilt
                                        // so positions match the new array.
                                        UserSettings.getInstance().deleteUser(users[position]);
                                        refreshList();
                                        break;
                                    case 1:
                                        showChangePasswordDialog(users[position]);
                                }
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }

                }

            });
        }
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
     * Save handler for the create-user dialog. It runs every check, shows one toast for each
     * failed check, and creates the user only if all of them pass.
     */
    class CustomListener implements View.OnClickListener {
        private final Dialog dialog;
        private final View view;

        public CustomListener(Dialog dialog, View view) {
            this.dialog = dialog;
            this.view = view;
        }

        @Override
        public void onClick(View v) {

            // Takes a fresh copy from UserSettings for the duplicate-name check, independent of
            // the users field.
            User[] users = UserSettings.getInstance().getUsers();

            Log.d("TabShop", "Click save button");
            // Dismiss once everything is OK.

            TextView userName = view.findViewById(R.id.username);
            TextView password1 = view.findViewById(R.id.pwd);
            TextView password2 = view.findViewById(R.id.pwd2);
            Spinner role = view.findViewById(R.id.role);

            boolean ok = true;

            // Names shorter than three characters fail, so "ab" is rejected and "abc" passes. The
            // password check below uses the same threshold.
            if (userName.getText().length() < 3) {
                Toast.makeText(ManageUsersActivity.this, "Username >3 characters needed!", Toast.LENGTH_SHORT).show();
                ok = false;
            }

            if (password1.getText().length() < 3) {
                Toast.makeText(ManageUsersActivity.this, "Pwd >3 characters needed!", Toast.LENGTH_SHORT).show();
                ok = false;
            }

            // Both password fields must match exactly, including case and whitespace.
            if (!password1.getText().toString().equals(password2.getText().toString())) {
                Toast.makeText(ManageUsersActivity.this, "Retype password failed!", Toast.LENGTH_SHORT).show();
                ok = false;
            }

            // Names are compared without regard to case, so "Admin" collides with an existing
            // "admin".
            for (User user : users) {
                if (user.getUserName().equalsIgnoreCase(userName.getText().toString())) {
                    Toast.makeText(ManageUsersActivity.this, "Username already exists!", Toast.LENGTH_SHORT).show();
                    ok = false;
                }
            }

            if (ok) {
                Log.d("TabShop", "" + role.getSelectedItem().toString());
                // Spinner position 0 maps to ADMIN and position 1 to USER; any other position
                // keeps the USER default.
                User.Role roleItem = User.Role.USER;
                if (role.getSelectedItemPosition() == 0) roleItem = User.Role.ADMIN;
                else if (role.getSelectedItemPosition() == 1) roleItem = User.Role.USER;

                // The stored password is the Utils.md5 result of the typed text, which
                // CustomPwdChangeListener compares against later.
                UserSettings.getInstance().createUser(userName.getText().toString(), Utils.md5(password1.getText().toString()), roleItem);

                // The dialog is dismissed only here, so it stays open with the typed values while
                // any check fails.
                dialog.dismiss();

                refreshList();
            }

        }
    }

    /**
     * Save handler for the change-password dialog, bound to the single user chosen from the list.
     */
    class CustomPwdChangeListener implements View.OnClickListener {
        private final Dialog dialog;
        private final View view;
        private final User user;

        public CustomPwdChangeListener(Dialog dialog, View view, User user) {
            this.dialog = dialog;
            this.view = view;
            this.user = user;
        }

        @Override
        public void onClick(View v) {
            boolean ok = true;

            // Dismiss once everything is OK.
            TextView oldPassword = view.findViewById(R.id.pwdold);
            TextView password1 = view.findViewById(R.id.pwd);
            TextView password2 = view.findViewById(R.id.pwd2);

            // Checks the old password by comparing Utils.md5 of the typed text with the stored
            // value, the same form createUser was given.
            if (!Utils.md5(oldPassword.getText().toString()).equals(user.getPassword())) {
                Toast.makeText(ManageUsersActivity.this, "Old password check failed!", Toast.LENGTH_SHORT).show();
                ok = false;
            }

            if (password1.getText().length() < 3) {
                Toast.makeText(ManageUsersActivity.this, "Pwd >3 characters needed!", Toast.LENGTH_SHORT).show();
                ok = false;
            }

            if (!password1.getText().toString().equals(password2.getText().toString())) {
                Toast.makeText(ManageUsersActivity.this, "Retype password failed!", Toast.LENGTH_SHORT).show();
                ok = false;
            }

            if (ok) {
                // Changes the user object from the users array in place, then passes it to
                // updateUser to save it.
                user.setPassword(Utils.md5(password1.getText().toString()));

                UserSettings.getInstance().updateUser(user);

                dialog.dismiss();

                refreshList();
            }
        }
    }
}
