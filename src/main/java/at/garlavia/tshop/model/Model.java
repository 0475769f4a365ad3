/*
 * Process-wide singleton that holds the shop's in-memory state and stands between the screens and
 * the data sources. loadTaxes and loadDiscounts must run before loadProducts, and loadZReport
 * opens the sales databases at start. Each table's cart lives only in memory: adding, removing or
 * multiplying positions changes product stock at once, while storeInvoice writes the sale, the
 * day's account, the Z report and the stock. Cart and table listeners are told through copies of
 * their lists, so a listener may unregister inside its callback.
 */
package at.garlavia.tshop.model;

import android.app.Activity;
import android.content.Context;

import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.persist.AccountDataSource;
import at.garlavia.tshop.persist.DiscountDataSource;
import at.garlavia.tshop.persist.InvoiceDataSource;
import at.garlavia.tshop.persist.InvoicePositionDataSource;
import at.garlavia.tshop.persist.PaymentMethodDataSource;
import at.garlavia.tshop.persist.ProductDataSource;
import at.garlavia.tshop.persist.TaxDataSource;
import at.garlavia.tshop.persist.UserDataSource;
import at.garlavia.tshop.persist.ZReportCountDataSource;
import at.garlavia.tshop.persist.ZReportDataSource;
import at.garlavia.tshop.utils.CachedBitmapLoader;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * The loaded state of the shop: settings, taxes, discounts, products and their category tree, the
 * carts of all tables, and the invoices, Z report and payment methods in the databases.
 * <p>
 * The data sources are created and opened on first use, with the context that
 * Settings.loadSettings keeps, so Settings.loadSettings must have run before any of them is
 * needed. They are not created in the constructor because three of them call getInstance while
 * they are built.
 */
public class Model {

    /**
     * Created eagerly with the class, so getInstance never returns null and every caller shares
     * this one model.
     */
    private static Model instance = new Model();

    public static Model getInstance() {
        return instance;
    }

    /**
     * Told when positions are added to or removed from the cart of the selected table.
     */
    public interface CartListChangedListener {
        void cartChanged();

        /**
         * Receives the index the position had before it was removed, and is called before
         * cartChanged.
         */
        void positionDeleted(int pos);
    }

    /**
     * Told when another table is selected.
     */
    public interface TableSelectionListener {
        /**
         * Called after the new index is set and its cart exists.
         */
        void tableSelected(int index);
    }

    /**
     * Told when a product is picked in the product list.
     */
    public interface ProductSelectedListener {
        void productSelected(Product product);
    }

    /**
     * Invoice numbers are yyyyMMdd, the two digits of the POS id and a five digit counter, so
     * synced devices with different POS ids never give the same number.
     */
    private static final long INVOICE_NR_DAY = 10000000L;
    /**
     * One POS's range for a day runs from the base to base + 99999; getNextInvoiceNumber and
     * noteInvoiceNr both test against it.
     */
    private static final long INVOICE_NR_POS = 100000L;

    /**
     * Created once with the model and never replaced, so references taken from getSettings stay
     * valid.
     */
    private final Settings settings = new Settings();
    /**
     * Only setModelReady changes it; nothing in this class sets it after loading.
     */
    private boolean modelReady = false;

    private ProductDataSource productDB;
    private TaxDataSource taxDB;
    private DiscountDataSource discountDB;
    private UserDataSource userDB;
    private AccountDataSource accountDB;
    private InvoiceDataSource invoiceDB;
    private InvoicePositionDataSource invoicePositionDB;
    private PaymentMethodDataSource paymentMethodDB;
    private ZReportDataSource zReportDB;
    private ZReportCountDataSource zReportCountDB;

    private final ArrayList<Tax> taxes = new ArrayList<>();
    /**
     * Hashtable rejects null keys and values, which is why registerTax skips a null tax before
     * putting it.
     */
    private final Hashtable<Long, Tax> taxDict = new Hashtable<>();
    private final ArrayList<Discount> discounts = new ArrayList<>();
    private final Hashtable<Long, Discount> discountDict = new Hashtable<>();
    /**
     * getProducts and getAllProductsAsDictionary hand out live views of this map, so it is cleared
     * and refilled rather than replaced.
     */
    private final HashMap<String, Product> products = new HashMap<>();
    /**
     * Replaced as a whole by buildCategoryTree after every product change; a caller that kept an
     * old root keeps seeing the old tree.
     */
    private StockCategory rootCategory = new StockCategory("/", null);

    /**
     * One cart per table, indexed by table number; positionsOf grows this list on demand, so it
     * may be shorter than the number of tables.
     */
    private final ArrayList<ArrayList<InvoicePositionActive>> openInvoiceLists = new ArrayList<>();
    /**
     * Selected table; getPositions and all the cart methods work on this table's cart.
     */
    private int index = 0;
    /**
     * While set, only the selected positions are invoiced by quickCashCheckout and removed by
     * clearCart.
     */
    private boolean inSplitMode = false;
    private final StringBuilder workingCmd = new StringBuilder();
    private final ArrayList<CartListChangedListener> cartListeners = new ArrayList<>();
    private final ArrayList<TableSelectionListener> tableListeners = new ArrayList<>();
    private ProductSelectedListener productSelectedListener;
    /**
     * Single listeners, unlike the cart and table lists; setting one replaces the previous one.
     */
    private StockLowListener stockLowListener;

    /**
     * Filled by addInvoice for the invoice screen; storeInvoice does not add to it, so a new
     * invoice appears only once the list is refilled.
     */
    private final List<Invoice> invoices = new ArrayList<>();
    /**
     * Highest invoice number known for this POS today; 0 or a number from another day or POS makes
     * getNextInvoiceNumber rescan.
     */
    private long lastInvoiceNr = 0;
    /**
     * Empty placeholder until loadZReport replaces it with the stored report.
     */
    private ZReport zReport = new ZReport();

    private final CachedBitmapLoader imageLoader = new CachedBitmapLoader();

    private Model() {
    }

    public Settings getSettings() {
        return settings;
    }

    public boolean isModelReady() {
        return modelReady;
    }

    public void setModelReady(boolean modelReady) {
        this.modelReady = modelReady;
    }

    /**
     * True once taxes, discounts, products and the Z report are loaded from the databases.
     */
    public static boolean isDBReady() {
        return getInstance().isModelReady();
    }

    public static InvoiceDataSource getInvoiceDB() {
        return getInstance().getInvoiceDatabase();
    }

    /**
     * The number typed on the number block, used as the quantity of the next product.
     */
    public StringBuilder getWorkingCmd() {
        return workingCmd;
    }

    public CachedBitmapLoader getImageLoader() {
        return imageLoader;
    }

    /*************************** DATA SOURCES ***********************************/

    // Each getter returns null while no context is known (Settings.loadSettings not run yet).

    public synchronized ProductDataSource getProductDatabase() {
        // The null check and the open run inside the synchronized method, so two threads asking at
        // once share one opened source.
        if (productDB == null && getSettings().getContext() != null) {
            productDB = new ProductDataSource(getSettings().getContext());
            productDB.open();
        }
        return productDB;
    }

    public synchronized TaxDataSource getTaxDatabase() {
        if (taxDB == null && getSettings().getContext() != null) {
            taxDB = new TaxDataSource(getSettings().getContext());
            taxDB.open();
        }
        return taxDB;
    }

    public synchronized DiscountDataSource getDiscountDatabase() {
        if (discountDB == null && getSettings().getContext() != null) {
            discountDB = new DiscountDataSource(getSettings().getContext());
            discountDB.open();
        }
        return discountDB;
    }

    public synchronized UserDataSource getUserDatabase() {
        if (userDB == null && getSettings().getContext() != null) {
            userDB = new UserDataSource(getSettings().getContext());
            userDB.open();
        }
        return userDB;
    }

    public synchronized AccountDataSource getAccountDatabase() {
        if (accountDB == null && getSettings().getContext() != null) {
            accountDB = new AccountDataSource(getSettings().getContext());
            accountDB.open();
        }
        return accountDB;
    }

    public synchronized InvoiceDataSource getInvoiceDatabase() {
        if (invoiceDB == null && getSettings().getContext() != null) {
            invoiceDB = new InvoiceDataSource(getSettings().getContext());
            invoiceDB.open();
        }
        return invoiceDB;
    }

    public synchronized InvoicePositionDataSource getInvoicePositionDatabase() {
        if (invoicePositionDB == null && getSettings().getContext() != null) {
            invoicePositionDB = new InvoicePositionDataSource(getSettings().getContext());
            invoicePositionDB.open();
        }
        return invoicePositionDB;
    }

    /**
     * Private: payment methods are reached only through the methods of the payment section.
     */
    private synchronized PaymentMethodDataSource getPaymentMethodDatabase() {
        if (paymentMethodDB == null && getSettings().getContext() != null) {
            paymentMethodDB = new PaymentMethodDataSource(getSettings().getContext());
            paymentMethodDB.open();
        }
        return paymentMethodDB;
    }

    /*************************** TAXES AND DISCOUNTS ***********************************/

    /**
     * The list and the dictionary hold the same objects, which products refer to as well.
     */
    public void loadTaxes(Context context) {
        // Both containers are cleared first, so a reload replaces the taxes instead of adding to
        // them.
        taxes.clear();
        taxDict.clear();
        for (Tax tax : getTaxDatabase().getAllTaxes()) {
            taxes.add(tax);
            taxDict.put(tax.getId(), tax);
        }
    }

    public ArrayList<Tax> getTaxes() {
        return taxes;
    }

    public Dictionary<Long, Tax> getAllTaxesAsDictionary() {
        return taxDict;
    }

    public void addTax(String name, BigDecimal percent) {
        // The database assigns the id; a null result leaves memory unchanged.
        registerTax(getTaxDatabase().createTax(getSettings().getContext(), name, percent));
    }

    /**
     * An existing id takes the given name and percentage, as when an import replaces the record with that id.
     */
    public void addTax(long id, String name, BigDecimal percent) {
        // Only taxes loaded into memory count as existing; the database is not asked.
        if (taxDict.get(id) != null) {
            modifyTax(id, name, percent);
        } else {
            registerTax(getTaxDatabase().createTax(id, name, percent));
        }
    }

    private void registerTax(Tax tax) {
        if (tax != null) {
            taxes.add(tax);
            taxDict.put(tax.getId(), tax);
        }
    }

    /**
     * Changes the tax in place, so products and cart positions holding it see the new rate.
     */
    public void modifyTax(long id, String name, BigDecimal percent) {
        // An unknown id changes nothing, neither in memory nor in the database.
        Tax tax = taxDict.get(id);
        if (tax != null) {
            tax.setName(name);
            tax.setPercent(percent);
            getTaxDatabase().updateTax(tax);
        }
    }

    /**
     * Deletes by id, so a tax object built elsewhere with the same id will do.
     */
    public void deleteTax(Tax tax) {
        getTaxDatabase().deleteTax(tax);
        taxes.remove(tax);
        taxDict.remove(tax.getId());
    }

    public void loadDiscounts(Context context) {
        discounts.clear();
        discountDict.clear();
        for (Discount discount : getDiscountDatabase().getAllDiscounts()) {
            discounts.add(discount);
            discountDict.put(discount.getId(), discount);
        }
    }

    public ArrayList<Discount> getDiscounts() {
        return discounts;
    }

    public Dictionary<Long, Discount> getAllDiscountsAsDictionary() {
        return discountDict;
    }

    public void addDiscount(String name, BigDecimal percent) {
        registerDiscount(getDiscountDatabase().createDiscount(getSettings().getContext(), name, percent));
    }

    /**
     * An existing id takes the given name and percentage, as when an import replaces the record with that id.
     */
    public void addDiscount(long id, String name, BigDecimal percent) {
        if (discountDict.get(id) != null) {
            modifyDiscount(id, name, percent);
        } else {
            registerDiscount(getDiscountDatabase().createDiscount(getSettings().getContext(), id, name, percent));
        }
    }

    private void registerDiscount(Discount discount) {
        if (discount != null) {
            discounts.add(discount);
            discountDict.put(discount.getId(), discount);
        }
    }

    public void modifyDiscount(long id, String name, BigDecimal percent) {
        // An unknown id changes nothing; a known discount is changed in place and then written.
        Discount discount = discountDict.get(id);
        if (discount != null) {
            discount.setName(name);
            discount.setPercent(percent);
            getDiscountDatabase().updateDiscount(discount);
        }
    }

    public void deleteDiscount(Discount discount) {
        getDiscountDatabase().deleteDiscount(discount);
        // Discount.equals compares ids, so a detached Discount with the same id removes the loaded
        // one from the list.
        discounts.remove(discount);
        discountDict.remove(discount.getId());
    }

    /*************************** PRODUCTS ***********************************/

    /**
     * Refills the product map in place (the data sources keep a reference to it) and rebuilds the
     * category tree. Taxes and discounts must be loaded first, as products take theirs from the
     * dictionaries.
     */
    public void loadProducts() {
        // Cleared before refilling, so products deleted from the database do not linger in memory.
        products.clear();
        getProductDatabase().getAllProducts(new HashSet<String>(), products);
        // Without the rebuild the product grid would still show the tree of the previous products.
        buildCategoryTree();
    }

    /**
     * The product from memory, null when unknown.
     */
    public Product getProduct(String id) {
        return products.get(id);
    }

    /**
     * The product as stored in the database, null when unknown.
     */
    public Product loadProduct(String id) {
        return getProductDatabase().getProduct(id);
    }

    public Collection<Product> getProducts() {
        // A live view: later changes to the map show through, and removing from it removes the
        // product from memory.
        return products.values();
    }

    /**
     * The live map of all products by id.
     */
    public HashMap<String, Product> getAllProductsAsDictionary() {
        return products;
    }

    /**
     * Products by their category text; products without one are listed under "/".
     */
    public Dictionary<String, ArrayList<Product>> getAllProductsByCategory() {
        Hashtable<String, ArrayList<Product>> byCategory = new Hashtable<>();
        for (Product product : products.values()) {
            // Null categories share the "/" list with products whose category text is "/", while
            // "" gets a list of its own.
            String category = product.getCategory() != null ? product.getCategory() : "/";
            ArrayList<Product> list = byCategory.get(category);
            if (list == null) {
                list = new ArrayList<>();
                byCategory.put(category, list);
            }
            list.add(product);
        }
        return byCategory;
    }

    /**
     * The distinct categories of all products, sorted.
     */
    public List<String> getAllCategories() {
        HashSet<String> set = new HashSet<>();
        for (Product product : products.values()) {
            // Null categories are skipped, but an empty category text becomes an entry.
            if (product.getCategory() != null) {
                set.add(product.getCategory());
            }
        }
        List<String> categories = new ArrayList<>(set);
        Collections.sort(categories);
        return categories;
    }

    public StockCategory getRootCategory() {
        return rootCategory;
    }

    /**
     * A category with the given title holding every product that has the given attribute, e.g.
     * all sale products for (".", Product.ATTR_SALE_PRODUCT). Its parent is the root, so the
     * product grid shows the way back.
     */
    public StockCategory getCloseSaleCategory(String title, int attribute) {
        // Built anew on each call and not added to the root's subcategories, so the tree stays
        // unchanged.
        StockCategory category = new StockCategory(title, rootCategory);
        for (Product product : products.values()) {
            if (product.hasAttribute(attribute)) {
                category.add(product);
            }
        }
        return category;
    }

    /**
     * Builds the tree from the category paths: "/Drinks/Hot" puts the product into Hot under
     * Drinks under the root, "" or "/" into the root itself. A new StockCategory lists its parent
     * among its own subcategories (the way back up); here the parent is given the child as well.
     */
    private void buildCategoryTree() {
        // The tree is built from a local root and published only at the end, so rootCategory is
        // never half-built between calls.
        StockCategory root = new StockCategory("/", null);
        // The lookup key is the parent path + title + "/", so a category is reused only when
        // getPath of the new child produces that same text; otherwise each product would get its
        // own copy of the category.
        HashMap<String, StockCategory> byPath = new HashMap<>();
        for (Product product : products.values()) {
            StockCategory category = root;
            if (product.getCategory() != null) {
                // Empty parts are skipped, so "/Drinks/Hot/", "Drinks/Hot" and "Drinks//Hot" all
                // end in Hot under Drinks.
                for (String title : product.getCategory().split("/")) {
                    if (title.isEmpty()) {
                        continue;
                    }
                    StockCategory sub = byPath.get(category.getPath() + title + "/");
                    if (sub == null) {
                        sub = new StockCategory(title, category);
                        category.addSubcategory(sub);
                        byPath.put(sub.getPath(), sub);
                    }
                    category = sub;
                }
            }
            // A product whose category has no non-empty part, e.g. "" or "///", stays in the root.
            category.add(product);
        }
        rootCategory = root;
    }

    /**
     * Stores a new product. Returns null when it could not be stored, e.g. because its id exists.
     * A missing tax or discount is stored as id 0, which no tax or discount has.
     */
    public Product createProduct(String id, String title, String descr, BigDecimal price, BigDecimal cost,
                                 BigDecimal stockQty, Tax tax, Discount discount, String category, int attribute,
                                 String image) {
        try {
            // Any exception from the database call reaches the catch before the map or the tree is
            // touched, so a failed create leaves memory unchanged.
            Product product = getProductDatabase().createProduct(id, title, descr, price, cost,
                    tax != null ? tax.getId() : 0, discount != null ? discount.getId() : 0, stockQty, category,
                    attribute, image);
            products.put(product.getId(), product);
            buildCategoryTree();
            return product;
        } catch (Exception e) {
            Monitoring.getInstance().logExceptionFile(e);
            return null;
        }
    }

    public void addProduct(String id, String title, String descr, double price, double cost, double qty, Tax tax,
                           Discount discount, String category, int attribute, String imageFile, ProductDataSource ds) {
        // Writes through the data source that is passed in rather than getProductDatabase; a null
        // result leaves memory unchanged.
        Product product = ds.createProduct(getSettings().getContext(), id, title, descr, price, cost,
                tax != null ? tax.getId() : 0, discount != null ? discount.getId() : 0, qty, category, attribute,
                imageFile);
        if (product != null) {
            products.put(product.getId(), product);
            buildCategoryTree();
        }
    }

    public void updateProduct(Product product) {
        getProductDatabase().updateProduct(product);
        // put also adds a product that was not in memory yet.
        products.put(product.getId(), product);
        buildCategoryTree();
    }

    /**
     * Deletes the product from the database even when it is not in memory.
     */
    public void deleteProduct(String id) {
        Product product = new Product();
        product.setId(id);
        getProductDatabase().deleteProduct(product);
        products.remove(id);
        buildCategoryTree();
    }

    public void deleteAllProducts() {
        getProductDatabase().deleteAll();
        products.clear();
        buildCategoryTree();
    }

    public void renameCategory(String oldCategory, String newCategory) {
        for (Product product : products.values()) {
            // The whole category text must match: renaming "/Drinks" leaves "/Drinks/Hot" as it
            // is.
            if (oldCategory.equals(product.getCategory())) {
                product.setCategory(newCategory);
                getProductDatabase().updateProduct(product);
            }
        }
        // Rebuilt once, after all products are written, not once per product.
        buildCategoryTree();
    }

    /**
     * The products of the category are kept and moved to the root category.
     */
    public void deleteCategory(String category) {
        // Only products whose category text equals the given text exactly move; products in its
        // subcategory paths keep theirs.
        renameCategory(category, "/");
    }

    /*************************** CART ***********************************/

    /**
     * The cart of the given table; carts are created as tables are used.
     */
    private ArrayList<InvoicePositionActive> positionsOf(int table) {
        // Asking for table 3 while only carts 0 and 1 exist adds carts 2 and 3, both empty.
        while (openInvoiceLists.size() <= table) {
            openInvoiceLists.add(new ArrayList<InvoicePositionActive>());
        }
        return openInvoiceLists.get(table);
    }

    /**
     * The live cart of the selected table.
     */
    public ArrayList<InvoicePositionActive> getPositions() {
        return positionsOf(index);
    }

    public ArrayList<InvoicePositionActive> getActualPositionList() {
        return getPositions();
    }

    /**
     * A new list of the positions selected in split mode.
     */
    public ArrayList<InvoicePositionActive> getSplitedPositions() {
        // The list is new, but its positions are the cart's own objects, so changing them changes
        // the cart.
        ArrayList<InvoicePositionActive> selected = new ArrayList<>();
        for (InvoicePositionActive position : getPositions()) {
            if (position.isSelected()) {
                selected.add(position);
            }
        }
        return selected;
    }

    public boolean isInSplitMode() {
        return inSplitMode;
    }

    public void setIsInSplitMode(boolean inSplitMode) {
        this.inSplitMode = inSplitMode;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        // The cart is created before the listeners run, so they can read the new table's positions
        // at once; they are called on a copy so they may unregister meanwhile.
        this.index = index;
        positionsOf(index);
        for (TableSelectionListener listener : new ArrayList<>(tableListeners)) {
            listener.tableSelected(index);
        }
    }

    public int getNrOfOpenInvoiceLists() {
        // The count comes from the settings, not from the number of carts created so far.
        return getSettings().getNrOfTables();
    }

    public int getNrOfPositions(int table) {
        return positionsOf(table).size();
    }

    /**
     * Adds the position and takes its quantity from the product's stock, which the cart gives
     * back when the position is deleted. A stock at or below the minimum stock value is reported.
     */
    public void addNewInvoicePosition(InvoicePositionActive position) {
        getPositions().add(position);
        Product product = position.getProduct();
        if (product != null) {
            // Stock drops as soon as the position is in the cart, before any sale; storeInvoice
            // only writes it.
            product.decStockQty(position.getQty());
            // With a minimum of 5, a stock of 7 lowered by 2 gives 5, which is reported because
            // equality counts as low.
            if (stockLowListener != null && product.getStockQty().compareTo(getSettings().getMinStockValue()) <= 0) {
                stockLowListener.notifyItemStockLow(product);
            }
        }
        fireCartChanged();
    }

    /**
     * Adds a position whose product is not in the catalogue (custom price, gift card, deposit),
     * so no stock is taken.
     */
    public void addNewVariableInvoicePosition(InvoicePositionActive position) {
        getPositions().add(position);
        fireCartChanged();
    }

    /**
     * Removes the position and gives its quantity back to the product's stock.
     */
    public void deleteInvoicePosition(int pos) {
        // ArrayList.remove throws IndexOutOfBoundsException for a bad index before any stock is
        // given back.
        InvoicePositionActive position = getPositions().remove(pos);
        if (position.getProduct() != null) {
            position.getProduct().incStockQty(position.getQty());
        }
        // Listeners first get positionDeleted with the removed index, then cartChanged.
        for (CartListChangedListener listener : new ArrayList<>(cartListeners)) {
            listener.positionDeleted(pos);
        }
        fireCartChanged();
    }

    /**
     * Empties the cart after a sale, leaving stock as it is. In split mode only the selected
     * positions are removed, as only they were paid.
     */
    public void clearCart() {
        // Outside split mode every position goes; in split mode the unselected ones stay in the
        // cart for a later sale.
        getPositions().removeIf(position -> !inSplitMode || position.isSelected());
        fireCartChanged();
    }

    /**
     * Multiplies every quantity of the cart, taking the extra quantity from stock.
     */
    public void multiplyAmounts(int factor) {
        for (InvoicePositionActive position : getPositions()) {
            BigDecimal qty = position.getQty();
            // Quantity 2 with factor 3 becomes 6: the old 2 goes back to stock and 6 is taken, a
            // net 4 more; factor 0 returns the whole quantity.
            BigDecimal newQty = qty.multiply(new BigDecimal(factor));
            position.setQty(newQty);
            if (position.getProduct() != null) {
                position.getProduct().incStockQty(qty);
                position.getProduct().decStockQty(newQty);
            }
        }
        fireCartChanged();
    }

    /**
     * Sells the cart (or the split positions) for cash, paid exactly, as CheckoutActivity does.
     */
    public void quickCashCheckout(Activity activity) {
        String tableName;
        try {
            // A table with no configured name gets an empty table name instead of failing.
            tableName = getSettings().getTableNames().get(getIndex());
        } catch (IndexOutOfBoundsException ex) {
            tableName = "";
        }
        // The number is only counted as used once storeInvoice has run, so it is asked for right
        // before storing.
        Invoice invoice = new Invoice(getNextInvoiceNumber(), new Date(), tableName,
                isInSplitMode() ? getSplitedPositions() : getPositions(), new Customer("", "", ""),
                UserSettings.getInstance().getActualUserName());
        invoice.setCheckoutType(Invoice.CHECKOUT_TYPE_CASH);
        invoice.setCheckoutStatus(Invoice.CHECKOUT_STATUS_FINISHED);
        // The given cash equals the total and no change is returned, as for an exact cash payment.
        invoice.setGivenCash(invoice.getTotal());
        invoice.setReturnedCash(BigDecimal.ZERO);
        storeInvoice(invoice);
        // The invoice is stored first, then the cart is cleared while split mode is still on so
        // only the paid positions go, and split mode is turned off last.
        clearCart();
        setIsInSplitMode(false);
    }

    private void fireCartChanged() {
        // Iterates a copy so a listener may add or remove listeners during the call.
        for (CartListChangedListener listener : new ArrayList<>(cartListeners)) {
            listener.cartChanged();
        }
    }

    public void addCartListChangedListener(CartListChangedListener listener) {
        cartListeners.add(listener);
    }

    public void removeCartListChangedListener(CartListChangedListener listener) {
        cartListeners.remove(listener);
    }

    public void addTableSelectionListener(TableSelectionListener listener) {
        tableListeners.add(listener);
    }

    public void removeTableSelectionListener(TableSelectionListener listener) {
        tableListeners.remove(listener);
    }

    /**
     * Only one listener is held; null removes it.
     */
    public void setProductSelectedListener(ProductSelectedListener listener) {
        productSelectedListener = listener;
    }

    public void notifyProductSelected(Product product) {
        if (productSelectedListener != null) {
            productSelectedListener.productSelected(product);
        }
    }

    public void setStockLowListener(StockLowListener listener) {
        stockLowListener = listener;
    }

    /*************************** INVOICES ***********************************/

    /**
     * The number after the highest one of this POS today; it is taken only when the invoice is
     * stored, so asking twice gives the same number.
     */
    public synchronized long getNextInvoiceNumber() {
        long first = invoiceNumberBase();
        // A last number below today's base or beyond this POS's range, as after midnight or a
        // change of POS id, restarts the count from today's stored invoices.
        if (lastInvoiceNr < first || lastInvoiceNr >= first + INVOICE_NR_POS) {
            lastInvoiceNr = first;
            Calendar today = Calendar.getInstance();
            // Today as both start and end, with no page limit, reads every invoice of the day;
            // noteInvoiceNr keeps the highest one inside this POS's range.
            for (Invoice invoice : getInvoiceDatabase().getNextInvoicesBetween(today, today, Integer.MAX_VALUE, 0)) {
                noteInvoiceNr(invoice.getInvoiceNr());
            }
        }
        // With base B and the highest stored number today B + 7 the result is B + 8; with none
        // stored it is B + 1.
        return lastInvoiceNr + 1;
    }

    /**
     * yyyyMMdd0000000 plus the POS id times 100000, e.g. 202501310100000 for POS 1.
     */
    private long invoiceNumberBase() {
        // The day comes from the device clock in the default time zone; Locale.US keeps the digits
        // ASCII so parseLong can read them.
        long day = Long.parseLong(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
        // A day number D and POS id 3 give D times 10^7 plus 300000.
        return day * INVOICE_NR_DAY + getSettings().getPos_id() * INVOICE_NR_POS;
    }

    private synchronized void noteInvoiceNr(long invoiceNr) {
        long first = invoiceNumberBase();
        // Only raises the counter, and only for a number of this POS today while the counter
        // already lies in today's range; all other numbers are ignored.
        if (invoiceNr > lastInvoiceNr && lastInvoiceNr >= first && invoiceNr < first + INVOICE_NR_POS) {
            lastInvoiceNr = invoiceNr;
        }
    }

    /**
     * Writes the invoice with its positions and checksum, replacing a stored invoice with the same
     * number. It books the amounts to today's account and to the Z report, and writes the stock
     * of the sold products, which the cart has already taken (gift cards, attribute 16, are
     * removed instead).
     */
    public void storeInvoice(Invoice invoice) {
        // The checksum is computed before anything is written and is stored with the invoice row.
        String checksum = Checksum.calcChecksum(invoice);
        Customer customer = invoice.getCustomer() != null ? invoice.getCustomer() : new Customer("", "", "");

        // Rows with this number are deleted first, so storing the same invoice twice replaces it
        // instead of duplicating it.
        getInvoiceDatabase().deleteInvoice(invoice);
        getInvoicePositionDatabase().deleteInvoicePositions(invoice.getInvoiceNr());
        getInvoiceDatabase().createInvoice(invoice.getInvoiceNr(), invoice.getDate(), invoice.getTableName(),
                customer.getName(), customer.getAddress(), customer.getEmail(), invoice.getCustomerAccount(),
                invoice.getCheckoutType(), invoice.getCheckoutStatus(), cashString(invoice.getGivenCash()),
                cashString(invoice.getReturnedCash()), checksum, invoice.getUserName());
        for (InvoicePosition position : invoice.getPositions()) {
            getInvoicePositionDatabase().createInvoicePosition(invoice.getInvoiceNr(), position);
        }
        // The invoice object now carries the checksum that is held in the database.
        invoice.setPersistedChecksumHash(checksum);
        // The number counts as used from here, so the next getNextInvoiceNumber returns a higher
        // one.
        noteInvoiceNr(invoice.getInvoiceNr());

        // The day's totals are booked under the current time, not the invoice date.
        getAccountDatabase().updateAccount(Calendar.getInstance(), invoice.getTotal(), invoice.getSubtotal(),
                invoice.getTax(), invoice.getDiscount(), invoice.getCostPrice());
        // loadedZReport makes sure the stored report is in memory before the invoice is added, and
        // then the whole report is saved.
        loadedZReport().registerInvoice(invoice);
        saveZReport();

        for (InvoicePosition position : invoice.getPositions()) {
            Product product = position.getProduct();
            // Gift card products are single use: selling one deletes the product, which also
            // rebuilds the category tree.
            if (product.hasAttribute(Product.ATTR_GIFTCARD_PRODUCT)) {
                deleteProduct(product.getId());
            } else {
                getProductDatabase().updateStock(product);
            }
        }
    }

    private static String cashString(BigDecimal cash) {
        // A missing cash amount is stored as "0".
        return cash != null ? cash.toString() : "0";
    }

    /**
     * Cancels (12, storno) or refunds (11) an invoice: sets the status, takes its amounts back out
     * of the Z report and today's account, returns the sold quantities to stock and marks the
     * invoice for sync again. An invoice that is already cancelled or refunded is left as it is.
     */
    public void undoInvoice(Invoice invoice, int newStatus) {
        // Prevents a second undo, which would book the amounts back and return the stock again.
        if (invoice.getCheckoutStatus() == Invoice.CHECKOUT_STATUS_REFUND
                || invoice.getCheckoutStatus() == Invoice.CHECKOUT_STATUS_STORNO) {
            return;
        }
        invoice.setCheckoutStatus(newStatus);
        invoice.setSync(false);

        loadedZReport().refundInvoice(invoice);
        saveZReport();
        // The negated amounts reverse what storeInvoice booked, but under today's date, not the
        // day of the sale.
        getAccountDatabase().updateAccount(Calendar.getInstance(), invoice.getTotal().negate(),
                invoice.getSubtotal().negate(), invoice.getTax().negate(), invoice.getDiscount().negate(),
                invoice.getCostPrice().negate());

        for (InvoicePosition position : invoice.getPositions()) {
            // Stock goes back to the product in memory, found by id; products deleted since, such
            // as sold gift cards, are skipped.
            Product product = position.getProduct() != null ? products.get(position.getProduct().getId()) : null;
            if (product != null) {
                product.incStockQty(position.getQty());
                getProductDatabase().updateStock(product);
            }
        }
        // The changed status is written last, after the report, the account and the stock.
        getInvoiceDatabase().updateInvoice(invoice);
    }

    public void updateInvoice(Invoice invoice) {
        getInvoiceDatabase().updateInvoice(invoice);
    }

    /**
     * The stored invoice with its positions, null when there is none with this number.
     */
    public Invoice loadInvoice(long invoiceNr) {
        return getInvoiceDatabase().loadInvoice(invoiceNr);
    }

    /**
     * Deletes the invoice and its positions; the Z report and the account are not changed.
     */
    public void deleteInvoice(Invoice invoice) {
        getInvoiceDatabase().deleteInvoice(invoice);
        getInvoicePositionDatabase().deleteInvoicePositions(invoice.getInvoiceNr());
        invoices.remove(invoice);
    }

    public void deleteAllInvoices() {
        getInvoiceDatabase().clearAllInvoices();
        invoices.clear();
    }

    /**
     * The live list of invoices shown by the invoices screen, filled page by page with addInvoice.
     */
    public List<Invoice> getInvoices() {
        return invoices;
    }

    public void addInvoice(Invoice invoice) {
        invoices.add(invoice);
    }

    /**
     * A page of stored invoices, highest number first.
     */
    public List<Invoice> getInvoices(int pageSize, int offset) {
        return getInvoiceDatabase().getNextInvoices(pageSize, offset);
    }

    public List<Invoice> getInvoicesOutOfSync() {
        return getInvoiceDatabase().getSyncInvoices();
    }

    /*************************** Z REPORT ***********************************/

    /**
     * Called at the start; the account and sale databases are opened here too, so that they exist from the start on
     * and a backup finds all six database files before the first sale.
     */
    public void loadZReport(Context context) {
        // Each getter opens its database as a side effect; the returned sources are not needed
        // here.
        getAccountDatabase();
        getInvoiceDatabase();
        getInvoicePositionDatabase();
        // This source is built from the given context rather than from the settings' context.
        zReportDB = new ZReportDataSource(context);
        zReportDB.open();
        // A fresh report is assigned before loading, so a load that throws leaves an empty report
        // and the error goes to the exception log.
        zReport = new ZReport();
        try {
            zReport.load(zReportDB);
        } catch (Exception e) {
            Monitoring.getInstance().logExceptionFile(e);
        }
    }

    public ZReport getzReport() {
        return loadedZReport();
    }

    public void resetZReport() {
        loadedZReport().reset();
        saveZReport();
    }

    public void resetZCounter() {
        loadedZReport().resetZCounter();
        saveZReport();
    }

    /**
     * The Z report, loaded first if loadZReport has not run yet, so that a sale booked before
     * never overwrites the stored report with an empty one.
     */
    private ZReport loadedZReport() {
        // zReportDB stays null until loadZReport runs and so marks whether the report is loaded;
        // without a context the placeholder is returned unloaded.
        if (zReportDB == null && getSettings().getContext() != null) {
            loadZReport(getSettings().getContext());
        }
        return zReport;
    }

    private void saveZReport() {
        try {
            // Failures are logged, not thrown, so storeInvoice and undoInvoice carry on when the
            // report cannot be saved.
            zReport.save(zReportDB);
        } catch (Exception e) {
            Monitoring.getInstance().logExceptionFile(e);
        }
    }

    /**
     * Counts the Z reports printed for the day of the given date: 1 for the first, then 2, ...
     */
    public synchronized int nextZReportCount(Date day) {
        if (zReportCountDB == null) {
            // Opened on the first count and kept for later ones.
            zReportCountDB = new ZReportCountDataSource(getSettings().getContext());
            zReportCountDB.open();
        }
        return zReportCountDB.getNextZReportNumber(getSettings().getContext(), day);
    }

    /*************************** PAYMENT METHODS ***********************************/

    /**
     * The system methods by checkout type, cash first, then the enabled user methods (ids above
     * 100). PayPal Here, Bitcoin, Stripe, AliPay and UPI are offered only once their account or
     * key is set.
     */
    public List<PaymentMethod> getEnabledPaymentMethods() {
        List<PaymentMethod> methods = new ArrayList<>();
        // The array's order is the order in which the methods are offered; a type missing from it
        // is never offered as a system method.
        int[] types = {Invoice.CHECKOUT_TYPE_CASH, Invoice.CHECKOUT_TYPE_CREDITCARD, Invoice.CHECKOUT_TYPE_CASHCARD,
                Invoice.CHECKOUT_TYPE_CHECK, Invoice.CHECKOUT_TYPE_PAYPALHERE, Invoice.CHECKOUT_TYPE_INVOICE,
                Invoice.CHECKOUT_TYPE_BITCOIN, Invoice.CHECKOUT_TYPE_STRIPE, Invoice.CHECKOUT_TYPE_ALIPAY,
                Invoice.UNIFIED_PAYMENT_INTERFACE, Invoice.CHECKOUT_SUMUP_PAYMENT};
        for (int type : types) {
            if (isSystemPaymentMethodEnabled(type)) {
                methods.add(new PaymentMethod(type, getSettings().getPaymentName(type), "", true, true));
            }
        }
        // true limits the result to the enabled user methods; getAllUserPaymentMethods passes
        // false to get all of them.
        methods.addAll(getPaymentMethodDatabase().getAllPaymentMethods(true));
        return methods;
    }

    private boolean isSystemPaymentMethodEnabled(int type) {
        switch (type) {
            case Invoice.CHECKOUT_TYPE_PAYPALHERE:
                return isSet(getSettings().getPaypalAccount());
            case Invoice.CHECKOUT_TYPE_BITCOIN:
                return isSet(getSettings().getBitcoinAddress());
            case Invoice.CHECKOUT_TYPE_STRIPE:
                return isSet(getSettings().getStripeKey());
            case Invoice.CHECKOUT_TYPE_ALIPAY:
                return isSet(getSettings().getAlipayMerchantAccount());
            case Invoice.UNIFIED_PAYMENT_INTERFACE:
                return isSet(getSettings().getUnifiedPaymentInterfaceId());
            // Cash, credit card, cash card, check, invoice and the SumUp type need no account and
            // are always offered.
            default:
                return true;
        }
    }

    private static boolean isSet(String value) {
        // Blank or whitespace-only text counts as not set.
        return value != null && !value.trim().isEmpty();
    }

    public List<PaymentMethod> getAllUserPaymentMethods() {
        return getPaymentMethodDatabase().getAllPaymentMethods(false);
    }

    public void addUserPaymentMethod(String name, String intent) {
        // New user methods are created enabled.
        getPaymentMethodDatabase().createPaymentMethod(getSettings().getContext(), name, intent, true);
    }

    public void deleteUserPaymentMethod(PaymentMethod method) {
        getPaymentMethodDatabase().deleteMethod(method);
    }
}
