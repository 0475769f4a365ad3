/*
 * Requests an AliPay precreate QR code for one payment and hands the outcome to the receiver.
 * onPreExecute shows a progress dialog, and doInBackground builds the sorted, MD5-signed
 * parameters and calls fetchQrCode. fetchQrCode parses the reply by plain string search and
 * downloads the picture through loadBitmap. onPostExecute reports success or the error text and
 * then closes the dialog; the steps share results only through the success, errorMsg, qrCodeUrl
 * and bitmap fields.
 */
package at.garlavia.tshop.checkout.alipay;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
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

public class AliPayMerchantQRChargeTask extends AsyncTask<Void, Void, Void> {

    Context context;
    ProgressDialog progressDialog;
    private String errorMsg = "";
    private boolean success = false;
    private String qrCodeUrl = null;
    private Bitmap bitmap = null;
    private AliPayMerchantPaymentQRCodeReceiver receiver;
    private final AliPayMerchantPayment payment;

    public AliPayMerchantQRChargeTask(Context context,
                                      AliPayMerchantPaymentQRCodeReceiver receiver,
                                      AliPayMerchantPayment payment) {
        super();
        this.context = context;
        this.receiver = receiver;
        this.payment = payment;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The dialog created here is dismissed only in onPostExecute, after the receiver callback.
        progressDialog = ProgressDialog.show(context, "Contacting AliPay...", null);
    }

    /**
     * Returns the HTTP status so the caller can retry. On a 200 reply it also sets success,
     * errorMsg, qrCodeUrl and bitmap as side effects, and an IOException or an exception from
     * parsing a malformed reply propagates to doInBackground.
     */
    protected int fetchQrCode(String url) throws IOException {
        URL tUrl = new URL(url);
        URLConnection connection = tUrl.openConnection();
        Callback.openConnection(connection);

        HttpURLConnection c = (HttpURLConnection) connection;
        int responseCode = Callback.getResponseCode(c);

        if (responseCode == HttpURLConnection.HTTP_OK) {
            InputStream in = new BufferedInputStream(Callback.getInputStream(c));

            StringBuilder builder = new StringBuilder();
            // Each byte is cast to a char, so only single-byte characters come through unchanged.
            int ch = in.read();
            while (ch != -1) {
                builder.append((char) ch);
                ch = in.read();
            }
            String res = builder.toString();

            // Success needs is_success T and no detail_error_code tag. The offsets 9, 19 and 7
            // below are the lengths of <pic_url>, <detail_error_code> and <error>, so each
            // substring starts just after its opening tag.
            success = res.contains("<is_success>T</is_success>");
            if (success && res.indexOf("<detail_error_code>") < 0) {
                qrCodeUrl = res.substring(res.indexOf("<pic_url>") + 9, res.indexOf("</pic_url>"));
                loadBitmap(qrCodeUrl);
                success = true;
            } else {
                // If neither error tag is found, errorMsg keeps its earlier value, initially the
                // empty string.
                if (res.indexOf("<detail_error_code>") > 0) {
                    errorMsg = "AliPay error: " + res.substring(res.indexOf("<detail_error_code>") + 19, res.indexOf("</detail_error_code>"));
                } else if (res.indexOf("<error>") > 0) {
                    errorMsg = "AliPay error: " + res.substring(res.indexOf("<error>") + 7, res.indexOf("</error>"));
                }

                success = false;
            }
        } else {
            errorMsg = "Connection failed with status: " + responseCode;
            success = false;
        }

        return responseCode;
    }


    @Override
    protected Void doInBackground(Void... params) {

        if (receiver == null || payment == null) {
            errorMsg = "receiver or payment is null";
            return null;
        }

        // Construct request data into one string
        SortedMap<String, String> data = new TreeMap<>();
        // TreeMap orders keys by String comparison, so _input_charset sorts first (underscore is
        // below lowercase letters) and seller_email precedes seller_id and service; the signature
        // depends on this order. Every value must be non-null because the loop calls toString on
        // each.
        data.put("service", "alipay.acquire.precreate");
        data.put("partner", payment.getPartnerId());
        data.put("seller_id", payment.getPartnerId());
        data.put("seller_email", payment.getMerchantAccount());
        data.put("_input_charset", "UTF-8");
        data.put("product_code", "OVERSEAS_MBARCODE_PAY");
        data.put("currency", payment.getCurrency());
        data.put("trans_currency", payment.getTransactionCurrency());
        data.put("out_trade_no", payment.getTradeNumber());
        data.put("subject", payment.getSubject());
        data.put("total_fee", payment.getTotal().toString());
        data.put("extend_params", payment.getExtendedParamsJsonString());

        StringBuilder parameterBuilder = new StringBuilder();
        StringBuilder queryBuilder = new StringBuilder();
        int i = 1;
        for (String key : data.keySet()) {
            // The signature covers the raw values; the query carries them URL-encoded, and the
            // gateway decodes them before it checks the signature.
            parameterBuilder.append(key).append("=").append(data.get(key).toString());
            queryBuilder.append(queryBuilder.length() > 0 ? "&" : "").append(key).append("=").append(Uri.encode(data.get(key).toString()));
            // Adds & after every entry but the last: with these 12 keys, i runs from 1 to 12 and
            // the separator is written 11 times.
            if (i++ < data.keySet().size())
                parameterBuilder.append('&');
        }

        // Calculate the MD5 checksum
        String toBeHashPayload = parameterBuilder.toString();
        // The key follows the last value directly, with no separator, before hashing.
        String input = toBeHashPayload + payment.getSecretMD5();

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            byte[] digest = md.digest();
            BigInteger bigInt = new BigInteger(1, digest);
            // new BigInteger(1, digest) reads the 16 bytes as a positive number, and %032X
            // restores the leading zeros it would drop: a digest starting with byte 0x0A prints as
            // 0A rather than A.
            String output = String.format("%032X", bigInt);
            // sign_type and sign are appended after hashing, so the signature does not cover them;
            // the hex is lowercased first.
            String urlString = System.getProperty("tshop.alipay.url", AliPayMerchantPayment.ALIPAY_URL) + "?" + queryBuilder.append("&sign_type=MD5").append("&sign=").append(output.toLowerCase());

            int responseCode = fetchQrCode(urlString);
            int nTime = 0;
            int maxTime = 3;
            // Retries only on a non-200 status, up to 3 more times after the first call, so at
            // most 4 requests; an exception from any call ends the loop in the catch below.
            while (responseCode != HttpURLConnection.HTTP_OK && nTime < maxTime) {
                responseCode = fetchQrCode(urlString);
                nTime++;
            }

        } catch (Exception e) {
            e.printStackTrace();
            // A missing picture link or a failed picture download fails the charge even after is_success T.
            success = false;
            errorMsg = e.getMessage();
        }

        return null;
    }

    private void loadBitmap(String imageUrl) throws IOException {
        URL url = new URL(imageUrl);
        InputStream inputStream = url.openStream();
        bitmap = BitmapFactory.decodeStream(inputStream);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (success) {
            receiver.success(qrCodeUrl, bitmap);
        } else {
            receiver.failed(errorMsg);
        }

        progressDialog.dismiss();
    }
}
