/*
 * Keeps the Google Sheets sync configuration in memory and persists it under fixed preference
 * keys. loadSettings fills every field, using null or false for absent keys, and storeSettings
 * writes the fields back. isSettingValid checks the shared instance's fields. The worksheet name
 * constants are fixed tab names that carry no state.
 */
package at.garlavia.tshop.model;

import android.content.SharedPreferences;

/**
 * One shared instance holds the Google Sheets sync configuration. The access token is loaded and
 * stored with the preferences too, so a sync after a restart has one to use (or refresh).
 */
public class GoogleSheetsSyncSettings {

    //singleton
    private static final GoogleSheetsSyncSettings instance = new GoogleSheetsSyncSettings();

    public static GoogleSheetsSyncSettings getInstance() {
        return instance;
    }

    //member fields
    private String accessToken;
    private String accountName;
    private String accountType;
    /**
     * False until loadSettings runs, matching the load fallback.
     */
    private boolean isSyncEnabled;
    private String spreadsheetName;
    private String spreadsheetId;


    //worksheet names
    public static final String INVOICES_WORKSHEETNAME = "invoices";
    public static final String INVOICEPOSITIONS_WORKSHEETNAME = "invoicepositions";
    public static final String TAXES_WORKSHEETNAME = "taxes";
    public static final String DISCOUNTS_WORKSHEETNAME = "discounts";
    public static final String USERS_WORKSHEETNAME = "users";
    public static final String STOCK_WORKSHEETNAME = "stock";

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAccountType() {
        return accountType;
    }

    public boolean isSyncEnabled() {
        return isSyncEnabled;
    }

    public void setIsSyncEnabled(boolean isSyncEnabled) {
        this.isSyncEnabled = isSyncEnabled;
    }

    public void setAccountName(String name)
    {
        accountName = name;
    }

    public void setAccountType(String type){accountType = type;}

    public String getSpreadsheetName() {
        return spreadsheetName;
    }

    public void setSpreadsheetName(String spreadsheetName) {
        this.spreadsheetName = spreadsheetName;
    }

    public String getSpreadsheetId() {
        return spreadsheetId;
    }

    public void setSpreadsheetId(String spreadsheetId) {
        this.spreadsheetId = spreadsheetId;
    }

    public void loadSettings(SharedPreferences sharedPreference)
    {
        //load sync settings from given shared preference
        setSpreadsheetName(sharedPreference.getString("spreadsheetName", null));
        setSpreadsheetId(sharedPreference.getString("spreadsheetId", null));
        setAccountName(sharedPreference.getString("spreadsheetAccountName", null));
        setAccountType(sharedPreference.getString("spreadsheetAccountType", null));
        setIsSyncEnabled(sharedPreference.getBoolean("spreadsheetSyncEnabled", false));
        setAccessToken(sharedPreference.getString("spreadsheetAccessToken", null));
    }


    public void storeSettings(SharedPreferences sharedPreference)
    {
        //store sync settings to shared preferences
        SharedPreferences.Editor editor = sharedPreference.edit();
        // Null fields are skipped rather than removed, so a value cleared in memory stays in the
        // preferences and returns on the next loadSettings; only the sync flag is always written.
        if(getSpreadsheetName() != null)
            editor.putString("spreadsheetName", getSpreadsheetName());
        if(getSpreadsheetId() != null)
            editor.putString("spreadsheetId", getSpreadsheetId());
        if(getAccountName() != null)
            editor.putString("spreadsheetAccountName", getAccountName());
        if(getAccountType() != null)
            editor.putString("spreadsheetAccountType", getAccountType());
        editor.putBoolean("spreadsheetSyncEnabled", isSyncEnabled());
        if(getAccessToken() != null)
            editor.putString("spreadsheetAccessToken", getAccessToken());
        editor.commit();
    }

    public void clearSettings(SharedPreferences sharedPreference)
    {
        //clear all entries of the given shared preferences
        SharedPreferences.Editor editor = sharedPreference.edit();
        // Removes every entry in the given preferences, not just the sync keys, and leaves the
        // in-memory fields as they are, so a later storeSettings writes them back.
        editor.clear();
        editor.commit();
    }

    /**
     * Reads the shared instance, not this object. Name, spreadsheet name and token must each be
     * longer than one character.
     */
    public boolean isSettingValid() {
        // The spreadsheet ID and the sync flag play no part here; e.g. an account name "a" fails
        // even when every other value is set.
        return (getInstance().getAccountName() != null) &&
                (getInstance().getSpreadsheetName() != null) &&
                (getInstance().getAccessToken() != null) &&
                (getInstance().getAccountName().length() > 1) &&
                (getInstance().getSpreadsheetName().length() > 1) &&
                (getInstance().getAccessToken().length() > 1);
    }
}
