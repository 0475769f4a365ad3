/*
 * Builds a CSV of sold quantities per product for a date range and offers it to other apps. In the
 * background it sums position quantities of every invoice that is not refunded or cancelled, keyed
 * by product id or position title, writes one row per key with stock and value figures, then
 * starts a chooser to view or send the file. A progress dialog covers the run from onPreExecute to
 * onPostExecute, and an exception while building the file is logged.
 */
package at.garlavia.tshop.model.reporting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import at.garlavia.tshop.GenericFileProvider;
import at.garlavia.tshop.R;
import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePosition;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;

import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;

public class SoldStockReportTask extends AsyncTask<Void, Void, Void> {
	private ProgressDialog progressDialog;
	private Activity context;
	private Calendar from;
	private Calendar to;
	
	public SoldStockReportTask(Activity context, Calendar from, Calendar to) {
		this.context = context;
		this.from = from;
		this.to = to;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(context, context.getResources().getString(R.string.stock_report), context.getResources().getString(R.string.stock_report), true);
	}

	@Override
	protected Void doInBackground(Void... voids) {
		try {
			Adder<String> soldAdder = new Adder<String>();
			// All invoices of the range are fetched in one query from offset 0, with a very large
			// limit instead of paging.
			List<Invoice> invoices = Model.getInvoiceDB().getNextInvoicesBetween(from, to, 10000000, 0);
			for (int invoiceIndex = 0; invoiceIndex < invoices.size(); invoiceIndex++) {
				Invoice invoice = invoices.get(invoiceIndex);
				if(invoice.getCheckoutStatus() != Invoice.CHECKOUT_STATUS_REFUND
						&& invoice.getCheckoutStatus() != Invoice.CHECKOUT_STATUS_STORNO) {
					//Invoice normal
					List<InvoicePosition> positions = invoice.getPositions();
					for (int i = 0; i < positions.size(); i++) {
						InvoicePosition pos = positions.get(i);
						Product product = pos.getProduct();
						// The position title is the key unless the position has a product whose id
						// differs from CUSTOM_PRODUCT_ID, so custom items are grouped by title.
						String key = pos.getPosTitle();
						if (product != null && !product.getId().equals(Product.CUSTOM_PRODUCT_ID)) {
							key = product.getId();
						}
						// Quantities for the same key add up; a null quantity would make the
						// Hashtable throw.
						soldAdder.add(key, pos.getQty());
					}
				}
			}

			File fileslocation = new File(Model.getInstance().getSettings().getFileslocation());
			File csvFile = new File(fileslocation, "stock.csv");

			// createNewFile only creates a missing file; the FileOutputStream then truncates any
			// earlier stock.csv.
			csvFile.createNewFile();
			FileOutputStream fOut = new FileOutputStream(csvFile);

			// UTF-8 byte order mark
			fOut.write(0xef);
			fOut.write(0xbb);
			fOut.write(0xbf);

			OutputStreamWriter fOutwos = new OutputStreamWriter(fOut);

			// Spreadsheet hint line naming the comma as delimiter; it must precede the header row.
			fOutwos.write("sep=,\n");

			CSVWriter dataWriter = new CSVWriter(fOutwos,',','"');

			NumberFormat format = Model.getInstance().getSettings().getNumberFormatter();
			format.setMaximumFractionDigits(4);
			format.setMinimumFractionDigits(0);

			String[] headers = "productid#title#stock#sold#stockcostvalue#stocksellvalue".split("#");
			dataWriter.writeNext(headers);

			// One array is reused for every row; both branches below set all six slots, so no
			// value carries over from the previous row.
			String[] data = new String[headers.length];

			Enumeration<String> keys = soldAdder.getSums().keys();
			while (keys.hasMoreElements()) {
				String productid = keys.nextElement();
				data[0] = productid;
				Product product = Model.getInstance().getProduct(productid);
				// A matching product reports its current stock, the sold sum, and stock value at
				// cost and at sale price.
				if (product != null) {
					data[0] = product.getId();
					data[1] = product.getTitle();
					data[2] = format.format(product.getStockQty());
					data[3] = format.format(soldAdder.getSum(productid));
					data[4] = format.format(product.getStockQty().multiply(product.getCost_price()));
					data[5] = format.format(product.getStockQty().multiply(product.getPrice()));
				} else {
					// Without a matching product the key fills the title column, the sold sum
					// fills both quantity columns and the value columns stay empty.
					data[1] = productid;
					data[2] = format.format(soldAdder.getSum(productid));
					data[3] = format.format(soldAdder.getSum(productid));
					data[4] = "";
					data[5] = "";
				}
				dataWriter.writeNext(data);
			}

			// Closing flushes the buffered rows before the file is shared.
			dataWriter.close();

			fOutwos.close();

			try {
				// Builds a send intent and a view intent for the same content URI with read
				// permission granted and offers both in one chooser.
				Intent target = new Intent();
				target.setAction(Intent.ACTION_SEND);
				target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				target.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				// The authority must match a file provider declared for the app, otherwise
				// getUriForFile throws and the toast below is shown.
				Uri contentUri = GenericFileProvider.getUriForFile(context, "at.garlavia.tshop.fileprovider", csvFile);
				target.putExtra(Intent.EXTRA_STREAM, contentUri);
				target.setDataAndType(contentUri, "text/csv");
				final Intent chooser = Intent.createChooser(target, "Open in...");
				Intent intentView = new Intent();
				intentView.setAction(Intent.ACTION_VIEW);
				intentView.setDataAndType(contentUri, "text/csv");
				intentView.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intentView.putExtra(Intent.EXTRA_STREAM, contentUri);
				chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {
						intentView, target
				});
				context.startActivity(chooser);
			} catch (Exception e) {
				Toast.makeText(context, "Install CSV viewer App!", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Monitoring.getInstance().logExceptionFile(e);
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Closes the dialog created in onPreExecute.
		progressDialog.dismiss();
	}

}
