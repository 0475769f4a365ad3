/*
 * Shows the product catalog as a card list that a category chip and a search query narrow, and
 * offers actions on single products and on the whole catalog. Every list change goes through
 * applyFilters, which rebuilds the adapter from the products held by the Model singleton,
 * combining the query passed in with the selectedCategory field that the chip listeners set.
 * Tapping a card opens a dialog for sharing, deleting, editing, viewing, drawing a QR label or
 * adding to the cart. Menu actions export and import semicolon-separated CSV on AsyncTasks kept in
 * the task field, rename or delete categories, and render a PDF catalog. After category edits the
 * chips are rebuilt before the list is refiltered, and after an import the model reloads its
 * products first.
 */
package at.garlavia.tshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.model.Discount;
import at.garlavia.tshop.model.InvoicePositionActive;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.Tax;
import at.garlavia.tshop.persist.ProductDataSource;
import at.garlavia.tshop.utils.AsyncHelper;
import at.garlavia.tshop.utils.CachedBitmapLoader;
import at.garlavia.tshop.utils.RequestActivityPermission;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipDrawable;
import com.google.android.material.chip.ChipGroup;
import com.google.zxing.BarcodeFormat;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

import crl.android.pdfwriter.PDFWriter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Displays list of products
 */
public class ProductsActivity extends AppCompatActivity {

    /**
     * Tags the file chooser request started by importCSV, so onActivityResult starts an import
     * only for that result and ignores any other request code.
     */
    private static final int CHOOSE_FILE_REQUEST_CODE = 1132932131;
    /**
     * Assigned in onCreate only after the chips are built; applyFilters sets its adapter, so
     * applyFilters must not run before this field is set.
     */
    private RecyclerView productsRecyclerView;
    private ChipGroup filterChipGroup;
    private boolean refresh = true;
    /**
     * Category the list is narrowed to; the literal "All" turns the category test in applyFilters
     * off. A checked chip sets it, and every rebuild of the chips resets it to "All".
     */
    private String selectedCategory = "All"; // Default to "All"
    /**
     * Holds the latest export or import task so onStop can cancel it. Until a menu action or a
     * file result replaces it, it holds an ExportCSV instance that has not been executed.
     */
    AsyncTask<String, Void, Void> task = new ExportCSV();

    /**
     * Rebuilds the chip row from scratch; the old chips are removed first, so repeated calls after
     * category edits do not stack duplicate chips.
     */
    private void setupFilterChips() {
        filterChipGroup.removeAllViews();
        // Create a TreeSet to automatically sort categories and avoid duplicates
        Set<String> uniqueCategories = new TreeSet<>();
        // Products with a null or empty category add no chip and can be reached only through the
        // All chip. Example: the categories Tea, Cake and Tea give the chips All, Cake and Tea.
        for (Product product : Model.getInstance().getProducts()) {
            if (product.getCategory() != null && !product.getCategory().isEmpty()) {
                uniqueCategories.add(product.getCategory());
            }
        }

        // Add "All" chip first and select it by default
        addChip("All", true);
        // Set directly because checking the All chip in addChip does not call the chip listener.
        selectedCategory = "All";

        // Add a chip for each unique category
        for (String category : uniqueCategories) {
            addChip(category, false);
        }
    }

    /**
     * Creates one checkable filter chip and appends it to the group. The listener reacts only when
     * a chip becomes checked and ignores unchecking, so selectedCategory keeps the name of the
     * chip checked last.
     */
    private void addChip(String categoryName, boolean isChecked) {
        Chip chip = new Chip(this);
        chip.setText(categoryName);
        chip.setCheckable(true);
        chip.setClickable(true);
        ChipDrawable drawable = ChipDrawable.createFromAttributes(this, null, 0, R.style.Widget_MaterialComponents_Chip_Filter);
        chip.setChipDrawable(drawable);
        // The checked state is set before the listener is attached, so the initial check of All
        // does not trigger applyFilters.
        chip.setChecked(isChecked);
        chip.setOnCheckedChangeListener((buttonView, checked) -> {
            if (checked) {
                selectedCategory = categoryName;
                // A chip selection refilters with an empty query, so text still shown in the
                // search view is not applied until that text changes again.
                applyFilters(""); // Reapply filter when a chip is selected
            }
        });
        filterChipGroup.addView(chip);
    }

    /**
     * Builds the screen in a fixed order. The chip group must be found before setupFilterChips
     * runs, and the recycler view before the first applyFilters, because that call sets its
     * adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Utils.setTitle(this);

        filterChipGroup = findViewById(R.id.filterChipGroup);
        setupFilterChips(); // This will also select the "All" chip

        SearchView searchView = findViewById(R.id.searchView);
        // Both submitting and every text change refilter at once. Returning true marks the query
        // as handled by the listener.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {                
                applyFilters(query);
                return true;
            }
            @Override
            public boolean onQueryTextChange(String newText) {                
                applyFilters(newText);
                return true;
            }
        });        

        // Storage permission is requested here only on Android 12 (API level S) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            RequestActivityPermission.verifyStoragePermissions(this);
        }

        productsRecyclerView = findViewById(R.id.productsRecyclerView);
        productsRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // First fill of the list, with no query and the All category.
        applyFilters("");

        Intent intent = getIntent();
        // When a search intent launched the activity, its query replaces the unfiltered list built
        // just before.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            applyFilters(query);
        }

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Binding the searchable info lets searches come back to this activity as ACTION_SEARCH
        // intents, which onCreate and onNewIntent turn into filter calls.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);

        // The add button opens the editor without a productid extra, unlike changeProduct, which
        // passes one.
        View fab = findViewById(R.id.addProductFab);
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent callIntent = new Intent(getApplicationContext(), EditProductActivity.class);
                startActivity(callIntent);
            }
        });
    }

    /**
     * Lists the six product actions. The index the dialog passes back picks the handler, so the
     * order of the options must match the case labels. Example: tapping the fourth entry gives i =
     * 3 and opens showProduct.
     */
    private void showProductOptionsDialog(Product product) {
        CharSequence[] options = new CharSequence[]{
                getResources().getString(R.string.promote_product),
                getResources().getString(R.string.delete_product),
                getResources().getString(R.string.change_product),
                getResources().getString(R.string.show_product),
                getResources().getString(R.string.barcode_image),
                getString(R.string.add_to_cart)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        builder.setTitle(product.getTitle());
        builder.setItems(options, (dialogInterface, i) -> {
            switch (i) {
                case 0:
                    promoteProduct(product);
                    break;
                case 1:
                    deleteProduct(product);
                    break;
                case 2:
                    changeProduct(product);
                    break;
                case 3:
                    showProduct(product);
                    break;
                case 4:
                    createBarcode(product);
                    break;
                case 5:
                    addProductToCart(product);
                    break;
            }
        });
        builder.create().show();
    }

    /**
     * Adds one unit of the product as a new invoice position, using the US tax mode from the
     * settings at this moment, and confirms with a short toast without leaving this screen.
     */
    private void addProductToCart(Product product) {
        InvoicePositionActive pos = new InvoicePositionActive(
                product, new BigDecimal("1"), Model.getInstance().getSettings().isUSTaxMode());
        Model.getInstance().addNewInvoicePosition(pos);
        Toast.makeText(this, getResources().getText(R.string.ok), Toast.LENGTH_SHORT).show();
    }

    /**
     * Receives search intents while the activity is already running and refilters in place. The
     * intent is not passed to setIntent, so getIntent still returns the launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            applyFilters(query);
        }
    }

    /**
     * Rebuilds the visible list from all products in the Model, keeping those that match both the
     * query and selectedCategory. A new adapter is installed on every call instead of the old one
     * being updated.
     */
    private void applyFilters(String query) {
        List<Product> filteredProducts = new ArrayList<>();
        for (Product product : Model.getInstance().getProducts()) {
            // The query is lowercased before the contains test on searchString, and an empty query
            // keeps every product. Example: "Tea" becomes "tea" and keeps a product whose
            // searchString contains "green tea".
            boolean matchesSearch = query.isEmpty() || product.searchString().contains(query.toLowerCase());
            // Under "All" no category test applies. Otherwise the product category must equal the
            // chip text exactly, so products without a category appear only under All.
            boolean matchesCategory = selectedCategory.equals("All") || selectedCategory.equals(product.getCategory());

            if (matchesSearch && matchesCategory) {
                filteredProducts.add(product);
            }
        }

        // Passed to the adapter with the filtered list; it compares products by their category
        // text.
        Comparator<Product> productComparator = (p1, p2) -> p1.getCategory().compareTo(p2.getCategory());

        // Card taps come back to showProductOptionsDialog, the single entry point for the product
        // actions.
        ProductCardAdapter adapter = new ProductCardAdapter(this, productComparator, filteredProducts,
                new ProductCardAdapter.OnProductClickListener() {
                    @Override
                    public void onProductClick(Product product) {
                        showProductOptionsDialog(product);
                    }
                });
        productsRecyclerView.setAdapter(adapter);
    }

    /**
     * Shares the product image from app-private storage, with the description as text, through a
     * chooser. Nothing happens when the product or its image name is null, and any failure is
     * logged, not shown.
     */
    private void promoteProduct(Product product) {
        try {
            if (product != null && product.getImageFileName() != null) {
                File directory = getFilesDir();
                File imageFile = new File(directory, product.getImageFileName());
                // The image name is resolved under getFilesDir. A name whose canonical path lies
                // outside that directory, such as ../x.png, makes the method return without
                // sharing.
                if (!isInsideDirectory(directory, imageFile)) {
                    return;
                }

                StringBuilder sb = new StringBuilder();
                sb.append("\n");
                sb.append(product.getDescr());
                sb.append("\n");

                // An image name that starts with http, ignoring case and surrounding spaces, is
                // also appended to the text, so the recipient receives that address too.
                if (product.getImageFileName().toLowerCase().trim().startsWith("http")) {
                    sb.append(product.getImageFileName());
                }

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_SUBJECT, product.getTitle());
                intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
                // The grant flags travel with the intent so the receiving app can open the content
                // URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // The file is exposed as a content URI under this fixed authority string, which
                // must match the provider declared for the app.
                Uri photoURI = GenericFileProvider.getUriForFile(this, "at.garlavia.tshop.fileprovider", imageFile);

                String mimeType = "image/png";
                String extension = MimeTypeMap.getFileExtensionFromUrl(photoURI.toString());
                if (extension != null) {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                }
                intent.setDataAndType(photoURI, "image/png");

                // The same URI also goes in EXTRA_STREAM, the extra that ACTION_SEND receivers
                // read for attached content.
                intent.putExtra(Intent.EXTRA_STREAM, photoURI);
                startActivity(Intent.createChooser(intent,
                        getResources().getText(R.string.promote_product)));
            }
        } catch (Exception e) {
            Monitoring.getInstance().logExceptionFile(e);
        }
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links, and adds a trailing
     * separator to the base so that a sibling directory does not pass. Example: the base /a/files
     * becomes /a/files/, so /a/files2/x.png fails the prefix test. Throws IOException when a path
     * cannot be made canonical.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String base = directory.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Draws a label with a QR code of the product id next to the title, category and price. It
     * saves the label as a PNG named after the title in the configured files directory, then asks
     * a viewer app to open it.
     */
    protected void createBarcode(Product product) {
        try {
            // The bitmap is 600 by 200 pixels and the canvas is scaled by 2, so the drawing below
            // works in a 300 by 100 space. The border from 1,1 to 298,98 and the 100 by 100 code
            // both fit inside it.
            Bitmap canvasBitmap = Bitmap.createBitmap(600, 200, Bitmap.Config.RGB_565);
            Paint paint = new Paint();
            TextPaint tp = new TextPaint();
            tp.setColor(Color.BLACK);
            tp.setTextSize(14);
            tp.setFakeBoldText(true);
            paint.setColor(Color.WHITE);
            Canvas canvas = new Canvas(canvasBitmap);
            canvas.scale(2.0f, 2.0f);
            // The white fill takes the bitmap's pixel size in scaled units, so it covers the whole
            // bitmap with room to spare.
            canvas.drawRect(0.0f, 0.0f, canvasBitmap.getWidth(), canvasBitmap.getHeight(), paint);

            // The code takes up the left 100 by 100 square; all other text except the id starts at
            // x = 100, to the right of it.
            Bitmap code = Utils.generateQRCode(product.getId(), BarcodeFormat.QR_CODE, 100, 100);
            paint.setColor(Color.BLACK);
            canvas.drawBitmap(code, 0, 0, paint);
            Paint myPaint = new Paint(Color.BLACK);
            myPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(1, 1, 298, 98, myPaint);
            tp.setFakeBoldText(false);
            tp.setTextSize(8);
            // The id goes in small type at the foot of the code square. Title, category and price
            // follow at baselines 28, 45 and 65, with the price in the largest size.
            canvas.drawText(product.getId(), 18, 90, tp);
            tp.setTextSize(14);
            canvas.drawText(product.getTitle(), 100, 28, tp);
            canvas.drawText(product.getCategory(), 100, 45, tp);
            tp.setTextSize(18);
            canvas.drawText(
                    product.getPrice().toString() + " " + Model.getInstance().getSettings().getCurrencySymbol(),
                    100, 65, tp);

            // When no directory is set the user gets a warning toast and no file is written.
            File path = new File(Model.getInstance().getSettings().getFileslocation());
            if (!path.isDirectory()) {
                Toast
                        .makeText(getBaseContext(),
                                getBaseContext().getResources()
                                        .getText(R.string.set_file_storage_directory_warning),
                                Toast.LENGTH_LONG)
                        .show();
                return;
            } else {
                // The title becomes the file name. A title with separators or .. that leads out of
                // the directory is refused with an IOException, which the outer catch logs.
                File outFile = new File(path, product.getTitle() + ".png");
                if (!isInsideDirectory(path, outFile)) {
                    throw new IOException("File name outside of directory: " + outFile.getPath());
                }
                FileOutputStream out = new FileOutputStream(outFile);
                // PNG is lossless, so the quality value 100 has no effect on the output.
                canvasBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();

                // A failure to open a viewer is logged on its own, and the PNG just written stays
                // in place.
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Uri furi = GenericFileProvider.getUriForFile(this, "at.garlavia.tshop.fileprovider", outFile);
                    intent.setDataAndType(furi, "image/png");
                    startActivity(intent);
                } catch (Exception e) {
                    Monitoring.getInstance().logExceptionFile(e);
                }
            }
        } catch (Exception ex) {
            Monitoring.getInstance().logExceptionFile(ex);
        }
    }

    /**
     * Asks for confirmation. Only OK deletes the product by id through the Model and refilters
     * with an empty query; the chip row is left as it is.
     */
    protected void deleteProduct(final Product product) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.AlertDialogCustom))
                .setTitle(getResources().getString(R.string.delete_product))
                .setMessage(getResources().getString(R.string.delete_product))
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String productId = product.getId();
                        Model.getInstance().deleteProduct(productId);
                        refresh = true;
                        applyFilters("");
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), null);
        alertDialogBuilder.show();                
    }

    /**
     * Opens the editor for this product by passing its id as the productid extra. When this
     * activity comes back to the front, onResume rebuilds the list.
     */
    protected void changeProduct(final Product product) {
        String productId = product.getId();
        Intent productsIntent = new Intent(ProductsActivity.this, EditProductActivity.class);
        productsIntent.putExtra("productid", productId);
        refresh = true;
        startActivity(productsIntent);        
    }

    /**
     * Opens ShowProductActivity with the productid extra; a null product or a null id does
     * nothing.
     */
    protected void showProduct(final Product product) {
        if (product != null && product.getId() != null) {
            String productId = product.getId();
            Intent productsIntent = new Intent(ProductsActivity.this, ShowProductActivity.class);
            productsIntent.putExtra("productid", productId);
            startActivity(productsIntent);            
        }
    }

    /**
     * Import is available only when the pro setting is on. The chooser asks for an openable CSV
     * document, and its result comes back to onActivityResult under CHOOSE_FILE_REQUEST_CODE.
     * Without pro the in-app store screen opens instead.
     */
    protected void importCSV() {
        if (Model.getInstance().getSettings().isProVersion()) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/csv");
            startActivityForResult(Intent.createChooser(intent, "File"), CHOOSE_FILE_REQUEST_CODE);
        } else {
            Intent callIntent = new Intent(getApplicationContext(), InAppStoreActivity.class);
            startActivity(callIntent);
        }
    }

    /**
     * After confirmation, removes every product through the Model, rebuilds the chips from the
     * products that remain, and refilters.
     */
    protected void deleteAll() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom))
                .setTitle(getResources().getString(R.string.delete_all))
                .setMessage(getResources().getString(R.string.confirm_delete_all))
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Model.getInstance().deleteAllProducts();
                        setupFilterChips();
                        applyFilters("");
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), null);
        alertDialogBuilder.show();        
    }

    /**
     * Refiltering on each return to the front picks up products added or changed in the editor.
     * selectedCategory still applies, but the query is empty, so text in the search view is not
     * used.
     */
    @Override
    protected void onResume() {        
        applyFilters("");        
        super.onResume();
    }

    /**
     * Cancels whatever task the field holds each time the activity stops. Neither background
     * method checks isCancelled, so a running import continues, but its onPostExecute is skipped
     * and the model does not reload.
     */
    @Override
    protected void onStop() {
        task.cancel(true);
        super.onStop();
    };

    /**
     * Inflates the menu and asks every item to show as an action when there is room, overriding
     * the display settings in the menu resource.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_products, menu);

        // Force Show Icons
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handling runs in a Runnable passed to runOnUiThread, which runs it at once when called on
     * the UI thread. Returning false tells the framework the item was not consumed here.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        runOnUiThread(new Runnable() {
            public void run() {
                switch (item.getItemId()) {
                case R.id.menu_help:
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        // Opens the help page in a browser; when no app handles the view intent
                        // the exception is caught and nothing is shown.
                        browserIntent.setData(Uri.parse("https://docs.example/help.html#create_product"));
                        startActivity(browserIntent);
                    } catch (android.content.ActivityNotFoundException anfe) {
                    }
                    break;
                case R.id.menu_import_csv:
                    importCSV();
                    break;

                case R.id.menu_share:
                    // Export needs a files location. A null or blank setting shows the storage
                    // warning instead, and a started export replaces the task that onStop cancels.
                    String fileslocation = Model.getInstance().getSettings().getFileslocation();
                    if (fileslocation != null && !fileslocation.trim().equals("")) {
                        task = new ExportCSV().execute(fileslocation);
                    } else {
                        Toast
                                .makeText(ProductsActivity.this,
                                        getResources().getText(R.string.set_file_storage_directory_warning),
                                        Toast.LENGTH_LONG)
                                .show();
                    }

                    break;
                case R.id.menu_delete_category:
                    deleteCategory();
                    break;
                case R.id.menu_rename_category:
                    renameCategory();
                    break;
                case R.id.menu_delete_all:
                    deleteAll();
                    break;
                case R.id.menu_add_product:
                    Intent callIntent = new Intent(getApplicationContext(), EditProductActivity.class);
                    startActivity(callIntent);
                    break;
                case R.id.menu_catalog_pdf:
                    // Building the PDF loads images and writes a file; the work is passed to
                    // AsyncHelper.runAsync and does not run inside this runnable.
                    AsyncHelper.runAsync(() -> {
                        generateProductCatalogAsPdf();
                    });
                    break;
                // The up arrow starts StartActivity explicitly; it does not finish this screen.
                case android.R.id.home:
                    try {
                        Context context = getApplicationContext();
                        Intent intent = new Intent(context, StartActivity.class);
                        startActivity(intent);
                    } catch (android.content.ActivityNotFoundException anfe) {
                    }
                    break;
                }
            }
        });
        return false;
    }

    private static final float PAGE_WIDTH = 595.0f; // A4 width in points
    private static final float PAGE_HEIGHT = 842.0f; // A4 height in points
    /**
     * Only the starting height uses MARGIN; all text is placed at a literal x of 40.
     */
    private static final float MARGIN = 40.0f;

    /**
     * Lays out a one-column catalog from the top of the page downward, tracking the baseline in
     * currentY, which falls because PDF coordinates grow upward from the page bottom. The result
     * goes to a temp file in the cache directory and opens in a PDF viewer.
     */
    private void generateProductCatalogAsPdf() {
        /* Make Document */
        int currentY = (int) (PAGE_HEIGHT - MARGIN);
        // The page size is cast to 595 by 842 points, and currentY starts at 842 - 40 = 802.
        PDFWriter pdfWriter = new PDFWriter((int) PAGE_WIDTH, (int) PAGE_HEIGHT);

        DateFormat df = Model.getInstance().getSettings().getDateTimeFormatter();

        // The shop name and the current date and time, in the settings' format, head the first
        // page only when a name is set. They take 60 points, so the next line sits at 742.
        String head = Model.getInstance().getSettings().getShopName();
        if (head != null) {
            pdfWriter.addText(40, currentY, 24, head);
            currentY -= 20;
            pdfWriter.addText(40, currentY, 12, df.format((new Date())));
            currentY -= 40;
        }

        String headNotice = Model.getInstance().getSettings().getShopText();
        if (headNotice != null) {
            // The shop text is printed one line per newline, 20 points apart, with no wrapping.
            for (String line : headNotice.split("\n")) {
                pdfWriter.addText(40, currentY, 12, line);
                currentY -= 20;
            }
        }
        // Outside the pro version a fixed notice line goes under the header.
        if (!Model.getInstance().getSettings().isProVersion()) {
            pdfWriter.addText(40, currentY, 12, "Generated with TabShop free version. www.pos.example");
            currentY -= 40;
        }

        // An extra 40 points separate the header block from the first product.
        currentY -= 40;

        // Products come grouped by category, in the key order of the returned Dictionary; nothing
        // is sorted here.
        Dictionary<String, ArrayList<Product>> productsMap = Model.getInstance().getAllProductsByCategory();
        for (Enumeration<String> k = productsMap.keys(); k.hasMoreElements();) {
            String category = k.nextElement();
            ArrayList<Product> catProducts = productsMap.get(category);

            if (catProducts != null)
                for (Product product : catProducts) {
                    if (product == null)
                        continue;
                    try {
                        // Add new page if more than threshold for product is needed
                        if (currentY - 230 < 50) {
                            pdfWriter.newPage();
                            currentY = (int) (PAGE_HEIGHT - MARGIN);
                        }

                        // A missing category prints "/", so each block keeps its first line.
                        if (product.getCategory() != null)
                            pdfWriter.addText(40, currentY, 10, product.getCategory());
                        else
                            pdfWriter.addText(40, currentY, 10, "/");
                        currentY -= 20;

                        // A null title or description is skipped without leaving a gap.
                        if (product.getTitle() != null) {
                            pdfWriter.addText(40, currentY, 16, product.getTitle());
                            currentY -= 20;
                        }

                        if (product.getDescr() != null) {
                            pdfWriter.addText(40, currentY, 12, product.getDescr());
                            currentY -= 20;
                        }
                        // The price prints in its toString form followed by the currency symbol
                        // from the settings.
                        pdfWriter.addText(40, currentY, 12,
                                product.getPrice().toString() + " " + Model.getInstance().getSettings().getCurrencySymbol());
                        currentY -= 20;

                        // An image is placed at currentY - 150 with a size of 150 by 150, and the
                        // next block starts 170 points lower.
                        String imageFileName = product.getImageFileName();
                        if (imageFileName != null && !imageFileName.isEmpty()) {
                            Bitmap bitmap = CachedBitmapLoader.loadBitmap(ProductsActivity.this, imageFileName);
                            pdfWriter.addImage(40, currentY - 150, 150, 150, bitmap);
                            currentY -= 150 + 20;
                        }
                    } catch (Exception e) {
                        Monitoring.getInstance().logExceptionFile(e);
                    }
                }

        }

        /* Open PDF */
        try {
            File outputDir = this.getCacheDir(); // context being the Activity pointer
            String prefix = "products.";
            String extension = ".pdf";

            // Each run creates a new temp file in the cache directory, named products., then
            // generated digits, then .pdf.
            File pdfFile = File.createTempFile(prefix, extension, outputDir);
            FileOutputStream fos = new FileOutputStream(pdfFile);
            String data = pdfWriter.asString();
            // PDFWriter returns the document as a String. ISO-8859-1 turns each char up to 255
            // into exactly one byte, so those chars come out as the same byte values.
            fos.write(data.getBytes(StandardCharsets.ISO_8859_1));
            fos.close();

            // The cache file is shared through the provider whose authority is the package name
            // plus .fileprovider, with read permission only.
            Uri photoURI = FileProvider.getUriForFile(this,
                    this.getApplicationContext().getPackageName() + ".fileprovider",
                    pdfFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(photoURI, "application/pdf");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // When no installed app handles PDFs the file is still written, but nothing opens and
            // no message is shown.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        } catch (Exception e) {
            Monitoring.getInstance().logExceptionFile(e);
        }
    }

    /**
     * Shows a dialog whose spinner lists all categories from the Model, with the first entry
     * preselected, and deletes the chosen category on confirmation.
     */
    private void deleteCategory() {
        View mView = getLayoutInflater().inflate(R.layout.delete_category_dialog, null);
        if (mView != null) {
            Spinner spinner = (Spinner) mView.findViewById(R.id.old_category);
            if (spinner != null) {
                spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,
                        Model.getInstance().getAllCategories()));
                if (!spinner.getAdapter().isEmpty())
                    spinner.setSelection(0);
            }
    
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom))
                    .setView(mView)
                    .setTitle(getResources().getString(R.string.delete_category))
                    .setPositiveButton(getResources().getString(R.string.delete_category), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The spinner is looked up again at click time, so the choice made
                            // while the dialog was open is read.
                            Spinner s = (Spinner) mView.findViewById(R.id.old_category);
                            // Without any category the spinner has nothing selected.
                            if (s != null && s.getSelectedItem() != null) {
                                String old = s.getSelectedItem().toString();
                                Model.getInstance().deleteCategory(old);
                                // The rebuilt chips check "All", so the list shows all products
                                // again, not the category that may just have gone.
                                setupFilterChips();
                                applyFilters("");
                            }
                        }
                    }).setNegativeButton(getResources().getString(R.string.cancel), null);
            alertDialogBuilder.show();
        }        
    }

    /**
     * Follows the same dialog pattern as deleteCategory, with an extra text field for the new
     * name. OK renames through the Model, then rebuilds the chips, which resets the selection to
     * All, and refilters.
     */
    private void renameCategory() {
        View mView = getLayoutInflater().inflate(R.layout.rename_category_dialog, null);
        if (mView != null) {
            Spinner spinner = (Spinner) mView.findViewById(R.id.old_category);
            if (spinner != null) {
                spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,
                        Model.getInstance().getAllCategories()));
                if (!spinner.getAdapter().isEmpty())
                    spinner.setSelection(0);
            }

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom))
                    .setView(mView)
                    .setTitle(getResources().getString(R.string.rename_category))
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Spinner s = (Spinner) mView.findViewById(R.id.old_category);
                            TextView t = (TextView) mView.findViewById(R.id.new_category);
                            if (s != null && t != null && s.getSelectedItem() != null) {
                                String old = s.getSelectedItem().toString();
                                // The new name is used as typed, with no trimming, and an empty
                                // field is passed on as well.
                                String newCategory = t.getText().toString();
                                Model.getInstance().renameCategory(old, newCategory);
                                setupFilterChips();
                                applyFilters("");
                            }
                        }
                    }).setNegativeButton(getResources().getString(R.string.cancel), null);
            alertDialogBuilder.show();
        }        
    }

    /**
     * Only a successful result for the import request starts ImportCSV with the chosen document
     * URI. The new task replaces the one held in task.
     */
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (reqCode == CHOOSE_FILE_REQUEST_CODE) {
                Uri uri = data.getData();
                task = new ImportCSV(uri).execute();
            }
        }
    }

    /**
     * Writes every product to products.csv in the directory passed as the first argument, then
     * offers the file to another app. The file starts with a UTF-8 byte order mark and a sep=;
     * line, and ImportCSV strips and reads both.
     */
    private class ExportCSV extends AsyncTask<String, Void, Void> {
        private ProductDataSource db;

        @Override
        protected void onPreExecute() {
            this.db = Model.getInstance().getProductDatabase();
        }

        @Override
        protected Void doInBackground(String... args) {
            Collection<Product> items = Model.getInstance().getProducts();
            try {
                // An existing products.csv is overwritten: createNewFile does nothing when the
                // file exists, and the stream truncates it.
                File f = new File(args[0], "products.csv");
                f.createNewFile();
                FileOutputStream fileOutputStream = new FileOutputStream(f);
                // The UTF-8 byte order mark is written as raw bytes before the writer is opened.
                fileOutputStream.write(0xEF);
                fileOutputStream.write(0xBB);
                fileOutputStream.write(0xBF);
                // The writer uses the platform default charset, which is UTF-8 on Android and so
                // matches the mark above.
                OutputStreamWriter fw = new OutputStreamWriter(fileOutputStream);
                fw.write("sep=;\n");
                // Only a field holding a ';', a quote or a line break is quoted (writeNext with
                // false), so ImportCSV, which reads '"' as the quote character, gets it back whole.
                CSVWriter csvWrite = new CSVWriter(fw, ';', CSVWriter.DEFAULT_QUOTE_CHARACTER);
                // The header names the 11 columns in the order the loop fills them, and ImportCSV
                // reads them by index 0 to 10.
                csvWrite.writeNext("id#title#description#price#costprice#taxid#stockqty#discountid#category#attributes#image".split("#"), false);
                for (Product item : items) {
                    String[] line = new String[11];
                    line[0] = item.getId();
                    line[1] = item.getTitle();
                    line[2] = item.getDescr();
                    line[3] = item.getPrice().toString();
                    line[4] = item.getCost_price().toString();
                    // Tax and discount are stored by numeric id only; the import maps them back
                    // through its id dictionaries.
                    line[5] = Long.toString(item.getTax().getId());
                    line[6] = item.getStockQty().toString();
                    line[7] = Long.toString(item.getDiscount().getId());
                    line[8] = item.getCategory();
                    // Attributes are written as a binary digit string, for example 5 becomes
                    // "101", and the import parses them with radix 2.
                    line[9] = Integer.toBinaryString(item.getAttribute());
                    line[10] = item.getImageFileName();
                    csvWrite.writeNext(line, false);
                }
                csvWrite.close();
                fw.close();

                try {
                    // Share
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Uri photoURI = GenericFileProvider.getUriForFile(ProductsActivity.this, "at.garlavia.tshop.fileprovider", f);
                    String mimeType = "text/csv";
                    intent.setDataAndType(photoURI, mimeType);

                    intent.putExtra(Intent.EXTRA_STREAM, photoURI);
                    startActivity(intent);
                } catch (Exception ex) {
                }
            } catch (IOException e) {
                Monitoring.getInstance().logExceptionFile(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);            
        }
    }

    /**
     * Reads a CSV document the user picked, builds a Product for each valid row, and replaces the
     * stored products that have the same ids in two bulk steps. Rows go into deleteSet and
     * storeSet during the read, so nothing is written until the whole file has been parsed.
     */
    private class ImportCSV extends AsyncTask<String, Void, Void> {
        private ProductDataSource db;
        private ProgressDialog progressDialog;
        private final Uri uri;

        private HashMap<String, Product> products;

        private final List<Product> deleteSet = new ArrayList<Product>();
        private final List<Product> storeSet = new ArrayList<Product>();

        private Handler myHandler;

        private ImportCSV(Uri uri) {
            this.uri = uri;
        }

        @Override
        protected void onPreExecute() {
            // The Handler is created in onPreExecute, on the UI thread, so the progress messages
            // posted from doInBackground run on that thread.
            myHandler = new Handler();
            progressDialog = ProgressDialog.show(ProductsActivity.this,
                    getResources().getString(R.string.importing_csv),
                    getResources().getString(R.string.importing_csv), true);
            // Existing products keyed by id are captured once before the read; a row whose id
            // appears here marks that product for deletion.
            this.products = Model.getInstance().getAllProductsAsDictionary();
            this.db = Model.getInstance().getProductDatabase();
        }

        @Override
        protected Void doInBackground(String... args) {
            /* Read CSV File */
            try {
                // The whole document is read into memory because it is scanned twice: once to
                // guess the separator and once by the CSV reader.
                InputStream inputStream = getContentResolver().openInputStream(this.uri);
                byte[] bufferB = new byte[1024];
                ByteArrayOutputStream streamB = new ByteArrayOutputStream();
                int bytesReadB;

                while ((bytesReadB = inputStream.read(bufferB)) != -1) {
                    streamB.write(bufferB, 0, bytesReadB);
                }
                inputStream.close();
                streamB.flush();
                streamB.close();

                byte[] allBytesB = streamB.toByteArray();
                // The bytes are decoded with the default charset, UTF-8 on Android, so the
                // export's byte order mark survives as the character U+FEFF.
                String allstringB = new String(allBytesB);
                char separator = ';';
                // A comma is chosen only when splitting on commas gives more pieces than splitting
                // on semicolons. Example: 30 commas and 12 semicolons choose ','; a tie keeps ';'.
                // A sep= line overrides the guess.
                if (allstringB.split(",").length > allstringB.split(";").length) {
                    separator = ',';
                }
                BufferedReader br = new BufferedReader(new StringReader(allstringB));
                // A "sep=" line is consumed here, so the CSV reader starts at the header below it.
                // The byte order mark the export writes ahead of it is dropped first. Without a
                // "sep=" line the reader starts over at the first line, the header.
                String firstLine = br.readLine().replace("\uFEFF", "").trim();
                // Example: "sep=;" gives charAt(4) = ';'.
                if (firstLine.startsWith("sep="))
                    separator = firstLine.charAt(4);
                else
                    br = new BufferedReader(new StringReader(allstringB));

                // Create Reader and read first line
                CSVReader reader = new CSVReader(br, separator, '"', false);

                // Process CSV File
                String[] nextLine = reader.readNext();

                // Fallback parser for numbers in the locale's format. Example: with a German
                // locale, "3,50" fails new BigDecimal and parses here as 3.50. setParseBigDecimal
                // makes parse return a BigDecimal, which the casts below rely on.
                DecimalFormat df = new DecimalFormat("0.0",
                        new DecimalFormatSymbols(Model.getInstance().getSettings().getLocale()));
                df.setParseBigDecimal(true);

                // Tax and discount lookups by id; an id missing from these leaves the product's
                // tax or discount null.
                Dictionary<Long, Tax> taxes = Model.getInstance().getAllTaxesAsDictionary();
                Dictionary<Long, Discount> discounts = Model.getInstance().getAllDiscountsAsDictionary();

                // Each row is handled in its own try, so a bad row is logged and skipped while the
                // rest continue. A row missing any of columns 1 to 8 ends up in that catch through
                // an index exception.
                while ((nextLine = reader.readNext()) != null) {
                    // nextLine[] is an array of values from the line
                    try {
                        // Check input
                        if (nextLine[0] == null || nextLine[0].equals(""))
                            continue;
                        // Rows with an empty id, or one that checkValidProductID rejects, are
                        // skipped without logging.
                        final String id = nextLine[0];
                        if (!Product.checkValidProductID(id))
                            continue;
                        final String title = nextLine[1].trim();
                        final String descr = nextLine[2].trim();
                        // Each numeric column tries plain BigDecimal syntax first, then the locale
                        // format, and otherwise keeps its default. Example: "abc" leaves the price
                        // at zero.
                        BigDecimal price = BigDecimal.ZERO;
                        try {
                            price = new BigDecimal(nextLine[3]);
                        } catch (Exception e) {
                            try {
                                price = (BigDecimal) df.parse(nextLine[3]);
                            } catch (Exception ee) {
                            }
                        }
                        BigDecimal costprice = BigDecimal.ZERO;
                        try {
                            costprice = new BigDecimal(nextLine[4]);
                        } catch (Exception e) {
                            try {
                                costprice = (BigDecimal) df.parse(nextLine[4]);
                            } catch (Exception ee) {
                            }
                        }

                        // A tax or discount id that cannot be parsed becomes 0, which then has to
                        // be in the dictionary to give a tax or discount.
                        long taxId = 0;
                        try {
                            taxId = Long.parseLong(nextLine[5]);
                        } catch (Exception e) {
                            taxId = 0;
                        }

                        // Stock defaults to one, not zero, when neither parse succeeds.
                        BigDecimal stockqty = BigDecimal.ONE;
                        try {
                            stockqty = new BigDecimal(nextLine[6]);
                        } catch (Exception e) {
                            try {
                                stockqty = (BigDecimal) df.parse(nextLine[6]);
                            } catch (Exception ee) {
                            }
                        }

                        long discountid = 0;
                        try {
                            discountid = Long.parseLong(nextLine[7]);
                        } catch (Exception e) {
                            discountid = 0;
                        }

                        final String category = nextLine[8].trim();
                        int attributes = 0;
                        String attrStr = null;
                        try {
                            attrStr = nextLine[9];
                            // Parsed as binary to match the export: "101" gives 5, while any other
                            // text or a missing column gives 0.
                            attributes = Integer.parseInt(attrStr, 2);
                        } catch (Exception ex) {
                            attributes = 0;
                        }

                        // A row with only ten columns gets an empty image name instead of failing.
                        String image_filename = "";
                        try {
                            image_filename = nextLine[10];
                        } catch (ArrayIndexOutOfBoundsException aiob) {
                            // ignore
                        }

                        // An id that is already stored is queued for deletion. When an id repeats
                        // in the file, the same existing product is added to deleteSet again and a
                        // second new product goes to storeSet.
                        Product existingProduct = products.get(id);
                        if (existingProduct != null) {
                            try {
                                deleteSet.add(existingProduct);
                            } catch (Exception e) {
                                Monitoring.getInstance().logExceptionFile(e);
                            }
                        }

                        // Create item
                        Product newProduct = new Product();
                        // Each row becomes a new Product, not an update of the existing one, so
                        // fields not set here keep Product's defaults.
                        newProduct.setId(id);
                        newProduct.setTitle(title);
                        newProduct.setDescr(descr);
                        newProduct.setPrice(price);
                        newProduct.setCost_price(costprice);
                        newProduct.setTax(taxes.get(taxId));
                        newProduct.setDiscount(discounts.get(discountid));
                        newProduct.setStockQty(stockqty);
                        newProduct.setCategory(category);
                        newProduct.setAttribute(attributes);
                        newProduct.setImageFileName(image_filename);

                        storeSet.add(newProduct);

                        // Progress text is posted to the UI thread because the dialog must not be
                        // changed from this background thread.
                        if (progressDialog != null)
                            myHandler.post(new Runnable() {
                                public void run() {
                                    progressDialog.setMessage("importing " + storeSet.size());
                                }
                            });
                    } catch (Exception ex) {
                        Monitoring.getInstance().logExceptionFile(ex);
                    }
                }
                reader.close();
                br.close();

                if (progressDialog != null)
                    myHandler.post(new Runnable() {
                        public void run() {
                            progressDialog.setMessage("Delete duplicate products");
                        }
                    });
                // The old products with ids from the file are removed before the new products with
                // those ids are created.
                db.bulkDeleteProducts(deleteSet);
                if (progressDialog != null)
                    myHandler.post(new Runnable() {
                        public void run() {
                            progressDialog.setMessage("Create products");
                        }
                    });
                db.bulkCreateProducts(storeSet);

                if (progressDialog != null)
                    myHandler.post(new Runnable() {
                        public void run() {
                            progressDialog.setMessage("Finished");
                        }
                    });
            } catch (IOException e) {
                // Only IOException is caught here; row parsing errors are handled by the catch
                // inside the loop.
                Monitoring.getInstance().logExceptionFile(e);
            }

            return null;
        }

        /**
         * Runs on the UI thread after the background work, and is skipped when the task was
         * cancelled.
         */
        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The import wrote to the database only, so the model reads the products back first.
            Model.getInstance().loadProducts();
            // Refiltering keeps the current category. The chip row is not rebuilt here, so
            // categories that arrived with the import have no chip until setupFilterChips runs
            // again.
            applyFilters("");
        }
    }

}
