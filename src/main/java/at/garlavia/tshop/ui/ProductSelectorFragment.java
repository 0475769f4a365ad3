/*
 * Lets the user pick a product in three ways: scanning a barcode, choosing a dropdown suggestion,
 * or typing a code and pressing Enter. Each path looks up the trimmed text through the Model
 * singleton and, on a match, passes the Product to Model.notifyProductSelected; when nothing
 * matches, nothing happens. The suggestion adapter is rebuilt from Model's product list on every
 * onResume. The dropdown and Enter paths go through the private helper, which also clears the
 * input field.
 */
package at.garlavia.tshop.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;

import at.garlavia.tshop.R;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.ArrayList;
import java.util.List;

public class ProductSelectorFragment extends Fragment {

    private View view;
    private List<Product> pList;

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the fragment is started. A null result means the scan was cancelled; otherwise the
     * raw contents are shown in a toast and then trimmed for the lookup. This path calls Model
     * directly, so the text field keeps whatever it held.
     */
    private final ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(new ScanContract(),
            result -> {
                if(result.getContents() == null) {
                    Toast.makeText(getContext(), "Cancelled", Toast.LENGTH_LONG).show();
                } else {
                    String s = result.getContents();
                    Toast.makeText(getContext(), s, Toast.LENGTH_LONG).show();
                    Product p = Model.getInstance().getProduct(s.trim());
                    if(p != null) {
                        Model.getInstance().notifyProductSelected(p);
                    }
                }
            });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.product_selector_fragment, container, false);
        ImageButton btnOpenCamera = view.findViewById(R.id.btn_scan);

        btnOpenCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // All barcode formats are accepted, so the prompt wording does not limit what can
                // be scanned.
                ScanOptions options = new ScanOptions();
                options.setDesiredBarcodeFormats(ScanOptions.ALL_CODE_TYPES);
                options.setPrompt("Scan QR code");
                barcodeLauncher.launch(options);
            }
        });

        AutoCompleteTextView acv = view.findViewById(R.id.product_select);
        acv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds Product objects, so the clicked entry casts directly; its
                // displayed text comes from Product.toString through ArrayAdapter.
                Product p = (Product) parent.getItemAtPosition(position);
                if(p != null) {
                    notifyProductSelected(p);
                }
            }
        });

        acv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int arg1, KeyEvent event) {

                // Soft-keyboard action buttons deliver a null event, so only a key event with the
                // Enter code reaches the lookup. Returning false leaves the default action
                // handling in place.
                if(event != null) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        String s = v.getText().toString();
                        Product p = Model.getInstance().getProduct(s.trim());
                        if (p != null) {
                            notifyProductSelected(p);
                        }
                    }
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void notifyProductSelected(Product p) {
        Model.getInstance().notifyProductSelected(p);
        // Clearing the field after a selection leaves it empty for the next entry.
        if(view != null){
            AutoCompleteTextView acv = view.findViewById(R.id.product_select);
            if(acv != null) {
                acv.setText("");
            }
        }
    }


    @Override
    public void onResume() {
        // A fresh adapter on each resume picks up products added to the Model while the fragment
        // was paused.
        List<Product> prodList = new ArrayList<>(Model.getInstance().getProducts());
        Product[] x = new Product[0];

        ArrayAdapter<Product> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, prodList.toArray(x));
        AutoCompleteTextView edit = view.findViewById(R.id.product_select);
        edit.setAdapter(adapter);
        super.onResume();
    }
}
