/*
 * Restores a backup given as one JSON object into the running app: settings, POS users, customer
 * accounts, taxes, discounts, products and invoices, in that order. importFromJson drives the
 * steps, and each restore method reads one top-level key. Each builds model objects field by field
 * and hands them to the shared singletons (Model, UserSettings, CustomerAccounts and the sync and
 * appearance settings) or to the create-or-update methods inherited from JsonImport. A bad record
 * is logged through Monitoring and skipped. A missing top-level array stops all later steps.
 * Products need taxes and discounts loaded first, and invoice positions need the products.
 */
package at.garlavia.tshop.integration;

import android.content.Context;
import android.content.SharedPreferences;

import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.model.AppearanceSettings;
import at.garlavia.tshop.model.Customer;
import at.garlavia.tshop.model.CustomerAccount;
import at.garlavia.tshop.model.CustomerAccounts;
import at.garlavia.tshop.model.Discount;
import at.garlavia.tshop.model.GoogleSheetsSyncSettings;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePositionFinished;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.Settings;
import at.garlavia.tshop.model.Tax;
import at.garlavia.tshop.model.User;
import at.garlavia.tshop.model.UserSettings;
import at.garlavia.tshop.model.settings.WooCommerceSyncSettings;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonImport_v1 extends JsonImport{
    protected int version = 1;
    /**
     * Used only to open the SharedPreferences files that restoreSettings writes to.
     */
    private final Context context;

    public JsonImport_v1(Context context) {
        super();
        this.context = context;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public void importFromJson(JSONObject jsonData) {
        // The order matters. restoreProducts resolves tax and discount ids against what
        // restoreTaxes and restoreDiscounts just added to Model. restoreInvoices resolves position
        // product ids against the products restored before it.
        try {
            restoreSettings(jsonData);
            restorePosUsers(jsonData);
            restoreCustomerAccounts(jsonData);
            restoreTaxes(jsonData);
            restoreDiscounts(jsonData);
            restoreProducts(jsonData);
            restoreInvoices(jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void restoreInvoices(JSONObject jsonData) throws JSONException {
        // getJSONArray throws if "invoices" is missing, which ends the import here. Each invoice
        // below has its own try, so one broken invoice doesn't stop the rest.
        JSONArray invoices = jsonData.getJSONArray("invoices");
        for (int i = 0; i < invoices.length(); i++) {
            try {
                JSONObject invoiceJson = (JSONObject) invoices.get(i);
                Invoice invoice = new Invoice();
                invoice.setInvoiceNr(invoiceJson.getLong("id"));
                // The date is a string of milliseconds since the epoch, parsed with
                // Long.parseLong. A non-numeric value throws NumberFormatException and the invoice
                // is skipped.
                invoice.setDate(new Date(Long.parseLong(invoiceJson.getString("date"))));
                // checkoutStatus falls back to the checkoutType value, so {"checkoutType":"2"}
                // with no status gives status 2. The fallback argument is evaluated first, so a
                // missing checkoutType throws even when checkoutStatus is present.
                invoice.setCheckoutStatus(Integer.parseInt(invoiceJson.optString("checkoutStatus", invoiceJson.getString("checkoutType"))));
                invoice.setCheckoutType(Integer.parseInt(invoiceJson.getString("checkoutType")));
                invoice.setGivenCash(new BigDecimal(invoiceJson.getString("givenCash")));
                invoice.setReturnedCash(new BigDecimal(invoiceJson.getString("returnedCash")));
                invoice.setTableName(invoiceJson.getString("table"));

                // The user name is optional; without it the invoice keeps whatever default Invoice
                // has.
                if (invoiceJson.has("user")) {
                    invoice.setUserName(invoiceJson.getString("user"));
                }

                if (invoiceJson.has("customer")) {
                    JSONObject customerData = (JSONObject) invoiceJson.get("customer");
                    // optString returns an empty string for an absent key, so the customer gets ""
                    // rather than null for missing name, address or email.
                    Customer customer = new Customer(customerData.optString("name"), customerData.optString("address"), customerData.optString("email"));
                    invoice.setCustomer(customer);
                }

                JSONArray invoicePositions = invoiceJson.getJSONArray("positions");
                for (int j = 0; j < invoicePositions.length(); j++) {
                    JSONObject positionData = (JSONObject) invoicePositions.get(j);

                    Product product;
                    // A real product id is resolved against the products already restored in
                    // Model. An absent id or the custom-product marker instead builds a fresh
                    // product, titled with posTitle or null when that key is missing.
                    if (positionData.has("productId") && !positionData.getString("productId").equals(Product.CUSTOM_PRODUCT_ID)) {
                        product = Model.getInstance().getProduct(positionData.getString("productId"));
                    } else {
                        product = new Product();
                        product.setId(Product.CUSTOM_PRODUCT_ID);
                        product.setTitle(positionData.optString("posTitle", null));
                    }

                    // All amounts come in as strings and become exact BigDecimals. A missing key,
                    // a non-numeric string or a missing integer productAttrs throws here, which
                    // drops the whole invoice, because createOrUpdateInvoice is never reached.
                    InvoicePositionFinished position = new InvoicePositionFinished(1L,
                            product,
                            new  BigDecimal(positionData.getString("qty")),
                            new  BigDecimal(positionData.getString("subtotal")),
                            new  BigDecimal(positionData.getString("total")),
                            new  BigDecimal(positionData.getString("tax")),
                            new  BigDecimal(positionData.getString("discount")),
                            new  BigDecimal(positionData.getString("costPrice")),
                            positionData.optString("posTitle", null),
                            positionData.optString("ordercomment", null),
                            positionData.optString("taxIdent", null),
                            positionData.getInt("productAttrs"));
                    invoice.getPositions().add(position);
                }

                // Reached only after every position parsed, so an invoice is saved whole or not at
                // all.
                createOrUpdateInvoice(invoice);
            } catch (Exception ex) {
                // The invoice is logged and the loop moves on to the next one.
                Monitoring.getInstance().logExceptionFile(ex);
            }
        }
    }

    protected void restoreProducts(JSONObject jsonData) throws JSONException {
        // As with invoices, a missing "products" array aborts the import, while a bad product only
        // skips that entry.
        JSONArray products = jsonData.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            try {
                JSONObject productData = (JSONObject) products.get(i);
                Product product = new Product();
                product.setId(productData.getString("id"));
                product.setTitle(productData.getString("title"));
                // The description, category and image default to null when their keys are absent.
                // title, price, costprice, stockqty and attribute are required.
                product.setDescr(productData.optString("description", null));
                product.setPrice(new BigDecimal(productData.getString("price")));
                product.setCost_price(new BigDecimal(productData.getString("costprice")));
                // The tax and discount are found by id in the dictionaries that the earlier
                // restoreTaxes and restoreDiscounts calls filled. Running this step before them
                // would leave the ids unresolved.
                product.setTax(Model.getInstance().getAllTaxesAsDictionary().get(productData.getLong("taxid")));
                product.setDiscount(Model.getInstance().getAllDiscountsAsDictionary().get(productData.getLong("discountid")));
                product.setStockQty(new BigDecimal(productData.getString("stockqty")));
                product.setCategory(productData.optString("category", null));
                // The attribute is stored as a numeric string and parsed, so a value like "3"
                // works while a bare JSON number is read through getString's conversion.
                product.setAttribute(Integer.parseInt(productData.getString("attribute")));
                product.setImageFileName(productData.optString("image", null));

                // Inherited from JsonImport; it receives the fully built product.
                createOrUpdateProduct(product);
            } catch (Exception ex) {
                Monitoring.getInstance().logExceptionFile(ex);
            }
        }
    }

    protected void restoreTaxes(JSONObject jsonData) throws JSONException {
        JSONArray taxes = jsonData.getJSONArray("taxes");
        for (int i = 0; i < taxes.length(); i++) {
            try {
                JSONObject tax = (JSONObject) taxes.get(i);
                int id = tax.getInt("id");
                String name = tax.getString("name");
                String percentage = tax.getString("percentage");

                // The percentage string becomes an exact BigDecimal, so "20.00" keeps its scale of
                // 2. A tax that fails to parse is skipped, and products referring to its id won't
                // find it.
                Model.getInstance().addTax(id, name, new BigDecimal(percentage));
            } catch (Exception ex) {
                Monitoring.getInstance().logExceptionFile(ex);
            }
        }
    }

    protected void restoreDiscounts(JSONObject jsonData) throws JSONException {
        JSONArray discounts = jsonData.getJSONArray("discounts");
        for (int i = 0; i < discounts.length(); i++) {
            try {
                JSONObject discount = (JSONObject) discounts.get(i);
                int id = discount.getInt("id");
                String name = discount.getString("name");
                String percentage = discount.getString("percentage");

                // This is the same pattern as restoreTaxes, feeding the discount dictionary that
                // restoreProducts reads.
                Model.getInstance().addDiscount(id, name, new BigDecimal(percentage));
            } catch (Exception ex) {
                Monitoring.getInstance().logExceptionFile(ex);
            }
        }
    }

    protected void restoreCustomerAccounts(JSONObject jsonData) throws JSONException {
        JSONArray customerAccounts = jsonData.getJSONArray("c_accounts");
        for (int i = 0; i < customerAccounts.length(); i++) {
            try {
                JSONObject customerAccountData = (JSONObject) customerAccounts.get(i);
                int id = customerAccountData.getInt("ca_id");
                String address = customerAccountData.getString("ca_address");
                String balance = customerAccountData.getString("ca_balance");
                String descr = customerAccountData.getString("ca_descr");
                String firstName = customerAccountData.getString("ca_firstName");
                String lastName = customerAccountData.getString("ca_lastName");
                String email = customerAccountData.getString("ca_email");
                String phone = customerAccountData.getString("ca_phone");
                String status = customerAccountData.getString("ca_status");
                String uid = customerAccountData.getString("ca_uid");

                // AccountStatus.valueOf throws IllegalArgumentException when the status is not an
                // exact constant name. new BigDecimal throws on a non-numeric balance. Either one
                // skips only this account.
                CustomerAccount customerAccount = new CustomerAccount(id, firstName, lastName, descr, address, phone, email, uid, CustomerAccount.AccountStatus.valueOf(status), new BigDecimal(balance));
                // The account with this id goes through deleteCustomerAccount before
                // createNewCustomerAccount, so a re-import takes every account down the create
                // path. The Context here comes from Model's settings, not from the context field.
                CustomerAccounts.getInstance().deleteCustomerAccount(Model.getInstance().getSettings().getContext(), customerAccount);
                CustomerAccounts.getInstance().createNewCustomerAccount(Model.getInstance().getSettings().getContext(), id, firstName, lastName, descr, address, phone, email, uid, new BigDecimal(balance));
            } catch (Exception ex) {
                Monitoring.getInstance().logExceptionFile(ex);
            }
        }
    }

    protected void restorePosUsers(JSONObject jsonData) throws JSONException {
        JSONArray users = jsonData.getJSONArray("pos_users");
        for (int i = 0; i < users.length(); i++) {
            try {
                JSONObject user = (JSONObject) users.get(i);

                String userName = user.getString("pos_user_name");
                String pwd = user.getString("pos_user_pwd");
                String role = user.getString("pos_user_role");
                // createOrUpdateUser keys on the user name, so a name that already exists is
                // updated rather than duplicated. An unknown role name makes valueOf throw, and
                // this user is skipped.
                UserSettings.getInstance().createOrUpdateUser(userName, pwd, User.Role.valueOf(role));
            } catch (Exception ex) {
                Monitoring.getInstance().logExceptionFile(ex);
            }
        }
    }

    protected void restoreSettings(JSONObject jsonData) throws JSONException {
        // Every failure in settings is caught and logged here and never rethrown, so
        // importFromJson continues with users. Values set before the failure remain in memory, but
        // the storeSettings calls after that point are skipped.
        try {
            JSONObject settingsObj = jsonData.getJSONObject("settings");
            Settings settings = Model.getInstance().getSettings();

            // With no Settings instance nothing is applied or stored, and the other settings
            // singletons are not touched either.
            if (settings != null) {
                if (settingsObj.has("locale")) {
                    String languageName = settingsObj.getString("locale");
                    if (!languageName.equals("")) {
                        int pos = 0;
                        boolean found = false;
                        Locale[] locales = Locale.getAvailableLocales();
                        // A linear search compares each available locale's display name, which is
                        // rendered in the device's current language, with the stored text. A
                        // backup made under another UI language may therefore not match and falls
                        // to the default locale.
                        while (pos < locales.length && !found) {
                            if (locales[pos].getDisplayName().equals(languageName)) {
                                found = true;
                            } else {
                                pos++;
                            }
                        }
                        if (found) {
                            settings.setLocale(locales[pos]);
                        } else {
                            settings.setLocale(Locale.getDefault());
                        }
                    } else {
                        settings.setLocale(Locale.getDefault());
                    }
                }
                // Each key is optional, and an absent key leaves the current value unchanged. A
                // present key of the wrong type makes getInt or getBoolean throw, which abandons
                // the rest of the method.
                if (settingsObj.has("manualCurrencySymbol")) {
                    String currencySym = settingsObj.getString("manualCurrencySymbol");
                    settings.setCurrencySymbol(currencySym);
                }
                if (settingsObj.has("decimalPositions")) {
                    int commaPos = settingsObj.getInt("decimalPositions");
                    settings.setDecimalPositions(commaPos);
                }
                if (settingsObj.has("lastUsedPaymentIndex")) {
                    int lastUsedPaymentIndex = settingsObj.getInt("lastUsedPaymentIndex");
                    settings.setLastUsedPaymentIndex(lastUsedPaymentIndex);
                }
                if (settingsObj.has("shopText")) {
                    String shopText = settingsObj.getString("shopText");
                    settings.setShopText(shopText);
                }
                if (settingsObj.has("autoBackup")) {
                    boolean autoBackup = settingsObj.getBoolean("autoBackup");
                    settings.setAutoBackup(autoBackup);
                }
                if (settingsObj.has("backupInterval")) {
                    int backupInterval = settingsObj.getInt("backupInterval");
                    settings.setBackupInterval(backupInterval);
                }
                if (settingsObj.has("escPos")) {
                    boolean escPos = settingsObj.getBoolean("escPos");
                    settings.setEscPos(escPos);
                }
                if (settingsObj.has("keepDisplayEnabled")) {
                    boolean keepDisplayEnabled = settingsObj.getBoolean("keepDisplayEnabled");
                    settings.setKeepDisplayEnabled(keepDisplayEnabled);
                }
                if (settingsObj.has("characterEncoding")) {
                    String enc = settingsObj.getString("characterEncoding");
                    settings.setCharacterEncoding(enc);
                }
                if (settingsObj.has("escPosCharSize")) {
                    int escPosCharSize = settingsObj.getInt("escPosCharSize");
                    settings.setEscPosCharSize(escPosCharSize);
                }
                if (settingsObj.has("escPosCharTable")) {
                    int escPosCharTable = settingsObj.getInt("escPosCharTable");
                    settings.setEscPosCharTable(escPosCharTable);
                }
                if (settingsObj.has("drawerCmds")) {
                    String drawerCmds = settingsObj.getString("drawerCmds");
                    settings.setDrawerCmds(drawerCmds);
                }
                if (settingsObj.has("cutterCmds")) {
                    String cutterCmds = settingsObj.getString("cutterCmds");
                    settings.setCutterCmds(cutterCmds);
                }
                if (settingsObj.has("headerCmds")) {
                    String headerCmds = settingsObj.getString("headerCmds");
                    settings.setHeaderCmds(headerCmds);
                }
                if (settingsObj.has("invoiceFooter")) {
                    String invoiceFooter = settingsObj.getString("invoiceFooter");
                    settings.setInvoiceFooter(invoiceFooter);
                }
                if (settingsObj.has("printerIP")) {
                    String printerIP = settingsObj.getString("printerIP");
                    // Several keys map to setters with other names, for example printerIP to
                    // setPrinter and wireTransferInfos to setInvoicingInfos.
                    settings.setPrinter(printerIP);
                }
                if (settingsObj.has("posId")) {
                    int pos_id = settingsObj.getInt("posId");
                    settings.setPos_id(pos_id);
                }
                if (settingsObj.has("paypalAccount")) {
                    String paypalAccount = settingsObj.getString("paypalAccount");
                    settings.setPaypalAccount(paypalAccount);
                }
                if (settingsObj.has("bitcoin")) {
                    String bitcoin = settingsObj.getString("bitcoin");
                    settings.setBitcoinAddress(bitcoin);
                }
                if (settingsObj.has("shopName")) {
                    String shopName = settingsObj.getString("shopName");
                    settings.setShopName(shopName);
                }
                if (settingsObj.has("nrOfTables")) {
                    int nrOfTables = settingsObj.getInt("nrOfTables");
                    settings.setNrOfTables(nrOfTables);
                }
                if (settingsObj.has("invoiceTitle")) {
                    String invoiceTitle = settingsObj.getString("invoiceTitle");
                    settings.setInvoiceTitle(invoiceTitle);
                }
                if (settingsObj.has("printTableOnInvoice")) {
                    boolean printTableOnInvoice = settingsObj.getBoolean("printTableOnInvoice");
                    settings.setPrintTableOnInvoice(printTableOnInvoice);
                }
                if (settingsObj.has("printEscPosLogo")) {
                    boolean printEscPosLogo = settingsObj.getBoolean("printEscPosLogo");
                    settings.setPrintEscPosLogo(printEscPosLogo);
                }
                if (settingsObj.has("printCallNumberOnInvoice")) {
                    boolean printCallNumberOnInvoice = settingsObj.getBoolean("printCallNumberOnInvoice");
                    settings.setPrintCallNumberOnInvoice(printCallNumberOnInvoice);
                }
                if (settingsObj.has("checkoutPrint")) {
                    boolean checkoutPrint = settingsObj.getBoolean("checkoutPrint");
                    settings.setCheckoutPrint(checkoutPrint);
                }
                if (settingsObj.has("checkoutImagePrint")) {
                    boolean checkoutImagePrint = settingsObj.getBoolean("checkoutImagePrint");
                    settings.setCheckoutImagePrint(checkoutImagePrint);
                }
                if (settingsObj.has("checkoutPdfPrint")) {
                    boolean checkoutPdfPrint = settingsObj.getBoolean("checkoutPdfPrint");
                    settings.setCheckoutPdfPrint(checkoutPdfPrint);
                }
                if (settingsObj.has("invoicePrintMultiply")) {
                    int invoicePrintMultiply = settingsObj.getInt("invoicePrintMultiply");
                    settings.setInvoicePrintMultiply(invoicePrintMultiply);
                }
                if (settingsObj.has("stripekey")) {
                    String stripekey = settingsObj.getString("stripekey");
                    settings.setStripeKey(stripekey);
                }
                if (settingsObj.has("exclusiveTaxMode")) {
                    boolean exclusiveTaxMode = settingsObj.getBoolean("exclusiveTaxMode");
                    // The exclusiveTaxMode flag drives setUSTaxMode.
                    settings.setUSTaxMode(exclusiveTaxMode);
                }
                if (settingsObj.has("maxPrintColumnNr")) {
                    int maxPrintColumnNr = settingsObj.getInt("maxPrintColumnNr");
                    settings.setMaxPrintColumnNr(maxPrintColumnNr);
                }
                if (settingsObj.has("minStockValue")) {
                    String minStockValue = settingsObj.getString("minStockValue");
                    // minStockValue is stored as a string and becomes an exact BigDecimal; a
                    // non-numeric string ends the settings restore.
                    settings.setMinStockValue(new BigDecimal(minStockValue));
                }
                if (settingsObj.has("wireTransferInfos")) {
                    String wireTransferInfos = settingsObj.getString("wireTransferInfos");
                    settings.setInvoicingInfos(wireTransferInfos);
                }
                if (settingsObj.has("btName")) {
                    String btName = settingsObj.getString("btName");
                    settings.setBluetoothPrinterName(btName);
                }
                if (settingsObj.has("btAdr")) {
                    String btAdr = settingsObj.getString("btAdr");
                    settings.setBluetoothPrinterAddress(btAdr);
                }
                if (settingsObj.has("kitchenDisplayAdr")) {
                    String kitchenDisplayAdr = settingsObj.getString("kitchenDisplayAdr");
                    settings.setKitchenDisplayHost(kitchenDisplayAdr);
                }
                if (settingsObj.has("proVersion")) {
                    boolean proVersion = settingsObj.getBoolean("proVersion");
                    settings.setProVersion(proVersion);
                }
                if (settingsObj.has("fileslocation")) {
                    String fileslocation = settingsObj.getString("fileslocation");
                    settings.setFileslocation(fileslocation);
                }
                if (settingsObj.has("alipayMerchantAccount")) {
                    String alipayMerchantAccount = settingsObj.getString("alipayMerchantAccount");
                    settings.setAlipayMerchantAccount(alipayMerchantAccount);
                }
                if (settingsObj.has("alipayPartnerId")) {
                    String alipayPartnerId = settingsObj.getString("alipayPartnerId");
                    settings.setAlipayPartnerId(alipayPartnerId);
                }
                if (settingsObj.has("alipaySecretMd5")) {
                    String alipaySecretMd5 = settingsObj.getString("alipaySecretMd5");
                    settings.setAlipaySecretMd5(alipaySecretMd5);
                }
                if (settingsObj.has("alipayShopId")) {
                    String alipayShopId = settingsObj.getString("alipayShopId");
                    settings.setAlipayStoreId(alipayShopId);
                }
                if (settingsObj.has("alipaySecondaryMerchantId")) {
                    String alipaySecondaryMerchantId = settingsObj.getString("alipaySecondaryMerchantId");
                    settings.setAlipaySecondaryMerchantId(alipaySecondaryMerchantId);
                }
                if (settingsObj.has("alipaySecondaryMerchantIndustry")) {
                    String alipaySecondaryMerchantIndustry = settingsObj.getString("alipaySecondaryMerchantIndustry");
                    settings.setAlipaySecondaryMerchantIndustry(alipaySecondaryMerchantIndustry);
                }

                List<String> tableNames = new ArrayList<String>();
                if (settingsObj.has("tableNames")) {
                    String tableNamesTemp = settingsObj.getString("tableNames");
                    tableNames.clear();
                    // A blank tableNames generates default names from nrOfTables, so 3 gives
                    // "Table 1", "Table 2" and "Table 3". getInt throws if nrOfTables is absent,
                    // which ends the settings restore at this point.
                    if (tableNamesTemp == null || tableNamesTemp.equals("") || tableNamesTemp.length() == 0 || tableNamesTemp.trim().equals("")) {
                        int nrOfTables = settingsObj.getInt("nrOfTables");
                        for (int i = 0; i < nrOfTables; i++) {
                            tableNames.add("Table " + (i + 1));
                        }
                    } else {
                        // Names are split on commas without trimming, so "Bar, Terrace" yields
                        // "Bar" and " Terrace" with its leading space.
                        String[] tables = tableNamesTemp.split(",");
                        Collections.addAll(tableNames, tables);
                    }
                    settings.setTableNames(tableNames);
                }
                SharedPreferences preferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                // The main settings are persisted to the "Preferences" file before the other
                // settings singletons are filled. A later failure therefore can't lose them.
                Model.getInstance().getSettings().storeSettings(preferences);

                // The Google Sheets sync fields go to their own singleton and are written to a
                // separate preferences file below.
                if (settingsObj.has("spreadsheetAccountName")) {
                    String spreadsheetAccountName = settingsObj.getString("spreadsheetAccountName");
                    GoogleSheetsSyncSettings.getInstance().setAccountName(spreadsheetAccountName);
                }

                if (settingsObj.has("spreadsheetAccountType")) {
                    String spreadsheetAccountType = settingsObj.getString("spreadsheetAccountType");
                    GoogleSheetsSyncSettings.getInstance().setAccountType(spreadsheetAccountType);
                }

                if (settingsObj.has("spreadsheetName")) {
                    String spreadsheetName = settingsObj.getString("spreadsheetName");
                    GoogleSheetsSyncSettings.getInstance().setSpreadsheetName(spreadsheetName);
                }

                if (settingsObj.has("spreadsheetId")) {
                    String spreadsheetId = settingsObj.getString("spreadsheetId");
                    GoogleSheetsSyncSettings.getInstance().setSpreadsheetId(spreadsheetId);
                }

                if (settingsObj.has("spreadsheetSyncEnabled")) {
                    boolean isSyncEnabled = settingsObj.getBoolean("spreadsheetSyncEnabled");
                    GoogleSheetsSyncSettings.getInstance().setIsSyncEnabled(isSyncEnabled);
                }

                SharedPreferences spreadsheetPreferences = context.getSharedPreferences("GoogleSheetsSyncSettings", Context.MODE_PRIVATE);
                GoogleSheetsSyncSettings.getInstance().storeSettings(spreadsheetPreferences);

                // The WooCommerce keys use hyphenated names and are persisted to their own
                // "WoocommerceSyncSettings" file once all four are applied.
                if (settingsObj.has("woocommerce-enabled")) {
                    boolean woocommerceEnabled = settingsObj.getBoolean("woocommerce-enabled");
                    WooCommerceSyncSettings.getInstance().setWoocommerceEnabled(woocommerceEnabled);
                }

                if (settingsObj.has("woocommerce-url")) {
                    String woocommerceUrl = settingsObj.getString("woocommerce-url");
                    WooCommerceSyncSettings.getInstance().setWoocommerceUrl(woocommerceUrl);
                }

                if (settingsObj.has("woocommerce-consumer-key")) {
                    String woocommerceConsumerKey = settingsObj.getString("woocommerce-consumer-key");
                    WooCommerceSyncSettings.getInstance().setWoocommerceConsumerKey(woocommerceConsumerKey);
                }

                if (settingsObj.has("woocommerce-consumer-secret")) {
                    String woocommerceConsumerSecret = settingsObj.getString("woocommerce-consumer-secret");
                    WooCommerceSyncSettings.getInstance().setWoocommerceConsumerSecret(woocommerceConsumerSecret);
                }

                SharedPreferences wooCommercePreferences = context.getSharedPreferences("WoocommerceSyncSettings", Context.MODE_PRIVATE);
                WooCommerceSyncSettings.getInstance().storeSettings(wooCommercePreferences);


                // The appearance values are held as strings and ints in AppearanceSettings and
                // stored in "AppearancePreferences".
                if (settingsObj.has("stockButtonColor")) {
                    String stockButtonColor = settingsObj.getString("stockButtonColor");
                    AppearanceSettings.getInstance().setStockButtonColor(stockButtonColor);
                }

                if (settingsObj.has("stockButtonHeight")) {
                    int stockButtonHeight = settingsObj.getInt("stockButtonHeight");
                    AppearanceSettings.getInstance().setStockButtonHeight(stockButtonHeight);
                }

                if (settingsObj.has("stockCategoryButtonColor")) {
                    String stockCategoryButtonColor = settingsObj.getString("stockCategoryButtonColor");
                    AppearanceSettings.getInstance().setStockCategoryButtonColor(stockCategoryButtonColor);
                }

                if (settingsObj.has("stockSelectorGridColumnCount")) {
                    int stockSelectorGridColumnCount = settingsObj.getInt("stockSelectorGridColumnCount");
                    AppearanceSettings.getInstance().setStockSelectorGridColumnCount(stockSelectorGridColumnCount);
                }

                if (settingsObj.has("tileColor1")) {
                    String tileColor1 = settingsObj.getString("tileColor1");
                    AppearanceSettings.getInstance().setTileColor1(tileColor1);
                }

                if (settingsObj.has("tileColor2")) {
                    String tileColor2 = settingsObj.getString("tileColor2");
                    AppearanceSettings.getInstance().setTileColor2(tileColor2);
                }

                if (settingsObj.has("tileColor3")) {
                    String tileColor3 = settingsObj.getString("tileColor3");
                    AppearanceSettings.getInstance().setTileColor3(tileColor3);
                }

                if (settingsObj.has("tileColor4")) {
                    String tileColor4 = settingsObj.getString("tileColor4");
                    AppearanceSettings.getInstance().setTileColor4(tileColor4);
                }

                SharedPreferences appearancePreferences = context.getSharedPreferences("AppearancePreferences", Context.MODE_PRIVATE);
                AppearanceSettings.getInstance().storeSettings(appearancePreferences);

                if (settingsObj.has("getPrintInvoiceQRCodeString")) {
                    String getPrintInvoiceQRCodeString = settingsObj.getString("getPrintInvoiceQRCodeString");
                    // These two QR code fields are set after the first storeSettings call. That is
                    // why the main settings are stored a second time below; without it these
                    // fields would stay in memory only.
                    settings.setPrintInvoiceQRCodeString(getPrintInvoiceQRCodeString);
                }

                if (settingsObj.has("isEnablePrintInvoiceQRCode")) {
                    boolean isEnablePrintInvoiceQRCode = settingsObj.getBoolean("isEnablePrintInvoiceQRCode");
                    settings.setEnablePrintInvoiceQRCode(isEnablePrintInvoiceQRCode);
                }
                Model.getInstance().getSettings().storeSettings(preferences);

            }
        } catch (Exception ex) {
            Monitoring.getInstance().logExceptionFile(ex);
        }
    }
}
