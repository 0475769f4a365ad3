/*
 * Shows the app's stored settings in one form, lets the user change them, and writes them back to
 * the settings singleton when the finish menu item is chosen. onCreate fills every view from
 * Model.getInstance().getSettings() and wires the navigation rows to sub-screens; most rows send
 * users without the pro version to the in-app store instead. saveAndFinish copies the fields back,
 * stores the settings in the private "Preferences" shared preferences and closes the screen. A few
 * edits skip that path and go into the settings object at once: the privacy checkboxes, the chosen
 * file directory and the table names dialog. The locale spinner and the currency field share state
 * through firstSelect and through the order of Locale.getAvailableLocales().
 */
package at.garlavia.tshop;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import at.garlavia.tshop.checkout.alipay.AliPayMerchantPayment;
import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.ui.DirectoryChooserDialog;
import at.garlavia.tshop.utils.RequestActivityPermission;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 * Most edits stay in the views until saveAndFinish runs. The home item starts the start screen
 * without calling it, so view edits made before leaving that way are not copied into the settings.
 */
public class SettingsActivity extends AppCompatActivity {

	/**
	 * Stays true until the locale spinner reports its first selection. While it is true, the
	 * listener leaves the currency field alone, so the stored symbol shown on opening is kept.
	 */
	boolean firstSelect = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		 Toolbar topToolBar = findViewById(R.id.toolbar);
		 setSupportActionBar(topToolBar);
		 Utils.setTitle(this);
		 
		 // The storage permission request is made only on API level 31 and above.
		 if (Build.VERSION.SDK_INT>=31 ) {
			 RequestActivityPermission.verifyStoragePermissions(this);
		 }
		 
		 
		 {
			// Each optional row gets a listener only when the layout contains it, so a layout
			// without the row is skipped instead of throwing.
			LinearLayout usersButton = findViewById(R.id.usersButton);
			if (usersButton!=null) {
				usersButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(getApplicationContext(), ManageUsersActivity.class);
						startActivity(intent);
					}
				});
			}
		 }
		 
		 {
			LinearLayout databaseButton = findViewById(R.id.databaseSettingsButton);
			if (databaseButton!=null) {
				databaseButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The pro check runs on every click rather than once at setup, so the gate
						// follows the setting's value at the time of the tap.
						if (!Model.getInstance().getSettings().isProVersion()) {
							Intent intent = new Intent(getApplicationContext(), InAppStoreActivity.class);
							startActivity(intent);
							return;
						}
						Intent intent = new Intent(getApplicationContext(), SettingsDatabaseActivity.class);
						startActivity(intent);
					}
				});
			}
		 }
		 
		 {
			LinearLayout woocommerceButton = findViewById(R.id.wooCommerceButton);
			if (woocommerceButton!=null) {
				woocommerceButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The tap is logged before the pro check, so taps by users without pro are
						// recorded too.
						Monitoring.getInstance().userAction("WooCommerceSettingsButton");
						if (!Model.getInstance().getSettings().isProVersion()) {
							Intent intent = new Intent(getApplicationContext(), InAppStoreActivity.class);
							startActivity(intent);
							return;
						}
						Intent intent = new Intent(getApplicationContext(), SettingsWooCommerceActivity.class);
						startActivity(intent);
					}
				});
			}
		 }
		 
		 {
			LinearLayout googleDriveButton = findViewById(R.id.googleDriveSettingsButton);
			if (googleDriveButton!=null) {
				googleDriveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!Model.getInstance().getSettings().isProVersion()) {
							Intent intent = new Intent(getApplicationContext(), InAppStoreActivity.class);
							startActivity(intent);
							return;
						}
						Intent intent = new Intent(getApplicationContext(), SettingsGoogleSpreadsheetActivity.class);
						startActivity(intent);
					}
				});
			}		 	
		 }
		 
		 {
			LinearLayout printerButton = findViewById(R.id.printerSettingsButton);
			if (printerButton!=null) {
				printerButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(getApplicationContext(), SettingsPrintActivity.class);
						startActivity(intent);
					}
				});
			}
		 }
		 
		 
		 {
			LinearLayout syncButton = findViewById(R.id.syncSettingsButton);
			if (syncButton!=null) {
				syncButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
							Intent intent = new Intent(getApplicationContext(), SyncSettingsActivity.class);
							startActivity(intent);
					}
				});
			}		 	
		 }
		 
		 {
			LinearLayout tablesButton = findViewById(R.id.tableNamesButton);
			if (tablesButton!=null) {
				tablesButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Table names are edited in a dialog on this screen rather than in another
						// activity.
						changeTableName();
					}
				});
			}		 	
		 }
		 
		 
		 {
			LinearLayout paymentMethodButton = findViewById(R.id.paymentMethodsButton);
			if (paymentMethodButton!=null) {
				paymentMethodButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!Model.getInstance().getSettings().isProVersion()) {
							Intent intent = new Intent(getApplicationContext(), InAppStoreActivity.class);
							startActivity(intent);
							return;
						}
						Intent intent = new Intent(getApplicationContext(), ManagePaymentMethodsActivity.class);
						startActivity(intent);
					}
				});
			}		 	
		 }
		 
		 {
			LinearLayout appearanceLayout = findViewById(R.id.appearanceButton);
			if (appearanceLayout!=null) {
				appearanceLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!Model.getInstance().getSettings().isProVersion()) {
							Intent intent = new Intent(getApplicationContext(), InAppStoreActivity.class);
							startActivity(intent);
							return;
						}
						Intent intent = new Intent(getApplicationContext(), SettingsAppearanceActivity.class);
						startActivity(intent);
					}
				});
			}		 	
		 }
		 
		 
		 
		 {
			// Unlike most views below, these lookups are not null-checked, so the layout must
			// contain them or onCreate throws a NullPointerException.
			EditText stripe = findViewById(R.id.stripekey);
			stripe.setText(Model.getInstance().getSettings().getStripeKey());
		}
		 {
				EditText upiId = findViewById(R.id.unifiedPaymentInterfaceId);
				upiId.setText(Model.getInstance().getSettings().getUnifiedPaymentInterfaceId());
		}		 
		 
		 {
				LinearLayout minStockValueLayout = findViewById(R.id.minStockValueLayout);
				// The minimum stock row is made visible on every open, whatever its state in the
				// layout.
				minStockValueLayout.setVisibility(View.VISIBLE);
				EditText minStockValue = findViewById(R.id.minStockValue);
				minStockValue.setText(Model.getInstance().getSettings().getMinStockValue().toString());
		}
		 
		 {
			 CheckBox exclusiveTax = findViewById(R.id.exclusiveTaxMode);
			 if (exclusiveTax!=null) {
				 exclusiveTax.setChecked(Model.getInstance().getSettings().isUSTaxMode());
			 }
		 }
		 		 
		 {
			 CheckBox keepdisplay = findViewById(R.id.keepDisplayEnabled);
			 if (keepdisplay!=null) {
				keepdisplay.setChecked(Model.getInstance().getSettings().isKeepDisplayEnabled());
			}
		 }
		 

		 
		 {
			EditText kitchenHost = findViewById(R.id.kitchenDisplayHost);
			kitchenHost.setText(Model.getInstance().getSettings().getKitchenDisplayHost());
		 } 
		 
		 
		 {
			EditText shoptext = findViewById(R.id.shopText);
			if (shoptext!=null) {
				shoptext.setText(Model.getInstance().getSettings().getShopText());
			}
		 }
		 
		 {
			 EditText invoiceinfos = findViewById(R.id.e_banktransfer);
			 if (invoiceinfos!=null) {
				 invoiceinfos.setText(Model.getInstance().getSettings().getInvoicingInfos());
			 }
		 }		
		 
  		 {
			EditText shopnameView = findViewById(R.id.shopName);
			if (shopnameView!=null) {
				shopnameView.setText(Model.getInstance().getSettings().getShopName());
			}
		 }	 

  		 {
			EditText paypalView = findViewById(R.id.paypalAcount);
			if (paypalView!=null) {
				paypalView.setText(Model.getInstance().getSettings().getPaypalAccount());
			}
		   }
		 
		 {
			 EditText bitcoinView = findViewById(R.id.bitcoin);
			 if (bitcoinView!=null) {
				 bitcoinView.setText(Model.getInstance().getSettings().getBitcoinAddress());
			}
		 }

		 
		 {
			 EditText posidView = findViewById(R.id.posId);
			 if (posidView!=null) {
				 // Shown as decimal text; saveAndFinish accepts only values from 1 to 98 when it
				 // reads this back.
				 posidView.setText(Integer.toString(Model.getInstance().getSettings().getPos_id()));
			 }
		 }

		 {
			EditText openinvoices = findViewById(R.id.nrOfOpenInvoices);
			if (openinvoices!=null) {
				if (!Model.getInstance().getSettings().isProVersion()) {
					// setActivated changes only the view's activated state, so the click listener
					// below is what sends users without pro to the store; the value is still
					// filled in either way.
					openinvoices.setActivated(false);
					openinvoices.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getApplicationContext(), InAppStoreActivity.class);
							startActivity(intent);							
						}
					});
				}
				// This field is read with getNrOfTables here and written with setNrOfTables in
				// saveAndFinish, so it holds the number of tables.
				openinvoices.setText(Integer.toString(Model.getInstance().getSettings().getNrOfTables()));
			}
		 }
		 
		 {
			 EditText invoiceTitle = findViewById(R.id.invoiceTitle);
			 if (invoiceTitle!=null) {
				 String storedTitle = Model.getInstance().getSettings().getInvoiceTitle();
				 // A null or blank stored title is replaced by the localized default, in the view
				 // and at once in the settings object, so the default stays in memory even if the
				 // screen is left without saving.
				 if (storedTitle == null || storedTitle.trim().equals("")) {
					 invoiceTitle.setText(getResources().getString(R.string.print_invoice_title));
					 Model.getInstance().getSettings().setInvoiceTitle(getResources().getString(R.string.print_invoice_title));
					 
				 } else { 
					 invoiceTitle.setText(storedTitle);
				 }
			 }
		 }
		 
		{
			// The spinner is filled before its listener is attached further down.
			fillLocalesSpinner();
			final EditText fileStorageLocation = findViewById(R.id.file_storage_location);
			if (fileStorageLocation!=null) {
				fileStorageLocation.setText(Model.getInstance().getSettings().getFileslocation());
				// The chooser opens when the field gains focus, not on a click, so tapping into
				// the field is enough to open it.
				fileStorageLocation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Only gaining the focus opens the chooser; leaving the field does nothing.
						if (!hasFocus) {
							return;
						}
						if (!Model.getInstance().getSettings().isProVersion()) {
							Intent intent = new Intent(getApplicationContext(), InAppStoreActivity.class);
							startActivity(intent);							
							return;
						}						
						DirectoryChooserDialog.Result result = new DirectoryChooserDialog.Result() {
							@Override
							public void onChooseDirectory(String storagePath) {
								// The chosen path goes into the settings at once and into the
								// field; saveAndFinish later copies the field back, so both hold
								// the same value.
								Model.getInstance().getSettings().setFileslocation(storagePath);
								fileStorageLocation.setText(storagePath);
							}
						};
						// The dialog object is not kept; the Result callback above is how the
						// chosen path comes back.
						new DirectoryChooserDialog(SettingsActivity.this, false, result);
					}
				});
			}
		 }
		 
		{
			final EditText manualCurrencySymbolText = findViewById(R.id.manualCurrencySymbol);
			manualCurrencySymbolText.setText(Model.getInstance().getSettings().getCurrencySymbol());
			Spinner languageSpinner = findViewById(R.id.localeSpinner);
			languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
				
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// the first selection comes from filling the spinner, not from the user
					if (!firstSelect) {

						// The position indexes a fresh call to getAvailableLocales, in the same
						// order fillLocalesSpinner used for the names; the length check keeps the
						// index inside the array. For example, picking the locale for Germany puts
						// the code "EUR" into the field, replacing what was there.
						Locale[] locales = Locale.getAvailableLocales();
						if (locales!=null && locales.length > position) {
							NumberFormat nf = NumberFormat.getInstance(locales[position]);
							java.util.Currency currency = nf.getCurrency();
							manualCurrencySymbolText.setText(currency.getCurrencyCode());
						}
					} else {
						firstSelect = false;
					}
				}
			});
		}
		 
		{
			EditText alipayMerchantAccount = findViewById(R.id.alipaymerchantaccount);
			alipayMerchantAccount.setText(Model.getInstance().getSettings().getAlipayMerchantAccount());
		}
		
		{
			EditText alipayPartnerId = findViewById(R.id.alipaypartnerid);
			alipayPartnerId.setText(Model.getInstance().getSettings().getAlipayPartnerId());
		}
		
		{
			EditText alipaySecretMd5 = findViewById(R.id.alipaysecretmd5);
			alipaySecretMd5.setText(Model.getInstance().getSettings().getAlipaySecretMd5());
		}
		
		{
			EditText alipayStoreId = findViewById(R.id.alipaystoreid);
			alipayStoreId.setText(Model.getInstance().getSettings().getAlipayStoreId());
		}
		
		{
			EditText alipaySecondaryMerchantId = findViewById(R.id.alipaysecondarymerchantid);
			alipaySecondaryMerchantId.setText(Model.getInstance().getSettings().getAlipaySecondaryMerchantId());
		}
		
		{
			Spinner alipayMerchantIndustries = findViewById(R.id.alipaysecondarymerchantindustry);
			// The industry spinner lists the MCC_CODES strings in array order, so a position maps
			// straight to a code.
			ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
					android.R.layout.simple_spinner_item,
					AliPayMerchantPayment.MCC_CODES);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			alipayMerchantIndustries.setAdapter(adapter);
			String industry = Model.getInstance().getSettings().getAlipaySecondaryMerchantIndustry();
			// A null or unmatched stored industry leaves the spinner on its default first item.
			// There is no break in the loop, so if a code appeared twice, the last match would be
			// selected.
			if (industry!=null) {
				for (int i=0; i<AliPayMerchantPayment.MCC_CODES.length; i++) {
					if (industry.equals(AliPayMerchantPayment.MCC_CODES[i])) {
						alipayMerchantIndustries.setSelection(i);
					}
				}
			}
		}
							 
	 	{
			final CheckBox capturePerformanceData = findViewById(R.id.checkbox_capture_performance_data);
			final CheckBox capturePersonalData = findViewById(R.id.checkbox_capture_personal_data);
			final CheckBox captureCrashData = findViewById(R.id.checkbox_capture_crash_data);
			// All three boxes must exist for any of them to be wired. The stored values are set
			// before the listeners are attached, so these initial setChecked calls fire no change
			// events.
			if (capturePerformanceData!=null && capturePersonalData!=null && captureCrashData!=null) {
				captureCrashData.setChecked(Model.getInstance().getSettings().isCollectCrashData());
				capturePerformanceData.setChecked(Model.getInstance().getSettings().isCollectPerformanceData());
				capturePersonalData.setChecked(Model.getInstance().getSettings().isCollectPersonalData());
				capturePerformanceData.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Each listener passes its own new value together with the current state
						// of the other two boxes, so Monitoring always receives the full
						// combination; only this box's own flag is then stored.
						Monitoring.getInstance().changeDataPrivacy(isChecked, capturePersonalData.isChecked(), captureCrashData.isChecked());	
						Model.getInstance().getSettings().setCollectPerformanceData(isChecked);
					}
				});
				capturePersonalData.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						Monitoring.getInstance().changeDataPrivacy(capturePerformanceData.isChecked(), isChecked, captureCrashData.isChecked());	
						Model.getInstance().getSettings().setCollectPersonalData(isChecked);
					}
				});
				captureCrashData.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						Monitoring.getInstance().changeDataPrivacy(capturePerformanceData.isChecked(),  capturePersonalData.isChecked(), isChecked);	
						Model.getInstance().getSettings().setCollectCrashData(isChecked);
					}
				});
			}
		}
		 
	}

	@Override
	protected void onStart() {
		super.onStart();
		 
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	 /**
	  * Builds the spinner labels from the available locales, names shown in the default locale,
	  * and preselects the stored locale.
	  */
	 private void fillLocalesSpinner() {
		Locale[] locales = Locale.getAvailableLocales();
		int selIndex = 0;
		// The label array matches the locale array in length and order, so spinner position i
		// means locales[i]; the currency listener and saveAndFinish both rely on this.
		String[] languageNames = new String[locales.length];
		for (int i=0; i<locales.length; i++) {
			languageNames[i] = locales[i].getDisplayName();
			// If the stored locale is not among the available ones, selIndex stays 0, so the first
			// locale is preselected and a later save would store it.
			if (locales[i].equals(Model.getInstance().getSettings().getLocale())){
				selIndex = i;
			}
		}
		Spinner languageSpinner = findViewById(R.id.localeSpinner);
		if (languageSpinner!=null) {
			ArrayAdapter<String> languagesAdapter = new ArrayAdapter<>(this,
			android.R.layout.simple_spinner_item,
			languageNames);	    
		    languageSpinner.setAdapter(languagesAdapter);
		    languageSpinner.setSelection(selIndex);
		}
	 }
	 
	 /**
	  * Copies every field back into the settings, persists them and closes the screen. A POS id,
	  * table count or minimum stock value that is empty or not a number keeps its old value; the
	  * other fields are still copied.
	  */
	 public void saveAndFinish() {
		 try {
			 // These checkboxes are optional and only copied when present, while the text fields
			 // below are required.
			 CheckBox exclusiveTax = findViewById(R.id.exclusiveTaxMode);
			 if (exclusiveTax!=null) {
				 Model.getInstance().getSettings().setUSTaxMode(exclusiveTax.isChecked());
			 }
			
			 
			 CheckBox keepdisplay = findViewById(R.id.keepDisplayEnabled);
			 if (keepdisplay!=null) {
				Model.getInstance().getSettings().setKeepDisplayEnabled(keepdisplay.isChecked());
			}
 			 
			 // These views are used without null checks. A missing one throws a
			 // NullPointerException, which the outer catch does not handle because it catches only
			 // NumberFormatException.
			 EditText stripeKeyEd = findViewById(R.id.stripekey);
			 Model.getInstance().getSettings().setStripeKey(stripeKeyEd.getText().toString());
			 EditText upiIdEd = findViewById(R.id.unifiedPaymentInterfaceId);
			 Model.getInstance().getSettings().setUnifiedPaymentInterfaceId(upiIdEd.getText().toString());
			 EditText shoptextEd = findViewById(R.id.shopText);
			 Model.getInstance().getSettings().setShopText(shoptextEd.getText().toString());
			 EditText kitchenHostEd = findViewById(R.id.kitchenDisplayHost);
			 Model.getInstance().getSettings().setKitchenDisplayHost(kitchenHostEd.getText().toString());
			 
			 Locale locales[] = Locale.getAvailableLocales();
			 Spinner languageSpinner = findViewById(R.id.localeSpinner);
			 // The selected position maps back through the same locale order; for example,
			 // position 5 stores locales[5].
			 Model.getInstance().getSettings().setLocale(locales[languageSpinner.getSelectedItemPosition()]);
			 
			 final EditText manualCurrencySymbolText = findViewById(R.id.manualCurrencySymbol);
			 String manualCurrencySymbolValue = manualCurrencySymbolText.getText().toString();
		 	 // Blank text keeps the old symbol; any other text is stored exactly as typed, without
		 	 // trimming.
		 	 if (!manualCurrencySymbolValue.trim().isEmpty()) {
		 		 Model.getInstance().getSettings().setCurrencySymbol(manualCurrencySymbolValue);
		 	 }
			 
			 EditText posIdView = findViewById(R.id.posId);
			 // Empty or non-numeric text keeps the previous id, as for the minimum stock value
			 // below, and does not stop the rest of the save.
			 try {
				 int newPosId = Integer.parseInt(posIdView.getText().toString());
				 // For example, "12" is stored, while "0" or "99" parse but are ignored and "abc"
				 // throws and is caught below.
				 if (newPosId > 0 && newPosId < 99) {
					 Model.getInstance().getSettings().setPos_id(newPosId);
				 }
			 } catch (NumberFormatException e) {
				 //swallow
			 }
			 
			 EditText shopnameView = findViewById(R.id.shopName);
			 Model.getInstance().getSettings().setShopName(shopnameView.getText().toString());
			 
			 EditText invoiceinfosEd = findViewById(R.id.e_banktransfer);
			 Model.getInstance().getSettings().setInvoicingInfos(invoiceinfosEd.getText().toString());
			 
			 EditText paypalView = findViewById(R.id.paypalAcount);
			 Model.getInstance().getSettings().setPaypalAccount(paypalView.getText().toString());
			 
			 EditText bitcoinView = findViewById(R.id.bitcoin);
			 Model.getInstance().getSettings().setBitcoinAddress(bitcoinView.getText().toString());
			 
			 EditText invoiceTitleView = findViewById(R.id.invoiceTitle);
			 Model.getInstance().getSettings().setInvoiceTitle(invoiceTitleView.getText().toString());
			 
			 EditText numberOfOpenInvoices = findViewById(R.id.nrOfOpenInvoices);
			 // Empty or non-numeric text keeps the previous number of tables, and the fields
			 // below it are still saved.
			 try {
				 int newNumberOfOpenInvoices = Integer.parseInt(numberOfOpenInvoices.getText().toString());
				 // Only positive counts are stored, so "0" or "-3" keep the previous number of
				 // tables.
				 if (newNumberOfOpenInvoices > 0) {
					 Model.getInstance().getSettings().setNrOfTables(newNumberOfOpenInvoices);
				 }
			 } catch (NumberFormatException e) {
				 //swallow
			 }
			 
			 EditText minStockValueText = findViewById(R.id.minStockValue);
			 try {
				 // For example, "2.5" is stored as 2.5. Empty or non-numeric text throws here and
				 // is swallowed, so the old value stays.
				 BigDecimal minStockValue = new BigDecimal(minStockValueText.getText().toString());
				 Model.getInstance().getSettings().setMinStockValue(minStockValue);
			 } catch (Exception e) {
				 //swallow
			 } 
			
			 EditText fileStorageLocation = findViewById(R.id.file_storage_location);
			 Model.getInstance().getSettings().setFileslocation(fileStorageLocation.getText().toString());	
			 
			 EditText alipayMerchantAccount = findViewById(R.id.alipaymerchantaccount);
			 Model.getInstance().getSettings().setAlipayMerchantAccount(alipayMerchantAccount.getText().toString());	
			
			EditText alipayPartnerId = findViewById(R.id.alipaypartnerid);
			Model.getInstance().getSettings().setAlipayPartnerId(alipayPartnerId.getText().toString());
			
			EditText alipaySecretMd5 = findViewById(R.id.alipaysecretmd5);
			Model.getInstance().getSettings().setAlipaySecretMd5(alipaySecretMd5.getText().toString());
			
			EditText alipayStoreId = findViewById(R.id.alipaystoreid);
			Model.getInstance().getSettings().setAlipayStoreId(alipayStoreId.getText().toString());
			
			EditText alipaySecondaryMerchantId = findViewById(R.id.alipaysecondarymerchantid);
			Model.getInstance().getSettings().setAlipaySecondaryMerchantId(alipaySecondaryMerchantId.getText().toString());
			
			Spinner alipayMerchantIndustries = findViewById(R.id.alipaysecondarymerchantindustry);
			// Stores the code string shown at the selected position, taken from MCC_CODES.
			Model.getInstance().getSettings().setAlipaySecondaryMerchantIndustry(alipayMerchantIndustries.getSelectedItem().toString());
			
		 } catch (NumberFormatException nfe) {
			// A NumberFormatException that reaches this point stops the copying there, so fields
			// after the failing step keep their previous values.
			Monitoring.getInstance().logExceptionFile(nfe);
		 }
		 // This runs even after a NumberFormatException, so what was copied is still written to
		 // the private "Preferences" file.
		 Model.getInstance().getSettings().storeSettings(this.getSharedPreferences("Preferences", MODE_PRIVATE));
		 // The screen closes only after the settings have been stored.
		 finish();
	 }
	 
	 
	 @Override
			public boolean onCreateOptionsMenu(Menu menu) {
			    getMenuInflater().inflate(R.menu.activity_settings, menu);
			    for (int i=0; i< menu.size(); i++) {
			    	// Every inflated item is forced to show in the action bar rather than in the
			    	// overflow menu.
			    	menu.getItem(i).setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
			    }
			   
				return super.onCreateOptionsMenu(menu);
			}
	 
	 	@Override
		public boolean onPrepareOptionsMenu(Menu menu) {
			return super.onPrepareOptionsMenu(menu);
		}
	 
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Handle presses on the action bar items	
			switch (item.getItemId()) {
				case android.R.id.home:
					try {
						// Home only starts the start screen; this screen is neither saved nor
						// finished.
						startActivity(new Intent(getApplicationContext(), StartActivity.class));
					} catch (ActivityNotFoundException anfe) {
						Monitoring.getInstance().logExceptionFile(anfe);
					}
					return true;
				case R.id.menu_finish:
					// This is the only menu path that copies and stores the settings.
					saveAndFinish();
					return true;
				case R.id.menu_help:
					// A device with no app to view the help page logs the
					// ActivityNotFoundException instead of crashing.
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("https://tabshop.example/help.html#settings"));
						startActivity(intent);
						
					} catch (ActivityNotFoundException anfe) {
						Monitoring.getInstance().logExceptionFile(anfe);
					}
					return true;
			}
			// Any other item is also reported as handled, so the superclass is never asked.
			return true;
		}

		/**
		 * Shows the table names in a list; tapping one opens an edit dialog, and its OK button
		 * writes the new name into the settings list at that index. This method does not store the
		 * change; it lives in the settings object.
		 */
		private void changeTableName() {
			final String okStr = getResources().getString(R.string.ok);
			// The OK handler writes through a new getTableNames() call but rebuilds the list from
			// names, so the list shows the edit only when both calls return the same list object.
			final List<String> names = Model.getInstance().getSettings().getTableNames();
			AlertDialog.Builder aBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
			final ListView listView = new ListView(this) ;
			
			final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int index, long id) {
					AlertDialog.Builder editBuilder = new AlertDialog.Builder(new ContextThemeWrapper(SettingsActivity.this, R.style.AlertDialogCustom));
					final EditText ed = new EditText(SettingsActivity.this);
					ed.setText(names.get(index));
					editBuilder.setView(ed);
					editBuilder.setTitle(getResources().getString(R.string.menu_change_table_name));
					editBuilder.setPositiveButton(okStr, new DialogInterface.OnClickListener() {

					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					    	Model.getInstance().getSettings().getTableNames().set(index, ed.getText().toString());
					    	// A new adapter is built from a fresh array copy, because an adapter
					    	// made from the earlier array does not see later changes to the list.
					    	ArrayAdapter<String> adapter = new ArrayAdapter<>(SettingsActivity.this, android.R.layout.simple_list_item_1, names.toArray(new String[0]));
					    	listView.setAdapter(adapter);
					    	listView.refreshDrawableState();
					    }
					});
					editBuilder.show();
					
				}
			};
			listView.setOnItemClickListener(onItemClickListener);
			aBuilder.setView(listView);
			aBuilder.setTitle(getResources().getString(R.string.menu_change_table_name));
		    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names.toArray(new String[0]));
			listView.setAdapter(adapter);
		
			// The outer OK button has no listener, so it only closes the dialog; names were
			// already written on each inner OK.
			aBuilder.setPositiveButton(okStr, null);
			aBuilder.show();				
		}
		
		

}
