/*
 * Edits the print values of the Settings object that Model holds. onCreate copies each setting
 * into its view, numbers as decimal text and the character size as a spinner position.
 * saveAndFinish reads every view back with the same ids, keeps the previous value for a number
 * that does not parse, stores the whole Settings in the "Preferences" shared preferences and
 * closes the screen. The views are filled only once, so settings changed elsewhere while this
 * screen is open are not shown.
 */
package at.garlavia.tshop;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Settings;

/**
 * Printer settings screen: the network and Bluetooth printer, the kitchen display port, the
 * ESC/POS options and commands, logo, copies, QR code and line width that the print code reads.
 * Fields are filled in onCreate and written back only by saveAndFinish, through the finish menu
 * item.
 */
public class SettingsPrintActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_print);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		Utils.setTitle(this);

		// The same Settings instance is read here and written in saveAndFinish, so nothing changes
		// in it until the finish item is chosen.
		Settings settings = Model.getInstance().getSettings();
		((EditText) findViewById(R.id.printerHost)).setText(settings.getPrinter());
		((EditText) findViewById(R.id.printerPort)).setText(Integer.toString(settings.getPrinterPort()));
		((EditText) findViewById(R.id.bluetoothPrinterAddress)).setText(settings.getBluetoothPrinterAddress());
		((EditText) findViewById(R.id.kitchenDisplayPort)).setText(Integer.toString(settings.getKitchenDisplayPort()));
		((CheckBox) findViewById(R.id.escPos)).setChecked(settings.isEscPos());
		((EditText) findViewById(R.id.characterEncoding)).setText(settings.getCharacterEncoding());
		((Spinner) findViewById(R.id.escPosCharSize)).setSelection(settings.getEscPosCharSize());
		((EditText) findViewById(R.id.escPosCharTable)).setText(Integer.toString(settings.getEscPosCharTable()));
		((EditText) findViewById(R.id.headerCmds)).setText(settings.getHeaderCmds());
		((EditText) findViewById(R.id.cutterCmds)).setText(settings.getCutterCmds());
		((EditText) findViewById(R.id.drawerCmds)).setText(settings.getDrawerCmds());
		((CheckBox) findViewById(R.id.printEscPosLogo)).setChecked(settings.isPrintEscPosLogo());
		((EditText) findViewById(R.id.invoicePrintMultiply)).setText(Integer.toString(settings.getInvoicePrintMultiply()));
		((CheckBox) findViewById(R.id.enablePrintInvoiceQRCode)).setChecked(settings.isEnablePrintInvoiceQRCode());
		((EditText) findViewById(R.id.printInvoiceQRCodeString)).setText(settings.getPrintInvoiceQRCodeString());
		((EditText) findViewById(R.id.maxPrintColumnNr)).setText(Integer.toString(settings.getMaxPrintColumnNr()));
	}

	/**
	 * Copies every field back into the settings, stores them and closes the screen. A number field
	 * that does not parse keeps its previous value.
	 */
	public void saveAndFinish() {
		// Each field is read back with the id that onCreate used to fill it.
		Settings settings = Model.getInstance().getSettings();
		settings.setPrinter(((EditText) findViewById(R.id.printerHost)).getText().toString().trim());
		// number() falls back to the current setting, so a port field holding "abc" or nothing
		// leaves the stored port as it was.
		settings.setPrinterPort(number(R.id.printerPort, settings.getPrinterPort()));
		settings.setBluetoothPrinterAddress(((EditText) findViewById(R.id.bluetoothPrinterAddress)).getText().toString().trim());
		settings.setKitchenDisplayPort(number(R.id.kitchenDisplayPort, settings.getKitchenDisplayPort()));
		settings.setEscPos(((CheckBox) findViewById(R.id.escPos)).isChecked());
		settings.setCharacterEncoding(((EditText) findViewById(R.id.characterEncoding)).getText().toString().trim());
		// The character size is kept as the spinner's item position, so the spinner's entries and
		// the stored values must stay in the same order.
		settings.setEscPosCharSize(((Spinner) findViewById(R.id.escPosCharSize)).getSelectedItemPosition());
		settings.setEscPosCharTable(number(R.id.escPosCharTable, settings.getEscPosCharTable()));
		// The command texts and the QR text are stored untrimmed, so spaces at their ends are
		// kept, unlike host, address and encoding.
		settings.setHeaderCmds(((EditText) findViewById(R.id.headerCmds)).getText().toString());
		settings.setCutterCmds(((EditText) findViewById(R.id.cutterCmds)).getText().toString());
		settings.setDrawerCmds(((EditText) findViewById(R.id.drawerCmds)).getText().toString());
		settings.setPrintEscPosLogo(((CheckBox) findViewById(R.id.printEscPosLogo)).isChecked());
		settings.setInvoicePrintMultiply(number(R.id.invoicePrintMultiply, settings.getInvoicePrintMultiply()));
		settings.setEnablePrintInvoiceQRCode(((CheckBox) findViewById(R.id.enablePrintInvoiceQRCode)).isChecked());
		settings.setPrintInvoiceQRCodeString(((EditText) findViewById(R.id.printInvoiceQRCodeString)).getText().toString());
		settings.setMaxPrintColumnNr(number(R.id.maxPrintColumnNr, settings.getMaxPrintColumnNr()));
		// Everything is written in one call to the private "Preferences" file; the screen closes
		// only after that call returns.
		settings.storeSettings(getSharedPreferences("Preferences", MODE_PRIVATE));
		finish();
	}

	/**
	 * Parses the trimmed text as a decimal int: " 42 " gives 42, "-1" gives -1, and "4.2", an
	 * empty field or a number beyond the int range gives back previous.
	 */
	private int number(int fieldId, int previous) {
		try {
			return Integer.parseInt(((EditText) findViewById(fieldId)).getText().toString().trim());
		} catch (NumberFormatException nfe) {
			return previous;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_settings_print, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the finish item saves; every other item, such as the home button, is passed on to
		// the base class.
		if (item.getItemId() == R.id.menu_finish) {
			saveAndFinish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
