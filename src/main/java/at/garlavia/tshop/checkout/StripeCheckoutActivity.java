/*
 * Collects card details for an invoice and charges them through ChargeStripeTask. onCreate reads
 * the invoice number, total and customer details from the intent extras, wires the cancel and
 * charge buttons, and attaches a text watcher to the four card fields. The watcher reruns
 * checkCardValidity on every edit, which rebuilds card and enables or disables the charge button.
 * On success the activity returns RESULT_OK with a "success" extra. On failure it stays open and
 * shows the error message.
 */
package at.garlavia.tshop.checkout;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import at.garlavia.tshop.R;

import com.dynatrace.android.callback.Callback;
import com.stripe.android.model.Card;

import java.math.BigDecimal;

public class StripeCheckoutActivity extends Activity {

    private String invoiceid;
    private BigDecimal total;
    private String customerName;
    private String customerAdr;
    private String customerEmail;

    private ProgressDialog progress;

    /**
     * Each check that parses the fields replaces this card. The charge task gets the instance
     * built by the check run at the click.
     */
    private Card card;

    private TextWatcher cardInfoChecker = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            checkCardValidity();
        }
    };

    /**
     * Returns true only when the four fields have the required lengths, the month and year parse,
     * and the Stripe Card validates. The charge button is enabled only in that case.
     */
    private boolean checkCardValidity() {
        EditText cardNr = (EditText)findViewById(R.id.cardNumber);
        EditText expMonth = (EditText)findViewById(R.id.expMonth);
        EditText expYear = (EditText)findViewById(R.id.expYear);
        EditText cvc = (EditText)findViewById(R.id.cvc);

        // findViewById returns null for views that are not in the current layout, and then no card
        // is built.
        if(cardNr == null || expMonth == null || expYear == null || cvc == null) return false;

        // Needs a non-empty number, a two-digit month, a four-digit year and a three-digit CVC. A
        // month of "07" passes here, but "7" fails.
        if(cardNr.getText().toString().trim().length() <= 0 || expMonth.getText().toString().trim().length() != 2 || expYear.getText().toString().trim().length() != 4 || cvc.getText().toString().trim().length() != 3) {
            ((Button) findViewById(R.id.charge)).setEnabled(false);
            return false;
        };
        try{
            int month = Integer.parseInt(expMonth.getText().toString().trim());
            int year = Integer.parseInt(expYear.getText().toString().trim());
            card = new Card(cardNr.getText().toString().trim(), month, year, cvc.getText().toString().trim());

            if(card.validateCard()) {

                ((Button)findViewById(R.id.charge)).setEnabled(true);
                return true;
            } else {
                ((Button)findViewById(R.id.charge)).setEnabled(false);
                return false;
            }
        } catch(Exception ex) {
            return false;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stripe_checkout);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            invoiceid = extras.getString("invoiceNr");
            // new BigDecimal throws on a missing or non-numeric "total", so the extra must be a
            // decimal string.
            total = new BigDecimal(extras.getString("total"));
            customerName = extras.getString("customerName");
            customerAdr = extras.getString("customerAddress");
            customerEmail = extras.getString("customerEmail");
        } else {
            // finish does not end onCreate, so the button and field setup below still runs.
            finish();
        }


        Button cancel = (Button)findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Callback.onClick_enter(v);
                try {
                    finish();
                } finally {
                    Callback.onClick_exit();
                }
            }
        });
        final Button charge = (Button)findViewById(R.id.charge);
        charge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Callback.onClick_enter(v);
                try {

                    // Sent to Stripe as the charge description.
                    String invoiceInfo = invoiceid + " " + customerName + " " + customerAdr;

                    // Checks again so that card matches the fields as they are at the click.
                    if (checkCardValidity()) {
                        progress = new ProgressDialog(StripeCheckoutActivity.this);
                        progress.setMessage("Charging...");
                        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progress.setIndeterminate(true);

                        progress.show();
                        // The total is multiplied by 100 to give minor units. For example, 12.50
                        // becomes 1250.00, which the task sends as 1250. The delegate runs on the
                        // main thread, so it can close the dialog and the activity.
                        new ChargeStripeTask(new ChargeStripeTask.CardChargeResultDelegate() {
                            @Override
                            public void success() {
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("success", true);
                                Intent intent = new Intent();
                                intent.putExtras(bundle);
                                setResult(Activity.RESULT_OK, intent);
                                progress.cancel();
                                finish();
                            }

                            @Override
                            public void failed(String errorMessage) {
                                progress.cancel();
                                Toast.makeText(StripeCheckoutActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        }, total.multiply(new BigDecimal("100")), invoiceInfo, card).execute();
                    }
                } finally {
                    Callback.onClick_exit();
                }
            }
        });


        // The watchers are attached only after the charge button exists, because checkCardValidity
        // enables or disables it.
        EditText cardNr = (EditText)findViewById(R.id.cardNumber);
        EditText expMonth = (EditText)findViewById(R.id.expMonth);
        EditText expYear = (EditText)findViewById(R.id.expYear);
        EditText cvc = (EditText)findViewById(R.id.cvc);

        cardNr.addTextChangedListener(cardInfoChecker);
        expMonth.addTextChangedListener(cardInfoChecker);
        expYear.addTextChangedListener(cardInfoChecker);
        cvc.addTextChangedListener(cardInfoChecker);





    }
}
