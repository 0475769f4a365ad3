/*
 * Holds every shop, invoice, printer, payment and backup setting in memory and moves them to and
 * from SharedPreferences. loadSettings reads each key, with the current field value as the
 * fallback, and passes it through the setters; storeSettings writes the same keys through the
 * getters in a single editor and commits once. Besides plain accessors, the class derives values:
 * formatters from the locale and decimal places, a scaled logo from the files directory, payment
 * names, printer command bytes from escaped text, and table names padded to the table count. The
 * application context kept by loadSettings is the only link to the platform, so logo and user
 * payment lookups return nothing before it is set.
 */
package at.garlavia.tshop.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The shop's settings, owned by the model. They are loaded from and stored to the
 * "Preferences" shared preferences, where a setting that the JSON export writes has the export's
 * key. The key sets of loadSettings and storeSettings must stay identical. loadSettings also
 * keeps the application context, which the model opens its data sources with.
 */
public class Settings {

    /**
     * The logo printed on invoices, a file in the app's files directory.
     */
    private static final String LOGO_FILE_NAME = "logo.png";

    /**
     * Set only by loadSettings; getLogo and getPaymentName test it for null and act as if there
     * were no logo or user payment methods until then.
     */
    private Context context;

    private boolean firstStart = true;
    private Locale locale = Locale.getDefault();
    /**
     * Computed from the JVM default locale when the object is built, so a fresh instance shows
     * that locale's currency until loadSettings replaces it.
     */
    private String currencySymbol = defaultCurrencySymbol(Locale.getDefault());
    private int decimalPositions = 2;
    private boolean USTaxMode = false;

    private String shopName = "";
    private String shopText = "";
    private String invoiceTitle = "Invoice";
    private String invoiceFooter = "";
    private String invoicingInfos = "";
    private boolean printTableOnInvoice = true;
    private boolean printCallNumberOnInvoice = false;
    private boolean printEscPosLogo = false;
    private boolean enablePrintInvoiceQRCode = false;
    private String printInvoiceQRCodeString = "{invoiceNr};{total};{checkoutType};{checkoutStatus}";
    /**
     * Has no setter: only increaseCallNumber and the direct read in loadSettings change it.
     */
    private int actualCallNumber = 1;
    private int invoicePrintMultiply = 1;
    private boolean checkoutPrint = false;
    private boolean checkoutPdfPrint = false;
    private boolean checkoutImagePrint = false;
    private int lastUsedPaymentIndex = 0;

    private int nrOfTables = 10;
    /**
     * Final, so the list handed out by getTableNames stays the settings' own list; setTableNames
     * replaces its contents in place instead of the reference.
     */
    private final List<String> tableNames = new ArrayList<>();

    private boolean escPos = false;
    private String printer = "";
    private int printerPort = 9100;
    private String bluetoothPrinterAddress = "";
    private String bluetoothPrinterName = "";
    private String characterEncoding = "UTF-8";
    private int escPosCharSize = 0;
    private int escPosCharTable = 0;
    private String drawerCmds = "";
    private String cutterCmds = "";
    private String headerCmds = "";
    private int maxPrintColumnNr = 32;
    private String kitchenDisplayHost = "";
    private int kitchenDisplayPort = 9100;

    private String paypalAccount = "";
    private String bitcoinAddress = "";
    private String stripeKey = "";
    private String unifiedPaymentInterfaceId = "";
    private String alipayMerchantAccount = "";
    private String alipayPartnerId = "";
    private String alipaySecretMd5 = "";
    private String alipayStoreId = "";
    private String alipaySecondaryMerchantId = "";
    private String alipaySecondaryMerchantIndustry = "";

    private BigDecimal minStockValue = BigDecimal.ZERO;
    private String fileslocation = "";
    private boolean autoBackup = false;
    private int backupInterval = 60;
    private int pos_id = 1;
    /**
     * Public because CashierActivity reads the field itself.
     */
    public boolean keepDisplayEnabled = false;

    private boolean collectCrashData = false;
    private boolean collectPerformanceData = false;
    private boolean collectPersonalData = false;
    private boolean proVersion = false;
    private boolean cloudSubscription = false;

    {
        // Instance initializers run in textual order after the field initializers above, so
        // nrOfTables is already 10 and the list exists here; a new instance starts with "Table 1"
        // to "Table 10". Placed before those declarations, this block would meet a null list.
        padTableNames();
    }

    /**
     * Missing keys keep the defaults above, except the files location, which defaults to the
     * app's files directory. The table names are padded to the number of tables.
     */
    public void loadSettings(SharedPreferences sharedPreference, Context context) {
        // Must run before the reads below: the fileslocation default takes its path from this
        // context's files directory, and getPaymentName only consults user methods once it is set.
        // A null context throws here before anything is loaded.
        this.context = context.getApplicationContext();

        setFirstStart(sharedPreference.getBoolean("firstStart", firstStart));
        // Null when the key was never stored, and the locale then stays as it is. storeSettings
        // writes it as a language tag such as "de-AT", which forLanguageTag turns back into the
        // same locale.
        String localeTag = sharedPreference.getString("locale", null);
        if (localeTag != null) {
            setLocale(Locale.forLanguageTag(localeTag));
        }
        // Read after the locale so that, with no stored symbol, the default follows the loaded
        // locale; a stored symbol, even "", always wins.
        setCurrencySymbol(sharedPreference.getString("manualCurrencySymbol", defaultCurrencySymbol(getLocale())));
        setDecimalPositions(sharedPreference.getInt("decimalPositions", decimalPositions));
        setUSTaxMode(sharedPreference.getBoolean("exclusiveTaxMode", USTaxMode));

        setShopName(sharedPreference.getString("shopName", shopName));
        setShopText(sharedPreference.getString("shopText", shopText));
        setInvoiceTitle(sharedPreference.getString("invoiceTitle", invoiceTitle));
        setInvoiceFooter(sharedPreference.getString("invoiceFooter", invoiceFooter));
        setInvoicingInfos(sharedPreference.getString("wireTransferInfos", invoicingInfos));
        setPrintTableOnInvoice(sharedPreference.getBoolean("printTableOnInvoice", printTableOnInvoice));
        setPrintCallNumberOnInvoice(sharedPreference.getBoolean("printCallNumberOnInvoice", printCallNumberOnInvoice));
        setPrintEscPosLogo(sharedPreference.getBoolean("printEscPosLogo", printEscPosLogo));
        setEnablePrintInvoiceQRCode(sharedPreference.getBoolean("isEnablePrintInvoiceQRCode", enablePrintInvoiceQRCode));
        setPrintInvoiceQRCodeString(sharedPreference.getString("getPrintInvoiceQRCodeString", printInvoiceQRCodeString));
        // Assigned directly because the class has no setter for the call number.
        actualCallNumber = sharedPreference.getInt("actualCallNumber", actualCallNumber);
        setInvoicePrintMultiply(sharedPreference.getInt("invoicePrintMultiply", invoicePrintMultiply));
        setCheckoutPrint(sharedPreference.getBoolean("checkoutPrint", checkoutPrint));
        setCheckoutPdfPrint(sharedPreference.getBoolean("checkoutPdfPrint", checkoutPdfPrint));
        setCheckoutImagePrint(sharedPreference.getBoolean("checkoutImagePrint", checkoutImagePrint));
        setLastUsedPaymentIndex(sharedPreference.getInt("lastUsedPaymentIndex", lastUsedPaymentIndex));

        // The names are kept as one JSON array string, the format storeSettings writes; a missing
        // key leaves the current names untouched.
        String names = sharedPreference.getString("tableNames", null);
        if (names != null) {
            List<String> loaded = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(names);
                for (int i = 0; i < array.length(); i++) {
                    loaded.add(array.getString(i));
                }
                // setTableNames pads to the table count still in effect at this point, before the
                // stored count is read below.
                setTableNames(loaded);
            } catch (JSONException e) {
                // unreadable names keep the current ones
            }
        }
        // Read after the names, so the list ends up padded to the larger of the previous and the
        // stored count. Example on a first load (count 10): three stored names and a stored count
        // of 5 give a list of 10, with "Table 4" to "Table 10" added, while nrOfTables becomes 5.
        setNrOfTables(sharedPreference.getInt("nrOfTables", nrOfTables));

        setEscPos(sharedPreference.getBoolean("escPos", escPos));
        setPrinter(sharedPreference.getString("printerIP", printer));
        setPrinterPort(sharedPreference.getInt("printerPort", printerPort));
        setBluetoothPrinterAddress(sharedPreference.getString("btAdr", bluetoothPrinterAddress));
        setBluetoothPrinterName(sharedPreference.getString("btName", bluetoothPrinterName));
        setCharacterEncoding(sharedPreference.getString("characterEncoding", characterEncoding));
        setEscPosCharSize(sharedPreference.getInt("escPosCharSize", escPosCharSize));
        setEscPosCharTable(sharedPreference.getInt("escPosCharTable", escPosCharTable));
        setDrawerCmds(sharedPreference.getString("drawerCmds", drawerCmds));
        setCutterCmds(sharedPreference.getString("cutterCmds", cutterCmds));
        setHeaderCmds(sharedPreference.getString("headerCmds", headerCmds));
        setMaxPrintColumnNr(sharedPreference.getInt("maxPrintColumnNr", maxPrintColumnNr));
        setKitchenDisplayHost(sharedPreference.getString("kitchenDisplayAdr", kitchenDisplayHost));
        setKitchenDisplayPort(sharedPreference.getInt("kitchenDisplayPort", kitchenDisplayPort));

        setPaypalAccount(sharedPreference.getString("paypalAccount", paypalAccount));
        setBitcoinAddress(sharedPreference.getString("bitcoin", bitcoinAddress));
        setStripeKey(sharedPreference.getString("stripekey", stripeKey));
        setUnifiedPaymentInterfaceId(sharedPreference.getString("unifiedPaymentInterfaceId", unifiedPaymentInterfaceId));
        setAlipayMerchantAccount(sharedPreference.getString("alipayMerchantAccount", alipayMerchantAccount));
        setAlipayPartnerId(sharedPreference.getString("alipayPartnerId", alipayPartnerId));
        setAlipaySecretMd5(sharedPreference.getString("alipaySecretMd5", alipaySecretMd5));
        setAlipayStoreId(sharedPreference.getString("alipayShopId", alipayStoreId));
        setAlipaySecondaryMerchantId(sharedPreference.getString("alipaySecondaryMerchantId", alipaySecondaryMerchantId));
        setAlipaySecondaryMerchantIndustry(sharedPreference.getString("alipaySecondaryMerchantIndustry", alipaySecondaryMerchantIndustry));

        // Kept as BigDecimal's toString text; a stored value that isn't a number makes the
        // constructor throw NumberFormatException, which nothing here catches.
        setMinStockValue(new BigDecimal(sharedPreference.getString("minStockValue", minStockValue.toString())));
        // Unlike the other keys, the fallback is not the field's "" but the files directory of the
        // context set above.
        setFileslocation(sharedPreference.getString("fileslocation", this.context.getFilesDir().getPath()));
        setAutoBackup(sharedPreference.getBoolean("autoBackup", autoBackup));
        setBackupInterval(sharedPreference.getInt("backupInterval", backupInterval));
        setPos_id(sharedPreference.getInt("posId", pos_id));
        setKeepDisplayEnabled(sharedPreference.getBoolean("keepDisplayEnabled", keepDisplayEnabled));

        setCollectCrashData(sharedPreference.getBoolean("collectCrashData", collectCrashData));
        setCollectPerformanceData(sharedPreference.getBoolean("collectPerformanceData", collectPerformanceData));
        setCollectPersonalData(sharedPreference.getBoolean("collectPersonalData", collectPersonalData));
        setProVersion(sharedPreference.getBoolean("proVersion", proVersion));
        // Assigned directly: the class has no setter for this value.
        cloudSubscription = sharedPreference.getBoolean("cloudSubscription", cloudSubscription);
    }

    public void storeSettings(SharedPreferences sharedPreference) {
        // Every put goes to this one editor, so nothing reaches the preferences until the commit
        // at the end, and all keys are written together.
        SharedPreferences.Editor editor = sharedPreference.edit();

        editor.putBoolean("firstStart", isFirstStart());
        // toLanguageTag is the counterpart of forLanguageTag in loadSettings, so the locale
        // survives a store and load unchanged.
        editor.putString("locale", getLocale().toLanguageTag());
        editor.putString("manualCurrencySymbol", getCurrencySymbol());
        editor.putInt("decimalPositions", getDecimalPositions());
        editor.putBoolean("exclusiveTaxMode", isUSTaxMode());

        editor.putString("shopName", getShopName());
        editor.putString("shopText", getShopText());
        editor.putString("invoiceTitle", getInvoiceTitle());
        editor.putString("invoiceFooter", getInvoiceFooter());
        editor.putString("wireTransferInfos", getInvoicingInfos());
        editor.putBoolean("printTableOnInvoice", isPrintTableOnInvoice());
        editor.putBoolean("printCallNumberOnInvoice", isPrintCallNumberOnInvoice());
        editor.putBoolean("printEscPosLogo", isPrintEscPosLogo());
        editor.putBoolean("isEnablePrintInvoiceQRCode", isEnablePrintInvoiceQRCode());
        editor.putString("getPrintInvoiceQRCodeString", getPrintInvoiceQRCodeString());
        editor.putInt("actualCallNumber", getActualCallNumber());
        editor.putInt("invoicePrintMultiply", getInvoicePrintMultiply());
        editor.putBoolean("checkoutPrint", isCheckoutPrint());
        editor.putBoolean("checkoutPdfPrint", isCheckoutPdfPrint());
        editor.putBoolean("checkoutImagePrint", isCheckoutImagePrint());
        editor.putInt("lastUsedPaymentIndex", getLastUsedPaymentIndex());

        // The whole list is written, including names beyond nrOfTables, so names of dropped tables
        // come back when the count is raised again.
        editor.putString("tableNames", new JSONArray(getTableNames()).toString());
        editor.putInt("nrOfTables", getNrOfTables());

        editor.putBoolean("escPos", isEscPos());
        editor.putString("printerIP", getPrinter());
        editor.putInt("printerPort", getPrinterPort());
        editor.putString("btAdr", getBluetoothPrinterAddress());
        editor.putString("btName", getBluetoothPrinterName());
        editor.putString("characterEncoding", getCharacterEncoding());
        editor.putInt("escPosCharSize", getEscPosCharSize());
        editor.putInt("escPosCharTable", getEscPosCharTable());
        editor.putString("drawerCmds", getDrawerCmds());
        editor.putString("cutterCmds", getCutterCmds());
        editor.putString("headerCmds", getHeaderCmds());
        editor.putInt("maxPrintColumnNr", getMaxPrintColumnNr());
        editor.putString("kitchenDisplayAdr", getKitchenDisplayHost());
        editor.putInt("kitchenDisplayPort", getKitchenDisplayPort());

        editor.putString("paypalAccount", getPaypalAccount());
        editor.putString("bitcoin", getBitcoinAddress());
        editor.putString("stripekey", getStripeKey());
        editor.putString("unifiedPaymentInterfaceId", getUnifiedPaymentInterfaceId());
        editor.putString("alipayMerchantAccount", getAlipayMerchantAccount());
        editor.putString("alipayPartnerId", getAlipayPartnerId());
        editor.putString("alipaySecretMd5", getAlipaySecretMd5());
        editor.putString("alipayShopId", getAlipayStoreId());
        editor.putString("alipaySecondaryMerchantId", getAlipaySecondaryMerchantId());
        editor.putString("alipaySecondaryMerchantIndustry", getAlipaySecondaryMerchantIndustry());

        editor.putString("minStockValue", getMinStockValue().toString());
        editor.putString("fileslocation", getFileslocation());
        editor.putBoolean("autoBackup", isAutoBackup());
        editor.putInt("backupInterval", getBackupInterval());
        editor.putInt("posId", getPos_id());
        editor.putBoolean("keepDisplayEnabled", isKeepDisplayEnabled());

        editor.putBoolean("collectCrashData", isCollectCrashData());
        editor.putBoolean("collectPerformanceData", isCollectPerformanceData());
        editor.putBoolean("collectPersonalData", isCollectPersonalData());
        editor.putBoolean("proVersion", isProVersion());
        editor.putBoolean("cloudSubscription", isCloudSubscription());
        // commit writes synchronously before returning.
        editor.commit();
    }

    /**
     * The application context given to loadSettings, null before that.
     */
    public Context getContext() {
        return context;
    }

    public boolean isFirstStart() {
        return firstStart;
    }

    public void setFirstStart(boolean firstStart) {
        this.firstStart = firstStart;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Shown after amounts, and passed on as the currency code to the payment services.
     */
    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    public int getDecimalPositions() {
        return decimalPositions;
    }

    public void setDecimalPositions(int decimalPositions) {
        this.decimalPositions = decimalPositions;
    }

    /**
     * A new formatter on every call, with exactly the configured decimal places, so callers may
     * change it.
     */
    public NumberFormat getNumberFormatter() {
        // A fresh instance, so setting the digits here never affects another caller's formatter.
        NumberFormat nf = NumberFormat.getNumberInstance(getLocale());
        nf.setMinimumFractionDigits(getDecimalPositions());
        // Minimum and maximum equal fixes the places: with Locale.US and 2 positions, 1234.5 gives
        // "1,234.50" and 0.125 gives "0.12" under NumberFormat's default half-even rounding.
        nf.setMaximumFractionDigits(getDecimalPositions());
        return nf;
    }

    /**
     * A new formatter on every call.
     */
    public DateFormat getDateFormatter() {
        return DateFormat.getDateInstance(DateFormat.MEDIUM, getLocale());
    }

    /**
     * A new formatter on every call.
     */
    public DateFormat getDateTimeFormatter() {
        // Medium date style with short time style, both shaped by the configured locale rather
        // than the device's.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, getLocale());
    }

    /**
     * In US tax mode prices are net and the tax is added on top.
     */
    public boolean isUSTaxMode() {
        return USTaxMode;
    }

    public void setUSTaxMode(boolean USTaxMode) {
        this.USTaxMode = USTaxMode;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public String getShopText() {
        return shopText;
    }

    public void setShopText(String shopText) {
        this.shopText = shopText;
    }

    public String getInvoiceTitle() {
        return invoiceTitle;
    }

    public void setInvoiceTitle(String invoiceTitle) {
        this.invoiceTitle = invoiceTitle;
    }

    public String getInvoiceFooter() {
        return invoiceFooter;
    }

    public void setInvoiceFooter(String invoiceFooter) {
        this.invoiceFooter = invoiceFooter;
    }

    public String getInvoicingInfos() {
        return invoicingInfos;
    }

    public void setInvoicingInfos(String invoicingInfos) {
        this.invoicingInfos = invoicingInfos;
    }

    /**
     * LOGO_FILE_NAME scaled to fit into width x height with its aspect ratio kept, or null when
     * there is no logo (or no context yet).
     */
    public Bitmap getLogo(int width, int height) {
        // Before loadSettings there is no files directory to look in.
        if (context == null) {
            return null;
        }
        File file = new File(context.getFilesDir(), LOGO_FILE_NAME);
        // A missing file and a file BitmapFactory cannot decode both end in null.
        Bitmap logo = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (logo == null) {
            return null;
        }
        // The smaller ratio makes the whole logo fit: a 400x200 logo in a 200x200 box gives
        // min(0.5, 1.0) = 0.5 and a 200x100 result. A logo smaller than the box is enlarged the
        // same way.
        float scale = Math.min((float) width / logo.getWidth(), (float) height / logo.getHeight());
        // Math.max keeps each side at least one pixel, since a zero width or height would make
        // createScaledBitmap throw; a requested width of 0 gives a 1x1 bitmap.
        return Bitmap.createScaledBitmap(logo, Math.max(1, Math.round(logo.getWidth() * scale)),
                Math.max(1, Math.round(logo.getHeight() * scale)), true);
    }

    public boolean isPrintTableOnInvoice() {
        return printTableOnInvoice;
    }

    public void setPrintTableOnInvoice(boolean printTableOnInvoice) {
        this.printTableOnInvoice = printTableOnInvoice;
    }

    public boolean isPrintCallNumberOnInvoice() {
        return printCallNumberOnInvoice;
    }

    public void setPrintCallNumberOnInvoice(boolean printCallNumberOnInvoice) {
        this.printCallNumberOnInvoice = printCallNumberOnInvoice;
    }

    public boolean isPrintEscPosLogo() {
        return printEscPosLogo;
    }

    public void setPrintEscPosLogo(boolean printEscPosLogo) {
        this.printEscPosLogo = printEscPosLogo;
    }

    public boolean isEnablePrintInvoiceQRCode() {
        return enablePrintInvoiceQRCode;
    }

    public void setEnablePrintInvoiceQRCode(boolean enablePrintInvoiceQRCode) {
        this.enablePrintInvoiceQRCode = enablePrintInvoiceQRCode;
    }

    /**
     * The text of the invoice QR code, with {invoiceNr}, {total}, {checkoutType} and
     * {checkoutStatus} filled in by InvoiceQRCode.
     */
    public String getPrintInvoiceQRCodeString() {
        return printInvoiceQRCodeString;
    }

    public void setPrintInvoiceQRCodeString(String printInvoiceQRCodeString) {
        this.printInvoiceQRCodeString = printInvoiceQRCodeString;
    }

    public int getActualCallNumber() {
        return actualCallNumber;
    }

    public void increaseCallNumber() {
        // Changes only the field; the new number is kept across restarts only once storeSettings
        // writes it.
        actualCallNumber++;
    }

    public int getInvoicePrintMultiply() {
        return invoicePrintMultiply;
    }

    public void setInvoicePrintMultiply(int invoicePrintMultiply) {
        this.invoicePrintMultiply = invoicePrintMultiply;
    }

    public boolean isCheckoutPrint() {
        return checkoutPrint;
    }

    public void setCheckoutPrint(boolean checkoutPrint) {
        this.checkoutPrint = checkoutPrint;
    }

    public boolean isCheckoutPdfPrint() {
        return checkoutPdfPrint;
    }

    public void setCheckoutPdfPrint(boolean checkoutPdfPrint) {
        this.checkoutPdfPrint = checkoutPdfPrint;
    }

    public boolean isCheckoutImagePrint() {
        return checkoutImagePrint;
    }

    public void setCheckoutImagePrint(boolean checkoutImagePrint) {
        this.checkoutImagePrint = checkoutImagePrint;
    }

    /**
     * The name of a checkout type (Invoice.CHECKOUT_TYPE_*), or of a user payment method for
     * types above 100. An unknown type gives its number.
     */
    public String getPaymentName(int checkoutType) {
        // Built-in types map to fixed English names that do not depend on the locale.
        switch (checkoutType) {
            case Invoice.CHECKOUT_TYPE_CASH:
                return "Cash";
            case Invoice.CHECKOUT_TYPE_CREDITCARD:
                return "Credit Card";
            case Invoice.CHECKOUT_TYPE_CASHCARD:
                return "Cash Card";
            case Invoice.CHECKOUT_TYPE_PAYPAL:
                return "PayPal";
            case Invoice.CHECKOUT_TYPE_CHECK:
                return "Check";
            case Invoice.CHECKOUT_TYPE_PAYPALHERE:
                return "PayPal Here";
            case Invoice.CHECKOUT_TYPE_INVOICE:
                return "Invoice";
            case Invoice.CHECKOUT_TYPE_BITCOIN:
                return "Bitcoin";
            case Invoice.CHECKOUT_TYPE_PAYLEVEN:
                return "Payleven";
            case Invoice.CHECKOUT_TYPE_YODO:
                return "Yodo";
            case Invoice.CHECKOUT_TYPE_STRIPE:
                return "Stripe";
            case Invoice.CHECKOUT_TYPE_CUSTOMER_ACCOUNT:
                return "Customer Account";
            case Invoice.CHECKOUT_TYPE_ALIPAY:
                return "AliPay";
            case Invoice.UNIFIED_PAYMENT_INTERFACE:
                return "Unified Payment Interface";
            case Invoice.CHECKOUT_SUMUP_PAYMENT:
                return "SumUp";
        }
        // Only types above CHECKOUT_TYPE_USERDEFINED are looked up, and only once a context
        // exists; the list comes from the Model singleton and is scanned in full on every call
        // until the id matches.
        if (checkoutType > Invoice.CHECKOUT_TYPE_USERDEFINED && context != null) {
            for (PaymentMethod pm : Model.getInstance().getAllUserPaymentMethods()) {
                if (pm.getId() == checkoutType) {
                    return pm.getName();
                }
            }
        }
        // Reached for unknown built-in types, for user methods without a match, and before
        // loadSettings: type 250 with no such method gives "250".
        return Integer.toString(checkoutType);
    }

    public int getLastUsedPaymentIndex() {
        return lastUsedPaymentIndex;
    }

    public void setLastUsedPaymentIndex(int lastUsedPaymentIndex) {
        this.lastUsedPaymentIndex = lastUsedPaymentIndex;
    }

    public int getNrOfTables() {
        return nrOfTables;
    }

    /**
     * Adds a name ("Table 4") for every new table; the names of dropped tables are kept.
     */
    public void setNrOfTables(int nrOfTables) {
        this.nrOfTables = nrOfTables;
        // Raising the count adds names for the new tables, while lowering it or a value of zero or
        // below removes nothing, so the list can hold more names than tables.
        padTableNames();
    }

    /**
     * The live list: changes made through it are the settings' table names.
     */
    public List<String> getTableNames() {
        return tableNames;
    }

    /**
     * The argument's elements are copied into the settings' own list, so later changes to the
     * argument don't reach the settings.
     */
    public void setTableNames(List<String> tableNames) {
        this.tableNames.clear();
        this.tableNames.addAll(tableNames);
        padTableNames();
    }

    private void padTableNames() {
        while (tableNames.size() < nrOfTables) {
            // Numbering follows list position, not earlier names: ["Bar"] with three tables
            // becomes "Bar", "Table 2", "Table 3".
            tableNames.add("Table " + (tableNames.size() + 1));
        }
    }

    public boolean isEscPos() {
        return escPos;
    }

    public void setEscPos(boolean escPos) {
        this.escPos = escPos;
    }

    /**
     * Host of the network printer, "" for none.
     */
    public String getPrinter() {
        return printer;
    }

    public void setPrinter(String printer) {
        this.printer = printer;
    }

    /**
     * The raw printing port of the network printer, 9100 unless set.
     */
    public int getPrinterPort() {
        return printerPort;
    }

    public void setPrinterPort(int printerPort) {
        this.printerPort = printerPort;
    }

    public String getBluetoothPrinterAddress() {
        return bluetoothPrinterAddress;
    }

    public void setBluetoothPrinterAddress(String bluetoothPrinterAddress) {
        this.bluetoothPrinterAddress = bluetoothPrinterAddress;
    }

    public String getBluetoothPrinterName() {
        return bluetoothPrinterName;
    }

    public void setBluetoothPrinterName(String bluetoothPrinterName) {
        this.bluetoothPrinterName = bluetoothPrinterName;
    }

    /**
     * The charset the receipt text is encoded with for the printer.
     */
    public String getCharacterEncoding() {
        return characterEncoding;
    }

    public void setCharacterEncoding(String characterEncoding) {
        this.characterEncoding = characterEncoding;
    }

    /**
     * An index into ESCPos.FONT_SIZES.
     */
    public int getEscPosCharSize() {
        return escPosCharSize;
    }

    public void setEscPosCharSize(int escPosCharSize) {
        this.escPosCharSize = escPosCharSize;
    }

    /**
     * Stored and returned as a plain int; this class does no range check on it.
     */
    public int getEscPosCharTable() {
        return escPosCharTable;
    }

    public void setEscPosCharTable(int escPosCharTable) {
        this.escPosCharTable = escPosCharTable;
    }

    /**
     * Printer commands as text: plain characters, \xHH for a byte and \n, \r, \t, \\.
     */
    public String getDrawerCmds() {
        return drawerCmds;
    }

    public void setDrawerCmds(String drawerCmds) {
        this.drawerCmds = drawerCmds;
    }

    public String getCutterCmds() {
        return cutterCmds;
    }

    public void setCutterCmds(String cutterCmds) {
        this.cutterCmds = cutterCmds;
    }

    public String getHeaderCmds() {
        return headerCmds;
    }

    public void setHeaderCmds(String headerCmds) {
        this.headerCmds = headerCmds;
    }

    /**
     * Each call unescapes the stored text again and returns a new array, so callers may change it
     * freely.
     */
    public byte[] getUnescapedDrawerCmds() {
        return unescape(getDrawerCmds());
    }

    public byte[] getUnescapedCutterCmds() {
        return unescape(getCutterCmds());
    }

    public byte[] getUnescapedHeaderCmds() {
        return unescape(getHeaderCmds());
    }

    /**
     * "\x1b\x70\x00\x19\xfa" gives the five bytes 1B 70 00 19 FA. Other characters are taken as
     * their low byte.
     */
    private static byte[] unescape(String cmds) {
        // Works on one character at a time and collects bytes in order; an empty string gives an
        // empty array.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < cmds.length(); i++) {
            char c = cmds.charAt(i);
            // A backslash that is the last character has nothing to escape and is written as a
            // plain backslash by the else branch.
            if (c == '\\' && i + 1 < cmds.length()) {
                char e = cmds.charAt(++i);
                // Needs two characters after the x; "\x4" at the end of the text fails the check,
                // so the x is written as the character 'x' and the 4 as a plain character.
                if (e == 'x' && i + 2 < cmds.length()) {
                    // Exactly two characters are read as hex; a pair such as "zz" makes parseInt
                    // throw NumberFormatException, which reaches the getter's caller.
                    out.write(Integer.parseInt(cmds.substring(i + 1, i + 3), 16));
                    i += 2;
                } else if (e == 'n') {
                    out.write('\n');
                } else if (e == 'r') {
                    out.write('\r');
                } else if (e == 't') {
                    out.write('\t');
                } else {
                    // Any other escaped character stands for itself: "\\" gives one backslash byte
                    // and "\q" gives 'q'.
                    out.write(e);
                }
            } else {
                // ByteArrayOutputStream.write keeps only the low eight bits, so 'é' (U+00E9)
                // becomes E9 and characters above U+00FF lose their high byte.
                out.write(c);
            }
        }
        return out.toByteArray();
    }

    public int getMaxPrintColumnNr() {
        return maxPrintColumnNr;
    }

    public void setMaxPrintColumnNr(int maxPrintColumnNr) {
        this.maxPrintColumnNr = maxPrintColumnNr;
    }

    /**
     * Host of the kitchen display, "" for none.
     */
    public String getKitchenDisplayHost() {
        return kitchenDisplayHost;
    }

    public void setKitchenDisplayHost(String kitchenDisplayHost) {
        this.kitchenDisplayHost = kitchenDisplayHost;
    }

    /**
     * The kitchen display takes orders like a network printer, on port 9100 unless set.
     */
    public int getKitchenDisplayPort() {
        return kitchenDisplayPort;
    }

    public void setKitchenDisplayPort(int kitchenDisplayPort) {
        this.kitchenDisplayPort = kitchenDisplayPort;
    }

    public String getPaypalAccount() {
        return paypalAccount;
    }

    public void setPaypalAccount(String paypalAccount) {
        this.paypalAccount = paypalAccount;
    }

    public String getBitcoinAddress() {
        return bitcoinAddress;
    }

    public void setBitcoinAddress(String bitcoinAddress) {
        this.bitcoinAddress = bitcoinAddress;
    }

    public String getStripeKey() {
        return stripeKey;
    }

    public void setStripeKey(String stripeKey) {
        this.stripeKey = stripeKey;
    }

    public String getUnifiedPaymentInterfaceId() {
        return unifiedPaymentInterfaceId;
    }

    public void setUnifiedPaymentInterfaceId(String unifiedPaymentInterfaceId) {
        this.unifiedPaymentInterfaceId = unifiedPaymentInterfaceId;
    }

    public String getAlipayMerchantAccount() {
        return alipayMerchantAccount;
    }

    public void setAlipayMerchantAccount(String alipayMerchantAccount) {
        this.alipayMerchantAccount = alipayMerchantAccount;
    }

    public String getAlipayPartnerId() {
        return alipayPartnerId;
    }

    public void setAlipayPartnerId(String alipayPartnerId) {
        this.alipayPartnerId = alipayPartnerId;
    }

    public String getAlipaySecretMd5() {
        return alipaySecretMd5;
    }

    public void setAlipaySecretMd5(String alipaySecretMd5) {
        this.alipaySecretMd5 = alipaySecretMd5;
    }

    public String getAlipayStoreId() {
        return alipayStoreId;
    }

    public void setAlipayStoreId(String alipayStoreId) {
        this.alipayStoreId = alipayStoreId;
    }

    public String getAlipaySecondaryMerchantId() {
        return alipaySecondaryMerchantId;
    }

    public void setAlipaySecondaryMerchantId(String alipaySecondaryMerchantId) {
        this.alipaySecondaryMerchantId = alipaySecondaryMerchantId;
    }

    public String getAlipaySecondaryMerchantIndustry() {
        return alipaySecondaryMerchantIndustry;
    }

    public void setAlipaySecondaryMerchantIndustry(String alipaySecondaryMerchantIndustry) {
        this.alipaySecondaryMerchantIndustry = alipaySecondaryMerchantIndustry;
    }

    /**
     * A product whose stock falls to this value or below is reported as low.
     */
    public BigDecimal getMinStockValue() {
        return minStockValue;
    }

    public void setMinStockValue(BigDecimal minStockValue) {
        this.minStockValue = minStockValue;
    }

    /**
     * The folder for invoices, reports, exports and the log.
     */
    public String getFileslocation() {
        return fileslocation;
    }

    public void setFileslocation(String fileslocation) {
        this.fileslocation = fileslocation;
    }

    public boolean isAutoBackup() {
        return autoBackup;
    }

    public void setAutoBackup(boolean autoBackup) {
        this.autoBackup = autoBackup;
    }

    /**
     * In minutes.
     */
    public int getBackupInterval() {
        return backupInterval;
    }

    public void setBackupInterval(int backupInterval) {
        this.backupInterval = backupInterval;
    }

    /**
     * The number of this point of sale, 1 to 98. It is part of every invoice number.
     */
    public int getPos_id() {
        return pos_id;
    }

    public void setPos_id(int pos_id) {
        this.pos_id = pos_id;
    }

    public boolean isKeepDisplayEnabled() {
        return keepDisplayEnabled;
    }

    public void setKeepDisplayEnabled(boolean keepDisplayEnabled) {
        this.keepDisplayEnabled = keepDisplayEnabled;
    }

    public boolean isCollectCrashData() {
        return collectCrashData;
    }

    public void setCollectCrashData(boolean collectCrashData) {
        this.collectCrashData = collectCrashData;
    }

    public boolean isCollectPerformanceData() {
        return collectPerformanceData;
    }

    public void setCollectPerformanceData(boolean collectPerformanceData) {
        this.collectPerformanceData = collectPerformanceData;
    }

    public boolean isCollectPersonalData() {
        return collectPersonalData;
    }

    public void setCollectPersonalData(boolean collectPersonalData) {
        this.collectPersonalData = collectPersonalData;
    }

    public boolean isProVersion() {
        return proVersion;
    }

    public void setProVersion(boolean proVersion) {
        this.proVersion = proVersion;
    }

    public boolean isCloudSubscription() {
        return cloudSubscription;
    }

    /**
     * The symbol of the locale's currency ("€" for de_AT), or "" when the locale has none.
     */
    private static String defaultCurrencySymbol(Locale locale) {
        try {
            // Currency.getInstance throws IllegalArgumentException for a locale without a country,
            // such as Locale.ENGLISH; the catch turns that into "".
            return Currency.getInstance(locale).getSymbol(locale);
        } catch (Exception e) {
            return "";
        }
    }
}
