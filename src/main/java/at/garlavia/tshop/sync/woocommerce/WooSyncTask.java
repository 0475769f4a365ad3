/*
 * Runs the shop tax download and then the product download off the main thread, and always reports
 * true.
 */
package at.garlavia.tshop.sync.woocommerce;

import android.os.AsyncTask;

public class WooSyncTask extends AsyncTask<Void, Void, Boolean> {
    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            WooCommerceIntegration.loadTaxes();
            WooCommerceIntegration.loadProducts();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }
}
