/*
 * Holds the WooCommerce sync options in memory in one shared instance and moves them to and from
 * Android SharedPreferences. loadSettings copies the four stored values into the fields. Callers
 * then read or change them through the accessors, and storeSettings writes them back under the
 * same preference keys. The key strings in both methods must stay equal for values to round-trip.
 */
package at.garlavia.tshop.model.settings;

import android.content.SharedPreferences;

public class WooCommerceSyncSettings
{
    /**
     * Created eagerly when the class loads, so getInstance always returns this same object and
     * every caller sees the same settings.
     */
    private static final WooCommerceSyncSettings instance = new WooCommerceSyncSettings();

    public static WooCommerceSyncSettings getInstance()
    {
        return instance;
    }

    private boolean woocommerceEnabled;
    private String woocommerceUrl;
    private String woocommerceConsumerKey;
    private String woocommerceConsumerSecret;

    public boolean isWoocommerceEnabled()
    {
        return woocommerceEnabled;
    }

    public void setWoocommerceEnabled(boolean woocommerceEnabled)
    {
        this.woocommerceEnabled = woocommerceEnabled;
    }

    public String getWoocommerceUrl()
    {
        return woocommerceUrl;
    }

    public void setWoocommerceUrl(String woocommerceUrl)
    {
        this.woocommerceUrl = woocommerceUrl;
    }

    public String getWoocommerceConsumerKey()
    {
        // A null key, as after loading with nothing stored, becomes an empty string, and
        // surrounding whitespace is trimmed, so " abc " comes back as "abc".
        if(this.woocommerceConsumerKey!=null)
            return woocommerceConsumerKey.trim();
        else
            return "";
    }

    public void setWoocommerceConsumerKey(String woocommerceConsumerKey)
    {
        this.woocommerceConsumerKey = woocommerceConsumerKey;
    }

    public String getWoocommerceConsumerSecret()
    {
        if(this.woocommerceConsumerSecret!=null)
            return woocommerceConsumerSecret.trim();
        else
            return "";
    }

    public void setWoocommerceConsumerSecret(String woocommerceConsumerSecret)
    {
        this.woocommerceConsumerSecret = woocommerceConsumerSecret;
    }

    /**
     * Missing preferences fall back to disabled and to null values.
     */
    public void loadSettings(SharedPreferences pref) {
        setWoocommerceEnabled(pref.getBoolean("woocommerce-enabled", false));
        setWoocommerceUrl(pref.getString("woocommerce-url", null));
        setWoocommerceConsumerKey(pref.getString("woocommerce-consumer-key", null));
        setWoocommerceConsumerSecret(pref.getString("woocommerce-consumer-secret", null));
    }

    public void storeSettings(SharedPreferences pref){
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean("woocommerce-enabled", isWoocommerceEnabled());
        if(getWoocommerceUrl()!=null)
            editor.putString("woocommerce-url", getWoocommerceUrl());
        if(getWoocommerceConsumerKey()!=null)
            editor.putString("woocommerce-consumer-key", getWoocommerceConsumerKey());
        if(getWoocommerceConsumerKey()!=null)
            editor.putString("woocommerce-consumer-secret", getWoocommerceConsumerSecret());

        // apply commits the edits to the in-memory preferences at once and writes them to disk in
        // the background.
        editor.apply();
    }
}
