/*
 * Runs the main cashier screen, where products are added to the current invoice positions held by
 * the shared Model singleton and then checked out, printed or synced. Products come from a camera
 * barcode scan, from a hardware scanner that types keys ending in Enter, or from dialogs for
 * free-text positions and gift cards. Each of these paths ends in addProduct or a Model add call,
 * and addProduct also reads and clears the Model's typed amount buffer. onResume registers the
 * screen as the low-stock listener and queues a sync through WorkManager, and onDestroy removes
 * the listeners again. A two-page pager shows the center panel and the table panel.
 */
package at.garlavia.tshop;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import at.garlavia.tshop.bitcoin.UpdateExchangeRateTask;
import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.model.GoogleSheetsSyncSettings;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePositionActive;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.Services;
import at.garlavia.tshop.model.StockLowListener;
import at.garlavia.tshop.model.SyncSettings;
import at.garlavia.tshop.model.Tax;
import at.garlavia.tshop.model.settings.WooCommerceSyncSettings;
import at.garlavia.tshop.sync.HTTPServerSync;
import at.garlavia.tshop.sync.googlespreadsheet.SyncWorker;
import at.garlavia.tshop.sync.googlespreadsheet.v4.InvoiceSync;
import at.garlavia.tshop.sync.woocommerce.WooCommerceIntegration;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CashierActivity extends AppCompatActivity  implements StockLowListener {

    /**
     * Started in onCreate, so a fresh exchange-rate update runs each time the screen is created.
     */
    private UpdateExchangeRateTask task;

    /**
     * Holds characters from a hardware scanner or keyboard until Enter arrives, then onKeyUp looks
     * them up as a product id.
     */
    private final StringBuilder scanner = new StringBuilder();

    private CashierActivity.SyncTask syncTask;

    /**
     * A fixed id, so a new low-stock notification replaces the one already shown instead of
     * stacking.
     */
    private int lowStockNotificationId = 11111;

    /**
     * Ignores the passed number and reads the Model's current index, so the title shows the table
     * name at that index.
     */
    Model.TableSelectionListener tableListener = new Model.TableSelectionListener() {
        @Override
        public void tableSelected(int nr) {
            CashierActivity.this.setTitle(Model.getInstance().getSettings().getTableNames().get(Model.getInstance().getIndex()));
        }
    };

    /**
     * The result callback is empty, so granting notification permission shows nothing by itself;
     * the next low-stock event posts the alert.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            });

    private final ActivityResultLauncher<ScanOptions> barcodeLauncher =
        registerForActivityResult(new ScanContract(), result -> {
            // Null contents means the scan was cancelled or left without a result.
            if(result.getContents() == null) {
                Toast.makeText(CashierActivity.this, "Cancelled", Toast.LENGTH_LONG).show();
            } else {
                String productID = result.getContents();
                Toast.makeText(CashierActivity.this, productID, Toast.LENGTH_LONG).show();
                // The scanned text is trimmed before the lookup, so stray whitespace around a code
                // still matches.
                Product product = Model.getInstance().getProduct(productID.trim());

                if (product != null) {
                    addProduct(product);
                } else {
                    showProductNotFoundDialog();
                }
            }
    });

    private PagerAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The size check keeps get from throwing when the stored index points past the configured
        // table names.
        if(Model.getInstance().getSettings().getTableNames().size() > Model.getInstance().getIndex())
            setTitle(Model.getInstance().getSettings().getTableNames().get(Model.getInstance().getIndex()));
        Model.getInstance().addTableSelectionListener(tableListener);

        mPagerAdapter = new CashierActivity.ScreenSlidePagerAdapter(getSupportFragmentManager());

        ViewPager mPager = (ViewPager) findViewById(R.id.panelpager);

        if(mPager != null){
            mPager.setAdapter(mPagerAdapter);
            mPager.setCurrentItem(0);
            // Both pages stay in memory, so switching between them does not rebuild either panel.
            mPager.setOffscreenPageLimit(2);
        }

        if(Model.getInstance().getSettings().keepDisplayEnabled) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        task = new UpdateExchangeRateTask();
        task.execute();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Enter ends one scanned code. The whole buffer is looked up untrimmed, and the buffer is
        // cleared whether or not a product is found, so a bad code does not run into the next one.
        if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            String productID = scanner.toString();
            Product product = Model.getInstance().getProduct(productID);
            if(product != null){
                addProduct(product);
            }else{
                showProductNotFoundDialog();
            }

            scanner.delete(0, scanner.length());
            return true;
        }

        char unicodeChar = (char) event.getUnicodeChar();

        // Shift key-ups are skipped so they add nothing to the buffer; the character they modify
        // arrives with its own key-up.
        if(event.getKeyCode() != KeyEvent.KEYCODE_SHIFT_LEFT && event.getKeyCode() != KeyEvent.KEYCODE_SHIFT_RIGHT){
            scanner.append(unicodeChar);
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Settings are written to the private "Preferences" store whenever the screen leaves view,
        // not only when it is destroyed.
        Model.getInstance().getSettings().storeSettings(getSharedPreferences(
                        "Preferences", Context.MODE_PRIVATE));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Undoes the registration from onCreate, so the Model no longer calls into a destroyed
        // screen.
        Model.getInstance().removeTableSelectionListener(tableListener);
        // Set in onResume; a closed screen is no longer told of low stock.
        Model.getInstance().setStockLowListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This guard also checks for a null list, and it refreshes the title when returning from
        // screens that may have changed the table.
        if(Model.getInstance().getSettings().getTableNames() != null
                && Model.getInstance().getSettings().getTableNames().size() > Model.getInstance().getIndex()) {
            setTitle(Model.getInstance().getSettings().getTableNames().get(Model.getInstance().getIndex()));
        }
        // A sync is queued if any one of the three backends is enabled. triggerSync deduplicates
        // it, so frequent resumes do not stack jobs.
        if(GoogleSheetsSyncSettings.getInstance().isSyncEnabled() || SyncSettings.getInstance().isSendSync() || WooCommerceSyncSettings.getInstance().isWoocommerceEnabled()){
            triggerSync();
        }
        Model.getInstance().setStockLowListener(this);
    }

    private void requestNotificationPermission() {
        // Below Android 13 no runtime request is needed, so nothing happens there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Check if the POST_NOTIFICATIONS permission is already granted
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Request the permission if not granted
                requestPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    @Override
    public void notifyItemStockLow(Product p) {
        // On Android 13 and later without permission, this call only asks for permission and the
        // current alert is dropped.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Check if the POST_NOTIFICATIONS permission is already granted
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Request the permission if not granted
                requestPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
            }else{
                notification(p);
            }
        }else{
            // notification permission is granted implicitly before Android 13
            notification(p);
        }
    }



    private void notification(Product product){
        Intent intent = new Intent(this,StartActivity.class);
        String channelId = getString(R.string.notification_channel_id);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel with an id that already exists does not make a duplicate, so running
        // this on every alert only keeps the name and description current.
        NotificationChannel channel = new NotificationChannel(
                channelId,
                "Low Stock Notifications", // User-visible channel name
                NotificationManager.IMPORTANCE_DEFAULT // Importance level
        );
        channel.setDescription("Notifications for low stock alerts");

        // IMPORTANT: Create the channel on the NotificationManager
        notificationManager.createNotificationChannel(channel);

        // Define the notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.notification_channel_id))
                .setSmallIcon(R.drawable.ic_notify_stock)
                .setContentTitle("TabShop")
                .setAutoCancel(true)
                .setContentText(getResources().getString(R.string.low_stock_notify_msg) + " " + product.getTitle());

        // Clicking this notification goes to RestockActivity through resultIntent. The back stack
        // built here is not passed to the notification.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        // Add the intent to the top of the stack
        stackBuilder.addParentStack(CashierActivity.class);

        stackBuilder.addNextIntent(intent);

        // Intent that will be triggered when the notification is clicked
        Intent resultIntent = new Intent(this, RestockActivity.class);

        String id = product.getId();
        // Intents differing only in extras count as the same PendingIntent. Using the product id
        // as the action keeps each product's notification intent distinct, so an older one is not
        // reused with stale extras.
        resultIntent.setAction(id);
        resultIntent.putExtra("productid", id);

        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_IMMUTABLE
                );

        notificationBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Build and issue the notification
        mNotificationManager.notify(lowStockNotificationId, notificationBuilder.build());
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);

        // Every inflated item is forced to the action bar when there is room, whatever the menu
        // XML says.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        return super.onCreateOptionsMenu(menu);
    }

    private void triggerSync(){
        // The work only runs while a network connection exists, so a sync queued offline waits
        // instead of failing.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest syncWorkRequest = new OneTimeWorkRequest.Builder(SyncWorker.class)
                .setConstraints(constraints)
                .addTag("invoice_sync")
                .build();

        // Enqueue the request
        WorkManager.getInstance(this).enqueueUniqueWork(
                "invoice_sync_task",
                ExistingWorkPolicy.KEEP,
                syncWorkRequest
        );
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item breaks out to return false.
        switch (item.getItemId()){
            case android.R.id.home:
                try {
                    startActivity(new Intent(getApplicationContext(), StartActivity.class));
                } catch (ActivityNotFoundException e) {
                    Monitoring.getInstance().logExceptionFile(e);
                }
                break;
            case R.id.menu_split:
                // Split mode switches which list the checkout cases below count, from getPositions
                // to getSplitedPositions.
                Model.getInstance().setIsInSplitMode(true);
                break;

            case R.id.menu_scan:
                ScanOptions options = new ScanOptions();
                options.setDesiredBarcodeFormats(ScanOptions.ALL_CODE_TYPES);
                options.setPrompt("Scan QR code");
                barcodeLauncher.launch(options);
                break;

            case R.id.menu_quick_cash_checkout:
                // Counts the list that checkout will use, so an empty split selection does nothing
                // even when the full cart has items.
                int items = Model.getInstance().isInSplitMode() ? Model.getInstance().getSplitedPositions().size() : Model.getInstance().getPositions().size();
                if(items > 0) {

                    // The order goes to the kitchen display first, and only if a non-empty host is
                    // configured; the true flag differs from the plain print menu.
                    if(Model.getInstance().getSettings().getKitchenDisplayHost() != null && !Model.getInstance().getSettings().getKitchenDisplayHost().isEmpty())
                        Services.getInstance().printOrder(true);

                    Model.getInstance().quickCashCheckout(this);
                    // Only the Google Sheets setting queues a sync here, while onResume also
                    // checks the other two backends.
                    if (GoogleSheetsSyncSettings.getInstance().isSyncEnabled()) {
                        triggerSync();
                    }
                    // The call number is increased after checkout and only when call numbers are
                    // printed on invoices.
                    if (Model.getInstance().getSettings().isPrintCallNumberOnInvoice()) {
                        Model.getInstance().getSettings().increaseCallNumber();
                    }

                }
                break;

            case R.id.menu_checkout:
                items = Model.getInstance().isInSplitMode() ? Model.getInstance().getSplitedPositions().size() : Model.getInstance().getPositions().size();
                if(items > 0) {
                    startActivity(new Intent(getApplicationContext(), CheckoutActivity.class));
                }
                break;

            case R.id.menu_print_order:
                Services.getInstance().printOrder(false);
                break;

            case R.id.menu_change_pos:
                addFreePosition();
                break;

            case R.id.menu_sell_gift_card:
                addGiftCardPosition();
                break;

            case R.id.menu_delete_all:
                clearCart();
            break;

            case R.id.menu_checkout_account:
                checkoutAccount();
            break;
            case R.id.menu_help:
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://docs.example/help.html#cashier"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Monitoring.getInstance().logExceptionFile(e);
                }
                break;

            case R.id.menu_multiply_amount:
                multiplyAmounts();
            break;
        }

       return false;
    }

    /**
     * Used for products with the open-quantity attribute, where the amount must be typed for each
     * sale.
     */
    private void showQtyInputDialog(Product product) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.open_qty_dialog_title);

            // plain EditText for the quantity
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setHint(R.string.open_qty_dialog_hint);
            // add a little padding
            int pad = (int)(16 * getResources().getDisplayMetrics().density);
            input.setPadding(pad, pad, pad, pad);

            builder.setView(input);

        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            String text = input.getText().toString().trim();
            // Empty text, text that is not a number and zero are all ignored without a message.
            // For example, "0.5" adds a position of quantity 0.5, while "0" adds nothing.
            if (!text.isEmpty()) {
                try {
                    BigDecimal qty = new BigDecimal(text);
                    if (qty.compareTo(BigDecimal.ZERO) > 0) {
                        Model.getInstance().addNewInvoicePosition(
                                new InvoicePositionActive(
                                        product,
                                        qty,
                                        Model.getInstance().getSettings().isUSTaxMode()
                                )
                        );
                    }
                } catch (NumberFormatException ex) {
                    // swallow & ignore
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel,
                (dialog, which) -> dialog.cancel());

        AlertDialog dialog = builder.create();
        // pop the keyboard when showing
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    private void multiplyAmounts(){
        // Build content for the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.multiply_amount);

        // Add an input field in the dialog
        EditText input = new EditText(this);
        // Only digits are accepted and the field starts at "2" with the cursor at its end, so
        // Apply right away doubles the amounts.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText("2");
        input.setSelection(input.getText().length());

        int pad = (int)(16 * getResources().getDisplayMetrics().density);
        input.setPadding(pad, pad, pad, pad);
        builder.setView(input);

        builder.setPositiveButton("Apply", (d, which) -> {
            String val = input.getText().toString().trim();
            // An empty field closes the dialog without changing anything. Otherwise the whole
            // number goes to the Model, for example 3 to triple each amount.
            if(!val.isEmpty()) {
                int multiply = Integer.parseInt(val);
                Model.getInstance().multiplyAmounts(multiply);
            }
        });

        // "Cancel" button
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());

        builder.show(); // Show dialog
    }

    private void checkoutAccount() {
        // Opens the account checkout only when the list that checkout will use has items, the same
        // rule as the checkout menu.
        int items = Model.getInstance().isInSplitMode() ? Model.getInstance().getSplitedPositions().size() : Model.getInstance().getPositions().size();
        if(items > 0) {
            startActivity(new Intent(getApplicationContext(), AccountCheckoutActivity.class));
        }
    }

    private void clearCart() {
        // Always removes index 0 until the list is empty, so shifting indexes never skips an item.
        // Only the main positions list is cleared here.
        while(!Model.getInstance().getPositions().isEmpty()){
            Model.getInstance().deleteInvoicePosition(0);
        }
    }

    private void addGiftCardPosition() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        builder.setTitle(R.string.gift_card);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.gift_card_position_dialog, null);

        final EditText couponCode = (EditText) layout.findViewById(R.id.coupon_code);
        Button genButton = (Button) layout.findViewById(R.id.generate);
        final EditText price = (EditText) layout.findViewById(R.id.value);

        genButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A random UUID string starts with eight hex digits, a dash and four hex digits,
                // so these 13 characters give a code like "1a2b3c4d-5e6f".
                couponCode.setText(UUID.randomUUID().toString().substring(0,13));
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               // Whatever is typed becomes the product id, with no check for blanks. A price that
               // is not a number throws, the error is logged and no position is added.
               try{
                   Product product = new Product();
                   product.setId(couponCode.getText().toString());
                   product.setTitle(getResources().getString(R.string.gift_card));
                   product.setPrice(new BigDecimal(price.getText().toString()));
                   // The gift-card attribute marks this product as a card sale, unlike a normal
                   // catalog item.
                   product.setAttribute(Product.ATTR_GIFTCARD_PRODUCT);
                   InvoicePositionActive invoicePositionActive = new InvoicePositionActive(product, BigDecimal.ONE, Model.getInstance().getSettings().isUSTaxMode());
                   Model.getInstance().addNewVariableInvoicePosition(invoicePositionActive);
               }catch (Exception e){
                   Monitoring.getInstance().logExceptionFile(e);
               }

            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });

        builder.setView(layout);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void addFreePosition() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        builder.setTitle(R.string.add_free_position);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.custom_position_dialog, null);

        // The title field shares the coupon_code view id used in the gift-card layout.
        final EditText positionTitle = (EditText) layout.findViewById(R.id.coupon_code);

        final Spinner positionTax = (Spinner) layout.findViewById(R.id.position_tax);

        final ArrayList<Tax> taxes = Model.getInstance().getTaxes();

        List<String> taxList = new ArrayList<String>();
        // taxList is built in the same order as taxes, so a spinner position maps straight back to
        // its Tax object below.
        for(Tax t : taxes){
            taxList.add(t.getName());
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(  this, android.R.layout.simple_spinner_item, taxList);
        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        positionTax.setAdapter(dataAdapter);

        final EditText positionPrice = (EditText) layout.findViewById(R.id.position_price);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                try{
                    Product product = new Product();
                    // Every free position uses the shared custom product id, and the title, tax
                    // and price come from the dialog.
                    product.setId(Product.CUSTOM_PRODUCT_ID);
                    // With no taxes the spinner has no selection, so get receives -1 and throws.
                    // The catch then logs it and no position is added, as it does for a price that
                    // is not a number.
                    Tax tax = taxes.get(positionTax.getSelectedItemPosition());
                    product.setTax(tax);
                    product.setTitle(positionTitle.getText().toString());
                    product.setPrice(new BigDecimal(positionPrice.getText().toString()));
                    InvoicePositionActive invoicePositionActive = new InvoicePositionActive(product, BigDecimal.ONE, Model.getInstance().getSettings().isUSTaxMode());
                    Model.getInstance().addNewVariableInvoicePosition(invoicePositionActive);
                }catch (Exception e){
                    Monitoring.getInstance().logExceptionFile(e);
                }

            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });

        builder.setView(layout);

        AlertDialog dialog = builder.create();
        dialog.show();// show alert
    }

    private void addProduct(Product product) {
        // Open-quantity products leave early, before the amount buffer is cleared, so a typed
        // amount stays for the next product.
        if (product.hasAttribute(Product.ATTR_OPEN_QTY_PRODUCT)) {
            // show the dialog and let the user enter the quantity
            showQtyInputDialog(product);
            return;
        }

        String amount = Model.getInstance().getWorkingCmd().toString().trim();

        // A typed amount sets the quantity. For example, "3" adds three units, while text that
        // BigDecimal cannot parse falls back to one.
        if(!amount.isEmpty()){
            BigDecimal qty = BigDecimal.ONE;
            try {
                qty = new BigDecimal(amount);

            }catch (Exception e){
            }
            InvoicePositionActive invoicePositionActive = new InvoicePositionActive(product, qty, Model.getInstance().getSettings().isUSTaxMode());
            Model.getInstance().addNewInvoicePosition(invoicePositionActive);
        }else{
            InvoicePositionActive invoicePositionActive = new InvoicePositionActive(product, new BigDecimal("1"), Model.getInstance().getSettings().isUSTaxMode());
            Model.getInstance().addNewInvoicePosition(invoicePositionActive);
        }
        // after adding reset number
        Model.getInstance().getWorkingCmd().delete(0, Model.getInstance().getWorkingCmd().length());
    }

    private void showProductNotFoundDialog(){
        // Both title and message use the same string, and the only button closes the dialog.
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom))
                .setTitle(R.string.product_not_found)
                .setMessage(R.string.product_not_found)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    private class SyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // Only one backend runs per pass, checked in this order: Google Sheets first, then the
            // HTTP server, then WooCommerce.
            if(GoogleSheetsSyncSettings.getInstance().isSyncEnabled()){
                List<Invoice> invoices = Model.getInstance().getInvoicesOutOfSync();
                InvoiceSync.syncGoogleSpreadsheet(CashierActivity.this, false, invoices);
            }else if(SyncSettings.getInstance().isSendSync()){
                // The device's ANDROID_ID identifies which device the invoices came from.
                String deviceID = android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                List<Invoice> invoices = Model.getInstance().getInvoicesOutOfSync();
                // Invoices are sent, stock is pulled, then documents are uploaded. An IOException
                // at any step skips the rest and is only logged.
                try {

                    HTTPServerSync.syncInvoices(invoices, deviceID);
                    HTTPServerSync.receiveStock();
                    HTTPServerSync.uploadInvoiceDocuments(invoices);

                } catch (IOException e) {
                    Monitoring.getInstance().logExceptionFile(e);
                }
            }else if(WooCommerceSyncSettings.getInstance().isWoocommerceEnabled()){
                List<Invoice> invoices = Model.getInstance().getInvoicesOutOfSync();
                WooCommerceIntegration.syncInvoices(invoices);
                // The product list is reloaded after the invoices are pushed.
                WooCommerceIntegration.loadProducts();
            }
            return null;
        }
    }

    /**
     * The center pager page, showing the main shop panel layout.
     */
    public static class CenterSlidePageFragment extends Fragment {
        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
        }

        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            ViewGroup rootView = (ViewGroup) inflater.inflate(
                    R.layout.shop_panel_layout_center, container, false);
            return rootView;
        }
    }

    /**
     * The second pager page, showing the right-hand table panel layout.
     */
    public static class TableSlidePageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            ViewGroup rootView = (ViewGroup) inflater.inflate(
                    R.layout.shop_panel_layout_right, container, false);

            return rootView;
        }
    }

    private static class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Each of the two pages is created once per adapter, and getItem hands back these same
         * instances.
         */
        final CenterSlidePageFragment center =
                new CenterSlidePageFragment();
        final TableSlidePageFragment right =
                new TableSlidePageFragment();

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void startUpdate(ViewGroup container){
            super.startUpdate(container);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return center;
                case 1:
                    return right;

                // getCount is 2, so the pager asks only for positions 0 and 1 and this branch is
                // never reached from the pager.
                default:
                    return new CenterSlidePageFragment();
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

    }
}
