/*
 * Binds a list of products to cards in a RecyclerView, showing title, category, formatted price,
 * stock quantity and an image. The constructor sorts the list once with the given comparator, and
 * onBindViewHolder then reads it by position. Images come from the shared image loader when the
 * name starts with "http", and otherwise from a file in the app's files directory. A tap on a card
 * passes that card's product to the OnProductClickListener.
 */
package at.garlavia.tshop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.utils.CurrencyNumberFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Comparator;
import java.util.List;

public class ProductCardAdapter extends RecyclerView.Adapter<ProductCardAdapter.ViewHolder> {
    private List<Product> products;
    private OnProductClickListener listener;

    public ProductCardAdapter(Context context, Comparator<Product> sort, List<Product> products, OnProductClickListener listener) {
        this.products = products;
        // List.sort reorders the caller's list in place, and the adapter keeps that same list. The
        // caller therefore sees the sorted order too, and later changes to the list appear once
        // the adapter is notified.
        products.sort(sort);
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_product_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Product product = products.get(position);
        holder.name.setText(product.getTitle());
        holder.description.setText(product.getCategory());
        holder.price.setText(CurrencyNumberFormatter.format(product.getPrice()));
        // The stock line joins the qty label and the quantity, giving the label followed by ": 5"
        // for five items.
        holder.stock.setText(String.format("%s: %s", holder.itemView.getContext().getString(R.string.qty), product.getStockQty()));

        File imageFolder = holder.itemView.getContext().getFilesDir();
        // The placeholder is set first because holders are recycled; otherwise a product without a
        // usable image would keep the previous product's picture.
        holder.image.setImageResource(R.drawable.ic_menu_gallery);
        if (product.getImageFileName() != null && !product.getImageFileName().isEmpty()) {
            String fileName = product.getImageFileName();
            // The check ignores case and leading spaces, so a name starting with " HTTP" also goes
            // to the image loader. Every other name is treated as a file under getFilesDir().
            if (fileName.toLowerCase().trim().startsWith("http")) {
                try {
                    Model.getInstance().getImageLoader().DisplayImage(fileName, R.drawable.ic_menu_gallery, holder.image);
                } catch (Exception ex) {
                    Log.d("TabShop", "Image URL Problem : " + ex.getMessage());
                }
            } else {
                Bitmap bm = null;
                try {
                    File file = new File(imageFolder, product.getImageFileName());
                    // A missing file or undecodable content leaves bm null, so the placeholder
                    // stays.
                    if (file.exists()) {
                        bm = BitmapFactory.decodeStream(new FileInputStream(file));
                    }
                } catch (FileNotFoundException ex) {
                }
                if (bm != null) {
                    holder.image.setImageBitmap(bm);
                }
            }
        }

        // The product is captured on each bind, so a recycled holder reports the product it was
        // bound to last. With no listener, taps do nothing.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onProductClick(product);
            }
        });
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    public interface OnProductClickListener {
        void onProductClick(Product product);
    }

    /**
     * Holds the card's views, looked up once when the holder is created, so binding does not
     * search the view tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView description;
        TextView price;
        ImageView image;
        TextView stock;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.productName);
            description = itemView.findViewById(R.id.productDescription);
            price = itemView.findViewById(R.id.productPrice);
            image = itemView.findViewById(R.id.productImage);
            stock = itemView.findViewById(R.id.productStock);
        }
    }
}
