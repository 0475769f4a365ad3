/*
 * Builds a PDF day report for one calendar day in a background task and then asks the system to
 * open it. onPreExecute runs on the UI thread: it shows an indeterminate progress dialog and
 * creates the PDF writer. doInBackground lays the text out top to bottom from the day's invoices,
 * their aggregated totals, payment-method and per-user breakdowns and the day's account, then
 * saves the file into the configured files folder. onPostExecute dismisses the dialog, so the
 * dialog and writer fields depend on AsyncTask calling these three methods in that order.
 */
package at.garlavia.tshop.print;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import at.garlavia.tshop.GenericFileProvider;
import at.garlavia.tshop.R;
import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.model.Account;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.reporting.Reporting;

import crl.android.pdfwriter.PDFWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;

public class ExportDayReport extends AsyncTask<Void, Void, Void>
{
	private ProgressDialog progressDialog;
	
	/**
	 * The activity supplies string resources, hosts the progress dialog and toast, and starts the
	 * PDF viewer.
	 */
	private Activity context;
	
	private Calendar day;
	
	private PDFWriter writer;
	
	/**
	 * The day selects which invoices and account are reported and also forms the file name.
	 */
	public ExportDayReport(Activity context, Calendar day) 
	{
		this.context = context;
		this.day = day;
	}

	@Override
	protected void onPreExecute() 
	{
		progressDialog = ProgressDialog.show(context, context.getResources().getString(R.string.exporting_daily_report), context.getResources().getString(R.string.exporting_daily_report), true);
		// Page size is 612 by 936, and PDF y coordinates start at the bottom. Starting posY at 860
		// therefore places the title near the top, and each decrement moves the next row down.
		writer = new PDFWriter(612, 936);
		writer.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");
	}

	@Override
	protected Void doInBackground(Void... params) 
	{	
		int posX = 40;
		// Normal rows step down by 15 and section gaps by 20 or 30. The font size passed to
		// addTextAsHex is chosen separately for each row.
		int posY = 860;
		
		try
		{
			writer.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");
			DateFormat df = Model.getInstance().getSettings().getDateTimeFormatter();
			writer.addTextAsHex(posX, posY, 20, PDFUtils.toHexString(context.getResources().getString(R.string.day_report) + " - " + df.format(day.getTime())));
			posY -= 20;
			
			// The counter value comes from the model for the report's date and is printed as is.
			writer.addTextAsHex(posX, posY, 20, PDFUtils.toHexString("Report Counter: " + Model.getInstance().nextZReportCount(day.getTime())));
			posY -= 20;
			
			// Each line of the configured shop text becomes its own 12-size row.
			for(String line: Model.getInstance().getSettings().getShopText().split("\n"))
			{				
				writer.addTextAsHex(posX, posY, 12, PDFUtils.toHexString(line));
				posY -= 15;
			}
			
			posY -= 20;
			
			writer.setFont("Type1", "Helvetica", "WinAnsiEncoding");
			
			
			Log.d("TabShop", "Start Day Report Generation");
			
			// The same day is passed as both bounds, so only that day's invoices are requested.
			List<Invoice> invoices = Model.getInvoiceDB().getNextInvoicesBetween(day, day, 10000000, 0);
			
			Log.d("TabShop", "Day Report Generation: Received all Invoices");
			
			// On a null list no PDF is written, but onPostExecute still runs and closes the
			// dialog.
			if(invoices == null)
				return null;
			
			
			// All totals are computed once here, and every later section reads fields of this one
			// result.
			Reporting.TotalResult data = Reporting.calcTotalResults(invoices);
			long invoiceCount = invoices.size();
						
			
			writer.addTextAsHex(posX, posY, 12, PDFUtils.toHexString(context.getResources().getString(R.string.customer_count) + ": " + Long.toString(invoiceCount)));
			posY -= 15;
			
			writer.addTextAsHex(posX, posY, 12, PDFUtils.toHexString(context.getResources().getString(R.string.cost_price_sum) + ": " + data.costTotal));
			posY -= 15;
			
			writer.addTextAsHex(posX, posY, 12, PDFUtils.toHexString(context.getResources().getString(R.string.canceled_total) + ": " + data.canceledTotal));
			posY -= 15;
			
			writer.addTextAsHex(posX, posY, 12, PDFUtils.toHexString(context.getResources().getString(R.string.refunded_total) + ": " + data.refundedTotal));
			posY -= 15;
			
			writer.addTextAsHex(posX, posY, 12, PDFUtils.toHexString(context.getResources().getString(R.string.gift_card) + ": " + data.soldGiftcardTotal));
			posY -= 15;

			writer.addTextAsHex(posX, posY, 12, PDFUtils.toHexString(context.getResources().getString(R.string.i_total) + " " + data.total));
			posY -= 15;
			
			writer.addTextAsHex(posX, posY, 12, PDFUtils.toHexString(context.getResources().getString(R.string.i_taxes) + " " + data.taxTotal));
			posY -= 15;
			
			// The tax breakdown has its own catch, so an exception stops only the remaining tax
			// rows. Rows already drawn stay on the page and the report continues.
			try
			{	
				Dictionary<String, BigDecimal> taxes = data.taxTotals; 
				
				// Dictionary does not define key order, so the order of the rows follows the key
				// order of the underlying map.
				for (Enumeration<String> taxNames = taxes.keys(); taxNames.hasMoreElements(); ) 
				{
					String tax = taxNames.nextElement();
					BigDecimal totalByTax = taxes.get(tax);
					
					writer.addTextAsHex(posX + 10, posY, 14, PDFUtils.toHexString(tax + ": " + totalByTax));
					
					posY -= 15;
				}
			}
			catch(Exception e)
			{
				
			}
			
			writer.addTextAsHex(posX, posY, 14, PDFUtils.toHexString(context.getResources().getString(R.string.net_total) + ": " + data.netTotal));		
			posY -= 30;

			writer.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");
			writer.addTextAsHex(posX, posY, 14, PDFUtils.toHexString(context.getResources().getString(R.string.payment_methods)));
			writer.setFont("Type1", "Helvetica", "WinAnsiEncoding");
			posY -= 15;
			
			Dictionary<Integer, BigDecimal> paymentMap = data.paymentMethodTotals;		
			for (Enumeration<Integer> method = paymentMap.keys(); method.hasMoreElements(); )
			{
				Integer methodNumber = method.nextElement();
				BigDecimal totalByPayment = paymentMap.get(methodNumber);
				
				// Payment methods are keyed by number and turned into display names through the
				// settings.
				String name = Model.getInstance().getSettings().getPaymentName(methodNumber.intValue());
				writer.addTextAsHex(posX, posY, 14, PDFUtils.toHexString(name + ": " + totalByPayment));
				posY -= 15;
			}
			
			posY -= 15;
			writer.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");
			writer.addTextAsHex(40, posY, 14, PDFUtils.toHexString(context.getResources().getString(R.string.users)));
			writer.setFont("Type1", "Helvetica", "WinAnsiEncoding");			
			posY -= 15;
			
			// Counts and net totals are looked up by the same user name. If either value is
			// missing, the resulting exception ends the user section at that user without stopping
			// the report.
			try
			{
				Dictionary<String, BigDecimal> numberOfInvoices = data.userTotalInvoiceCounts;			
				Dictionary<String, BigDecimal> totalInvoices = data.userNetTotals;
				
				for (Enumeration<String> um = numberOfInvoices.keys(); um.hasMoreElements();) 
				{
					String userName = um.nextElement();
					
					BigDecimal number = numberOfInvoices.get(userName);
					BigDecimal userTotal = totalInvoices.get(userName);
									
					writer.addTextAsHex(posX + 10, posY, 14, PDFUtils.toHexString(userName));				
					posY -= 15;
					
					writer.addTextAsHex(posX + 10, posY, 14, PDFUtils.toHexString(context.getResources().getString(R.string.customer_count) + ": " + number.toPlainString()));
					posY -= 15;
					
					writer.addTextAsHex(posX + 10, posY, 14, PDFUtils.toHexString(context.getResources().getString(R.string.i_total) + " " + userTotal.toPlainString()));				
					posY -= 15;				
				}
			}
			catch(Exception e)
			{
				
			}

			//add account
			posY -= 20;
			
			// The account section is printed only when an account exists for the day.
			Account account = Model.getInstance().getAccountDatabase().getAccountingDay(day);
			if(account != null)
			{
				BigDecimal accountSubtotalNet = account.getAccountSubtotal();
				BigDecimal accountDiscount = account.getAccountDiscount();
				BigDecimal accountTax = account.getAccountTax();
				BigDecimal accountTotal = account.getAccountTotal();
				BigDecimal accountCost = account.getAccountCost();
				
				writer.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");				
				writer.addTextAsHex(40, posY, 14, PDFUtils.toHexString(context.getResources().getString(R.string.account)));	
				posY -= 15;
				
				writer.setFont("Type1", "Helvetica", "WinAnsiEncoding");			
				writer.addTextAsHex(40, posY, 14, PDFUtils.toHexString(context.getResources().getString(R.string.cost_price_sum) + " " + accountCost));
				posY -= 15;
				
				//note that no details are printed - only the result of total account
				writer.addTextAsHex(40, posY, 14, PDFUtils.toHexString(context.getResources().getString(R.string.i_taxes) + " " + accountTax));
				posY -= 15;
				
				writer.addTextAsHex(40, posY, 14, PDFUtils.toHexString(context.getResources().getString(R.string.subtotal) + " " + accountSubtotalNet));					
				posY -= 15;
				
				writer.addTextAsHex(40, posY, 14, PDFUtils.toHexString(context.getResources().getString(R.string.i_discounts) + " " + accountDiscount));
				posY -= 15;
	
				writer.addTextAsHex(40, posY, 14, PDFUtils.toHexString(context.getResources().getString(R.string.i_total) + " " + accountTotal));					
			}
			
			
			// The footer is placed at a fixed height near the bottom, regardless of where the body
			// ended.
			posY = 20;
			writer.addTextAsHex(posX, posY, 10, PDFUtils.toHexString(context.getResources().getString(R.string.generated_on) + ": " + df.format(new Date())));
				
			
			//start export into file				
			String fileName = String.format("%4d%02d%02d", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)) +  context.getResources().getString(R.string.income_report_file_name) + ".pdf";
			
			File folder = new File(Model.getInstance().getSettings().getFileslocation());			
			File file = new File(folder, fileName); // the File to save to
			
			// createNewFile only returns false when the file already exists, and the stream below
			// then overwrites the old content.
			file.createNewFile();
			FileOutputStream os = new FileOutputStream(file);	
			// ISO-8859-1 maps each char of the writer's string to one byte, so the PDF text is
			// written byte for byte.
			os.write(writer.asString().getBytes("ISO-8859-1"));
			os.close();
			
			
        	// Opening the viewer has its own empty catch, so a failure here leaves the saved file
        	// in place and shows no message.
        	try
    		{
        		Intent intent = new Intent();        		
                intent.setAction(Intent.ACTION_VIEW);
                // The grant flags let the receiving app read the content URI. Without them, a file
                // behind a FileProvider could not be opened.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // The authority string must match the one registered for the file provider, or no
                // URI is produced and the viewer is not started.
                Uri contentUri = GenericFileProvider.getUriForFile(context, "at.garlavia.tshop.fileprovider", file);
                intent.setDataAndType(contentUri, "application/pdf"); 
                context.startActivity(intent);        		
    		}
        	catch(Exception e)
        	{
       	
        	}	
		}
		catch(IOException e)
		{
			// IOException covers file creation and writing, typically when the storage folder is
			// unusable. The toast is posted to the UI thread because doInBackground runs on a
			// worker thread.
			Monitoring.getInstance().logExceptionFile(e);
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, context.getResources().getText(R.string.set_file_storage_directory_warning), Toast.LENGTH_LONG).show();
				}
			});
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) 
	{
		super.onPostExecute(result);
		// Runs on the UI thread after every return of doInBackground, including the early null
		// return, so the dialog from onPreExecute is always closed.
		progressDialog.dismiss();
		
		Log.d("TabShop", "Day Report Generation End");
	}	
}
