/*
 * Static helpers that write server data into the local Model: a tax through delete-then-add, a
 * product through update-or-insert keyed by its id, and an invoice marked as synced.
 */
package at.garlavia.tshop.sync;

import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.Tax;

public class SyncModel {
    /**
     * Always returns true; an exception from the Model propagates to the caller.
     */
    public static boolean registerOrUpdateTax(Tax t) {
        Model.getInstance().deleteTax(t);
        Model.getInstance().addTax(t.getId(), t.getName(), t.getPercent());
        return true;
    }

    /**
     * Returns false for a null product or id, or when any exception is caught and printed, and
     * true otherwise. An existing product has every listed field overwritten, including tax,
     * discount and image file name, before it is saved. An unknown id is created with the same
     * fields.
     */
    public static boolean registerOrUpdateProductStock(Product product) {
        if(product == null || product.getId() == null) {
            return false;
        }
        try {
            //Search for existing product
            String id = product.getId();
            Product existingProduct = Model.getInstance().getProduct(id);

            if(existingProduct != null) {
                //Update existing product
                existingProduct.setTitle(product.getTitle());
                existingProduct.setDescr(product.getDescr());
                existingProduct.setPrice(product.getPrice());
                existingProduct.setCost_price(product.getCost_price());
                existingProduct.setCategory(product.getCategory());
                existingProduct.setAttribute(product.getAttribute());
                existingProduct.setStockQty(product.getStockQty());

                existingProduct.setTax(product.getTax());
                existingProduct.setDiscount(product.getDiscount());

                existingProduct.setImageFileName(product.getImageFileName());
                Model.getInstance().updateProduct(existingProduct);
            } else {
                //Insert new product
                Model.getInstance().createProduct(id, product.getTitle(), product.getDescr(), product.getPrice(),
                        product.getCost_price(), product.getStockQty(), product.getTax(), product.getDiscount(),
                        product.getCategory(), product.getAttribute(), product.getImageFileName());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Sets the invoice's sync flag to true and saves the invoice through updateInvoice.
     */
    public static void clearSyncFlag(Invoice invoice) {
        invoice.setSync(true);
        Model.getInstance().updateInvoice(invoice);
    }
}
