/*
 * Reads the amount, currency and invoice number from the intent, each with a fallback, and then
 * either opens the SumUp login or goes straight to checkout. onActivityResult continues from a
 * successful login to checkout. It maps the payment outcome to RESULT_OK or RESULT_CANCELED, then
 * finishes.
 */
package at.garlavia.tshop.checkout;

import androidx.appcompat.app.AppCompatActivity;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import at.garlavia.tshop.model.Model;

import com.sumup.merchant.reader.api.SumUpAPI;
import com.sumup.merchant.reader.api.SumUpLogin;
import com.sumup.merchant.reader.api.SumUpPayment;

import dagger.hilt.android.AndroidEntryPoint;

import java.math.BigDecimal;

/** Accepts a payment for an invoice through the SumUp SDK. */
@AndroidEntryPoint(AppCompatActivity.class)
public class SumUpCheckoutActivity extends Hilt_SumUpCheckoutActivity {

    /**
     * These request codes tell the login result apart from the payment result in onActivityResult.
     */
    private static final int REQUEST_CODE_LOGIN = 1291;

    private static final int REQUEST_CODE_PAYMENT = 2291;

    private String mAmount = "0.0";
    private String mCurrency = "EUR";
    private String mInvoiceNr = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getIntent() != null) {
            mAmount = getIntent().getStringExtra("EXTRA_AMOUNT");
            if(mAmount == null) {
                mAmount = "0.0";
            }
            mCurrency = getIntent().getStringExtra("EXTRA_CURRENCY");
            if(mCurrency == null) {
                mCurrency = "EUR";
            }
            mInvoiceNr = getIntent().getStringExtra("EXTRA_INVOICE_NUMBER");
            if(mInvoiceNr == null) {
                mInvoiceNr = "";
            }
        }

        // Only the exact string "0.0" is rejected. "0" or "0.00" goes on to the SDK.
        if("0.0".equals(mAmount)) { //No valid amount received from intent
            Toast.makeText(this, "Invalid amount for SumUp checkout", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            startSumUpFlow();
        }
    }

    private void startSumUpFlow() {
        if (!SumUpAPI.isLoggedIn()) {
            SumUpLogin sumupLogin = SumUpLogin.builder("YOUR_SUMUP_AFFILIATE_KEY").build();
            // The login result returns through onActivityResult under REQUEST_CODE_LOGIN.
            SumUpAPI.openLoginActivity(this, sumupLogin, REQUEST_CODE_LOGIN);
        } else {
            performCheckout();
        }
    }

    private void performCheckout() {
        // new BigDecimal throws on a non-numeric amount. Currency.valueOf throws
        // IllegalArgumentException for a code that does not exactly match an enum constant, such
        // as lowercase "eur". The invoice number is passed as the foreign transaction id, which
        // links the SumUp transaction to the invoice.
        SumUpPayment payment = SumUpPayment.builder()
                .total(new BigDecimal(mAmount))
                .currency(SumUpPayment.Currency.valueOf(mCurrency))
                .title(Model.getInstance().getSettings().getShopName()+" : "+mInvoiceNr)
                .foreignTransactionId(mInvoiceNr)
                .build();

        SumUpAPI.checkout(this, payment, REQUEST_CODE_PAYMENT);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_LOGIN) {

            // Any other login result finishes without calling setResult, so the caller receives
            // RESULT_CANCELED.
            if (resultCode == 1) {
                performCheckout();
            } else {
                Toast.makeText(this, "SumUp Login Failed", Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        if (requestCode == REQUEST_CODE_PAYMENT) {
            // A payment result with no data leaves the activity open.
            if (data != null) {
                // The SDK puts the outcome in the "smp-result-code" extra. On failure,
                // "smp-message" supplies the text shown to the user.
                int paymentResultCode = data.getExtras().getInt("smp-result-code");

                if (paymentResultCode == 1) {
                    // -- Payment successful
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    // -- Payment Failed
                    Toast.makeText(this, "Payment Error: " + data.getExtras().getString("smp-message"), Toast.LENGTH_LONG).show();
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            }
        }
    }
}
