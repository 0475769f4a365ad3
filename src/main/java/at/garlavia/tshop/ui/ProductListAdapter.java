/*
 * Lists products as rows showing an image, title, stock quantity, price and category. The
 * constructor sorts the given list in place with the comparator, so the caller's list is reordered
 * too. For each row, an image path starting with "http" is handed to Model's image loader. The
 * same path is then also tried as a file in the app's files directory, and a bitmap decoded from
 * that file replaces the current image.
 */
package at.garlavia.tshop.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.garlavia.tshop.R;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.utils.CurrencyNumberFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProductListAdapter extends BaseAdapter {

	private File appDir;
	private LayoutInflater inflater;
	private List<Product> list;

	public ProductListAdapter(Context context, Comparator<Product> comparator, List<Product> products) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		appDir = context.getFilesDir();
		list = products;
		// The sort holds the list's own lock, so other code synchronizing on the same list never
		// sees it half sorted.
		synchronized(list) {
			Collections.sort(list, comparator);
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Product getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position; it doesn't identify the product.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Product product = list.get(position);
		LinearLayout productLine;
		// A recycled row is reused as is; only a missing one is inflated.
		if (convertView == null) {
			productLine = (LinearLayout) inflater.inflate(R.layout.product_line_template, null);
		} else {
			productLine = (LinearLayout) convertView;
		}
		ImageView image  = (ImageView) productLine.findViewById(R.id.productImage);
		Bitmap bitmap;
		FileInputStream fis = null;
		File file = null;
		// Cleared first so a recycled row doesn't keep the previous product's picture when this
		// product has none.
		image.setImageBitmap(null);
		String imageFilePath = product.getImageFileName();

		if (imageFilePath!=null) {
			if (imageFilePath.toLowerCase().trim().startsWith("http")) {
				try {
					Model.getInstance().getImageLoader().DisplayImage(imageFilePath, android.R.drawable.ic_menu_gallery, image);
				}catch(Exception e)
				{
					Log.d("TabShop", "Image URL Problem : "+e.getMessage());
				}
			}

			// When the file cannot be opened the IOException is ignored, and the image keeps
			// whatever was set before.
			bitmap = null;
			try {
				file = new File(appDir, imageFilePath);
				fis = new FileInputStream(file);
				bitmap = BitmapFactory.decodeStream(fis);
				fis.close();
			} catch (IOException e) {
			}
			if (bitmap!=null) {
				image.setImageBitmap(bitmap);
			}
		}

		((TextView)productLine.findViewById(R.id.name)).setText(product.getTitle());
		((TextView)productLine.findViewById(R.id.stock)).setText(product.getStockQty().toString()+"x");
		((TextView)productLine.findViewById(R.id.price)).setText(CurrencyNumberFormatter.format(product.getPrice()));
		((TextView)productLine.findViewById(R.id.category)).setText(product.getCategory());

		return productLine;
	}

	private Context getApplicationContext() {
		return null;
	}

}
