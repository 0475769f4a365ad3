/*
 * Loads the invoices between two dates off the UI thread in pages of up to limit, passes each one
 * to the listener, then signals completion. A progress dialog is shown before the work starts and
 * closed when it ends.
 */
package at.garlavia.tshop.model.reporting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.Model;

import java.util.Calendar;
import java.util.List;

public class LoadInvoicesAsyncTask extends AsyncTask<Void, Void, Void> {
	private int limit = 1000;
	private InvoiceReportListener listener;
	private ProgressDialog dialog;
	private Activity activity;
	private Calendar from;
	private Calendar to;
	
	public LoadInvoicesAsyncTask(Activity activity, Calendar from, Calendar to, InvoiceReportListener invoiceReportListener) {
		this.activity = activity;
		this.from = from;
		this.to = to;
		this.listener = invoiceReportListener;
		dialog = new ProgressDialog(activity);
	}
	
	@Override
	protected void onPreExecute() {
		dialog.show();
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		if(Model.getInstance().getInvoiceDatabase() != null) {
			// The first page starts at offset 0; offset then counts every invoice handed on, so
			// each next query begins after the rows already seen, and the loop ends on an empty
			// page. Example: 2500 matches with limit 1000 give queries at offsets 0, 1000, 2000
			// and a final empty one at 2500.
			List<Invoice> invoices = Model.getInstance().getInvoiceDatabase().getNextInvoicesBetween(from, to, limit, 0);
			int offset = 0;
			do {
				for (int i = 0; i < invoices.size(); i++) {
					Invoice invoice = invoices.get(i);
					if(listener != null) {
						listener.invoiceLoaded(invoice);
					}
					offset++;
				}
				invoices = Model.getInstance().getInvoiceDatabase().getNextInvoicesBetween(from, to, limit, offset);
			} while (invoices.size() > 0);
		} else {
			// With no invoice database nothing is loaded, but onPostExecute still runs and calls
			// invoiceLoadFinished.
			dialog.dismiss();
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		dialog.dismiss();
		if(listener != null) {
			listener.invoiceLoadFinished();
		}
	}

}
