/*
 * Runs a store screen that unlocks a pro mode in one of two ways: through a Google Play Billing
 * one-time product, or through a typed code that is checked over HTTP. onCreate builds the
 * BillingClient and wires up the buttons. onStart connects the client, and a successful setup
 * starts both a scan of owned purchases and a lookup of the product details the buy button needs.
 * Purchases from the billing flow or from the scan go through handlePurchase, which acknowledges
 * them and then calls switchToPro. switchToPro stores the flag in the settings held by Model and
 * recreates the activity so onCreate redraws it. Codes are checked by RedeemTask off the main
 * thread, first as a promo code and then as a license key. onStop ends the billing connection and
 * cancels that task.
 */
package at.garlavia.tshop;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.utils.RequestActivityPermission;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.dynatrace.android.callback.Callback;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class InAppStoreActivity extends AppCompatActivity {

  /**
   * Default base for the promo check; redeemPromoCode appends the URL-encoded code, and the system
   * property "tshop.promo.url" replaces this base when set.
   */
  private static final String uri = "https://promo.example/checkcode.php?c=";
  /**
   * Product id used both for the details query and to pick out owned purchases in
   * queryExistingPurchases.
   */
  String UPGRADE_TO_PRO_SKU_ID = "upgrade.to.pro";
  private EditText code;
  /**
   * Starts as a task that is never executed, so onStop can call cancel without a null check; each
   * redeem click replaces it with a running task.
   */
  private AsyncTask<Void, Void, Void> task = new RedeemTask("");
  /**
   * Stays null until the queryProduct callback succeeds; while it is null the pro button does
   * nothing.
   */
  private ProductDetails productDetails;
  /**
   * Receives the results of launchBillingFlow; on OK with a non-null list, every purchase goes to
   * handlePurchase, and any other response code, such as a user cancel, is ignored.
   */
  private final PurchasesUpdatedListener purchasesUpdatedListener = (dummyResult, purchases) -> {
    int responseCode = dummyResult.getResponseCode();
    if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
      for (Purchase purchase : purchases) {
        handlePurchase(purchase);
      }
    }
  };
  private BillingClient billingClient;
  /**
   * Only an OK setup starts the two queries; a disconnect is ignored, so a new connection is
   * attempted only when onStart runs again.
   */
  private final BillingClientStateListener billingClientStateListener =
    new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          queryExistingPurchases();
          queryProduct();
        }
      }

      @Override
      public void onBillingServiceDisconnected() {
      }
    };

  /**
   * Lists owned one-time products, skipping any that are not PURCHASED (for example pending ones).
   * Acknowledged purchases switch to pro only if they contain the pro product id. Unacknowledged
   * ones go to handlePurchase, which acknowledges them and switches without checking the product
   * id.
   */
  private void queryExistingPurchases() {
    QueryPurchasesParams dummyParams = QueryPurchasesParams.newBuilder()
      .setProductType(BillingClient.ProductType.INAPP)
      .build();
    billingClient.queryPurchasesAsync(dummyParams, (billingResult, purchases) -> {
      if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
        for (Purchase purchase : purchases) {
          if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (purchase.isAcknowledged()) {
              if (purchase.getProducts().contains(UPGRADE_TO_PRO_SKU_ID)) {
                Monitoring.getInstance().userAction("Purchase handle existing acknowledged product");
                switchToPro();
              }
            } else {
              Monitoring.getInstance().userAction("Purchase handle existing not acknowledged product");
              handlePurchase(purchase);
            }

          }
        }
      }
    });
  }

  /**
   * Asks for details of the single pro product and keeps the first entry only when the response is
   * OK and the list is not empty.
   */
  private void queryProduct() {
    List<QueryProductDetailsParams.Product> productList = Arrays.asList(
      QueryProductDetailsParams.Product.newBuilder()
        .setProductId(UPGRADE_TO_PRO_SKU_ID)
        .setProductType(BillingClient.ProductType.INAPP)
        .build());

    QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
      .setProductList(productList)
      .build();
    billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsResult) -> {
      if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !productDetailsResult.getProductDetailsList().isEmpty()) {
          productDetails = productDetailsResult.getProductDetailsList().get(0);
      }
    });
  }

  /**
   * Needs productDetails to be non-null; its only caller, the pro button listener, checks that and
   * that the client is ready before calling it.
   */
  private void launchPurchase() {
    Monitoring.getInstance().userAction("Purchase launch");
    BillingFlowParams.ProductDetailsParams productDetailsParams =
      BillingFlowParams.ProductDetailsParams.newBuilder()
        .setProductDetails(productDetails)
        .build();

    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
      .setProductDetailsParamsList(Arrays.asList(productDetailsParams))
      .build();

    billingClient.launchBillingFlow(InAppStoreActivity.this, billingFlowParams);
  }

  /**
   * Acts only on PURCHASED purchases that are not yet acknowledged. switchToPro runs only after
   * the acknowledge call reports OK; any other result leaves the purchase unacknowledged, so the
   * next queryExistingPurchases scan retries it.
   */
  private void handlePurchase(Purchase purchase) {
    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
      if (!purchase.isAcknowledged()) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
          AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, dummyAcknowledgePurchaseResponseListener -> {
          if (dummyAcknowledgePurchaseResponseListener.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.d("TabShop", "Purchase acknowledged!");
            Monitoring.getInstance().userAction("Purchase acknowledged!");
            //user upgraded to pro mode
            switchToPro();
          }
        });
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    //Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.activity_inapp, menu);
    return true;
  }

  /**
   * Always returns true, which marks every item as handled; the home icon starts StartActivity
   * instead of finishing this one.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    int id = item.getItemId();

    if (id == R.id.menu_whats_new) {
      showWhatsNewDialog();
    } else if (id == android.R.id.home) {
      try {
        Intent intent = new Intent(getApplicationContext(), StartActivity.class);
        this.startActivity(intent);
      } catch (ActivityNotFoundException e) {
        Monitoring.getInstance().logExceptionFile(e);
      }
    }

    return true;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_in_app_store);

    // Pending purchases are enabled for one-time products; these arrive in the PENDING state and
    // are passed over by handlePurchase until they become PURCHASED.
    try {
      billingClient = BillingClient.newBuilder(this)
        .setListener(purchasesUpdatedListener)
        .enablePendingPurchases(
          PendingPurchasesParams.newBuilder()
            .enableOneTimeProducts()
            .build()
        )
        .build();
    } catch (Exception e) {
      Monitoring.getInstance().logExceptionFile(e);
    }

    //Upgrade to pro button
    Button proButton = (Button) findViewById(R.id.getProButton);
    if (proButton != null) {
      proButton.setOnClickListener(view -> {
        Monitoring.getInstance().userAction("Purchase button clicked");
        // Clicks that come before billing setup finishes, or before the product details load, are
        // logged but start nothing.
        if (billingClient.isReady() && productDetails != null) {
          launchPurchase();
        }
      });
    }

    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    //add event to monitoring service
    Monitoring.getInstance().reportEvent("InAppStoreActivity");
    Utils.setTitle(this);

    //Verify Network permissions
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      RequestActivityPermission.verifyNetworkPermissions(this);
    }

    /* Show promotion of pro version */
    String formatted = this.getResources().getString(R.string.upgrade_to_pro_mode_feature_text);
    ((TextView) findViewById(R.id.convertPromoFeatureList)).setText(Html.fromHtml(formatted));

    //get the multiple views of version
    LinearLayout getProView = (LinearLayout) findViewById(R.id.getProView);
    LinearLayout whatsNewView = (LinearLayout) findViewById(R.id.whatsNewView);
    // The whats-new layout is inflated here to embed in the page and again in showWhatsNewDialog,
    // and each copy gets its own expand/collapse listeners.
    android.view.View whatsNewContent = LayoutInflater.from(this).inflate(R.layout.dialog_whatsnew, null);
    whatsNewView.addView(whatsNewContent);

    // Setup Updates button logic
    setupExpandCollapseLogic(whatsNewContent);

    //Show pro view if free version else inform user that he already uses the pro version
    if (Model.getInstance().getSettings().isProVersion()) {
      // Pro users see proText in place of the purchase panel; the flag read here is the one
      // switchToPro sets just before recreate.
      getProView.setVisibility(View.GONE);
      TextView proText = (TextView) findViewById(R.id.proText);
      if (proText != null) {
        proText.setVisibility(View.VISIBLE);
      }
    } else {
      getProView.setVisibility(View.VISIBLE);
    }

    //get the promotion code
    this.code = (EditText) findViewById(R.id.code);

    //Redeem code on click;
    Button redeemCode = (Button) findViewById(R.id.redeemCode);
    if (redeemCode != null) {
      redeemCode.setOnClickListener(new View.OnClickListener() {
        public void onClick(android.view.View v) {
          // Each click starts a new task and overwrites the reference, so onStop cancels only the
          // most recent one.
          if (code != null)
            task = new RedeemTask(code.getText().toString()).execute();
        }
      });
    }
  }

  /**
   * Switches between a collapsed state (only "show more" visible) and an expanded state (older
   * releases plus "show less"). It returns silently if the view or any of the three widgets is
   * missing. The starting visibility comes from the layout.
   */
  private void setupExpandCollapseLogic(android.view.View view) {
    if (view == null) return;

    Button showMoreButton = (Button) view.findViewById(R.id.show_more_button);
    Button showLessButton = (Button) view.findViewById(R.id.show_less_button);
    LinearLayout olderReleasesContainer = (LinearLayout) view.findViewById(R.id.older_releases_container);

    if (showMoreButton == null || showLessButton == null || olderReleasesContainer == null) return;

    showMoreButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(android.view.View v) {
        olderReleasesContainer.setVisibility(android.view.View.VISIBLE);
        showMoreButton.setVisibility(android.view.View.GONE);
        showLessButton.setVisibility(android.view.View.VISIBLE);
      }
    });

    showLessButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(android.view.View v) {
        olderReleasesContainer.setVisibility(android.view.View.GONE);
        showMoreButton.setVisibility(android.view.View.VISIBLE);
        showLessButton.setVisibility(android.view.View.GONE);
      }
    });
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Connecting here, rather than in onCreate, pairs with endConnection in onStop, so each return
    // to the screen reconnects and runs both queries again.
    if (!billingClient.isReady()) {
        billingClient.startConnection(billingClientStateListener);
    }
  }

  /**
   * Saves the pro flag to the "Preferences" shared preferences in mode 0 (private), hides the
   * purchase panel and shows proText. It then recreates the activity so onCreate rebuilds the
   * views from the saved flag.
   */
  private void switchToPro() {
    Model.getInstance().getSettings().setProVersion(true);
    Model.getInstance().getSettings().storeSettings(InAppStoreActivity.this.getSharedPreferences("Preferences", 0));

    // UI Update
    LinearLayout getProView = (LinearLayout) findViewById(R.id.getProView);
    if (getProView != null) getProView.setVisibility(View.GONE);

    TextView proText = (TextView) findViewById(R.id.proText);
    if (proText != null) proText.setVisibility(View.VISIBLE);

    // Update promo code field to reflect success
    this.code = (EditText) findViewById(R.id.code);
    if (this.code != null) {
        this.code.setText("TabShop successfully switched to PRO!");
    }
    
    // Recreate the activity
    recreate();
  }

  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    //reset the views scroll view to it's top
    ScrollView shopScrollView = (ScrollView) findViewById(R.id.shopScrollView);
    // Runs whenever the window gains or loses focus, for example when the whats-new dialog closes,
    // and puts the page back at the top each time.
    shopScrollView.scrollTo(0, 0);
  }

  protected void onResume() {
    super.onResume();
  }

  protected void onDestroy() {
    super.onDestroy();
  }

  protected void onPause() {
    super.onPause();
  }

  protected void onStop() {
    super.onStop();
    // The connection is ended only if it is ready; onStart opens it again when the screen returns.
    if (billingClient != null && billingClient.isReady())
      billingClient.endConnection();
    // cancel(true) may interrupt the background thread; a cancelled AsyncTask calls onCancelled
    // instead of onPostExecute, so neither the progress dialog dismiss nor the toast runs.
    task.cancel(true);
  }

  private void showWhatsNewDialog() {
    // A fresh view is inflated for each dialog because a view can have only one parent, and the
    // embedded copy already has one.
    android.view.View view = LayoutInflater.from(this).inflate(R.layout.dialog_whatsnew, null);
    setupExpandCollapseLogic(view);

    AlertDialog.Builder builder = new AlertDialog.Builder(
        new android.view.ContextThemeWrapper(this, R.style.AlertDialogCustom));
    builder.setView(view)
        .setTitle("Whats New")
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });

    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Checks if a promotion code is valid, and switches to pro if applicable.
   *
   * @param code Promotion code as string.
   */
  public void redeemPromoCode(String code) {
    //check if we have a code
    if (code != null) {
      try {
        //trim whitespaces
        code = code.trim();

        // The code is trimmed first and then URL-encoded; for example " AB 12 " becomes "AB 12",
        // which is sent as "AB+12".
        URL url = new URL(System.getProperty("tshop.promo.url", uri) + URLEncoder.encode(code));

        URLConnection connection = url.openConnection();
        Callback.openConnection(connection);
        HttpURLConnection urlConnection = (HttpURLConnection) connection;
        InputStream in = new BufferedInputStream(com.dynatrace.android.callback.Callback.getInputStream(urlConnection));

        String response = "";

        //get data into variable
        int ch = in.read();
        // Reads one byte at a time and turns each byte into one char, building the body by string
        // concatenation until end of stream (-1).
        while (ch != -1) {
          response = response + ((char) ch);
          ch = in.read();
        }
        in.close();
        String status = response.trim();

        //switch to pro
        if (status.equals("true")) {
          // Only a body that is exactly "true" after trimming counts as a valid promo code; any
          // other reply moves on to the license check.
          Model.getInstance().getSettings().setProVersion(true);
          Model.getInstance().getSettings().storeSettings(InAppStoreActivity.this.getSharedPreferences("Preferences", 0));
          switchToPro();
        }
        // Otherwise verify the code as license key
        else {
            // License endpoint base, which the system property "tshop.license.url" replaces when
            // set; the same trimmed and encoded code is appended.
            String url2 = System.getProperty("tshop.license.url", "https://license.example/verify_license?license_key=") + URLEncoder.encode(code);
            URL url1 = new URL(url2);
            
            URLConnection connection1 = url1.openConnection();
            Callback.openConnection(connection1);
            urlConnection = (HttpURLConnection) connection1;
            in = new BufferedInputStream(com.dynatrace.android.callback.Callback.getInputStream(urlConnection));

            response = "";
            ch = in.read();
            while (ch != -1) {
                response = response + ((char) ch);
                ch = in.read();
            }
            in.close();
            
            try {
                // Expects a JSON object with a string "status" field, and only "valid" switches to
                // pro. A parse error or a missing key is logged and leaves pro off.
                JSONObject json = new JSONObject(response);
                String s = json.getString("status");
                if (s.equals("valid")) {
                    switchToPro();
                }
            } catch (Exception e) {
                Monitoring.getInstance().logExceptionFile(e);
            }
        }

      } catch (Exception e) {
        //log exception
        Log.d("TabShop", "" + e);
      }
    }
  }

  /**
   * Runs redeemPromoCode behind an indeterminate progress dialog. onPostExecute chooses between
   * switchToPro and a refusal toast by reading the settings flag afterwards, not from any return
   * value.
   */
  private class RedeemTask extends AsyncTask<Void, Void, Void> {
    private String code;
    private ProgressDialog progressDialog;

    public RedeemTask(final String c) {
      this.code = c;
    }

    @Override
    protected void onPreExecute() {
      // Uses the promo_code string as both the title and the message.
      this.progressDialog = ProgressDialog.show(InAppStoreActivity.this,
        getResources().getString(R.string.promo_code),
        getResources().getString(R.string.promo_code), true);
    }

    @Override
    protected Void doInBackground(Void... arg0) {
      redeemPromoCode(code);
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      this.progressDialog.dismiss();
      // Pro users, including those who were already pro before the redeem, are switched again
      // rather than shown a refusal.
      if (Model.getInstance().getSettings().isProVersion()) {
        switchToPro();
      } else {
        Toast.makeText(InAppStoreActivity.this, R.string.promo_code_refused, Toast.LENGTH_LONG).show();
      }
    }
  }
}
