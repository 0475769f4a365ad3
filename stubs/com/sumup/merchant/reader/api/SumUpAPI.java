// Stand-in for the payment SDK's SumUpAPI (not served): login and checkout start plain intents for result (actions
// LOGIN and CHECKOUT, the request in the EXTRA_ extras) that a test answers itself: the login with result code 1 for
// success, the checkout with an intent whose "smp-result-code" is 1 for success, else with "smp-message". The stand-in
// keeps no session of its own: isLoggedIn is false until a test calls setLoggedIn (nothing in the app calls it).
package com.sumup.merchant.reader.api;

import android.app.Activity;
import android.content.Intent;

public class SumUpAPI {
    public static final String LOGIN = "com.sumup.merchant.reader.api.LOGIN";
    public static final String CHECKOUT = "com.sumup.merchant.reader.api.CHECKOUT";
    public static final String EXTRA_AFFILIATE_KEY = "affiliate-key";
    public static final String EXTRA_TOTAL = "total";
    public static final String EXTRA_CURRENCY = "currency";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_FOREIGN_TRANSACTION_ID = "foreign-tx-id";
    private static volatile boolean loggedIn;

    public static boolean isLoggedIn() { return loggedIn; }

    public static void setLoggedIn(boolean loggedIn) { SumUpAPI.loggedIn = loggedIn; }

    public static void openLoginActivity(Activity activity, SumUpLogin login, int requestCode) {
        activity.startActivityForResult(new Intent(LOGIN).putExtra(EXTRA_AFFILIATE_KEY, login.getAffiliateKey()), requestCode);
    }

    public static void checkout(Activity activity, SumUpPayment payment, int requestCode) {
        activity.startActivityForResult(new Intent(CHECKOUT)
                .putExtra(EXTRA_TOTAL, payment.getTotal().toPlainString())
                .putExtra(EXTRA_CURRENCY, payment.getCurrency().name())
                .putExtra(EXTRA_TITLE, payment.getTitle())
                .putExtra(EXTRA_FOREIGN_TRANSACTION_ID, payment.getForeignTransactionId()), requestCode);
    }
}
