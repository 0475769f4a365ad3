/*
 * Shows a reporting screen with two bar charts of the current accounting totals and starts the
 * report exports. The buttons and the options menu both lead into the same generate methods. Users
 * without the pro version are sent to the in-app store. For the others, the day, month and stock
 * reports open date pickers that start background export tasks, while the Z report is built as a
 * PDF on the spot and written to the configured storage folder. Running tasks are kept in fields
 * so onStop can cancel them, and the charts are redrawn on resume and after each reset from the
 * menu.
 */
package at.garlavia.tshop;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.model.Account;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.ZReport;
import at.garlavia.tshop.model.reporting.SoldStockReportTask;
import at.garlavia.tshop.print.ExportDayReport;
import at.garlavia.tshop.print.ExportMonthReport;
import at.garlavia.tshop.print.PDFUtils;
import at.garlavia.tshop.utils.RequestActivityPermission;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import crl.android.pdfwriter.PDFWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

public class ReportingActivity extends AppCompatActivity {
	
	/**
	 * Each task field holds the last task started for one kind of job, here the month export, so
	 * onStop can cancel it; a field stays null until its job is first started.
	 */
	private AsyncTask<Void, Void, Void> monthTask = null;
	/**
	 * Last day-report export started from the day date picker.
	 */
	private AsyncTask<Void, Void, Void> reportTask;
	/**
	 * Last background deletion of all invoices, started from the reset-invoices menu item.
	 */
	private AsyncTask<Void, Void, Void> task;
	/**
	 * Last sold-stock report started after both stock date pickers are confirmed.
	 */
	private AsyncTask<Void, Void, Void> stockTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_reporting);

		// Use the Toolbar as the action bar
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		Utils.setTitle(this);

		// Storage permission is requested here only on Android 12 (API level S) or newer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// Storage Permissions
			RequestActivityPermission.verifyStoragePermissions(this);
		}

		// The charts are drawn here and again in onResume, which follows onCreate and every later
		// return to this screen.
		fillBarCharts();

		DateFormat df = Model.getInstance().getSettings().getDateFormatter();

		((Button) findViewById(R.id.day_report)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				generateDayReport();
			}
		});

		((Button) findViewById(R.id.month_report)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				generateMonthReport();
			}
		});

		((Button) findViewById(R.id.stock_report)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				generateStockReport();
			}
		});

		((Button) findViewById(R.id.z_report)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				generateZReport();
			}
		});

		// The business report button is wired only when the inflated layout contains it; otherwise
		// findViewById returns null and the button is skipped.
		Button businessReportButton = (Button) findViewById(R.id.businessReportButton);
		if ( businessReportButton!= null) {
			businessReportButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!Model.getInstance().getSettings().isProVersion()) {
						Intent intent = new Intent(getApplicationContext(), InAppStoreActivity.class);
						startActivity(intent);
					}
					else {
						Intent intent = new Intent(getApplicationContext(), BusinessReportActivity.class);
						startActivity(intent);
					}
				}
			});
		}
	}

	@Override
	protected void onResume() {
		// Redrawing before super.onResume means totals changed elsewhere show up each time the
		// activity comes back to the front.
		fillBarCharts();
		super.onResume();
	}

	/**
	 * Builds a data set holding a single bar at position x. Each figure gets its own set so that
	 * it gets its own color and its own legend label.
	 */
	private BarDataSet genBarDataSet(float x, float y, String descr, int color) {
		List<BarEntry> entries = new ArrayList<>();
		entries.add(new BarEntry(x,y));
		BarDataSet dataSet = new BarDataSet(entries, descr);
		dataSet.setColor(color);
		dataSet.setValueTextSize(15);
		return dataSet;
	}
	
	/**
	 * Draws two charts from the same accounting record: the first from the account-wide totals,
	 * the second from the totals for the day. With no record, both charts are left as they are.
	 * Any exception is logged and swallowed, so the screen still opens.
	 */
	private void fillBarCharts() {
		try {
			Account acc = Model.getInstance().getAccountDatabase().getAccountingDay();
			if (acc != null) {
				BarChart barChart = (BarChart) findViewById(R.id.barchart_account);
				BarData data = new BarData();
				
				barChart.getDescription().setEnabled(false);
				data.addDataSet(genBarDataSet(0f, acc.getAccountCost().floatValue(),
						getString(R.string.product_cost_price), Color.rgb(254, 247, 120)));
				data.addDataSet(genBarDataSet(1f, acc.getAccountDiscount().floatValue(),
						getString(R.string.discount), Color.rgb(254, 149, 7)));
				data.addDataSet(genBarDataSet(2f, acc.getAccountTax().floatValue(),
						getString(R.string.tax), Color.rgb(217, 80, 138)));
				data.addDataSet(genBarDataSet(3f, acc.getAccountTotal().floatValue(),
						getString(R.string.total), Color.rgb(53, 194, 209)));
				// Profit is total minus tax minus cost, and the discount is not subtracted. For
				// example, total 100, tax 20 and cost 50 give a profit of 30. The BigDecimal
				// arithmetic runs first, so only the result is converted to float.
				data.addDataSet(genBarDataSet(4f, acc.getAccountTotal().subtract(acc.getAccountTax()).subtract(acc.getAccountCost()).floatValue(),
						getString(R.string.profit), Color.rgb(106, 167, 134)));
				
				barChart.setData(data);
				// Axis labels are hidden; the horizontal legend names each colored bar instead.
				barChart.getXAxis().setDrawLabels(false);
				barChart.getAxisRight().setDrawLabels(false);
				barChart.getLegend().setOrientation(Legend.LegendOrientation.HORIZONTAL);
				// notifyDataSetChanged makes the chart recompute from the new data, and invalidate
				// then redraws it.
				barChart.notifyDataSetChanged();
				barChart.invalidate();
				
				// The second chart repeats the same five bars and colors from the day fields.
				barChart = (BarChart) findViewById(R.id.barchart_day);
				data = new BarData();

				barChart.getDescription().setEnabled(false);
				data.addDataSet(genBarDataSet(0f, acc.getDayCost().floatValue(),
						getString(R.string.product_cost_price), Color.rgb(254, 247, 120)));
				data.addDataSet(genBarDataSet(1f, acc.getDayDiscount().floatValue(),
						getString(R.string.discount), Color.rgb(254, 149, 7)));
				data.addDataSet(genBarDataSet(2f, acc.getDayTax().floatValue(),
						getString(R.string.tax), Color.rgb(217, 80, 138)));
				data.addDataSet(genBarDataSet(3f, acc.getDayTotal().floatValue(),
						getString(R.string.total), Color.rgb(53, 194, 209)));
				data.addDataSet(genBarDataSet(4f, acc.getDayTotal().subtract(acc.getDayTax()).subtract(acc.getDayCost()).floatValue(),
						getString(R.string.profit), Color.rgb(106, 167, 134)));
				
				barChart.setData(data);
				barChart.getXAxis().setDrawLabels(false);
				barChart.getAxisRight().setDrawLabels(false);
				barChart.getLegend().setOrientation(Legend.LegendOrientation.HORIZONTAL);
				barChart.notifyDataSetChanged();
				barChart.invalidate();
			}
		} catch (Exception e) {
			Monitoring.getInstance().logExceptionFile(e);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_reporting, menu);
		return true;
	}

	/**
	 * Pro users pick a date, which starts a month export; everyone else is sent to the in-app
	 * store.
	 */
	private void generateMonthReport()
	{
		if (Model.getInstance().getSettings().isProVersion()) {
			String fileStorageLocation = Model.getInstance().getSettings().getFileslocation();
			// A null location or one made only of whitespace counts as unset: only the warning is
			// shown and no picker opens.
			if(fileStorageLocation==null || fileStorageLocation.trim().equals("")){
				Toast.makeText(this, getResources().getText(R.string.set_file_storage_directory_warning), Toast.LENGTH_LONG).show();
			}
			else {
				Calendar cal = GregorianCalendar.getInstance();
				DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						// The export starts only if the picker's view is still shown when the
						// callback fires.
						if (view.isShown()) {
							// DatePicker months are zero-based, like the GregorianCalendar
							// constructor, so they pass straight through; picking 15 March gives
							// month 2.
							Calendar cal = new GregorianCalendar(year, month, day);
							// The task reference is stored so onStop can cancel the export.
							monthTask = new ExportMonthReport(ReportingActivity.this, cal).execute();
						}
					}
				};
				DatePickerDialog dialog = new DatePickerDialog(this, listener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				dialog.show();
			}
		}
		else {
			Intent intent = new Intent(getApplicationContext(), InAppStoreActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Uses the same pro and storage checks as the month report, then hands off to the two-step
	 * date range picker.
	 */
	private void generateStockReport()
	{
		if (Model.getInstance().getSettings().isProVersion()) {
			String fileStorageLocation = Model.getInstance().getSettings().getFileslocation();
			if(fileStorageLocation==null || fileStorageLocation.trim().equals("")){
				Toast.makeText(this, getResources().getText(R.string.set_file_storage_directory_warning), Toast.LENGTH_LONG).show();
			}
			else {
				createStockReport();
			}
		}
		else {
			Intent intent = new Intent(getApplicationContext(), InAppStoreActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Mirrors generateMonthReport, but starts an ExportDayReport and keeps it in reportTask.
	 */
	private void generateDayReport() {
		if (Model.getInstance().getSettings().isProVersion()) {
			String fileStorageLocation = Model.getInstance().getSettings().getFileslocation();
			if(fileStorageLocation==null || fileStorageLocation.trim().equals("")){
				Toast.makeText(this, getResources().getText(R.string.set_file_storage_directory_warning), Toast.LENGTH_LONG).show();
			}
			else {
				Calendar cal = GregorianCalendar.getInstance();
				DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						if (view.isShown()) {
							Calendar cal = new GregorianCalendar(year, month, day);
							reportTask = new ExportDayReport(ReportingActivity.this, cal).execute();
						}
					}
				};
				DatePickerDialog dialog = new DatePickerDialog(this, listener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				dialog.show();
			}

		} else {
			Intent intent = new Intent(getApplicationContext(), InAppStoreActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Only the pro check happens here; printZReport itself checks the storage folder before
	 * writing.
	 */
	private void generateZReport() {
		if (Model.getInstance().getSettings().isProVersion()) {
			printZReport(Model.getInstance().getzReport());
		} else {
			Intent intent = new Intent(getApplicationContext(), InAppStoreActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Menu callbacks arrive on the UI thread, where runOnUiThread runs the Runnable
		// immediately.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				switch (item.getItemId()) {
				case R.id.menu_day_report:
					generateDayReport();
					break;
				case R.id.menu_month_report:
					generateMonthReport();				
					break;			
				case R.id.menu_stock_report:
					generateStockReport();
					break;
				// After confirmation, the account-wide totals are reset with the current time, and
				// the charts are redrawn to show the new values.
				case R.id.menu_reset_account:
					new AlertDialog.Builder(new ContextThemeWrapper(ReportingActivity.this, R.style.AlertDialogCustom))
					    .setTitle(getResources().getString(R.string.delete_all))
					    .setMessage(getResources().getString(R.string.confirm_delete_all))
					    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) { 
					        	Model.getInstance().getAccountDatabase().resetAccount(GregorianCalendar.getInstance());
					        	fillBarCharts();
					        }})
					     .setNegativeButton(getResources().getString(R.string.cancel), null).show();
					break;
				// Resets only the day totals, with the current time, and then redraws the charts.
				case R.id.menu_reset_day:
					new AlertDialog.Builder(new ContextThemeWrapper(ReportingActivity.this, R.style.AlertDialogCustom))
					    .setTitle(getResources().getString(R.string.delete_all))
					    .setMessage(getResources().getString(R.string.confirm_delete_all))
					    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) { 
					        	Model.getInstance().getAccountDatabase().resetAccountDay(GregorianCalendar.getInstance());
					        	fillBarCharts();
					        }})
					     .setNegativeButton(getResources().getString(R.string.cancel), null).show();
					break;
				// Resets the Z counter after confirmation; the charts are not redrawn, since they
				// do not show the counter.
				case R.id.menu_reset_znumber:

					new AlertDialog.Builder(new ContextThemeWrapper(ReportingActivity.this, R.style.AlertDialogCustom))
							.setTitle(getResources().getString(R.string.reset_znumber))
							.setMessage(getResources().getString(R.string.reset_znumber))
							.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Model.getInstance().resetZCounter();
							}})
							.setNegativeButton(getResources().getString(R.string.cancel), null).show();
					break;
				// The deletion runs as a background task held in task, so onStop can cancel it.
				case R.id.menu_reset_invoices:

					new AlertDialog.Builder(new ContextThemeWrapper(ReportingActivity.this, R.style.AlertDialogCustom))
					.setTitle(getResources().getString(R.string.delete_all))
					.setMessage(getResources().getString(R.string.confirm_delete_all))
					.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 								    
							task = new DeleteAllInvoices().execute();	
							fillBarCharts();
						}})
					.setNegativeButton(getResources().getString(R.string.cancel), null).show();			        
					fillBarCharts();
					break;
				case R.id.menu_z_report:
					generateZReport();
					break;
				// The home button opens StartActivity; if that activity cannot be found, the
				// exception is ignored and nothing happens.
				case android.R.id.home:
					Intent intent;
					try {
						intent = new Intent(getApplicationContext(), StartActivity.class);
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// do nothing
					}
					break;
				default:
					
				}
				
			}
		});

		return false;
	}
	
	/**
	 * Runs the Model's deleteAllInvoices off the UI thread; the pre and post hooks add no work of
	 * their own.
	 */
	private class DeleteAllInvoices extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			Model.getInstance().deleteAllInvoices();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Lays out the running Z report as PDF text: the shop address, header counts, totals, the
	 * non-zero tax sums and the non-zero payment-type sums. It then writes the file to the storage
	 * folder. Only after a successful write does it reset the running Z report and try to open the
	 * file in a viewer.
	 */
	private void printZReport(ZReport zReport) {

		Calendar cal = GregorianCalendar.getInstance();

		PDFWriter mPDFWriter = new PDFWriter(612, 936);

		mPDFWriter.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");
		mPDFWriter.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");

		int textSize = 12;

		DateFormat df = Model.getInstance().getSettings().getDateTimeFormatter();

		String shopAddress = Model.getInstance().getSettings().getShopText();
		String[] address = new String[0];
		if (shopAddress != null ) {	
			address = shopAddress.split("\n");
		}
		// Address lines are printed top down from y 860, each 15 lower (12 × 1.25). Two lines land
		// at 860 and 845, leaving posy at 830.
		int posy = 860;

		for (int i = 0; i < address.length; i++) {
			String text = address[i];
			mPDFWriter.addTextAsHex(40, posy, textSize, PDFUtils.toHexString(text));		
			posy -= textSize*1.25;
		}
		// Every later row sits at a fixed offset below ypos, so a longer shop address pushes the
		// whole report down the page.
		int ypos = posy;

		mPDFWriter.addTextAsHex(40, ypos-40, 20, PDFUtils.toHexString(getResources().getString(R.string.z_report)+" - "+ df.format(cal.getTime())));
		
		mPDFWriter.addTextAsHex(40, ypos-60, 20, PDFUtils.toHexString("-----------------------------"));
		mPDFWriter.addTextAsHex(40, ypos-75, 12, PDFUtils.toHexString( getResources().getString(R.string.z_report)+" Nr.: "+ zReport.getzReportNumber()));
		mPDFWriter.addTextAsHex(40, ypos-90, 12, PDFUtils.toHexString( getResources().getString(R.string.customer_count)+": "+ zReport.getTransactionCount()));
		mPDFWriter.addTextAsHex(40, ypos-105, 12, PDFUtils.toHexString( getResources().getString(R.string.count_refunds)+": "+ zReport.getNumberRefunds()));

		mPDFWriter.addTextAsHex(40, ypos-125, 20, PDFUtils.toHexString("-----------------------------"));

		mPDFWriter.addTextAsHex(40, ypos-140, 12, PDFUtils.toHexString(getResources().getString(R.string.refunded_total)+ ": " + zReport.getRefund()));
		mPDFWriter.addTextAsHex(40, ypos-155, 12, PDFUtils.toHexString(getResources().getString(R.string.taxes)+ ": " + zReport.getTaxTotal()));
		mPDFWriter.addTextAsHex(40, ypos-170, 12, PDFUtils.toHexString(getResources().getString(R.string.i_total) + zReport.getTotal()));

		mPDFWriter.addTextAsHex(40, ypos-190, 20, PDFUtils.toHexString("-----------------------------"));

		mPDFWriter.addTextAsHex(40, ypos-205, 12, PDFUtils.toHexString( getResources().getString(R.string.i_taxes)));

		int linePos = ypos-220;

		// Only non-zero tax sums get a line, and linePos drops 15 only for printed lines. With two
		// non-zero sums, they print at ypos-220 and ypos-235, and linePos ends at ypos-250.
		for (Map.Entry<String, BigDecimal> p : zReport.getSumTaxes().entrySet()) {				
			if (p.getValue().compareTo(BigDecimal.ZERO) != 0) {
				mPDFWriter.addTextAsHex(40, linePos, 12, PDFUtils.toHexString( "  " + " " + p.getKey() + ": " + p.getValue().setScale(4, RoundingMode.HALF_UP)));
				linePos -= 15;
			}
		}

		mPDFWriter.addTextAsHex(40, linePos-20, 20, PDFUtils.toHexString("-----------------------------"));  

		mPDFWriter.addTextAsHex(40, linePos-35, 12, PDFUtils.toHexString( getResources().getString(R.string.payment_methods) +":"));

		// The payment list starts 50 below the last tax line, after the separator at -20 and the
		// header at -35.
		linePos -= 50;

		for (Map.Entry<Integer, BigDecimal> p : zReport.getSumPayTypes().entrySet()) {
			if (p.getValue().compareTo(BigDecimal.ZERO) != 0) {
				// Integer payment keys are turned into display names through the settings; amounts
				// are rounded half-up to four decimals, like the tax sums.
				mPDFWriter.addTextAsHex(40, linePos, 12, PDFUtils.toHexString( "  " + " " + Model.getInstance().getSettings().getPaymentName(p.getKey()) + ": " + p.getValue().setScale(4, RoundingMode.HALF_UP)));
				linePos -= 15;
			}
		}

		try {
			// The file name begins with the Z number: number 7 gives "7_", then the localized
			// report title, then ".pdf". A new FileOutputStream replaces any existing file of that
			// name.
			String fileName = Integer.toString(zReport.getzReportNumber())+"_"+getResources().getString(R.string.z_report)+".pdf";

			String fileStorageLocation = Model.getInstance().getSettings().getFileslocation();
			File directory = fileStorageLocation == null ? null : new File(fileStorageLocation);
			// When no location is set or it is not a directory, only a warning is shown, no file
			// is written and the running Z report is kept.
			if (directory != null && directory.isDirectory()) {

				Monitoring.getInstance().logString("PATH: " +directory.getAbsolutePath());
				Monitoring.getInstance().logString("FILENAME: " +fileName);
				File file = new File(directory, fileName);
				FileOutputStream fOut = new FileOutputStream(file);

				// ISO-8859-1 turns each character of the PDF text into exactly one byte.
				fOut.write(mPDFWriter.asString().getBytes("ISO-8859-1"));

				fOut.close();
				// The running Z report is reset only once its file is written.
				Model.getInstance().resetZReport();
				
				// A failure to open a viewer is only logged; the written file and the reset both
				// stand.
				try {
				// Viewing the File created
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				// The file provider gives the viewer a content URI for the file, and the flags
				// above grant access through that URI.
				Uri uri = GenericFileProvider.getUriForFile(this, "at.garlavia.tshop.fileprovider", file);
				intent.setDataAndType(uri, "application/pdf");
				startActivity(intent);
				} catch (Exception e) {
					Monitoring.getInstance().logExceptionFile(e);
				}
			} else {
				Toast.makeText(getBaseContext(),
						getBaseContext().getResources().getText(R.string.set_file_storage_directory_warning),
						Toast.LENGTH_LONG).show();
			}

		} catch (IOException e) {
			// An IOException during the write is logged; the Z report reset is skipped, because it
			// comes after the write.
			Monitoring.getInstance().logExceptionFile(e);
		}
	}

	/**
	 * Cancels each task that has been started; cancel(true) also allows a running background
	 * thread to be interrupted.
	 */
	@Override
	protected void onStop() {
		if (stockTask != null)
			stockTask.cancel(true);
		if (task != null)
			task.cancel(true);
		if (reportTask != null)
			reportTask.cancel(true);
		if (monthTask != null)
			monthTask.cancel(true);
		super.onStop();
	}
	
	/**
	 * Chains two date pickers: confirming the "from" date opens the "to" picker, and confirming
	 * that starts the sold-stock report. Both pickers open on today's date taken from cal.
	 */
	private void createStockReport() {

		final Calendar cal = GregorianCalendar.getInstance();

		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				if (view.isShown()) {
					// from is final so the inner "to" listener can read it once the second date is
					// chosen.
					final Calendar from = new GregorianCalendar(year, month, day);
					
					DatePickerDialog.OnDateSetListener toListener = new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int month, int day) {
							if (view.isShown()) {
								Calendar to = new GregorianCalendar(year, month, day);
								// The task is stored in stockTask so onStop can cancel the running
								// report.
								stockTask = new SoldStockReportTask(ReportingActivity.this, from, to).execute();
							}
						}
					};
					
					DatePickerDialog toPicker = new DatePickerDialog(ReportingActivity.this, toListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
					toPicker.setTitle(R.string.stock_report_to);
					toPicker.show();
				} 				
			}
		};
		DatePickerDialog dialog = new DatePickerDialog(this, listener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		dialog.setTitle(R.string.stock_report_from); 
		dialog.show();
	}
}
