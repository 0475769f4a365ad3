/*
 * Holds in one shared instance the sizes and colors used by the stock selector and tiles, and
 * copies them to and from SharedPreferences. loadSettings and storeSettings use the same eight
 * keys, so values stored once come back on the next load; missing keys fall back to the default
 * constants. Setters change only memory until storeSettings is called.
 */
package at.garlavia.tshop.model;

import android.content.SharedPreferences;

public class AppearanceSettings {

    //singleton
    private static final AppearanceSettings instance = new AppearanceSettings();

    public static AppearanceSettings getInstance() {
        return instance;
    }

    //member fields
    private int stockSelectorGridColumnCount = 0;
    /**
     * 0 is both the initial value and the load fallback for this and the column count, so a stored
     * 0 cannot be told apart from no stored value.
     */
    private int stockButtonHeight = 0;
    /**
     * The defaults below are compile-time constants, so using them here ahead of their declaration
     * is allowed and yields their values.
     */
    private String stockCategoryButtonColor = STOCK_CATEGORY_BUTTON_COLOR;
    private String stockButtonColor = STOCK_BUTTON_COLOR;
    private String tileColor1 = TILE_COLOR_1;
    private String tileColor2 = TILE_COLOR_2;
    private String tileColor3 = TILE_COLOR_3;
    private String tileColor4 = TILE_COLOR_4;

    //defaults
    private static final String STOCK_CATEGORY_BUTTON_COLOR = "#80a420";
    private static final String STOCK_BUTTON_COLOR = "#d9d9d9";
    private static final String TILE_COLOR_1 = "#e7e6e4";
    private static final String TILE_COLOR_2 = "#719eb5";
    private static final String TILE_COLOR_3 = "#aaaaaa";
    private static final String TILE_COLOR_4 = "#80a420";

    /**
     * Resets memory only; the stored preferences keep their old values until storeSettings runs.
     */
    public void resetToDefaults()
    {
        stockSelectorGridColumnCount = 0;
        stockButtonHeight = 0;
        stockCategoryButtonColor = STOCK_CATEGORY_BUTTON_COLOR;
        stockButtonColor = STOCK_BUTTON_COLOR;
        tileColor1 = "#fcfcfc";
        tileColor2 = TILE_COLOR_2;
        tileColor3 = TILE_COLOR_3;
        tileColor4 = TILE_COLOR_4;
    }

    public int getStockSelectorGridColumnCount() {
        return stockSelectorGridColumnCount;
    }

    public void setStockSelectorGridColumnCount(int stockSelectorGridColumnCount) {
        this.stockSelectorGridColumnCount = stockSelectorGridColumnCount;
    }

    public int getStockButtonHeight() {
        return stockButtonHeight;
    }

    public void setStockButtonHeight(int stockButtonHeight) {
        this.stockButtonHeight = stockButtonHeight;
    }

    public String getStockCategoryButtonColor() {
        return stockCategoryButtonColor;
    }

    public void setStockCategoryButtonColor(String stockCategoryButtonColor) {
        this.stockCategoryButtonColor = stockCategoryButtonColor;
    }

    public String getStockButtonColor() {
        return stockButtonColor;
    }

    public void setStockButtonColor(String stockButtonColor) {
        this.stockButtonColor = stockButtonColor;
    }

    public String getTileColor1() {
        return tileColor1;
    }

    public void setTileColor1(String tileColor1) {
        this.tileColor1 = tileColor1;
    }

    public String getTileColor2() {
        return tileColor2;
    }

    public void setTileColor2(String tileColor2) {
        this.tileColor2 = tileColor2;
    }

    public String getTileColor3() {
        return tileColor3;
    }

    public void setTileColor3(String tileColor3) {
        this.tileColor3 = tileColor3;
    }

    public String getTileColor4() {
        return tileColor4;
    }

    public void setTileColor4(String tileColor4) {
        this.tileColor4 = tileColor4;
    }

    public void loadSettings(SharedPreferences sharedPreference)
    {
        //load appearance settings from given shared preference
        setStockSelectorGridColumnCount(sharedPreference.getInt("stockSelectorGridColumnCount", 0));
        setStockButtonHeight(sharedPreference.getInt("stockButtonHeight", 0));
        // Each key is read on its own, so preferences holding only some keys mix stored values
        // with defaults, e.g. a stored tileColor2 beside default colors elsewhere. Color strings
        // come back as stored, with no format check.
        setStockCategoryButtonColor(sharedPreference.getString("stockCategoryButtonColor", STOCK_CATEGORY_BUTTON_COLOR));
        setStockButtonColor(sharedPreference.getString("stockButtonColor", STOCK_BUTTON_COLOR));
        setTileColor1(sharedPreference.getString("tileColor1", TILE_COLOR_1));
        setTileColor2(sharedPreference.getString("tileColor2", TILE_COLOR_2));
        setTileColor3(sharedPreference.getString("tileColor3", TILE_COLOR_3));
        setTileColor4(sharedPreference.getString("tileColor4", TILE_COLOR_4));
    }


    public void storeSettings(SharedPreferences sharedPreference)
    {
        //store appearance settings to shared preferences
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putInt("stockSelectorGridColumnCount", getStockSelectorGridColumnCount());
        editor.putInt("stockButtonHeight", getStockButtonHeight());
        editor.putString("stockCategoryButtonColor", getStockCategoryButtonColor());
        editor.putString("stockButtonColor", getStockButtonColor());
        editor.putString("tileColor1", getTileColor1());
        editor.putString("tileColor2", getTileColor2());
        editor.putString("tileColor3", getTileColor3());
        editor.putString("tileColor4", getTileColor4());
        // commit writes synchronously on the calling thread before returning.
        editor.commit();
    }


}
