/*
 * Shows a form for editing one product or creating a new one, and saves it through the shared
 * Model and its product data source. onCreate looks up views, fills the tax and discount spinners,
 * and, when the launching intent's "productid" extra names a known product, loads it into the form
 * and locks the id field and scan button. Without any extras it pre-fills a random id and a
 * quantity of 100. Picking an image writes a downscaled PNG into the app's files directory and
 * puts its name into the image field, and scanning a barcode writes into the id field. The finish
 * menu item calls saveNewProduct when no product was loaded and saveProduct otherwise. Both
 * validate the numeric fields first, report problems through errorMsg, and close the screen only
 * on success.
 */
package at.garlavia.tshop;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import at.garlavia.tshop.model.Discount;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.StockCategory;
import at.garlavia.tshop.model.Tax;
import at.garlavia.tshop.persist.ProductDataSource;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.UUID;

/**
 * Field p holds the loaded product, and whether it is null selects between the edit and create
 * behaviour throughout the class.
 */
public class EditProductActivity extends AppCompatActivity {

    /**
     * Sent with the image chooser and matched in onActivityResult to recognise the returned pick.
     */
    private final int REQ_CODE_PICK_IMAGE = 6543;
    private ProductDataSource ds;
    StockCategory actualCategory = Model.getInstance().getRootCategory();
    /**
     * Null means a new product is being created. In that case image changes live only in the image
     * name field until saveNewProduct reads it.
     */
    private Product p = null;
    EditText price;
    EditText costPrice;
    EditText descr;
    TextView errorMsg;
    EditText productName;
    EditText productId;
    EditText qty;
    Spinner tax;
    Spinner discount;
    AutoCompleteTextView catPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_product);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Utils.setTitle(this);
        ds = Model.getInstance().getProductDatabase();
        this.errorMsg = (TextView) findViewById(R.id.errorMsg);

        catPath = (AutoCompleteTextView) findViewById(R.id.category);
        if (catPath != null) {
            // The category suggestions come from all known categories, but any text is accepted
            // and saved exactly as typed.
            catPath.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, Model.getInstance().getAllCategories()));
        }

        productName = (EditText) findViewById(R.id.r_productName);

        // Declared final because the trash button's listener below also resets this preview.
        final ImageButton productImage = (ImageButton) findViewById(R.id.product_image);
        productImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //use standard intent to pick an image

                Intent i = new Intent();
                // The picked image arrives in onActivityResult under REQ_CODE_PICK_IMAGE.
                i.setType("image/*");
                i.setAction(Intent.ACTION_PICK);

                //we will handle the returned data in onActivityResult
                startActivityForResult(Intent.createChooser(i, "Select Picture"), REQ_CODE_PICK_IMAGE);
            }
        });

        ImageButton trashProductImage = (ImageButton) findViewById(R.id.trash_product_image);
        trashProductImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The image name field is emptied too, as saving takes the name from it. An
                // existing product has its image name cleared only in memory; nothing changes in
                // storage until the product is saved.
                ((EditText) findViewById(R.id.r_productImage)).setText("");
                // For a new product only the name field is emptied and the preview keeps the last
                // picked image, since saveNewProduct reads only the field.
                if(p != null){
                    p.setImageFileName(null);
                    productImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_gallery));
                }
            }
        });

        productId = (EditText) findViewById(R.id.productId);
        descr = (EditText) findViewById(R.id.decription);
        price = (EditText) findViewById(R.id.position_price);
        costPrice = (EditText) findViewById(R.id.costPrice);
        qty = (EditText) findViewById(R.id.stockQty);
        tax = (Spinner) findViewById(R.id.taxSpinner);
        discount= (Spinner) findViewById(R.id.discountSpinner);

        fillSpinner();

        // The attribute checkboxes are switched on only when the settings report the pro version;
        // otherwise they keep the state the layout gives them.
        if (Model.getInstance().getSettings().isProVersion()) {
            LinearLayout attr = (LinearLayout) findViewById(R.id.attributeLayout);
            for (int i = 0; i < attr.getChildCount(); i++) {
                View v = attr.getChildAt(i);
                v.setEnabled(true);
            }
        }

        // retrieve product to edit via id
        Bundle b = getIntent().getExtras();
        if (b != null) {
            String prodId = b.getString("productid");

            // An empty or unknown id leaves p null, so the form stays blank with no generated id,
            // and saving goes through saveNewProduct.
            if (!prodId.equals("")) {
                p = Model.getInstance().getProduct(prodId);
                if (p != null) {
                    fillProductData(p);
                }
            }
        } else {
            // The first 13 characters of a random UUID are 8 hex digits, a dash and 4 more, for
            // example "3f2a9c1e-7b4d".
            productId.setText(UUID.randomUUID().toString().substring(0, 13));
            qty.setText("100");
        }

        // With the id field and the scanner disabled, the setId call in saveProduct writes back
        // the same id that was loaded here.
        if (p != null) {
            // disable product id
            productId.setEnabled(false);

            // disable scan button if we modify an existing product
            Button buttonScan = (Button) findViewById(R.id.scanButton);
            buttonScan.setEnabled(false);

        }

        // retrieve and display product image
        if (p != null && p.getImageFileName() != null) {

            // Names starting with "http" (after trimming, in any case) go to the shared image
            // loader with the gallery icon as placeholder. Other names are files in internal
            // storage. This replaces the bitmap that fillProductData already set.
            if (p.getImageFileName().toLowerCase().trim().startsWith("http")) {
                Model.getInstance().getImageLoader().DisplayImage(p.getImageFileName(), android.R.drawable.ic_menu_gallery, productImage);
            } else {
                productImage.setImageBitmap(loadBitmap(p.getImageFileName()));
            }

            EditText prodImage = (EditText) findViewById(R.id.r_productImage);
            prodImage.setText(p.getImageFileName());

        } else {
            productImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_gallery));
        }

        Button scanButton = (Button)findViewById(R.id.scanButton);
        scanButton.setOnClickListener(new View.OnClickListener() {
           @Override
            public void onClick(View v) {
               // Every barcode format is accepted; the result is handled by barcodeLauncher.
               ScanOptions options = new ScanOptions();
               options.setDesiredBarcodeFormats(ScanOptions.ALL_CODE_TYPES);
               options.setPrompt("Scan QR code");
               barcodeLauncher.launch(options);
           }
        });
    }

    /**
     * Reads the file named by the current product's image name, not by the argument, from the
     * app's files directory, so p must be non-null. A missing file yields the gallery icon.
     */
    private Bitmap loadBitmap(String imageFileName) {

        // The default is decoded first so that it is returned when opening the file fails.
        Bitmap b = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_gallery); // default image
        try {
            File dir = getFilesDir();
            b = BitmapFactory.decodeStream(new FileInputStream(new File(dir, p.getImageFileName())));
        } catch (FileNotFoundException e) {
        }

        return b;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {

        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Only the image-pick request is handled here; a cancelled pick or one without data leaves
        // the form unchanged.
        switch (requestCode) {
            case REQ_CODE_PICK_IMAGE:
                if (resultCode == RESULT_OK) {
                    if (imageReturnedIntent == null || imageReturnedIntent.getData() == null) {
                        break;
                    }
                    Uri selectedImage = imageReturnedIntent.getData();
                    // The file name comes from the last segment of the content URI, for example
                    // ".../images/media/42" becomes "42.png", so picking the same image again
                    // overwrites the same file. The name is set in the field before decoding, so
                    // it stays there even if the steps below fail.
                    String filePath = selectedImage.getLastPathSegment() + ".png";
                    EditText prodImage = (EditText) findViewById(R.id.r_productImage);
                    prodImage.setText(filePath);

                    // load and save bitmap
                    try {

                        // Any exception from loading, scaling or writing is swallowed, leaving the
                        // preview and stored file as they were.
                        int MAX_SIZE = 512;
                        Bitmap b = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);

                        // resize image to save storage
                        int width = b.getWidth();
                        int height = b.getHeight();

                        int scaleFactor = 1;
                        // Halves both sides until each fits in 512. For example, 2000x1500 becomes
                        // 1000x750 and then 500x375, giving a scaleFactor of 4; images already
                        // within 512 keep a factor of 1 and are not rescaled.
                        while (width > MAX_SIZE || height > MAX_SIZE) {
                            width /= 2;
                            height /= 2;
                            scaleFactor *= 2;
                        }

                        if (scaleFactor > 1) {
                            b = Bitmap.createScaledBitmap(b, b.getWidth() / scaleFactor, b.getHeight() / scaleFactor, true);
                        }

                        ImageButton productImage = (ImageButton) findViewById(R.id.product_image);
                        productImage.setImageBitmap(b);
                        // A new product gets this name only through the image field, which
                        // saveNewProduct passes to addProduct.
                        if(p != null)   // if we modify an existing product
                            p.setImageFileName(filePath);

                        File dir = getFilesDir();
                        FileOutputStream fos = new FileOutputStream(new File(dir, filePath));
                        // PNG is lossless, so Android ignores the quality value of 90.
                        b.compress(Bitmap.CompressFormat.PNG, 90, fos);
                        fos.close();
                    } catch (Exception ignored) {
                    }
                }
                break;
        }
    }

    /**
     * The parameter shadows the field but is the same object at the only call site. The spinner
     * loops below rely on fillSpinner having already run.
     */
    private void fillProductData(Product p) {

        productName.setText(p.getTitle());
        productId.setText(p.getId());
        descr.setText(p.getDescr());
        price.setText(p.getPrice().toString());
        costPrice.setText(p.getCost_price().toString());
        qty.setText(p.getStockQty().toString());

        catPath.setText(p.getCategory());
        ImageButton productImage = (ImageButton) findViewById(R.id.product_image);
        if (p != null && p.getImageFileName() != null) {
            productImage.setImageBitmap(loadBitmap(p.getImageFileName()));
        }

        CheckBox cbCloseSale = (CheckBox)findViewById(R.id.cbCloseSaleAttr);
        cbCloseSale.setChecked(p.hasAttribute(Product.ATTR_SALE_PRODUCT));

        CheckBox cbDiscontinued = (CheckBox)findViewById(R.id.cbDiscontinued);
        cbDiscontinued.setChecked(p.hasAttribute(Product.ATTR_DISCONTINUED_PRODUCT));

        CheckBox cbBackorder = (CheckBox)findViewById(R.id.cbBackorder);
        cbBackorder.setChecked(p.hasAttribute(Product.ATTR_BACKORDER_PRODUCT));

        CheckBox cbDescription = (CheckBox)findViewById(R.id.cbPrintDescription);
        cbDescription.setChecked(p.hasAttribute(Product.ATTR_PRINT_PRODUCT_DESCR));

        CheckBox cbOpenQty = (CheckBox)findViewById(R.id.cbOpenQty);
        cbOpenQty.setChecked(p.hasAttribute(Product.ATTR_OPEN_QTY_PRODUCT));

        CheckBox cbKitchenOrder = (CheckBox)findViewById(R.id.cbKitchenOrder);
        cbKitchenOrder.setChecked(p.hasAttribute(Product.ATTR_KITCHEN_ORDER));

        // Spinner positions match the Model's tax list order because fillSpinner built the adapter
        // from that list. If no tax equals the product's tax, the spinner keeps its current
        // selection.
        for (int i = 0; i < Model.getInstance().getTaxes().size(); i++) {
            Tax t = Model.getInstance().getTaxes().get(i);
            if (t.equals(p.getTax())) {
                tax.setSelection(i);
            }
        }

        for (int i = 0; i < Model.getInstance().getDiscounts().size(); i++) {
            Discount d = Model.getInstance().getDiscounts().get(i);
            if (d.equals(p.getDiscount())) {
                discount.setSelection(i);
            }
        }

   }

    /**
     * Registered while the field is initialised, which satisfies the library rule that launchers
     * be registered before the activity starts. A null result means the scan was cancelled;
     * otherwise the trimmed content becomes the product id.
     */
    private final ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(new ScanContract(), result -> {
        if(result.getContents() == null) {
            Toast.makeText(EditProductActivity.this, "Cancelled", Toast.LENGTH_LONG).show();
        } else {
            String contents = result.getContents();
            Toast.makeText(EditProductActivity.this, contents, Toast.LENGTH_LONG).show();
            productId.setText(contents.trim());
        }
    });

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_edit_products, menu);
        // Each inflated item is asked to appear in the action bar when space allows.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem m = menu.getItem(i);
            m.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Called on the UI thread already, so runOnUiThread runs the block immediately. The method
        // returns true for every item, including ids the switch ignores.
        this.runOnUiThread(new Runnable() {
            public void run() {
                switch (item.getItemId()) {

                    case R.id.menu_finish:
                        if (p == null) {
                            if (saveNewProduct()) {
                                finish();
                            }
                        } else {
                            if (saveProduct(p)) {
                                finish();
                            }
                        }
                        break;

                    // Leaves for StartActivity without saving the form.
                    case android.R.id.home:
                        Intent intent;
                        try {
                            intent = new Intent(getApplicationContext(), StartActivity.class);
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // too bad.
                        }
                        break;
                }
            }
        });

        return true;
    }

    /**
     * The Double.parseDouble checks only reject text that cannot be parsed at all. The BigDecimal
     * constructors below are stricter, so inputs such as "NaN", "5d" or " 5 " pass here but then
     * fail and show the general update error.
     */
    private boolean saveProduct(Product p) {

        try {
            Double.parseDouble(price.getText().toString());
        } catch (NumberFormatException e) {
            errorMsg.setText(getString(R.string.product_price_no_num));
            errorMsg.setVisibility(View.VISIBLE);
            return false;
        }

        try {
            Double.parseDouble(costPrice.getText().toString());
        } catch (NumberFormatException e) {
            errorMsg.setText(R.string.product_cost_price_no_num);
            errorMsg.setVisibility(View.VISIBLE);
            return false;
        }

        try {
            Double.parseDouble(qty.getText().toString());
        } catch (NumberFormatException e) {
            errorMsg.setText(R.string.product_qty_no_num);
            errorMsg.setVisibility(View.VISIBLE);
            return false;
        }

        // old productImage ?
        EditText eImageName = (EditText) findViewById(R.id.r_productImage);
        String filePath = eImageName.getText().toString();
        // A blank field keeps p's current image name; the trash button has already set it to null
        // in memory when it was used.
        if (filePath != null && !filePath.trim().equals("")) {
            p.setImageFileName(filePath);
        }

        // The attribute bits are replaced as a whole by whatever the checkboxes currently show.
        p.setAttribute(getProductAttributes());
        try {
            p.setTitle(productName.getText().toString());
            p.setId(productId.getText().toString());
            p.setDescr(descr.getText().toString());
            p.setPrice(new BigDecimal(price.getText().toString()));
            p.setCost_price(new BigDecimal(costPrice.getText().toString()));
            p.setStockQty(new BigDecimal(qty.getText().toString()));
            p.setCategory(catPath.getText().toString());

            // With an ArrayAdapter the selected item id equals the position; when nothing is
            // selected the id falls outside the range, and the product's tax stays unchanged.
            if (tax.getSelectedItemId() >= 0 && tax.getSelectedItemId() < Model.getInstance().getTaxes().size()) {
                p.setTax(Model.getInstance().getTaxes().get((int) tax.getSelectedItemId()));
            }

            if (discount.getSelectedItemId() >= 0 && discount.getSelectedItemId() < Model.getInstance().getDiscounts().size()) {
                p.setDiscount(Model.getInstance().getDiscounts().get((int) discount.getSelectedItemId()));
            }

            // If anything in this block throws, setters already applied stay on the in-memory
            // product even though saving reports failure.
            ds.updateProduct(p);
            return true;
        } catch (Exception e) {
            errorMsg.setText(R.string.product_error_update);
            errorMsg.setVisibility(View.VISIBLE);
        }
        return false;
    }

    /**
     * Combines the checked boxes into a bitmask, for example sale plus kitchen order gives
     * ATTR_SALE_PRODUCT | ATTR_KITCHEN_ORDER; with no box checked it returns 0.
     */
    private int getProductAttributes() {

        int ret = 0;
        if(((CheckBox) findViewById(R.id.cbCloseSaleAttr)).isChecked())
            ret |= Product.ATTR_SALE_PRODUCT;

        if(((CheckBox) findViewById(R.id.cbDiscontinued)).isChecked())
            ret |= Product.ATTR_DISCONTINUED_PRODUCT;

        if(((CheckBox) findViewById(R.id.cbBackorder)).isChecked())
            ret |= Product.ATTR_BACKORDER_PRODUCT;

        if(((CheckBox) findViewById(R.id.cbPrintDescription)).isChecked())
            ret |= Product.ATTR_PRINT_PRODUCT_DESCR;

        if(((CheckBox) findViewById(R.id.cbOpenQty)).isChecked())
            ret |= Product.ATTR_OPEN_QTY_PRODUCT;

        if(((CheckBox) findViewById(R.id.cbKitchenOrder)).isChecked())
            ret |= Product.ATTR_KITCHEN_ORDER;

        return ret;
    }

    /**
     * Add a new product.
     */
    private boolean saveNewProduct() {

        // Checks run in order: id validity, the three numbers, duplicate id, and then an optional
        // tax and discount. The first failure stops the method with its message.
        if (!Product.checkValidProductID(productId.getText().toString())) {
            errorMsg.setText(R.string.product_no_valid_product_id);
            errorMsg.setVisibility(View.VISIBLE);
            return false;
        }

        String id = productId.getText().toString();
        double sales_price = 0.0;
        try {
            sales_price = Double.parseDouble(price.getText().toString());
        } catch (NumberFormatException e) {
            errorMsg.setText(R.string.product_price_no_num);
            errorMsg.setVisibility(View.VISIBLE);
            return false;
        }

        double cost_price = 0.0;
        try {
            cost_price = Double.parseDouble(costPrice.getText().toString());
        } catch (NumberFormatException e) {
            errorMsg.setText(R.string.product_cost_price_no_num);
            errorMsg.setVisibility(View.VISIBLE);
            return false;
        }

        double quantity = 0.0;
        try {
            quantity = Double.parseDouble(qty.getText().toString());
        } catch (NumberFormatException e) {
            errorMsg.setText(R.string.product_qty_no_num);
            errorMsg.setVisibility(View.VISIBLE);
            return false;
        }

        if(Model.getInstance().getProduct(id) != null) {
            errorMsg.setText(R.string.product_duplicate_product_id);
            errorMsg.setVisibility(View.VISIBLE);
            return false;
        }

        Tax t = null;
        // An invalid spinner position passes a null tax or discount on to addProduct.
        if(tax.getSelectedItemId() >= 0 && tax.getSelectedItemId() < Model.getInstance().getTaxes().size()) {
            t = Model.getInstance().getTaxes().get((int)tax.getSelectedItemId());
        }

        Discount d = null;
        if(discount.getSelectedItemId() >= 0 && discount.getSelectedItemId() < Model.getInstance().getDiscounts().size()) {
            d = Model.getInstance().getDiscounts().get((int)discount.getSelectedItemId());
        }

        try {

            EditText eImageName = (EditText) findViewById(R.id.r_productImage);
            // The name is passed unchanged and may be empty when no image was picked or it was
            // trashed.
            String filePath = eImageName.getText().toString();

            Model.getInstance().addProduct(id, this.productName.getText().toString(), this.descr.getText().toString(), sales_price, cost_price, quantity, t, d, catPath.getText().toString(), getProductAttributes(), filePath, ds);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    /**
     * Both spinners use the Model's lists directly, so a spinner position is an index into
     * getTaxes() or getDiscounts(). fillProductData and both save methods rely on that.
     */
    private void fillSpinner() {

        ArrayAdapter<Tax> taxAdapter = new ArrayAdapter<Tax>(this, android.R.layout.simple_dropdown_item_1line, Model.getInstance().getTaxes());
        tax.setAdapter(taxAdapter);

        ArrayAdapter<Discount> discountAdapter = new ArrayAdapter<Discount>(this, android.R.layout.simple_dropdown_item_1line, Model.getInstance().getDiscounts());
        discount.setAdapter(discountAdapter);

    }
}
