/*
 * A WorkManager job that syncs out-of-sync invoices with exactly one backend, chosen by settings
 * in a fixed order: Google Sheets first, then the own sync server, then WooCommerce. If none is
 * enabled, the job succeeds without doing anything. A false result from the Google Sheets sync, or
 * any exception, returns retry so WorkManager runs the job again later.
 */
package at.garlavia.tshop.sync.googlespreadsheet;

import android.content.Context;
import android.provider.Settings;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import at.garlavia.tshop.model.GoogleSheetsSyncSettings;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.SyncSettings;
import at.garlavia.tshop.model.settings.WooCommerceSyncSettings;
import at.garlavia.tshop.sync.HTTPServerSync;
import at.garlavia.tshop.sync.googlespreadsheet.v4.InvoiceSync;
import at.garlavia.tshop.sync.woocommerce.WooCommerceIntegration;

import java.util.List;

public class SyncWorker extends Worker {
    public SyncWorker(
            Context context,
            WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        // The application context serves both the Sheets sync and the content resolver used for
        // the device id.
        Context ctx = getApplicationContext();

        try {
            // The branches exclude each other, so with Sheets sync enabled the server and
            // WooCommerce syncs never run.
            if (GoogleSheetsSyncSettings.getInstance().isSyncEnabled()) { // GOOGLE SHEET SYNC
                boolean syncResult = InvoiceSync.syncGoogleSpreadsheetSynchronous(ctx, 
                    Model.getInstance().getInvoicesOutOfSync());
                if (!syncResult) {
                    return ListenableWorker.Result.retry();
                }
            } else if (SyncSettings.getInstance().isSendSync()) { // OWN SYNC SERVER
                // 1. Sync Invoices to server
                String uid = Settings.Secure.getString(ctx.getContentResolver(), 
                    Settings.Secure.ANDROID_ID);
                List<Invoice> invoices = 
                    Model.getInstance().getInvoicesOutOfSync();
                // The device's ANDROID_ID is sent as the client uid; unlike SyncClientTask, this
                // path neither waits nor fetches discounts and taxes.
                HTTPServerSync.syncInvoices(invoices, uid);

                // 2. Fetch fresh stock from server too
                HTTPServerSync.receiveStock();
                
                // 3. Upload invoice documents
                HTTPServerSync.uploadInvoiceDocuments(invoices);
            } else if (WooCommerceSyncSettings.getInstance().isWoocommerceEnabled()) { // WOOCOMMERCE
                // 1. Sync invoices
                 WooCommerceIntegration.syncInvoices(Model.getInstance().getInvoicesOutOfSync());
                 // 2. Load products
                 WooCommerceIntegration.loadProducts();
            }
            // Also reached when no backend is enabled, so a disabled sync counts as success.
            return ListenableWorker.Result.success();
        } catch (Exception e) {
            // Every exception, including one after some invoices were already sent, leads to a
            // retry of the whole job.
            return ListenableWorker.Result.retry();
        }
    }
}
