/*
 * Runs the exchange-rate download off the main thread, where Android forbids network access.
 */
package at.garlavia.tshop.bitcoin;

import android.os.AsyncTask;

public class UpdateExchangeRateTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... voids) {
        BitcoinExchangeUtils.updateExchangeRates();
        return null;
    }
}
