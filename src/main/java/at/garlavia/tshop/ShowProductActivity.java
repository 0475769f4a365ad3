/*
 * Shows one product read-only. The id comes from the "productid" intent extra and is looked up in
 * the Model singleton; the image is loaded through the model's image loader for names starting
 * with http, or decoded from the app's files directory otherwise. The text views get labelled
 * values with the settings' currency symbol, and the OK button or home item leaves the screen.
 */
package at.garlavia.tshop;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigDecimal;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class ShowProductActivity extends AppCompatActivity {
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

		setContentView(R.layout.activity_show_product);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		Utils.setTitle(this);

 		Bundle extras = getIntent().getExtras();
		// Without extras, or with an empty or unknown id, the views keep their layout contents and
		// only the OK button is wired.
		if (extras!=null) {
			String productid = extras.getString("productid");
			if (!productid.equals("")) {
				Product p = Model.getInstance().getProduct(productid);
				// The text views are filled even when the image fails to load; tax and discount
				// percents are multiplied by 100 keeping the stored scale, so 0.20 shows as
				// 20.00%.
				if (p != null) {
					if (p.getImageFileName() != null) {
						try {
							ImageView iv = (ImageView) findViewById(R.id.product_image);
							if (p.getImageFileName().toLowerCase().trim().startsWith("http")) {
								Model.getInstance().getImageLoader().DisplayImage(p.getImageFileName(), android.R.drawable.ic_menu_gallery, iv);
							} else {
								// A name that is not a URL is taken as a file relative to the
								// app's private files directory.
								File directory = this.getFilesDir();
								InputStream inputStream = new FileInputStream(new File(directory, p.getImageFileName()));
								Bitmap bm = BitmapFactory.decodeStream(inputStream);
								// decodeStream returns null for data it cannot decode, in which
								// case the view keeps its layout image.
								if (bm != null) {
									iv.setImageBitmap(bm);
								}
							}
						} catch (FileNotFoundException fnfe) {

							Monitoring.getInstance().logExceptionFile(fnfe);
						}

					}

					((TextView) findViewById(R.id.productTitle)).setText(p.getTitle());
					((TextView) findViewById(R.id.description)).setText(p.getDescr());
					((TextView) findViewById(R.id.productid)).setText(getString(R.string.product_id)+": " + p.getId());
					((TextView) findViewById(R.id.position_price)).setText(getString(R.string.product_price)+": " + p.getPrice()+" "+Model.getInstance().getSettings().getCurrencySymbol());
					((TextView) findViewById(R.id.costprice)).setText(getString(R.string.product_cost_price)+": " + p.getCost_price()+" "+Model.getInstance().getSettings().getCurrencySymbol());
					
					((TextView) findViewById(R.id.stock)).setText(getString(R.string.product_stock_quantity)+": " + p.getStockQty());
					((TextView) findViewById(R.id.category)).setText(getString(R.string.product_category_path)+": "+p.getCategory());
					((TextView) findViewById(R.id.tax)).setText(getString(R.string.product_tax)+": " + p.getTax().getPercent().multiply(new BigDecimal("100"))+"%"+" ("+p.getTax().getName()+")");
					((TextView) findViewById(R.id.discount)).setText(getString(R.string.product_discount)+": " + p.getDiscount().getPercent().multiply(new BigDecimal("100"))+"%"+" ("+p.getDiscount().getName()+")");
					
				}
			}
		}
		
		((Button)findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
		
	}
	/**
	 * Consumes every menu item; home opens StartActivity, and nothing else happens if that start
	 * fails.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			try {
				startActivity(new Intent(getApplicationContext(), StartActivity.class));
			} catch(ActivityNotFoundException anfe) {

			}

		}
		return true;
	}
	
	
}
