/*
 * Polls AliPay to learn whether one trade has been paid and reports a single true or false to the
 * receiver. doInBackground signs the four query parameters the same way the charge task does and
 * then calls fetchStatus every three seconds. onPostExecute passes the success field to
 * receiver.status when a receiver is set, so errors reach the receiver only as false.
 */
package at.garlavia.tshop.checkout.alipay;

import android.os.AsyncTask;

import com.dynatrace.android.callback.Callback;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.SortedMap;
import java.util.TreeMap;

public class AliPayTransactionQueryTask extends AsyncTask<Void, Void, Void> {

    private boolean success = false;
    private String errorMsg = "";
    private AliPayTransactionStatusReceiver receiver;
    private final AliPayMerchantPayment payment;

    public AliPayTransactionQueryTask(AliPayTransactionStatusReceiver receiver, AliPayMerchantPayment payment) {
        super();
        this.receiver = receiver;
        this.payment = payment;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * The local success shadows the field. A non-200 status returns false rather than throwing,
     * and only is_success T together with trade status TRADE_SUCCESS returns true.
     */
    protected boolean fetchStatus(String url) throws IOException {
        URL tUrl = new URL(url);
        URLConnection connection = tUrl.openConnection();
        Callback.openConnection(connection);

        HttpURLConnection c = (HttpURLConnection)connection;
        int responseCode = Callback.getResponseCode(c);
        boolean success = false;

        if (responseCode == HttpURLConnection.HTTP_OK) {
            InputStream in = new BufferedInputStream(Callback.getInputStream(c));

            StringBuilder builder = new StringBuilder();

            int ch = in.read();
            while (ch != -1) {
                builder.append((char)ch);
                ch = in.read();
            }

            String res = builder.toString();
            success = res.contains("<is_success>T</is_success>")
                    && res.contains("<alipay_trans_status>TRADE_SUCCESS</alipay_trans_status>");
        }

        return success;
    }

    @Override
    protected Void doInBackground(Void... params) {

        if (receiver != null && payment != null) {
            // Construct request data into one string
            SortedMap<String, String> data = new TreeMap<>();

            // partner_trans_id carries the same trade number the charge task sends as
            // out_trade_no. Sorted, the keys are _input_charset, partner, partner_trans_id and
            // service, since partner is a prefix of partner_trans_id.
            data.put("service", "alipay.acquire.overseas.query");
            data.put("partner", payment.getPartnerId());
            data.put("_input_charset", "UTF-8");
            data.put("partner_trans_id", payment.getTradeNumber());

            StringBuilder parameterBuilder = new StringBuilder();
            int i = 1;
            for (String key : data.keySet()) {
                parameterBuilder.append(key).append("=").append(data.get(key).toString());
                if (i++ < data.keySet().size())
                    parameterBuilder.append('&');
            }

            // Calculate the MD5 checksum
            String toBeHashPayload = parameterBuilder.toString();
            String input = toBeHashPayload + payment.getSecretMD5();

            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(input.getBytes());
                byte[] digest = md.digest();
                BigInteger bigInt = new BigInteger(1, digest);
                String output = String.format("%032X", bigInt);
                // The query string is the signed text itself, not URL-encoded, with sign_type and
                // sign added after hashing.
                String urlString = System.getProperty("tshop.alipay.url", AliPayMerchantPayment.ALIPAY_URL) + "?" + parameterBuilder.append("&sign_type=MD5").append("&sign=").append(output.toLowerCase());

                // Up to 20 polls three seconds apart, about 60 seconds in all. Once a poll
                // succeeds the field stays true. The loop ends at the first successful poll with t
                // above 5, so a trade that is paid at once still waits through 7 polls, about 21
                // seconds.
                for (int t = 0; t < 20; t++) {
                    try {
                        Thread.sleep(3000);
                    }
                    catch (InterruptedException ex) {
                        // An interrupted sleep is only logged, and the poll still runs.
                        ex.printStackTrace();
                    }

                    try {
                        if (fetchStatus(urlString)) {
                            success = true;
                            if (t > 5)
                                t = 20;
                        }
                    }
                    catch (IOException ex) {
                        // A poll that gets no answer counts as not paid yet; the next poll asks again.
                        ex.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorMsg = e.getMessage();
            }
        } else {
            errorMsg = "receiver or payment is null";
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (receiver != null) {
            receiver.status(success);
        }
    }
}
