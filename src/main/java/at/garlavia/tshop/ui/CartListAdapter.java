/*
 * Shows each active invoice position as one row inflated from cart_line_template, filling its
 * image, title, description, quantity, unit price, subtotal, tax, discount and total. The adapter
 * reads the list it was given, so edits made to that list show up the next time rows are rebuilt.
 * Product images come either from a URL, through the model's shared image loader, or from a file
 * in the app's internal files directory. Numbers are formatted with the formatter from the model's
 * settings.
 */
package at.garlavia.tshop.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.garlavia.tshop.R;
import at.garlavia.tshop.model.InvoicePositionActive;
import at.garlavia.tshop.model.Model;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;

public class CartListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<InvoicePositionActive> positions;
    /**
     * Base directory for image file names that are not URLs; it is taken from the context's
     * internal files directory.
     */
    private File appDir;

    /**
     * Keeps a reference to the caller's list rather than a copy, so positions added, removed or
     * edited there are what getView later reads.
     */
    public CartListAdapter(Context context, ArrayList<InvoicePositionActive> positions) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.positions = positions;
        this.appDir = context.getFilesDir();
    }

    /**
     * Starts with an empty list, so getCount returns 0 until another list is used.
     */
    public CartListAdapter(Context context) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.appDir = context.getFilesDir();
        this.positions = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return this.positions.size();
    }

    @Override
    public Object getItem(int i) {
        return this.positions.get(i);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row index, so it moves with the row when positions before it are
        // removed.
        return position;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {

        // A recycled row is reused as it is, and the code below overwrites each of its fields for
        // a non-null position.
        LinearLayout linearLayout = (LinearLayout) view;

        if (linearLayout == null) {
            linearLayout = (LinearLayout) this.inflater.inflate(R.layout.cart_line_template, parent, false);
        }

        InvoicePositionActive ip = this.positions.get(pos);

        // Selected positions get a light gray background and all others a transparent one, which
        // marks the lines picked in split mode.
        if (ip != null) {
            // normal cart
            if (!ip.isSelected()) {
                linearLayout.setBackgroundColor(Color.TRANSPARENT);
            } else {
                // split mode
                linearLayout.setBackgroundColor(Color.LTGRAY);
            }

            // cart line image

            ImageView cart_line_image = linearLayout.findViewById(R.id.cart_list_line_image);
            // Clears the previous picture first, so a recycled row does not keep another product's
            // image when this product has none or its file cannot be read.
            cart_line_image.setImageBitmap(null);


            if (ip.getProduct() != null
                    && ip.getProduct().getImageFileName() != null
                    && !ip.getProduct().getImageFileName().isEmpty()) {

                Bitmap bitmap = null;
                String imgSource = ip.getProduct().getImageFileName().toLowerCase().trim();
                // The check runs on the lowercased, trimmed name, so "HTTP..." also counts as a
                // URL, but the untrimmed name is what gets passed to the loader, with the gallery
                // icon as the placeholder.
                if (imgSource.startsWith("http")) {
                    try {
                        Model.getInstance().getImageLoader().DisplayImage(ip.getProduct().getImageFileName(), android.R.drawable.ic_menu_gallery, cart_line_image);
                    } catch (Exception e) {
                        Log.d("TabShop", "Image URL Problem : " + e.getMessage());
                    }
                } else {
                    try {
                        // Other names resolve relative to appDir. A file that cannot be opened
                        // leaves bitmap null, and decodeStream also returns null for data it
                        // cannot decode, so the image stays empty in both cases.
                        FileInputStream fis = new FileInputStream(new File(appDir, ip.getProduct().getImageFileName()));
                        bitmap = BitmapFactory.decodeStream(fis);
                        fis.close();
                    } catch (IOException ex) {
                        // bitmap null
                    }

                    if (bitmap != null) {
                        cart_line_image.setImageBitmap(bitmap);
                    }
                }
            }


            NumberFormat nf = Model.getInstance().getSettings().getNumberFormatter();
            // cart line title
            TextView cart_line_title = linearLayout.findViewById(R.id.cart_list_line_title);
            cart_line_title.setText(ip.getPosTitle());

            // cart line description, empty for a line without a product
            TextView cart_line_description = linearLayout.findViewById(R.id.cart_list_line_description);
            String descr = ip.getProduct() != null ? ip.getProduct().getDescr() : "";
            // A non-empty order comment is appended after a comma and followed by "!", so the
            // description "Cola" with the comment "no ice" shows "Cola, no ice!".
            if (ip.getOrderComment().equals("")) {
                cart_line_description.setText(descr);
            } else {
                cart_line_description.setText(descr + ", " + ip.getOrderComment() + "!");
            }
            // cart line quantity
            TextView cart_line_quantity = linearLayout.findViewById(R.id.cart_list_line_qty);
            cart_line_quantity.setText(nf.format(ip.getQty()));


            // cart line unit price
            TextView cart_line_unitprice = linearLayout.findViewById(R.id.cart_list_line_unitprice);

            // Unterscheidung ob Null-Artikel oder nicht
            if(ip.getQty().compareTo(BigDecimal.ZERO) != 0) {
                // The unit price is not stored but derived as subtotal divided by quantity, at
                // scale 10 with HALF_DOWN rounding. For example, subtotal 7.50 and quantity 3 give
                // 2.5000000000, and the formatter decides how many digits appear. The zero check
                // avoids the ArithmeticException that dividing by zero would throw.
                cart_line_unitprice.setText(nf.format((ip.getSubtotal().divide(ip.getQty(), 10, RoundingMode.HALF_DOWN))));
            } else {
                cart_line_unitprice.setText(nf.format(BigDecimal.ZERO));
            }
            // cart line subtotal
            TextView cart_line_subtotal = linearLayout.findViewById(R.id.cart_list_line_subtotal);
            cart_line_subtotal.setText(nf.format(ip.getSubtotal()));


            // cart line tax
            TextView cart_line_tax = linearLayout.findViewById(R.id.cart_list_line_tax);
            cart_line_tax.setText(nf.format(ip.getTax()));

            // cart line discount
            TextView cart_line_discount = linearLayout.findViewById(R.id.cart_list_line_discount);
            // The discount is printed with its own toString and a leading minus, not through nf.
            cart_line_discount.setText("-" + ip.getDiscount().toString());

            // cart line total
            TextView cart_line_total = linearLayout.findViewById(R.id.cart_list_line_total);
            cart_line_total.setText(nf.format(ip.getTotal()));
        }

        return linearLayout;
    }


}
