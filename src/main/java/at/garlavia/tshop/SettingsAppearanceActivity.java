/*
 * Lets the user view and edit appearance settings (the stock selector grid column count, the stock
 * button height, and six colour strings for the category button, the stock button and four menu
 * tiles) held in the AppearanceSettings singleton and saved in the private "AppearancePreferences"
 * SharedPreferences file. onCreate wires a reset button and a key listener per colour field, and
 * each listener tints the preview panel beside its field. It then calls FillValues to load the
 * stored values into the views. Edits reach the singleton and storage only when the finish menu
 * item runs storeValues; the home item leaves without saving them, while reset writes defaults to
 * storage at once.
 */
package at.garlavia.tshop;

import androidx.appcompat.app.AppCompatActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import at.garlavia.tshop.model.AppearanceSettings;

import dagger.hilt.android.AndroidEntryPoint;

/**
 * The superclass is the Hilt base that this annotation pairs with AppCompatActivity, so injection
 * runs inside super.onCreate.
 */
@AndroidEntryPoint(AppCompatActivity.class)
public class SettingsAppearanceActivity extends Hilt_SettingsAppearanceActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, otherwise every lookup
        // returns null.
        setContentView(R.layout.activity_settings_appearance);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Installing the toolbar as the action bar is what makes the options menu and the home
        // item in onOptionsItemSelected appear.
        setSupportActionBar(toolbar);

        Utils.setTitle(this);

        Button b = findViewById(R.id.reset_to_defaults);
        // Every view lookup is null-checked, so a layout variant without a given view simply skips
        // that setting.
        if (b!=null)
        {
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Order matters: defaults are written to storage before FillValues, because
                    // FillValues reloads from storage and would otherwise show the older saved
                    // values.
                    AppearanceSettings.getInstance().resetToDefaults();
                    AppearanceSettings.getInstance().storeSettings(getSharedPreferences("AppearancePreferences", MODE_PRIVATE));
                    FillValues();
                }
            });
        }

        final EditText categoryColor = findViewById(R.id.category_button_color);
        if (categoryColor != null) {
            // Live preview: on each key event the panel is recoloured from the current text, so
            // typing "#FF0000" turns the panel red.
            categoryColor.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    try {

                        // The panel is looked up again on every key event instead of being
                        // captured once in onCreate.
                        LinearLayout panel = findViewById(R.id.category_button_color_panel);

                        if (panel != null) {
                            // Color.parseColor accepts forms like "#RRGGBB", "#AARRGGBB" or a
                            // colour name; partial input such as "#12" throws, and the catch below
                            // leaves the previous tint in place.
                            panel.setBackgroundColor(Color.parseColor(categoryColor.getText().toString()));
                        }
                    }
                    catch (Exception ex)
                    {

                    }

                    // Returning false leaves the key event unconsumed, so the EditText still
                    // handles it normally.
                    return false;
                }
            });
        }
        // The same preview pattern repeats for the stock button colour and for each of the four
        // menu tiles; each listener tints only its own panel.
        final EditText productButtonColor = findViewById(R.id.stock_button_color);
        if (productButtonColor != null) {
            productButtonColor.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    try {

                        LinearLayout panel = findViewById(R.id.stock_button_color_panel);

                        if (panel != null) {
                            panel.setBackgroundColor(Color.parseColor(productButtonColor.getText().toString()));
                        }
                    }
                    catch (Exception ex)
                    {

                    }

                    return false;
                }
            });
        }

        // Menu tile 1 preview; the text is read from tileColor1, which is captured as final so the
        // anonymous listener can use it.
        final EditText tileColor1 = findViewById(R.id.menu_tile1_color);
        if (tileColor1 != null) {
            tileColor1.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    try {

                        LinearLayout panel = findViewById(R.id.menu_tile1_color_panel);

                        if (panel != null) {
                            panel.setBackgroundColor(Color.parseColor(tileColor1.getText().toString()));
                        }
                    }
                    catch (Exception ex)
                    {

                    }

                    return false;
                }
            });
        }

        final EditText tileColor2 = findViewById(R.id.menu_tile2_color);
        if (tileColor2 != null) {
            tileColor2.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    try {

                        LinearLayout panel = findViewById(R.id.menu_tile2_color_panel);

                        if (panel != null) {
                            panel.setBackgroundColor(Color.parseColor(tileColor2.getText().toString()));
                        }
                    }
                    catch (Exception ex)
                    {

                    }

                    return false;
                }
            });
        }

        final EditText tileColor3 = findViewById(R.id.menu_tile3_color);
        if (tileColor3 != null) {
            tileColor3.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    try {

                        LinearLayout panel = findViewById(R.id.menu_tile3_color_panel);

                        if (panel != null) {
                            panel.setBackgroundColor(Color.parseColor(tileColor3.getText().toString()));
                        }
                    }
                    catch (Exception ex)
                    {

                    }

                    return false;
                }
            });
        }

        final EditText tileColor4 = findViewById(R.id.menu_tile4_color);
        if (tileColor4 != null) {
            tileColor4.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    try {

                        LinearLayout panel = findViewById(R.id.menu_tile4_color_panel);

                        if (panel != null) {
                            panel.setBackgroundColor(Color.parseColor(tileColor4.getText().toString()));
                        }
                    }
                    catch (Exception ex)
                    {

                    }

                    return false;
                }
            });
        }

        // Fills the fields from storage on every create, so a recreated activity shows saved
        // values rather than unsaved edits.
        FillValues();



    }

    /**
     * Copies stored settings into the text fields and tints each colour panel to match.
     */
    private void FillValues()
    {

        // Reloading from SharedPreferences first replaces any unsaved values in the singleton, so
        // the views always reflect what is stored.
        AppearanceSettings.getInstance().loadSettings(getSharedPreferences("AppearancePreferences", MODE_PRIVATE));


        EditText et;

        et = findViewById(R.id.stock_selector_grid_column_count);
        if (et != null) {
            // Integer.toString is needed because setText(int) would treat the number as a string
            // resource id.
            et.setText( Integer.toString(AppearanceSettings.getInstance().getStockSelectorGridColumnCount()));
        }
        et = findViewById(R.id.stock_button_height);
        if (et != null) {
            et.setText( Integer.toString(AppearanceSettings.getInstance().getStockButtonHeight()));
        }
        et = findViewById(R.id.category_button_color);
        if (et != null) {
            et.setText( AppearanceSettings.getInstance().getStockCategoryButtonColor());
        }
        LinearLayout ln = findViewById(R.id.category_button_color_panel);
        if (ln != null) {
            // The panel colour comes from the same stored string as the text field above, so the
            // preview matches its text on load.
            ln.setBackgroundColor(Color.parseColor(AppearanceSettings.getInstance().getStockCategoryButtonColor()));
        }
        et = findViewById(R.id.stock_button_color);
        if (et != null) {
            et.setText( AppearanceSettings.getInstance().getStockButtonColor());
        }
        ln = findViewById(R.id.stock_button_color_panel);
        if (ln != null) {
            ln.setBackgroundColor(Color.parseColor(AppearanceSettings.getInstance().getStockButtonColor()));
        }

        et = findViewById(R.id.menu_tile1_color);
        if (et != null) {
            et.setText( AppearanceSettings.getInstance().getTileColor1());
        }
        ln = findViewById(R.id.menu_tile1_color_panel);
        if (ln != null) {
            ln.setBackgroundColor(Color.parseColor(AppearanceSettings.getInstance().getTileColor1()));
        }

        et = findViewById(R.id.menu_tile2_color);
        if (et != null) {
            et.setText( AppearanceSettings.getInstance().getTileColor2());
        }
        ln = findViewById(R.id.menu_tile2_color_panel);
        if (ln != null) {
            ln.setBackgroundColor(Color.parseColor(AppearanceSettings.getInstance().getTileColor2()));
        }

        et = findViewById(R.id.menu_tile3_color);
        if (et != null) {
            et.setText( AppearanceSettings.getInstance().getTileColor3());
        }
        ln = findViewById(R.id.menu_tile3_color_panel);
        if (ln != null) {
            ln.setBackgroundColor(Color.parseColor(AppearanceSettings.getInstance().getTileColor3()));
        }

        et = findViewById(R.id.menu_tile4_color);
        if (et != null) {
            et.setText( AppearanceSettings.getInstance().getTileColor4());
        }
        ln = findViewById(R.id.menu_tile4_color_panel);
        if (ln != null) {
            ln.setBackgroundColor(Color.parseColor(AppearanceSettings.getInstance().getTileColor4()));
        }

    }

    /**
     * Copies valid field values into the singleton and then saves them; an invalid field keeps its
     * previous setting while the valid fields are still saved.
     */
    private void storeValues()
    {
        EditText et;
        et = findViewById(R.id.stock_selector_grid_column_count);
        if (et != null) {
            try {
                // Integer.parseInt throws on input like "" or "abc"; the catch skips the setter,
                // so the previous column count is kept.
                AppearanceSettings.getInstance().setStockSelectorGridColumnCount(Integer.parseInt(et.getText().toString()));
            }
            catch (Exception ex)
            {

            }
        }
        et = findViewById(R.id.stock_button_height);
        if (et != null) {
            try {
                AppearanceSettings.getInstance().setStockButtonHeight(Integer.parseInt(et.getText().toString()));
            }
            catch (Exception ex)
            {

            }
        }
        et = findViewById(R.id.category_button_color);
        if (et != null) {
            try {

                // The parsed colour is discarded; this call only validates the text, so the setter
                // runs only when parsing succeeds (for example "#00FF00" is stored, "green?" is
                // not).
                Color.parseColor(et.getText().toString());
                AppearanceSettings.getInstance().setStockCategoryButtonColor(et.getText().toString());
            }
            catch (Exception ex)
            {

            }
        }

        et = findViewById(R.id.stock_button_color);
        if (et != null) {
            try {

                Color.parseColor(et.getText().toString());
                AppearanceSettings.getInstance().setStockButtonColor(et.getText().toString());
            }
            catch (Exception ex)
            {

            }
        }

        et = findViewById(R.id.menu_tile1_color);
        if (et != null) {
            try {

                Color.parseColor(et.getText().toString());
                AppearanceSettings.getInstance().setTileColor1(et.getText().toString());
            }
            catch (Exception ex)
            {
                // Unlike the other colour fields, a rejected tile 1 colour is logged with a stack
                // trace; the stored value still stays unchanged.
                ex.printStackTrace();
            }
        }

        et = findViewById(R.id.menu_tile2_color);
        if (et != null) {
            try {

                Color.parseColor(et.getText().toString());
                AppearanceSettings.getInstance().setTileColor2(et.getText().toString());
            }
            catch (Exception ex)
            {

            }
        }

        et = findViewById(R.id.menu_tile3_color);
        if (et != null) {
            try {

                Color.parseColor(et.getText().toString());
                AppearanceSettings.getInstance().setTileColor3(et.getText().toString());
            }
            catch (Exception ex)
            {

            }
        }

        et = findViewById(R.id.menu_tile4_color);
        if (et != null) {
            try {

                Color.parseColor(et.getText().toString());
                AppearanceSettings.getInstance().setTileColor4(et.getText().toString());
            }
            catch (Exception ex)
            {

            }
        }

        // Persists the entire singleton, including values that were kept because their field
        // failed to parse.
        AppearanceSettings.getInstance().storeSettings(getSharedPreferences("AppearancePreferences", MODE_PRIVATE));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_settings_appearance, menu);
        // Every item is set to show in the action bar when it fits, overriding whatever the menu
        // resource declares.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Dispatch on the item id: home, finish and help are handled, and any other id falls
        // through to the final return.
        int id = item.getItemId();

        // Home starts StartActivity instead of finishing, so unsaved edits here are neither stored
        // nor kept.
        if (id == android.R.id.home) {
            try {

                // The intent targets StartActivity through the application context;
                // ActivityNotFoundException is caught and ignored below.
                Intent mainActivityIntent = new Intent(getApplicationContext(), StartActivity.class);
                startActivity(mainActivityIntent );
            }
            catch (ActivityNotFoundException anfe)
            {}
        }
        else if (id == R.id.menu_finish) {
            // Finish saves the fields through storeValues, writes the settings to storage again,
            // and then closes the activity.
            storeValues();
            AppearanceSettings.getInstance().storeSettings(getSharedPreferences("AppearancePreferences", MODE_PRIVATE));
            finish();
        }
        else if ( id == R.id.menu_help) {
            try {
                // Opens the appearance help page in whatever app handles ACTION_VIEW; if none
                // exists, the exception is swallowed and nothing happens.
                Intent browseIntent = new Intent(Intent.ACTION_VIEW);
                browseIntent.setData(Uri.parse("https://help.example/help.html#appearance"));
                startActivity(browseIntent);
            } catch (ActivityNotFoundException anfe)
            {}

        }

        // Every item, including unknown ids, is reported as handled, so the superclass
        // implementation is never consulted.
        return true;
    }
}
