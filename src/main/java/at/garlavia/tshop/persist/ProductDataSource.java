package at.garlavia.tshop.persist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteStatement;
import android.widget.Toast;

import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.model.Discount;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.Tax;

import java.math.BigDecimal;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * The Class ProductDataSource.
 */
public class ProductDataSource {

    /** The db. */
    private SQLiteDatabase database;

    /** The db helper. */
    private ProductDatabaseHelper dbHelper;

    /** The column names. */
    private String[] allColumns = { "_id", "title", "description", "price",
            "costprice", "tax", "discount", "stockqty", "category", "barcode",
            "attr", "imagename" };

    /**
     * Instantiates a new product data source.
     * 
     * @param context
     *            the context
     */
    public ProductDataSource(Context context) {
        dbHelper = ProductDatabaseHelper.getInstance(context);
    }

    /**
     * Open.
     * 
     * @throws SQLException
     *             the sQL exception
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Checks if is open.
     * 
     * @return true, if is open
     */
    public boolean isOpen() {
        if (database != null)
            return database.isOpen();
        return false;
    }

    /**
     * Close.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Begin transaction.
     */
    public void beginTransaction() {
        database.beginTransaction();
    }

    /**
     * Sets the transaction successful.
     */
    public void setTransactionSuccessful() {
        // Marks the work for commit; if this is skipped, endTransaction rolls everything back.
        database.setTransactionSuccessful();
    }

    /**
     * End transaction.
     */
    public void endTransaction() {
        // Must follow every beginTransaction, whether the work succeeded or not.
        database.endTransaction();
    }

    /**
     * Creates a new Product in the table.
     * 
     * @param context
     *            the context
     * @param title
     *            the title
     * @param description
     *            the description
     * @param price
     *            the price
     * @param costPrice
     *            the cost price
     * @param tax_id
     *            the tax_id
     * @param discount_id
     *            the discount_id
     * @param categroy
     *            the categroy
     * @param stockqty
     *            the stockqty
     * @param attrb
     *            the attrb
     * @param imagename
     *            the imagename
     * 
     * @return the product
     */
    public Product createProduct(Context context, String barcode, String title,
            String description, double price, double costPrice, long tax_id,
            long discount_id, double stockqty, String categroy, int attrb,
            String imagename) {
        ContentValues values = new ContentValues();

        // The barcode is the product's key: getId() returns it, and every lookup, update and
        // delete matches on this column.
        values.put("barcode", barcode);
        values.put("title", title);
        values.put("description", description);
        // Here price, cost price and stock go in as doubles, while the BigDecimal overload stores
        // their text form. cursorToProduct parses both back through the string.
        values.put("price", price);
        values.put("costprice", costPrice);
        values.put("tax", tax_id);
        values.put("discount", discount_id);
        values.put("stockqty", stockqty);
        values.put("category", categroy);
        values.put("attr", attrb);
        values.put("imagename", imagename);

        Product newProduct = null;
        Cursor cursor = null;

        // Insert and query errors are caught here, so a null return means the product was not
        // stored or not read back. SQLiteFullException must stay before SQLException because it
        // extends it.
        try {
            database.insertOrThrow("products", null, values);

            // The new row is found by barcode, not by rowid; if several rows share one barcode,
            // the first returned is used.
            cursor = database.query("products", allColumns, "barcode = ?",
                    new String[] { String.valueOf(barcode) }, null, null, null);

            cursor.moveToFirst();
            newProduct = cursorToProduct(cursor);
        } catch (SQLiteFullException ex) {
            if (context != null)
                Toast.makeText(context, "Device memory or database full!",
                        Toast.LENGTH_LONG).show();
        } catch (SQLException ex) {
            Monitoring.getInstance().logExceptionFile(ex);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return newProduct;
    }

    /**
     * Bulk inserts a list of products into the database.
     * 
     * @param products
     *            the products to save
     * @return true, if successful
     */
    public boolean bulkCreateProducts(List<Product> products) {
        // All rows go in one transaction through one compiled statement, which is reused for each
        // row after clearBindings.
        database.beginTransaction();
        SQLiteStatement stmt = database
                .compileStatement("INSERT INTO products (barcode, title, description, price, costprice, tax, discount, stockqty, category, attr, imagename) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

        try {
            for (int i = 0; i < products.size(); i++) {
                int colIndex = 1;
                // Bind order must match the column list in the INSERT, from 1 barcode to 11 imagename.
                // bindString rejects null, so every string field, the image name included, must be
                // set. Tax and discount must be non-null for getId().
                stmt.bindString(colIndex++, products.get(i).getId());
                stmt.bindString(colIndex++, products.get(i).getTitle());
                stmt.bindString(colIndex++, products.get(i).getDescr());
                // BigDecimal values are stored as text, as in the BigDecimal createProduct, for
                // example "12.50".
                stmt.bindString(colIndex++, products.get(i).getPrice().toString());
                stmt.bindString(colIndex++, products.get(i).getCost_price()
                        .toString());
                stmt.bindLong(colIndex++, products.get(i).getTax().getId());
                stmt.bindLong(colIndex++, products.get(i).getDiscount().getId());
                stmt.bindString(colIndex++, products.get(i).getStockQty()
                        .toString());
                stmt.bindString(colIndex++, products.get(i).getCategory());
                stmt.bindLong(colIndex++, products.get(i).getAttribute());
                stmt.bindString(colIndex++, products.get(i).getImageFileName());

                stmt.execute();
                stmt.clearBindings();
            }
            // Without this call, endTransaction would roll back every inserted row.
            database.setTransactionSuccessful();
        } finally {
            stmt.close();
            database.endTransaction();
        }
        // Always true when reached; any failure surfaces as an exception instead.
        return true;
    }

    /**
     * Bulk delete deletes all products that are in the given list.
     * 
     * @param products
     *            the products
     * @return true, if successful
     */
    public boolean bulkDeleteProducts(List<Product> products) {
        // An empty list commits an empty transaction and returns true. Rows are matched on
        // barcode, so an entry with no stored row deletes nothing.
        database.beginTransaction();
        SQLiteStatement stmt = database
                .compileStatement("DELETE FROM products WHERE barcode = ?");
        try {
            for (Product product : products) {
                int colIndex = 1;
                stmt.bindString(colIndex++, product.getId());
                stmt.execute();
                stmt.clearBindings();
            }
            database.setTransactionSuccessful();
        } finally {
            stmt.close();
            database.endTransaction();
        }
        return true;
    }

    /**
     * Creates a new Product in the table.
     * 
     * @param title
     *            the title
     * @param description
     *            the description
     * @param price
     *            the price
     * @param costPrice
     *            the cost price
     * @param tax_id
     *            the tax_id
     * @param discount_id
     *            the discount_id
     * @param categroy
     *            the categroy
     * @param stockqty
     *            the stockqty
     * @param attrb
     *            the attrb
     * @param imagename
     *            the imagename
     * 
     * @return the product
     */
    public Product createProduct(String barcode, String title,
            String description, BigDecimal price, BigDecimal costPrice,
            long tax_id, long discount_id, BigDecimal stockqty,
            String categroy, int attrb, String imagename) {
        ContentValues values = new ContentValues();

        values.put("barcode", barcode);
        values.put("title", title);
        values.put("description", description);
        values.put("price", price.toString());
        values.put("costprice", costPrice.toString());
        values.put("tax", tax_id);
        values.put("discount", discount_id);
        values.put("stockqty", stockqty.toString());
        values.put("category", categroy);
        values.put("attr", attrb);
        values.put("imagename", imagename);

        // Unlike the overload taking a Context, this one lets SQLException reach the caller.
        database.insertOrThrow("products", null, values);

        Cursor cursor = database.query("products", allColumns, "barcode = ?",
                new String[] { String.valueOf(barcode) }, null, null, null);

        try {
            cursor.moveToFirst();
            return cursorToProduct(cursor);
        } finally {
            cursor.close();
        }

    }

    /**
     * Delete the in the argument given product from the table.
     * 
     * @param product
     *            the product
     */
    public void deleteProduct(Product product) {
        // Errors are logged and never rethrown, so callers cannot tell whether a row was removed.
        try {
            String id = product.getId();
            database.delete("products", "barcode = ?",
                    new String[] { String.valueOf(id) });
        } catch (Exception e) {
            Monitoring.getInstance().logExceptionFile(e);
        }
    }

    /**
     * Deletes all data through the database helper.
     */
    public void deleteAll() {
        dbHelper.deleteAll(database);
    }

    /**
     * Gets all products and writes them into the given map, collecting their
     * categories in the given set.
     * 
     * @param set
     *            the set
     * @param dic
     *            the dic
     */
    public void getAllProducts(Set<String> set,
            HashMap<String, Product> dic) {
        // Results are added to the caller's collections without clearing them. A later row with
        // the same barcode replaces the earlier map entry, and the set keeps each category once.
        // On error the collections may be left partly filled.
        try {
            Cursor cursor = database.query("products", allColumns, null, null,
                    null, null, null);
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Product product = cursorToProduct(cursor);
                    dic.put(product.getId(), product);
                    set.add(product.getCategory());
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Monitoring.getInstance().logExceptionFile(e);
        }
    }

    /**
     * Gets a product by the unique ID.
     * 
     * @param uniqueId
     *            the unique id
     * @return the product
     */
    public Product getProduct(String uniqueId) {
        // Returns null when no row matches or on any error.
        Product product = null;
        try {
            Cursor cursor = database.query("products", allColumns,
                    "barcode = ?", new String[] { String.valueOf(uniqueId) },
                    null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst())
                    product = cursorToProduct(cursor);
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Monitoring.getInstance().logExceptionFile(e);
        }
        return product;
    }

    /**
     * Update product.
     * 
     * @param product
     *            the product
     */
    public void updateProduct(Product product) {
        String id = product.getId();

        ContentValues values = new ContentValues();
        // The barcode is both the value written and the WHERE key, so this method never changes a
        // product's barcode.
        values.put("barcode", id + "");
        values.put("title", product.getTitle());
        values.put("description", product.getDescr());
        values.put("price", product.getPrice().toString());
        values.put("costprice", product.getCost_price().toString());
        values.put("tax", product.getTax().getId());
        values.put("discount", product.getDiscount().getId());
        values.put("stockqty", product.getStockQty().toString());
        values.put("category", product.getCategory());
        values.put("attr", product.getAttribute());
        values.put("imagename", product.getImageFileName());

        // A product with no stored row updates nothing.
        database.update("products", values, "barcode = ?",
                new String[] { String.valueOf(id) });
    }

    /**
     * Updates the stock of a product.
     * 
     * @param product
     *            the product
     */
    public void updateStock(Product product) {
        String id = product.getId();

        ContentValues values = new ContentValues();
        // Only the stock column changes; the other fields of the stored row stay as they are.
        values.put("stockqty", product.getStockQty().toString());

        database.update("products", values, "barcode = ?",
                new String[] { String.valueOf(id) });
    }

    /**
     * Converts the Cursor-input in a Product object.
     * 
     * @param in
     *            the in
     * @return the product
     */
    private Product cursorToProduct(Cursor in) {

        // The tax and discount columns hold ids, and the objects are taken from these Model
        // dictionaries, which are keyed by Long.
        Dictionary<Long, Tax> taxes = Model.getInstance()
                .getAllTaxesAsDictionary();
        Dictionary<Long, Discount> discounts = Model.getInstance()
                .getAllDiscountsAsDictionary();

        Product product = new Product();
        // Column indices follow allColumns, from 1 title to 11 imagename; reordering that array
        // shifts every read below.
        product.setTitle(in.getString(1));
        product.setDescr(in.getString(2));
        try {
            // Text that does not parse as a decimal is logged and replaced by zero, so one bad
            // value does not stop the row from being read: "12.50" gives 12.50, "abc" gives 0.
            // Cost price and stock follow the same rule.
            product.setPrice(new BigDecimal(in.getString(3)));
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            Monitoring.getInstance().logExceptionFile(nfe);
            product.setPrice(BigDecimal.ZERO);
        }
        try {
            product.setCost_price(new BigDecimal(in.getString(4)));
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            Monitoring.getInstance().logExceptionFile(nfe);
            product.setCost_price(BigDecimal.ZERO);
        }
        try {
            // The int is widened to long to match the Long keys; an int key would box to Integer
            // and never match.
            product.setTax(taxes.get((long) in.getInt(5)));
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            Monitoring.getInstance().logExceptionFile(nfe);
            product.setTax(taxes.get(BigDecimal.ZERO));
        }
        try {
            product.setDiscount(discounts.get((long) in.getInt(6)));
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            Monitoring.getInstance().logExceptionFile(nfe);
            product.setDiscount(discounts.get(taxes.get(BigDecimal.ZERO)));
        }
        try {
            product.setStockQty(new BigDecimal(in.getString(7)));
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            Monitoring.getInstance().logExceptionFile(nfe);
            product.setStockQty(BigDecimal.ZERO);
        }
        product.setCategory(in.getString(8));
        // The barcode column becomes the product id.
        product.setId(in.getString(9));
        try {
            product.setAttribute(in.getInt(10));
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            Monitoring.getInstance().logExceptionFile(nfe);
            product.setAttribute(0);
        }

        // Any failure reading the image name leaves it unset.
        try {
            product.setImageFileName(in.getString(11));
        } catch (Exception e) {
            // nothing to do
        }

        return product;
    }
}
