/*
 * Keeps a static table of bitcoin exchange rates keyed by currency code and uses it to convert
 * fiat amounts into bitcoin. updateExchangeRates downloads a JSON ticker and takes each currency's
 * "last" price, or its "24h_avg" price when "last" is null, and stores it. toBitcoins divides an
 * amount by the stored rate. The two methods share only the rates map, so every conversion returns
 * zero until an update has filled it.
 */
package at.garlavia.tshop.bitcoin;

import android.util.Log;

import com.dynatrace.android.callback.Callback;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 *
 * Bitcoin Utilities
 *
 *
 */
public class BitcoinExchangeUtils {


    private static final String BITCOINAVERAGE_URL="https://api.bitcoinaverage.com/custom/abw";
    private static final String BLOCKCHAININFO_URL="https://blockchain.info/ticker";

    /**
     * Only updateExchangeRates writes to this map. An entry from an earlier update stays when a
     * later response leaves that currency out.
     */
    private static final Map<String, ExchangeRate> rates = new HashMap<String, ExchangeRate>();

    public static void updateExchangeRates() {
        try {

            // The system property "tshop.ticker.url" can replace the default ticker address.
            URL url = new URL(System.getProperty("tshop.ticker.url", BLOCKCHAININFO_URL));
            URLConnection urlConnection = url.openConnection();
            Callback.openConnection(urlConnection);

            InputStream in = new BufferedInputStream(Callback.getInputStream(urlConnection));
            int read = in.read();
            StringBuffer sb = new StringBuffer();
            while (read != -1) {
                sb.append((char) read);
                read = in.read();
            }
            in.close();

            JSONObject result = new JSONObject(sb.toString());

            // Every top-level key is taken as a currency code, and its value must be a JSON
            // object. A value of any other type throws ClassCastException, which ends the loop, so
            // the currencies after it keep their old rates.
            for(Iterator<String> it = result.keys(); it.hasNext();) {

                String rate = it.next();
                JSONObject jRate = (JSONObject) result.get(rate);
                BigDecimal val;
                if(!jRate.isNull("last")) {
                    val = new BigDecimal(jRate.getString("last"));
                } else if (!jRate.isNull("24h_avg")) {
                    val = new BigDecimal(jRate.getString("24h_avg"));
                } else {
                    // A currency with neither price aborts the rest of this update through the
                    // catch below. Rates already stored in this pass remain.
                    throw new NullPointerException("Exchange Rate not found!");
                }

                ExchangeRate r = new ExchangeRate("BTN", rate, val);
                if (rates.containsKey(rate)) {
                    rates.remove(rate);
                }
                rates.put(rate, r);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean contains(String currencySymbol) {
        return rates.containsKey(currencySymbol);
    }

    public static BigDecimal toBitcoins(String currencySymbol, BigDecimal amount) {

        BigDecimal btc = new BigDecimal("0");
        synchronized (rates) {
            // An unknown currency gives zero rather than an exception.
            if (!rates.containsKey(currencySymbol)) return BigDecimal.ZERO;

            ExchangeRate r = rates.get(currencySymbol);
            Log.d("Bitcoin", "Rate: " + r.getRate());

            // The result is truncated to 20 decimals. For example, an amount of 50 at a rate of
            // 25000 gives 0.002.
            btc = amount.divide(r.getRate(), 20, RoundingMode.DOWN);


            Log.d("Bitcoin", "Result: " + currencySymbol + ":" + amount + " BTC:" + btc);
            return btc;
        }
    }


}
