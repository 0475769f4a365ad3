/*
 * Obtains a Google OAuth access token for the account stored in GoogleSheetsSyncSettings.
 * refreshToken works synchronously: it clears any cached old token, requests a new one, stores it
 * in the settings and writes them to SharedPreferences. The task wraps refreshToken on a
 * background thread and reports the result to a ReceiveTokenDelegate in onPostExecute.
 */
package at.garlavia.tshop.sync.googlespreadsheet;

import android.accounts.Account;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.model.GoogleSheetsSyncSettings;
import at.garlavia.tshop.sync.googlespreadsheet.v4.GoogleApiGlobals;

import com.google.android.gms.auth.GoogleAuthUtil;

public class ReceiveTokenTask extends AsyncTask<String, Void, Void> {
    /**
     * These fields are set in doInBackground and read in onPostExecute, which the task runs in
     * that order.
     */
    private String token;
    private Context context;
    private ReceiveTokenDelegate receiver;
    private boolean success = false;
    private String msg = "";

    public ReceiveTokenTask(Context context, ReceiveTokenDelegate receiver) {
        this.context = context;
        this.receiver = receiver;
    }

    /**
     * Returns null when the account name or type is missing, or when the request fails. It calls
     * GoogleAuthUtil, which blocks on the network, so it must not be called on the main thread.
     */
    public static String refreshToken(Context context) {
        String accountName = GoogleSheetsSyncSettings.getInstance().getAccountName();
        String accountType = GoogleSheetsSyncSettings.getInstance().getAccountType();
        if (accountName == null || accountType == null) {
            return null;
        }

        // 1. Try to clear the old token if it exists
        String oldToken = GoogleSheetsSyncSettings.getInstance().getAccessToken();
        if (oldToken != null && !oldToken.isEmpty()) {
            try {
                // A failure to clear the old token is only logged; a new token is still requested.
                GoogleAuthUtil.clearToken(context, oldToken);
                Log.d(TAG, "Cleared old Google oAuth Token from cache");
            } catch (Exception e) {
                Log.w(TAG, "Failed to clear old token: " + e.getMessage());
            }
        }

        // 2. Request new token
        try {
            Log.d(TAG, "Request a new Google oAuth Token!");
            Bundle extra = new Bundle();
            extra.putString("gads_service_connection_start_time_millis", "10000");

            // When user consent is needed, this variant posts a notification to the user and
            // throws, so the catch below returns null.
            String newToken = GoogleAuthUtil.getTokenWithNotification(context, 
                new Account(accountName, accountType), GoogleApiGlobals.getOAuthAccessScope(), extra);

            GoogleSheetsSyncSettings.getInstance().setAccessToken(newToken);
            // Mode 0 is Context.MODE_PRIVATE; the new token is kept in memory and persisted under
            // the "GoogleSheetsSyncSettings" preferences.
            GoogleSheetsSyncSettings.getInstance().storeSettings(
                context.getSharedPreferences("GoogleSheetsSyncSettings", 0)
            );
            Log.d(TAG, "Successfully received and stored a new Google oAuth Token!");
            return newToken;
        } catch (Exception e) {
            Log.e(TAG, "Failed to refresh token synchronously", e);
            Monitoring.getInstance().logExceptionFile(e);
        }
        return null;
    }

    @Override
    protected Void doInBackground(String... accountName) {
        token = refreshToken(context);
        if (token != null) {
            success = true;
        } else {
            success = false;
            msg = "Failed to receive token";
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void a) {
        super.onPostExecute(a);
        if(success) {
            receiver.tokenReceived(token);
        } else {
            receiver.failed(msg);
        }
    }

    public interface ReceiveTokenDelegate {
        void tokenReceived(String token);
        void failed(String message);
    }

    private static final String TAG = "TabShop";

    public static final int REQ_SIGN_IN_REQUIRED = 55664;

}
