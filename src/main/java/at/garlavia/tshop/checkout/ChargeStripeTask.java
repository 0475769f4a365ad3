/*
 * Charges a card through the Stripe charges API in the background and reports the outcome on the
 * main thread. doInBackground form-encodes the amount, currency, description and card fields and
 * POSTs them with the shop's key. It stores the JSON reply's outcome in success and errorMsg.
 * onPostExecute then calls the delegate's success or failed method. The amount must already be in
 * minor units, because only its integer part is sent.
 */
package at.garlavia.tshop.checkout;

import android.os.AsyncTask;

import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.utils.HttpFormEncoder;
import at.garlavia.tshop.utils.NameValuePair;

import com.dynatrace.android.callback.Callback;
import com.stripe.android.model.Card;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChargeStripeTask extends AsyncTask<Void, Void, Void> {
    private final BigDecimal amount;
    private final Card card;
    private final String invoiceInfo;
    private CardChargeResultDelegate receiver;

    /**
     * Stays empty when an exception ends the request, so failed may receive an empty message.
     */
    private String errorMsg = "";

    private final List<Product> productsList = new ArrayList<Product>();

    /**
     * Set only when the reply's status is "succeeded". It is written on the worker thread and read
     * in onPostExecute, which runs afterwards.
     */
    private boolean success = false;
    public ChargeStripeTask(CardChargeResultDelegate receiver, BigDecimal amount, String invoiceInfo, Card card) {
        this.receiver = receiver;
        this.amount = amount;
        this.card = card;
        this.invoiceInfo = invoiceInfo;
    }

    @Override
    protected Void doInBackground(Void... params) {

        List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
        // toBigInteger drops any fraction, so 1234.5 is sent as "1234".
        nvps.add(new NameValuePair("amount", amount.toBigInteger().toString()));
        nvps.add(new NameValuePair("currency", Model.getInstance().getSettings().getCurrencySymbol().toLowerCase()));
        nvps.add(new NameValuePair("description", invoiceInfo));

        // The bracketed names send a nested source object as flat form fields.
        nvps.add(new NameValuePair("source[object]", "card"));
        nvps.add(new NameValuePair("source[number]", card.getNumber()));
        nvps.add(new NameValuePair("source[exp_month]", card.getExpMonth().toString()));
        nvps.add(new NameValuePair("source[exp_year]", card.getExpYear().toString()));
        nvps.add(new NameValuePair("source[cvc]", card.getCVC()));

        String encodeStr = HttpFormEncoder.encode(nvps);




        HttpURLConnection connection = null;
        try{

            // The system property "tshop.stripe.url" can replace the default endpoint.
            URL url = new URL(System.getProperty("tshop.stripe.url", "https://api.stripe.com/v1/charges"));
            URLConnection urlConnection = url.openConnection();
            Callback.openConnection(urlConnection);
            connection = (HttpURLConnection) urlConnection;
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");

            connection.setRequestProperty("Authorization", "Bearer "+Model.getInstance().getSettings().getStripeKey());
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("charset", "utf-8");
            connection.setRequestProperty("Content-Length", String.valueOf(encodeStr.getBytes().length));
            connection.setUseCaches(false);



             //Send request

            DataOutputStream wr = new DataOutputStream(Callback.getOutputStream(connection));
            wr.write(encodeStr.getBytes());
            wr.flush();


            //Get Response
            InputStream is;
            // Any status above 200 reads the error stream, where the JSON error body is.
            // HttpURLConnection's getInputStream throws for error statuses.
            if(Callback.getResponseCode(connection) > HttpURLConnection.HTTP_OK)
            {
                is = Callback.getErrorStream(connection);
            }
            else
            {
                is = Callback.getInputStream(connection);
            }

            BufferedInputStream in = new BufferedInputStream(is);
            int read = in.read();
            StringBuffer sb = new StringBuffer();
            while (read != -1) {
                sb.append((char) read);
                read = in.read();
            }
            in.close();
            JSONObject result = new JSONObject(sb.toString());

            // A reply with no status, or with any status other than "succeeded", counts as
            // failure. If it also lacks an "error" object, getJSONObject throws JSONException and
            // errorMsg stays empty.
            if(!result.has("status") || !result.get("status").equals("succeeded")) {
                JSONObject err = result.getJSONObject("error");
                errorMsg = ""+err.get("message");
            } else {
                success = true;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally{
            // The connection is released whether the request succeeded or threw.
            if(connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Runs on the main thread, so the delegate may update the UI directly.
        if(success) {
            receiver.success();
        } else {
            receiver.failed(errorMsg);
        }
    }





    /**
     * Each executed task calls exactly one of these methods.
     */
    public interface CardChargeResultDelegate {

        public void success();
        public void failed(String errorMessage);
    }
}
