/*
 * Defines the contract for exporting shop data as JSON. It fixes the key strings used for the
 * top-level sections, for the settings object, and for the entries of the tax, discount, customer
 * account, POS user, product and invoice arrays. It also declares one getter per section and a
 * method that returns the whole export as compressed bytes. Implementations are expected to fill
 * each section with these keys, so anything reading an export depends on the exact strings.
 * Several strings repeat across sections, such as id, name, percentage, tax, discount, total and
 * costPrice; they only work because each lookup happens inside its own object or array entry.
 */
package at.garlavia.tshop.integration;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public interface JsonExport {

    /**
     * Interface fields are implicitly public static final, so every key here is a compile-time
     * constant shared by all implementations and callers.
     */
    String VERSION_KEY = "version";
    String CREATION_TIMESTAMP_KEY = "creationtime";

    /**
     * Top-level section keys, one for each section getter below: settings is an object and the
     * other six are arrays.
     */
    String SETTINGS_KEY = "settings";
    String CUSTOMERACCOUNTS_KEY = "c_accounts";
    String POS_USERS_KEY = "pos_users";
    String PRODUCTS_KEY = "products";
    String DISCOUNTS_KEY = "discounts";
    String TAXES_KEY = "taxes";
    String INVOICES_KEY = "invoices";


    //SETTINGS_KEY
    String SETTINGS_CURRENCYSYMBOL_KEY = "manualCurrencySymbol";
    String SETTINGS_INVOICETITLE_KEY = "invoiceTitle";
    String SETTINGS_NROFTABLES_KEY = "nrOfTables";
    String SETTINGS_INVOICEPRINTMULTIPLY_KEY = "invoicePrintMultiply";
    String SETTINGS_CHECKOUTPDFPRINT_KEY = "checkoutPdfPrint";
    String SETTINGS_CUTTERCMDS_KEY = "cutterCmds";
    String SETTINGS_SPREADSHEETACCOUNTTYPE_KEY = "spreadsheetAccountType";
    String SETTINGS_LOCALE_KEY = "locale";
    String SETTINGS_EXCLUSIVETAXMODE_KEY = "exclusiveTaxMode";
    String SETTINGS_PAYPALACCOUNT_KEY = "paypalAccount";
    String SETTINGS_SPREADSHEETNAME_KEY = "spreadsheetName";
    String SETTINGS_PRINTTABLEONINVOICE_KEY = "printTableOnInvoice";
    String SETTINGS_BACKUP_INTERVAL_KEY = "backupInterval";
    String SETTINGS_LASTUSEDPAYMENTINDEX_KEY = "lastUsedPaymentIndex";
    String SETTINGS_BTADR_KEY = "btAdr";
    String SETTINGS_AUTOBACKUP_KEY = "autoBackup";
    String SETTINGS_ESCPOS_KEY = "escPos";
    String SETTINGS_DRAWERCMDS_KEY = "drawerCmds";
    String SETTINGS_SPREADSHEETACCOUNTNAME_KEY = "spreadsheetAccountName";
    String SETTINGS_HEADERCMDS_KEY = "headerCmds";
    String SETTINGS_APPEARANCE_STOCKSELECTORGRIDCOLUMNCOUNT_KEY = "stockSelectorGridColumnCount";
    String SETTINGS_APPEARANCE_TILECOLOR1_KEY = "tileColor1";
    String SETTINGS_APPEARANCE_TILECOLOR2_KEY = "tileColor2";
    String SETTINGS_APPEARANCE_TILECOLOR3_KEY = "tileColor3";
    String SETTINGS_APPEARANCE_TILECOLOR4_KEY = "tileColor4";
    String SETTINGS_APPEARANCE_STOCKBUTTONHEIGHT_KEY = "stockButtonHeight";
    String SETTINGS_APPEARANCE_STOCKBUTTONCOLOR_KEY = "stockButtonColor";
    String SETTINGS_APPEARANCE_STOCKCATEGORYBUTTONCOLOR_KEY = "stockCategoryButtonColor";
    String SETTINGS_PRINTCALLNUMBERONINVOICE_KEY = "printCallNumberOnInvoice";
    String SETTINGS_BTNAME_KEY = "btName";
    String SETTINGS_PROVERSION_KEY = "proVersion";
    String SETTINGS_PRINTERIP_KEY = "printerIP";
    String SETTINGS_SPREADSHEETID_KEY = "spreadsheetId";
    String SETTINGS_ESCPOSCHARTABLE_KEY = "escPosCharTable";
    String SETTINGS_MAXPRINTCOLUMNNR_KEY = "maxPrintColumnNr";
    String SETTINGS_KITCHENDISPLAYADR_KEY = "kitchenDisplayAdr";
    String SETTINGS_SPREADSHEETSYNCENABLED_KEY = "spreadsheetSyncEnabled";
    String SETTINGS_STRIPEKEY_KEY = "stripekey";
    String SETTINGS_SHOPTEXT_KEY = "shopText";
    String SETTINGS_CHARACTERENCODING_KEY = "characterEncoding";
    String SETTINGS_INVOICEFOOTER_KEY = "invoiceFooter";
    String SETTINGS_MINSTOCKVALUE_KEY = "minStockValue";
    String SETTINGS_FILESLOCATION_KEY = "fileslocation";
    String SETTINGS_KEEPDISPLAYENABLED_KEY = "keepDisplayEnabled";
    String SETTINGS_TABLENAMES_KEY = "tableNames";
    String SETTINGS_PRINTESCPOSLOGO_KEY = "printEscPosLogo";
    String SETTINGS_ESCPOSCHARSIZE_KEY = "escPosCharSize";
    String SETTINGS_ALIPAYSHOPID_KEY = "alipayShopId";
    String SETTINGS_CHECKOUTIMAGEPRINT_KEY = "checkoutImagePrint";
    String SETTINGS_ALIPAYMERCHANTACCOUNT_KEY = "alipayMerchantAccount";
    String SETTINGS_ENABLEPRINTINVOICEQRCODE_KEY = "isEnablePrintInvoiceQRCode";
    String SETTINGS_PRINTINVOICEQRCODESTRING_KEY = "getPrintInvoiceQRCodeString";
    String SETTINGS_ALIPAYPARTNERID_KEY = "alipayPartnerId";
    /**
     * The WooCommerce entries use hyphenated strings, and three of their constants lack the _KEY
     * suffix, but they are ordinary settings keys like the rest.
     */
    String SETTINGS_WOOCOMMERCE_CONSUMER_KEY = "woocommerce-consumer-key";
    String SETTINGS_ALIPAYSECRETMD5_KEY = "alipaySecretMd5";
    String SETTINGS_CHECKOUTPRINT_KEY = "checkoutPrint";
    String SETTINGS_ALIPAYSECONDARYMERCHANTID_KEY = "alipaySecondaryMerchantId";
    String SETTINGS_WOOCOMMERCE_CONSUMER_SECRET = "woocommerce-consumer-secret";
    String SETTINGS_WOOCOMMERCE_URL = "woocommerce-url";
    String SETTINGS_POSID_KEY = "posId";
    String SETTINGS_WOOCOMMERCE_ENABLED = "woocommerce-enabled";
    String SETTINGS_ALIPAYSECONDARYMERCHANTINDUSTRY_KEY = "alipaySecondaryMerchantIndustry";

    /**
     * A blank line sets these apart, but they still belong to the same settings object as the
     * block above.
     */
    String SETTINGS_WIRETRANSFERINFOS_KEY = "wireTransferInfos";
    String SETTINGS_SHOPNAME_KEY = "shopName";
    String SETTINGS_BITCOIN_KEY = "bitcoin";
    String SETTINGS_DECIMALPOSITIONS_KEY = "decimalPositions";

    //TAXES_KEY
    String TAX_ID_KEY = "id";
    String TAX_NAME_KEY = "name";
    String TAX_PERCENTAGE_KEY = "percentage";

    //DISCOUNTS_KEY
    String DISCOUNT_ID_KEY = "id";
    String DISCOUNT_NAME_KEY = "name";
    String DISCOUNT_PERCENTAGE_KEY = "percentage";

    //CUSTOMERACCOUNTS_KEY
    String CUSTOMERACCOUNTS_ID_KEY = "ca_id";
    String CUSTOMERACCOUNTS_UID_KEY = "ca_uid";
    String CUSTOMERACCOUNTS_STATUS_KEY = "ca_status";
    String CUSTOMERACCOUNTS_FIRSTNAME_KEY = "ca_firstName";
    String CUSTOMERACCOUNTS_LASTNAME_KEY = "ca_lastName";
    String CUSTOMERACCOUNTS_EMAIL_KEY = "ca_email";
    String CUSTOMERACCOUNTS_PHONE_KEY = "ca_phone";
    String CUSTOMERACCOUNTS_ADDRESS_KEY = "ca_address";
    String CUSTOMERACCOUNTS_DESCRIPTION_KEY = "ca_descr";
    String CUSTOMERACCOUNTS_BALANCE_KEY = "ca_balance";

    //POS_USERS_KEY
    String POS_USER_NAME_KEY = "pos_user_name";
    String POS_USER_PWD_KEY = "pos_user_pwd";
    String POS_USER_ID_KEY = "pos_user_id";
    String POS_USER_ACTIVE_KEY = "pos_user_active";
    String POS_USER_ROLE_KEY = "pos_user_role";

    //PRODUCTS_KEY
    String PRODUCT_ID_KEY = "id";
    String PRODUCT_TITLE_KEY = "title";
    String PRODUCT_ATTRIBUTE_KEY = "attribute";
    String PRODUCT_STOCKQTY_KEY = "stockqty";
    String PRODUCT_CATEGORY_KEY = "category";
    String PRODUCT_DESCRIPTION_KEY = "description";
    String PRODUCT_PRICE_KEY = "price";
    String PRODUCT_COSTPRICE_KEY = "costprice";
    String PRODUCT_TAXID_KEY = "taxid";
    String PRODUCT_DISCOUNTID_KEY = "discountid";
    String PRODCUT_IMAGE_KEY = "image";

    //INVOICES_KEY
    String INVOICE_ID_KEY = "id";
    String INVOICE_CHECKOUTSTATUS_KEY = "checkoutStatus";
    String INVOICE_TABLE_KEY = "table";
    String INVOICE_CHECKOUTTYPE_KEY = "checkoutType";
    String INVOICE_DATE_KEY = "date";
    String INVOICE_USER_KEY = "user";
    String INVOICE_CUSTOMER_KEY = "customer";
    String INVOICE_CUSTOMER_NAME_KEY = "name";
    String INVOICE_CUSTOMER_ADDRESS_KEY = "address";
    String INVOICE_CUSTOMER_EMAIL_KEY = "email";
    String INVOICE_TAX_KEY = "tax";
    String INVOICE_DISCOUNT_KEY = "discount";
    String INVOICE_TOTAL_KEY = "total";

    /**
     * Keys for the entries of the positions array nested inside an invoice.
     */
    String INVOICE_POSITIONS_KEY = "positions";
    String INVOICE_POSITION_PRODUCTATTRIBUTES_KEY = "productAttrs";
    String INVOICE_POSITION_PRODUCTID_KEY = "productId";
    String INVOICE_POSITION_PRODUCTNAME_KEY = "productName";
    String INVOICE_POSITION_COSTPRICE_KEY = "costPrice";
    String INVOICE_POSITION_SUBTOTAL_KEY = "subtotal";
    String INVOICE_POSITION_TAXIDENT_KEY = "taxIdent";
    String INVOICE_POSITION_TAX_KEY = "tax";
    String INVOICE_POSITION_DISCOUNT_KEY = "discount";
    String INVOICE_POSITION_TOTAL_KEY = "total";
    String INVOICE_POSITION_QUANTITY_KEY = "qty";
    String INVOICE_POSITION_POSITIONTITLE_KEY = "posTitle";
    String INVOICE_POSITION_ORDERCOMMENT_KEY = "ordercomment";

    /**
     * Same string as the position cost price key, but used at invoice level rather than inside a
     * position.
     */
    String INVOICE_COSTPRICE_KEY = "costPrice";

    String INVOICE_GIVENCASH_KEY = "givenCash";
    String INVOICE_RETURNEDCASH_KEY = "returnedCash";




    /**
     * Returns the complete export as a compressed byte array. It can fail only with IOException,
     * unlike the section getters, which declare the broader Exception.
     */
    byte[] getCompressedBytes() throws IOException;

    int getVersion();

    /**
     * Each section getter builds one part of the export and may throw any Exception, so a caller
     * must handle failures for each section or for the whole export.
     */
    JSONObject getSettings() throws Exception;

    JSONArray getTaxArray() throws Exception;

    JSONArray getDiscountArray() throws Exception;

    JSONArray getCustomerAccounts() throws Exception;

    JSONArray getPosUsers() throws Exception;

    JSONArray getProductArray() throws Exception;

    JSONArray getInvoicesArray() throws Exception;
}
