/*
 * Edits the WooCommerce sync settings. In onCreate it loads the stored values from the
 * "WoocommerceSyncSettings" preferences into the WooCommerceSyncSettings singleton, starts a
 * WooSyncTask, and copies the singleton into the form. A scanned QR code can fill the consumer key
 * and secret fields. The finish menu item writes the form back into the singleton, stores it under
 * the same preferences name and closes the screen; the home item opens StartActivity without
 * saving.
 */
package at.garlavia.tshop;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.model.settings.WooCommerceSyncSettings;
import at.garlavia.tshop.sync.woocommerce.WooSyncTask;
import at.garlavia.tshop.utils.RequestActivityPermission;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

@SuppressWarnings({"ResultOfMethodCallIgnored", "FieldCanBeLocal"})
public class SettingsWooCommerceActivity extends AppCompatActivity {

	// The launcher is registered as a field initializer because AndroidX requires result launchers
	// to be registered before the activity is started; registering later, for example inside the
	// click listener, throws.
	private final ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(new ScanContract(),
			result -> {
                // The scanner returns null contents when the scan ends without a code, so the form
                // is left unchanged.
                if(result.getContents() == null) {
                    Toast.makeText(SettingsWooCommerceActivity.this, "Cancelled", Toast.LENGTH_LONG).show();
                } else {
                    String cont = result.getContents();
                    Toast.makeText(SettingsWooCommerceActivity.this, cont, Toast.LENGTH_LONG).show();

                    // the QR code carries "consumerKey|consumerSecret"
                    if(cont.contains("|")) {
                        // split takes a regex, so the pipe must be escaped. For example "abc|xyz"
                        // gives ["abc", "xyz"]; the limit -1 keeps an empty secret, so "abc|"
                        // gives ["abc", ""].
                        String[] parts = cont.split("\\|", -1);

                        // Because the text contains a pipe, split yields at least two parts, so
                        // parts[1] always exists; text after a second pipe is dropped, as in
                        // "a|b|c", where "c" is ignored.
                        EditText etWoocommerceConsumerKey = findViewById(R.id.woocommerceConsumerKey);
                        if (etWoocommerceConsumerKey != null) {
                            etWoocommerceConsumerKey.setText(parts[0]);
                        }

                        EditText etWoocommerceConsumerSecret = findViewById(R.id.woocommerceConsumerSecret);
                        if (etWoocommerceConsumerSecret != null) {
                            etWoocommerceConsumerSecret.setText(parts[1]);
                        }
                    }
                }
            });

	private WooSyncTask syncTask = null;

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);


		setContentView(R.layout.activity_woocommerce_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

		Utils.setTitle(this);

		Monitoring.getInstance().userAction("WooCommerceSettings");

		// The scan button may be absent from the layout; when present it launches the scanner
		// through barcodeLauncher, whose callback fills the key and secret fields.
		Button btnScanQR = findViewById(R.id.scanWooCommerceQRCode);
		if (btnScanQR != null) {
			btnScanQR.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
                    ScanOptions options = new ScanOptions();
                    // ALL_CODE_TYPES lets the scanner accept any barcode format, not only QR
                    // codes; the callback only acts on text that contains a pipe.
                    options.setDesiredBarcodeFormats(ScanOptions.ALL_CODE_TYPES);
                    options.setPrompt("Scan QR code");
                    barcodeLauncher.launch(options);
				}
			});
		}


		// Build.VERSION_CODES.S is API level 31 (Android 12), so the permission helper runs only
		// on that release and later ones.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
			RequestActivityPermission.verifyNetworkPermissions(this);
		}

		// Loading must come before updateValues, which reads the singleton; the preferences name
		// must match the one in saveAndFinish, or saved values would not be found on the next
		// visit.
		WooCommerceSyncSettings.getInstance().loadSettings(getSharedPreferences("WoocommerceSyncSettings", MODE_PRIVATE));
		// A new sync task is created and started on every onCreate, including recreation after a
		// configuration change.
		syncTask = new WooSyncTask();
		syncTask.execute();

		updateValues();
	}

	// The checkbox is always set, while each text field is overwritten only when its stored value
	// is non-null and non-empty, so an empty stored URL leaves the field's layout text in place.
	private void updateValues() {
		((CheckBox)findViewById(R.id.woocommerceEnabled)).setChecked(WooCommerceSyncSettings.getInstance().isWoocommerceEnabled());
		
		if (WooCommerceSyncSettings.getInstance().getWoocommerceUrl() != null
				&& !WooCommerceSyncSettings.getInstance().getWoocommerceUrl().isEmpty()) {
			EditText editView = findViewById(R.id.woocommerceUrl);
			if (editView != null) {
				editView.setText(WooCommerceSyncSettings.getInstance().getWoocommerceUrl());
			}
		}
		
		if (WooCommerceSyncSettings.getInstance().getWoocommerceConsumerKey() != null
				&& !WooCommerceSyncSettings.getInstance().getWoocommerceConsumerKey().isEmpty()) {
			EditText editView = findViewById(R.id.woocommerceConsumerKey);
			if (editView != null) {
				editView.setText(WooCommerceSyncSettings.getInstance().getWoocommerceConsumerKey());
			}
		}


		if (WooCommerceSyncSettings.getInstance().getWoocommerceConsumerSecret() != null
				&& !WooCommerceSyncSettings.getInstance().getWoocommerceConsumerSecret().isEmpty()) {
			EditText editView = findViewById(R.id.woocommerceConsumerSecret);
			if (editView != null) {
				editView.setText(WooCommerceSyncSettings.getInstance().getWoocommerceConsumerSecret());
			}
		}

	}

	
	// These destroy, stop and resume overrides only delegate to the superclass.
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onResume() {
		super.onResume();


	}

	// Every item is forced to SHOW_AS_ACTION_IF_ROOM, overriding what the menu resource declares,
	// so items show as action bar icons when space allows and go to the overflow otherwise.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_settings_woocommerce, menu);
		for(int i = 0;i< menu.size();i++) {
			MenuItem mi = menu.getItem(i);
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		return super.onCreateOptionsMenu(menu);
	}


	// Reads each form control that exists into the singleton, then stores the singleton and
	// finishes; empty text fields are saved as empty strings, which updateValues later skips.
	public void saveAndFinish() {
		try {
			CheckBox cbWoocommerceEnabled= findViewById(R.id.woocommerceEnabled);
			if(cbWoocommerceEnabled!=null) {
				WooCommerceSyncSettings.getInstance().setWoocommerceEnabled(cbWoocommerceEnabled.isChecked());
			}

			EditText etWoocommerceUrl = findViewById(R.id.woocommerceUrl);
			if (etWoocommerceUrl != null) {
				WooCommerceSyncSettings.getInstance().setWoocommerceUrl(etWoocommerceUrl.getText().toString());
			}

			EditText etWoocommerceConsumerKey = findViewById(R.id.woocommerceConsumerKey);
			if (etWoocommerceConsumerKey != null) {
				WooCommerceSyncSettings.getInstance().setWoocommerceConsumerKey(etWoocommerceConsumerKey.getText().toString());
			}

			EditText etWoocommerceConsumerSecret = findViewById(R.id.woocommerceConsumerSecret);
			if (etWoocommerceConsumerSecret != null) {
				WooCommerceSyncSettings.getInstance().setWoocommerceConsumerSecret(etWoocommerceConsumerSecret.getText().toString());
			}

		} catch (Exception ex) {
			// A failure while reading the fields is only logged; storing and finishing below still
			// run, so fields read before the failure are kept.
			Monitoring.getInstance().logExceptionFile(ex);
		}

		WooCommerceSyncSettings.getInstance().storeSettings(getSharedPreferences("WoocommerceSyncSettings", MODE_PRIVATE));
		finish();
	}	
	
	
	// Every item is consumed because the method returns true for any id; a missing target activity
	// or browser is logged instead of crashing.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			try {
				startActivity(new Intent(getApplicationContext(), StartActivity.class));
			} catch(ActivityNotFoundException anfe) {

				Monitoring.getInstance().logExceptionFile(anfe);
			}

		} else if(item.getItemId() == R.id.menu_finish) {
			saveAndFinish();
		} else if (item.getItemId() == R.id.menu_help) {
			//show help topic
			try {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("https://help.example/help-topics/woocommerce.html"));
				startActivity(i);

			} catch(ActivityNotFoundException anfe) {
				Monitoring.getInstance().logExceptionFile(anfe);
			}
		}

		return true;
	}
}
