/*
 * Robolectric tests that drive the product list, product editor, product dialog, inventory grid,
 * restock and restock archive screens by clicks and typed text, then check both the views and what
 * the Model stored. Every test starts from TestApp.reset() with one 20 % tax and one 10 %
 * discount, and cake() and bread() create products whose values the assertions repeat. AsyncTask
 * work runs inline, but its results are delivered only by idle(), so menu clicks are usually
 * followed by idle() before the next dialog or started intent is read. Tests that store products
 * after an activity is set up pause and resume it before reading its list.
 */
package at.garlavia.tshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The product list, product editor, inventory and restock screens, driven through their views.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductsTest {
    /**
     * Replaced in freshInstall for every test. The helpers create products through it, and the
     * assertions read them back with loadProduct and getProduct.
     */
    private Model model;
    /**
     * Folder taken from the settings, where the CSV export, the QR labels and product images are
     * written. Tests look for those files here.
     */
    private File files;

    /**
     * Runs before every test: a fresh Model, storage permissions granted so file export and import
     * can run, tax index 0 set to VAT 0.2 and discount index 0 set to Sale 0.1. cake() and bread()
     * pick the tax and discount by those indices.
     */
    @Before
    public void freshInstall() throws Exception {
        model = TestApp.reset();
        files = new File(model.getSettings().getFileslocation());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Background work of the AsyncTasks runs at once; their results arrive when the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        model.addTax("VAT", new BigDecimal("0.2"));
        model.addDiscount("Sale", new BigDecimal("0.1"));
    }

    /**
     * Stores product 4711 with price 3.50, cost 1.20, 10 in stock, VAT, Sale, category /Cakes and
     * attribute 5. The edit, export, restock and cart tests assert these exact values.
     */
    private Product cake() {
        return model.createProduct("4711", "Apple cake", "With cream, nuts, raisins", new BigDecimal("3.50"),
                new BigDecimal("1.20"), new BigDecimal("10"), model.getTaxes().get(0), model.getDiscounts().get(0),
                "/Cakes", 5, "");
    }

    /** Its description holds more commas than the CSV file has semicolons. */
    private Product bread() {
        // The 40 repeats of ", seeds" give 40 commas. The product has price 2.10, 4 in stock, no
        // discount, category /Bread and attribute 0.
        return model.createProduct("0815", "Rye bread", "Dark" + ", seeds".repeat(40), new BigDecimal("2.10"), new BigDecimal("0.80"),
                new BigDecimal("4"), model.getTaxes().get(0), null, "/Bread", 0, "");
    }

    /**
     * Runs everything queued on the main looper, which is where AsyncTask results and posted
     * dialog work are delivered in these tests.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Rows are read as child views, so the RecyclerView goes through TestApp.laidOut before any
     * child is inspected.
     */
    private static RecyclerView list(ProductsActivity activity) {
        return TestApp.laidOut(activity.findViewById(R.id.productsRecyclerView));
    }

    /**
     * Product names of the shown rows in child order, or an empty list when no product is shown.
     */
    private static List<String> titles(ProductsActivity activity) {
        return TestApp.rowTexts(list(activity), R.id.productName);
    }

    /**
     * Finds the filter chip whose text equals the category, "All" included. A missing chip fails
     * the test with the category as the message.
     */
    private static Chip chip(ProductsActivity activity, String category) {
        ChipGroup chips = activity.findViewById(R.id.filterChipGroup);
        for (int i = 0; i < chips.getChildCount(); i++) {
            if (((Chip) chips.getChildAt(i)).getText().toString().equals(category)) {
                return (Chip) chips.getChildAt(i);
            }
        }
        throw new AssertionError(category);
    }

    /** Taps the product in the list and picks the option with the given index in its dialog. */
    private static void productOption(ProductsActivity activity, String title, int option) {
        // Every row with a matching title is clicked. If no row matches, the option is picked in
        // whatever dialog was shown last. The tests use these option indices: 0 share, 1 delete, 2
        // edit, 3 show, 4 QR label, 5 add to cart.
        RecyclerView recyclerView = list(activity);
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            TextView name = recyclerView.getChildAt(i).findViewById(R.id.productName);
            if (name.getText().toString().equals(title)) {
                recyclerView.getChildAt(i).performClick();
            }
        }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Presses the positive button of the newest dialog and idles, so the dialog's work has run
     * before the test checks the Model or the list.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void productCreatedInTheEditorIsListedAndFoundBySearch() {
        // Stored before the activity starts, so bread is already listed. The cake is then added
        // through the editor.
        bread();
        ActivityController<ProductsActivity> controller = Robolectric.buildActivity(ProductsActivity.class).setup();
        ProductsActivity products = controller.get();
        // The FAB only starts EditProductActivity. The test builds that activity itself from the
        // captured intent.
        products.findViewById(R.id.addProductFab).performClick();

        EditProductActivity edit = Robolectric.buildActivity(EditProductActivity.class,
                shadowOf(products).getNextStartedActivity()).setup().get();
        type(edit, R.id.productId, "4711");
        type(edit, R.id.r_productName, "Apple cake");
        type(edit, R.id.decription, "With cream");
        type(edit, R.id.position_price, "3.50");
        type(edit, R.id.costPrice, "1.20");
        type(edit, R.id.stockQty, "12");
        type(edit, R.id.category, "/Cakes");
        // Saving from the menu stores the product and finishes the editor. No tax was chosen, yet
        // the stored product carries VAT, the only tax that exists.
        shadowOf(edit).clickMenuItem(R.id.menu_finish);
        assertTrue(edit.isFinishing());

        Product stored = model.loadProduct("4711");
        assertEquals("Apple cake", stored.getTitle());
        assertEquals(0, new BigDecimal("3.50").compareTo(stored.getPrice()));
        assertEquals(0, new BigDecimal("12").compareTo(stored.getStockQty()));
        assertEquals("VAT", stored.getTax().getName());

        // The cake was stored after the list was built, and the pause and resume brings it into
        // the list.
        controller.pause().resume();
        assertEquals(List.of("Rye bread", "Apple cake"), titles(products));
        SearchView search = products.findViewById(R.id.searchView);
        // A query that is not submitted already filters the list, and matching ignores case: CREAM
        // finds the cake through its description.
        search.setQuery("CREAM", false);
        assertEquals(List.of("Apple cake"), titles(products));
        // A submitted product id finds the product by its id.
        search.setQuery("4711", true);
        assertEquals(List.of("Apple cake"), titles(products));
        // A search intent delivered to the running activity filters the list the same way the
        // search box does.
        products.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "rye"));
        assertEquals(List.of("Rye bread"), titles(products));
    }

    @Test
    public void changedPriceIsStored() {
        cake();
        ProductsActivity products = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        // Option 2 opens the editor, passing the product id as the extra "productid".
        productOption(products, "Apple cake", 2);

        Intent started = shadowOf(products).getNextStartedActivity();
        assertEquals("4711", started.getStringExtra("productid"));
        EditProductActivity edit = Robolectric.buildActivity(EditProductActivity.class, started).setup().get();
        assertEquals("Apple cake", ((EditText) edit.findViewById(R.id.r_productName)).getText().toString());
        type(edit, R.id.position_price, "4.20");
        shadowOf(edit).clickMenuItem(R.id.menu_finish);

        assertTrue(edit.isFinishing());
        Product stored = model.loadProduct("4711");
        assertEquals(0, new BigDecimal("4.20").compareTo(stored.getPrice()));
        // Fields the editor does not show, attribute 5 and the Sale discount, keep their values
        // through the save.
        assertEquals(5, stored.getAttribute());
        assertEquals("Sale", stored.getDiscount().getName());
    }

    @Test
    public void pickedImageAndScannedIdAreSavedWithTheProduct() throws Exception {
        EditProductActivity edit = Robolectric.buildActivity(EditProductActivity.class).setup().get();
        // A 1200 x 800 PNG saved under a name without an extension; the picker result below points
        // at this file.
        File picked = new File(edit.getCacheDir(), "IMG_1234");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Tapping the image starts a chooser for a result. Answering it with the file URI hands
        // the image to the editor.
        edit.findViewById(R.id.product_image).performClick();
        Intent chooser = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        edit.findViewById(R.id.scanButton).performClick();
        Intent scan = shadowOf(edit).getNextStartedActivityForResult().intent;
        // The scan result has spaces around it, and the product is later found under the trimmed
        // id. The id field is never typed, so the scan alone supplies the id.
        shadowOf(edit).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(com.google.zxing.client.android.Intents.Scan.RESULT, " 9001234567890 "));
        type(edit, R.id.r_productName, "Scanned");
        type(edit, R.id.position_price, "1");
        type(edit, R.id.costPrice, "0.5");
        shadowOf(edit).clickMenuItem(R.id.menu_finish);

        Product stored = model.loadProduct("9001234567890");
        // The stored image name gains the .png extension, and a readable image with that name
        // exists in the app's files folder.
        assertEquals("IMG_1234.png", stored.getImageFileName());
        assertNotNull(ImageIO.read(new File(edit.getFilesDir(), "IMG_1234.png")));
    }

    @Test
    public void removedImageStaysRemovedAfterSaving() {
        // The product starts with an image name. Pressing the trash button and saving must store
        // an empty name rather than keep the old one.
        Product cake = cake();
        cake.setImageFileName("cake.png");
        model.updateProduct(cake);
        EditProductActivity edit = Robolectric.buildActivity(EditProductActivity.class,
                new Intent().putExtra("productid", "4711")).setup().get();
        edit.findViewById(R.id.trash_product_image).performClick();
        shadowOf(edit).clickMenuItem(R.id.menu_finish);

        assertEquals("", model.loadProduct("4711").getImageFileName());
    }

    @Test
    public void qrLabelDecodesToTheProductId() throws Exception {
        cake();
        ProductsActivity products = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        // Option 4 writes a label image named after the product title into the files folder, then
        // starts a viewer for it.
        productOption(products, "Apple cake", 4);

        File label = new File(files, "Apple cake.png");
        Intent view = shadowOf(products).getNextStartedActivity();
        assertEquals("image/png", view.getType());
        BufferedImage image = ImageIO.read(label);
        assertEquals(600, image.getWidth());
        // The QR code has to sit in the top-left 200 x 200 pixels of the 600 pixel wide label.
        // ZXing reads it back from that square as the product id.
        int[] pixels = image.getRGB(0, 0, 200, 200, null, 0, 200);
        String decoded = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(200, 200, pixels)))).getText();
        assertEquals("4711", decoded);
    }

    /**
     * Exports through the share menu item. idle() lets the export task write the file, and the
     * method returns products.csv in the files folder.
     */
    private File exportCsv(ProductsActivity products) {
        shadowOf(products).clickMenuItem(R.id.menu_share);
        idle();
        Intent share = shadowOf(products).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return new File(files, "products.csv");
    }

    /**
     * Pro is switched on because import is offered only to pro users. The chooser is answered with
     * the file's URI, and idle() lets the import task finish.
     */
    private void importCsv(ProductsActivity products, File csv) {
        model.getSettings().setProVersion(true);
        shadowOf(products).clickMenuItem(R.id.menu_import_csv);
        idle();
        Intent chooser = shadowOf(products).getNextStartedActivityForResult().intent;
        shadowOf(products).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(csv)));
        idle();
    }

    @Test
    public void exportedCsvImportsBackIntoAnEmptyProductTable() throws Exception {
        cake();
        bread();
        ProductsActivity products = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        File csv = exportCsv(products);
        byte[] bytes = Files.readAllBytes(csv.toPath());
        // The file begins with 0xEF, the first byte of the UTF-8 byte order mark. The header row
        // comes after a newline, so it is not the first line.
        assertEquals((byte) 0xEF, bytes[0]);
        assertTrue(new String(bytes, StandardCharsets.UTF_8).contains("\nid;title;description;price"));

        // Delete all asks for confirmation. Afterwards both the table and the list are empty, so
        // the import below starts from nothing.
        shadowOf(products).clickMenuItem(R.id.menu_delete_all);
        confirm();
        assertEquals(0, model.getProducts().size());
        assertTrue(titles(products).isEmpty());

        importCsv(products, csv);
        // The order and every field come back as exported, including the tax and discount names
        // and the 40-comma bread description.
        assertEquals(List.of("Rye bread", "Apple cake"), titles(products));
        Product cake = model.loadProduct("4711");
        assertEquals("With cream, nuts, raisins", cake.getDescr());
        assertEquals(0, new BigDecimal("3.50").compareTo(cake.getPrice()));
        assertEquals(0, new BigDecimal("1.20").compareTo(cake.getCost_price()));
        assertEquals(0, new BigDecimal("10").compareTo(cake.getStockQty()));
        assertEquals("VAT", cake.getTax().getName());
        assertEquals("Sale", cake.getDiscount().getName());
        assertEquals("/Cakes", cake.getCategory());
        assertEquals(5, cake.getAttribute());
        assertEquals("Dark" + ", seeds".repeat(40), model.getProduct("0815").getDescr());
    }

    @Test
    public void semicolonsQuotesAndLineBreaksSurviveExportAndImport() throws Exception {
        // The title and description hold the separator, double quotes and a line break, which a
        // CSV writer has to quote for the fields to survive.
        model.createProduct("0816", "Rye bread; large", "Crust \"dark\";\nsoft inside", new BigDecimal("4.20"), BigDecimal.ONE,
                BigDecimal.TEN, model.getTaxes().get(0), null, "/Bread", 0, "");
        ProductsActivity products = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        File csv = exportCsv(products);
        shadowOf(products).clickMenuItem(R.id.menu_delete_all);
        confirm();

        importCsv(products, csv);
        Product bread = model.loadProduct("0816");
        assertEquals("Rye bread; large", bread.getTitle());
        assertEquals("Crust \"dark\";\nsoft inside", bread.getDescr());
        assertEquals(0, new BigDecimal("4.20").compareTo(bread.getPrice()));
        assertEquals("/Bread", bread.getCategory());
    }

    @Test
    public void csvWithoutSepLineKeepsItsFirstProduct() throws Exception {
        File csv = new File(files, "sheet.csv");
        // A comma-separated file that has only a header and two rows. Both rows must be imported,
        // so Tea, the first row after the header, is not lost.
        Files.write(csv.toPath(), ("id,title,description,price,costprice,taxid,stockqty,discountid,category,attributes,image\n"
                + "11,Tea,Green,1.5,0.3,1,20,0,/Drinks,0,\n"
                + "12,Coffee,Black,2,0.4,1,30,0,/Drinks,1,\n").getBytes(StandardCharsets.UTF_8));
        ProductsActivity products = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        importCsv(products, csv);

        assertEquals("Tea", model.loadProduct("11").getTitle());
        assertEquals(0, new BigDecimal("30").compareTo(model.loadProduct("12").getStockQty()));
        assertEquals(2, model.getProducts().size());
    }

    @Test
    public void csvImportIsProOnly() {
        // Without pro, the import menu item only opens the store. The second call returning null
        // shows that no file chooser was started.
        ProductsActivity products = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        shadowOf(products).clickMenuItem(R.id.menu_import_csv);
        idle();
        assertEquals(InAppStoreActivity.class.getName(),
                shadowOf(products).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(products).getNextStartedActivity());
    }

    @Test
    public void catalogPdfListsTheProducts() throws Exception {
        cake();
        bread();
        // A PDF viewer is installed: the catalog opens only when one is found.
        ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.Viewer");
        IntentFilter pdfFilter = new IntentFilter(Intent.ACTION_VIEW);
        pdfFilter.addCategory(Intent.CATEGORY_DEFAULT);
        pdfFilter.addDataType("application/pdf");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, pdfFilter);
        ProductsActivity products = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        shadowOf(products).clickMenuItem(R.id.menu_catalog_pdf);
        idle();

        String pdf = null;
        // The PDF is written in the background. The cache folder is polled for up to 10 s (100
        // tries of 100 ms) until exactly one products.*.pdf file ends with the %%EOF trailer line.
        for (int i = 0; i < 100 && pdf == null; i++) {
            File[] found = products.getCacheDir().listFiles((dir, name) -> name.startsWith("products.") && name.endsWith(".pdf"));
            if (found != null && found.length == 1) {
                // ISO-8859-1 maps every byte to one char, so both the PDF syntax and the string
                // bytes reach PdfText unchanged.
                String text = new String(Files.readAllBytes(found[0].toPath()), StandardCharsets.ISO_8859_1);
                if (text.endsWith("%%EOF\n")) {
                    pdf = text;
                }
            }
            Thread.sleep(100);
        }
        assertNotNull(pdf);
        assertTrue(pdf.startsWith("%PDF-"));
        // The viewer is started only after the file is done, so the test waits up to 5 s (50 x 100
        // ms) for the started intent.
        for (int i = 0; i < 50 && shadowOf(products).peekNextStartedActivity() == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("application/pdf", shadowOf(products).getNextStartedActivity().getType());
        List<String> text = PdfText.lines(pdf);
        assertTrue(text.toString(), text.contains("Apple cake"));
        assertTrue(text.contains("Rye bread"));
        // A price is drawn as the product's price, a space, then the currency symbol from the
        // settings.
        assertTrue(text.toString(), text.contains(model.getProduct("4711").getPrice() + " " + model.getSettings().getCurrencySymbol()));
    }

    @Test
    public void deletedCategoryMovesItsProductsToTheRoot() {
        cake();
        bread();
        ProductsActivity products = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        shadowOf(products).clickMenuItem(R.id.menu_delete_category);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The category spinner lists /Bread first, so index 1 picks /Cakes.
        Spinner categories = dialog.findViewById(R.id.old_category);
        assertEquals("/Bread", categories.getItemAtPosition(0));
        categories.setSelection(1);
        confirm();

        // Products of the deleted category move to the root "/", which then appears in the
        // category list. The other category is untouched.
        assertEquals("/", model.loadProduct("4711").getCategory());
        assertEquals("/Bread", model.loadProduct("0815").getCategory());
        assertEquals(List.of("/", "/Bread"), model.getAllCategories());
    }

    @Test
    public void deleteAndRenameCategoryWithoutAnyCategoryChangeNothing() {
        ProductsActivity products = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        shadowOf(products).clickMenuItem(R.id.menu_delete_category);
        idle();
        // Both dialogs are confirmed with empty category spinners. Neither may create, rename or
        // delete a category.
        confirm();
        shadowOf(products).clickMenuItem(R.id.menu_rename_category);
        idle();
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.new_category)).setText("/Pastry");
        confirm();

        assertTrue(model.getAllCategories().isEmpty());
    }

    @Test
    public void renamingOrDeletingTheChosenCategoryListsAllProductsAgain() {
        cake();
        bread();
        ActivityController<ProductsActivity> controller = Robolectric.buildActivity(ProductsActivity.class).setup();
        ProductsActivity products = controller.get();
        // The chip narrows the list to one category.
        chip(products, "/Cakes").performClick();
        assertEquals(List.of("Apple cake"), titles(products));
        shadowOf(products).clickMenuItem(R.id.menu_rename_category);
        idle();
        // Index 1 of old_category is /Cakes. Renaming the category being filtered clears the
        // filter and checks All again.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.old_category)).setSelection(1);
        ((EditText) dialog.findViewById(R.id.new_category)).setText("/Pastry");
        confirm();
        assertEquals(List.of("Rye bread", "Apple cake"), titles(products));
        assertTrue(chip(products, "All").isChecked());

        // The renamed chip /Pastry filters the list. Deleting /Pastry (index 1, after /Bread)
        // moves the cake to the root and shows every product again, the cake first.
        chip(products, "/Pastry").performClick();
        assertEquals(List.of("Apple cake"), titles(products));
        shadowOf(products).clickMenuItem(R.id.menu_delete_category);
        idle();
        ((Spinner) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.old_category)).setSelection(1);
        confirm();
        assertEquals(List.of("Apple cake", "Rye bread"), titles(products));

        // With /Bread chosen, delete all removes every product. The cake recreated afterwards in
        // /Cakes must appear after the resume, which shows the list is no longer filtered by
        // /Bread.
        chip(products, "/Bread").performClick();
        shadowOf(products).clickMenuItem(R.id.menu_delete_all);
        confirm();
        cake();
        controller.pause().resume();
        assertEquals(List.of("Apple cake"), titles(products));
    }

    @Test
    public void restockRaisesTheStockInTheGridAndIsListedInTheArchive() {
        cake();
        bread();
        ActivityController<InventoryActivity> controller = Robolectric.buildActivity(InventoryActivity.class).setup();
        InventoryActivity inventory = controller.get();
        GridView grid = inventory.findViewById(R.id.inventoryListView);
        // The grid lists Apple cake first. Clicking it starts RestockActivity with the product id.
        assertEquals("Apple cake", ((Product) grid.getAdapter().getItem(0)).getTitle());
        shadowOf(grid).performItemClick(0);

        Intent started = shadowOf(inventory).getNextStartedActivity();
        assertEquals("4711", started.getStringExtra("productid"));
        RestockActivity restock = Robolectric.buildActivity(RestockActivity.class, started).setup().get();
        // The product spinner is preset to the product that was passed in.
        assertEquals("Apple cake", ((Product) ((Spinner) restock.findViewById(R.id.restockProduct)).getSelectedItem()).getTitle());
        type(restock, R.id.restockSupplier, "Mill & Co");
        type(restock, R.id.restockQty, "5");
        type(restock, R.id.restockCostPrice, "1.10");
        // Saving adds the quantity to the stock, 10 + 5 = 15, and finishes the screen.
        restock.findViewById(R.id.restockSave).performClick();
        assertTrue(restock.isFinishing());

        assertEquals(0, new BigDecimal("15").compareTo(model.loadProduct("4711").getStockQty()));
        // After the pause and resume, the grid cell shows the new stock formatted with the
        // settings' number formatter.
        controller.pause().resume();
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals(model.getSettings().getNumberFormatter().format(15),
                ((TextView) cell.findViewById(R.id.percent)).getText().toString());

        shadowOf(inventory).clickMenuItem(R.id.menu_history);
        RestockArchiveActivity archive = Robolectric.buildActivity(RestockArchiveActivity.class,
                shadowOf(inventory).getNextStartedActivity()).setup().get();
        ListView restocks = archive.findViewById(R.id.restockListView);
        assertEquals(1, restocks.getAdapter().getCount());
        String line = restocks.getAdapter().getItem(0).toString();
        // The archive entry gives the title and quantity, then the supplier and cost price in
        // brackets.
        assertTrue(line, line.contains("Apple cake: 5 (Mill & Co, 1.10)"));
    }

    @Test
    public void gridSortsByTheChosenMode() {
        cake();
        bread();
        InventoryActivity inventory = Robolectric.buildActivity(InventoryActivity.class).setup().get();
        Spinner sort = inventory.findViewById(R.id.inventorySortSpinner);
        GridView grid = inventory.findViewById(R.id.inventoryListView);
        // In the sort spinner, positions 2 and 1 put Rye bread first and position 3 puts Apple
        // cake first. idle() lets the selection listener run before the grid is read.
        sort.setSelection(2);
        idle();
        assertEquals("Rye bread", ((Product) grid.getAdapter().getItem(0)).getTitle());
        sort.setSelection(3);
        idle();
        assertEquals("Apple cake", ((Product) grid.getAdapter().getItem(0)).getTitle());
        sort.setSelection(1);
        idle();
        assertEquals("Rye bread", ((Product) grid.getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void productDialogShowsDeletesSharesAndAddsToTheCart() throws Exception {
        Product cake = cake();
        cake.setImageFileName("cake.png");
        model.updateProduct(cake);
        // An empty file is enough here, because the share intent only refers to the image file by
        // its path.
        new File(files, "cake.png").createNewFile();
        bread();
        ProductsActivity products = Robolectric.buildActivity(ProductsActivity.class).setup().get();

        // Option 3 opens the product view, where the stored 0.2 tax is shown as 20.0% next to its
        // name.
        productOption(products, "Apple cake", 3);
        ShowProductActivity show = Robolectric.buildActivity(ShowProductActivity.class,
                shadowOf(products).getNextStartedActivity()).setup().get();
        assertEquals("Apple cake", ((TextView) show.findViewById(R.id.productTitle)).getText().toString());
        assertEquals("Tax: 20.0% (VAT)", ((TextView) show.findViewById(R.id.tax)).getText().toString());

        productOption(products, "Apple cake", 0);
        // Option 0 starts a chooser. The actual ACTION_SEND intent is its EXTRA_INTENT.
        Intent share = shadowOf(products).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Apple cake", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).getPath().endsWith("/cake.png"));

        // Option 5 puts the product in the cart and takes one unit from stock: 10 - 1 = 9.
        productOption(products, "Apple cake", 5);
        assertEquals("Apple cake", model.getPositions().get(0).getProduct().getTitle());
        assertEquals(0, new BigDecimal("9").compareTo(model.getProduct("4711").getStockQty()));

        // Option 1 deletes the product after a confirmation, and the list drops its row at once.
        productOption(products, "Rye bread", 1);
        confirm();
        assertNull(model.loadProduct("0815"));
        assertEquals(List.of("Apple cake"), titles(products));
    }

    @Test
    public void renamedCategoryIsStoredWithItsProducts() {
        cake();
        bread();
        ProductsActivity products = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        shadowOf(products).clickMenuItem(R.id.menu_rename_category);
        idle();
        // Index 1 is /Cakes. The new name is stored on the product, and the category list then
        // reads /Bread, /Pastry.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.old_category)).setSelection(1);
        ((EditText) dialog.findViewById(R.id.new_category)).setText("/Pastry");
        confirm();

        assertEquals("/Pastry", model.loadProduct("4711").getCategory());
        assertEquals(List.of("/Bread", "/Pastry"), model.getAllCategories());
    }

    @Test
    public void syncWithoutGoogleAccountOpensTheSheetSettingsOrTheStore() {
        InventoryActivity inventory = Robolectric.buildActivity(InventoryActivity.class).setup().get();
        // Without pro, sync opens the store. With pro but no Google account set up, it opens the
        // spreadsheet settings instead.
        shadowOf(inventory).clickMenuItem(R.id.menu_sync);
        assertEquals(InAppStoreActivity.class.getName(),
                shadowOf(inventory).getNextStartedActivity().getComponent().getClassName());

        model.getSettings().setProVersion(true);
        shadowOf(inventory).clickMenuItem(R.id.menu_sync);
        assertEquals(SettingsGoogleSpreadsheetActivity.class.getName(),
                shadowOf(inventory).getNextStartedActivity().getComponent().getClassName());
    }
}
