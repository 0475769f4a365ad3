/*
 * Runs the cloud screen, where a user signs in with Google through Firebase UI, signs out, and
 * turns cloud sync on or off. onCreate loads the sync settings from the "CloudSyncPreferences"
 * store and shows the subscribe panel or the sync panel according to the model's subscription
 * flag. It then lets updateButtons set the login and logout buttons and the sync panel from the
 * current Firebase user. A sign-in result comes back through onActivityResult under RC_SIGN_IN; on
 * success the screen refreshes and a compressed JSON export is uploaded to Firebase Storage. The
 * checkbox and sign-out both write the sync flag back to the same preferences.
 */
package at.garlavia.tshop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import at.garlavia.tshop.integration.JsonExportFactory;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.sync.firebase.FirebaseSync;

import com.dynatrace.android.callback.Callback;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@SuppressLint("SetJavaScriptEnabled")

public class CloudActivity extends Activity {

    /**
     * Request code passed to startActivityForResult by both sign-in buttons; onActivityResult
     * handles only results carrying this value.
     */
    private static final int RC_SIGN_IN = 123;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu visible.
        getMenuInflater().inflate(R.menu.activity_cloud, menu);

        return true;
    }

    /**
     * Derives the whole signed-in state from FirebaseAuth each time it runs, so it can be called
     * after any login, logout or toggle without tracking state here.
     */
    private void updateButtons () {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser == null) {
            ((TextView) findViewById(R.id.userloggedin)).setText("");

            findViewById(R.id.login).setEnabled(true);
            findViewById(R.id.logout).setEnabled(false);

            // When nobody is signed in, the sync panel is hidden even if onCreate showed it
            // because of a subscription, since this runs after that check.
            findViewById(R.id.llCloudSync).setVisibility(View.GONE);

        } else {
            ((TextView) findViewById(R.id.userloggedin)).setText("Logged in as: " + currentUser.getDisplayName());

            findViewById(R.id.login).setEnabled(false);
            findViewById(R.id.logout).setEnabled(true);

            // A signed-in user always sees the sync panel, whatever the subscription flag says.
            findViewById(R.id.llCloudSync).setVisibility(View.VISIBLE);

            ((CheckBox) findViewById(R.id.cbCloudSync)).setChecked(FirebaseSync.getInstance().isEnabled());

        }
    }

    /**
     * Runs asynchronously: the method returns once the upload task is started, and the result is
     * only logged by the listeners below.
     */
    protected void upload (FirebaseUser user) {
        try {
            FirebaseStorage storage = FirebaseStorage.getInstance();
            // Setup errors, such as a failing export, are caught by the outer catch and only
            // printed, so the caller is never told the backup did not start.
            byte[] data = JsonExportFactory.create().getCompressedBytes();

            // Create a reference
            StorageReference storageRef = storage.getReference("/" + user.getUid() + "/backups/" + Model.getInstance().getSettings().getPos_id() + "/");
            // Clears the time fields to get local midnight of today. An upload at 09:00 and
            // another at 17:00 on the same day therefore get the same millisecond value.
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
            cal.set(java.util.Calendar.MINUTE, 0);
            cal.set(java.util.Calendar.SECOND, 0);
            cal.set(java.util.Calendar.MILLISECOND, 0);
            // The object name is the midnight timestamp plus ".json.zip", so any two uploads on
            // the same day target the same object under the user's uid and the POS id.
            StorageReference backupRef = storageRef.child(Long.toString(cal.getTimeInMillis()) + ".json.zip");

            UploadTask uploadTask = backupRef.putBytes(data);

            // Register observers to listen for when the upload is done or if it fails
            uploadTask.addOnFailureListener(new OnFailureListener() {
                // Upload failures appear only in the debug log; the user gets no message.
                @Override
                public void onFailure(@NonNull Exception exception) {
                    // Handle unsuccessful uploads
                    Log.d("TabShop", "Failed to upload json backup file");
                }
            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    Log.d("TabShop", "Successfully uploaded json backup file");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each overridden lifecycle method below hands the activity to Callback before calling
        // super.
        Callback.onCreate(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud);

        Utils.setTitle(this);

        // Must run before updateButtons, which reads isEnabled to set the checkbox.
        FirebaseSync.getInstance().loadSettings(getSharedPreferences("CloudSyncPreferences", Context.MODE_PRIVATE));

        // Check, whether the user has subscribed to the cloud service
        if (Model.getInstance().getSettings().isCloudSubscription()) {
            // Only a starting layout; updateButtons on the next step overrides llCloudSync
            // according to the signed-in user.
            findViewById(R.id.llCloudSyncSubscribe).setVisibility(View.GONE);
            findViewById(R.id.llCloudSync).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.llCloudSyncSubscribe).setVisibility(View.VISIBLE);
            findViewById(R.id.llCloudSync).setVisibility(View.GONE);
        }

        // The checkbox listener is attached further down, so the setChecked made here does not
        // write the settings back.
        updateButtons();

        findViewById(R.id.subscribeCloudButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        findViewById(R.id.subscribeCloudBackupButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Callback.onClick_ENTER(v);
                Log.d("TabShop", "Cloud JSON export:");

                // Builds the same Google-only sign-in intent as the login button, so the result
                // lands in onActivityResult under RC_SIGN_IN.
                try {
                    // Choose authentication providers
                    List<AuthUI.IdpConfig> providers = Arrays.asList(
                            new AuthUI.IdpConfig.GoogleBuilder().build()
                           );

                    // Create and launch sign-in intent
                    startActivityForResult(
                            AuthUI.getInstance()
                                    .createSignInIntentBuilder()
                                    .setAvailableProviders(providers)
                                    .build(),
                            RC_SIGN_IN);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                Callback.onClick_EXIT();
            }

        });

        // Shows the Firebase UI sign-in flow; nothing changes on this screen until the result
        // returns.
        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Callback.onClick_ENTER(v);
                // Choose authentication providers
                List<AuthUI.IdpConfig> providers = Arrays.asList(
                        new AuthUI.IdpConfig.GoogleBuilder().build()
                );

                // Create and launch sign-in intent
                startActivityForResult(
                        AuthUI.getInstance()
                                .createSignInIntentBuilder()
                                .setAvailableProviders(providers)
                                .build(),
                        RC_SIGN_IN);
                Callback.onClick_EXIT();
            }
        });
        findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Callback.onClick_ENTER(v);
                // Sign-out finishes asynchronously; the sync flag is cleared only when the task
                // completes.
                AuthUI.getInstance()
                        .signOut(CloudActivity.this)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            public void onComplete(@NonNull Task<Void> task) {
                                Toast.makeText(CloudActivity.this, "Logout successful", Toast.LENGTH_LONG).show();

                                // Clears the sync flag and stores it, so a later visit does not
                                // find sync turned on with nobody signed in.
                                FirebaseSync.getInstance().setEnabled(false);
                                FirebaseSync.getInstance().storeSettings(getSharedPreferences("CloudSyncPreferences", Context.MODE_PRIVATE));

                                updateButtons();
                            }
                        });
                Callback.onClick_EXIT();
            }
        });

        ((CheckBox)findViewById(R.id.cbCloudSync)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saves the change straight away under the same preferences name that onCreate
                // loads from.
                FirebaseSync.getInstance().setEnabled(isChecked);
                FirebaseSync.getInstance().storeSettings(getSharedPreferences("CloudSyncPreferences", Context.MODE_PRIVATE));
                // Calls setChecked with the value just stored, which matches the box's current
                // state, so the listener does not fire again.
                updateButtons();

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            IdpResponse response = IdpResponse.fromResultIntent(data);

            // Successfully signed in
            if (resultCode == RESULT_OK) {

                // Reached only when RESULT_OK is returned, and the current user is read from
                // FirebaseAuth, not from the response.
                FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                Log.d("TabShop", "User logged in: " + currentUser.getUid());

                Toast.makeText(CloudActivity.this, "You are logged in", Toast.LENGTH_LONG).show();

                updateButtons();

                // Each successful sign-in triggers a backup, after the screen has switched to its
                // signed-in state.
                upload(currentUser);
            } else if (response != null && response.getError() != null) {
                // Login failed; a missing response means the user cancelled the sign-in
                Toast.makeText(CloudActivity.this, "Login failes: " + response.getError().getMessage(), Toast.LENGTH_LONG).show();
                Log.e("TabShop", "Login failed with error code: " + response.getError().getMessage());
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Callback is notified before the activity is torn down by super.
        Callback.onDestroy(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Callback.onOptionsItemSelected_ENTER(item);

        Callback.onOptionsItemSelected_EXIT();
        // Every menu item is reported as handled, so no selection reaches the superclass.
        return true;
    }

    @Override
    public void onPause() {
        Callback.onPause(this);
        super.onPause();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        Callback.onPostCreate(this);
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onPostResume() {
        Callback.onPostResume(this);
        super.onPostResume();
    }

    @Override
    public void onRestart() {
        Callback.onRestart(this);
        super.onRestart();
    }

    @Override
    public void onResume() {
        Callback.onResume(this);
        super.onResume();
    }

    @Override
    public void onStart() {
        Callback.onStart(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        Callback.onStop(this);
        super.onStop();
    }
}
