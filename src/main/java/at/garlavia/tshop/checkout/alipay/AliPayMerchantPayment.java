/*
 * Carries everything the AliPay request tasks need for one payment. The builder's constructor
 * takes the merchant account, partner ID and MD5 key, and chained setters fill in the order and
 * store details. build() then copies every builder field into the matching final field through the
 * private constructor, so instances come only from the builder. The charge task reads the getters
 * to fill its signed precreate parameters. The query task reuses the partner ID, key and trade
 * number to ask about the same trade, and getExtendedParamsJsonString turns the store, terminal
 * and secondary merchant fields into the text sent as extend_params.
 */
package at.garlavia.tshop.checkout.alipay;

import java.math.BigDecimal;

/**
 * Domain object that holds all details about an AliPay payment.
 * This class is immutable. To build this type use the nested builder like this:
   <pre><code>
   AliPayMerchantPayment payment = new AliPayMerchantPayment.Builder(merchantAccount, partnerId, secretMD5)
     .currency("CNY")
     .transactionCurrency("CNY")
     .subject("Order")
     .tradeNumber("1234")
     .total(BigDecimal.valueOf(123.12))
     .build();
   </code></pre>
 */
public class AliPayMerchantPayment {

    /**
     * Sandbox gateway; it is used only if ALIPAY_URL is set to it or the tshop.alipay.url system
     * property names it.
     */
    private static final String ALIPAY_SANDBOX_URL = "https://mapi.alipaydev.com/gateway.do";
    private static final String ALIPAY_PRODUCTION_URL = "https://globalmapi.alipay.com/gateway.do";
    /**
     * Default gateway for both tasks; each reads the tshop.alipay.url system property first and
     * falls back to this value only when that property is absent.
     */
    public static final String ALIPAY_URL = ALIPAY_PRODUCTION_URL;

    public static final String MCC_CODES[] = {"0742","0743","0744","0780","1711","1731","1740","1750","1761","1771","1799","2741","2791","2842","4011","4111","4112","4119","4121","4131","4214","4215","4225", "4411", "4457","4468", "4511","4582", "4722", "4784", "4789", "4812", "4814", "4815", "4816", "4821", "4899","4900", "5013", "5021", "5039", "5044","5045", "5046", "5047", "5051", "5065","5072","5074", "5085","5094", "5099", "5111","5122","5131","5137","5139","5169","5192","5193","5198","5199","5200", "5211","5231","5251","5261","5271", "5300", "5309","5310", "5311","5331","5399","5411","5422", "5441","5451","5462", "5499","5511", "5521","5531","5532","5533","5541","5542", "5551", "5561", "5571","5592", "5598","5599","5611","5621","5631","5641","5651","5655","5661","5681","5691","5697","5698","5699","5712","5713","5714","5715","5718","5719","5722","5732","5733","5734","5735","5811","5812","5813","5814","5815","5816","5817","5818","5912","5921","5931","5935","5937","5940","5941","5942", "5943","5944","5945","5946","5947","5948", "5949", "5950", "5962","5963","5964", "5965","5966", "5967", "5968", "5969", "5970", "5971", "5972","5973","5975","5976", "5977","5978", "5983", "5992","5993","5994","5995","5996", "5997","5998","5999","7011","7032","7033","7210","7211","7216","7217","7221","7230","7251","7261","7273","7278","7295","7296","7297","7298","7299","7311","7333","7338","7339","7342","7349","7361","7372","7375","7379","7392","7393","7394","7395","7399","7511","7512","7513","7519","7523","7531","7534","7535","7538","7542","7549","7622","7623","7629","7631", "7641","7692","7699","7829","7832","7841","7911","7922","7929","7932","7933", "7941","7991","7992","7993","7994", "7996","7997", "7998","7999","8011","8021","8031","8041","8042","8043","8049","8050","8062","8071","8099","8111","8211","8220","8241","8244","8249","8299","8351","8641","8675","8699","8734","8911","8931","8999","9399"};

    private final String merchantAccount;
    private final String partnerId;
    /**
     * Only ever appended to the sorted parameter string before hashing; neither task puts it into
     * the request parameters themselves.
     */
    private final String secretMD5;
    private final String currency;
    private final String transactionCurrency;
    private final String tradeNumber;
    private final String subject;
    private final BigDecimal total;
    /**
     * Holds the prefixed form, such as T42, not the raw number passed to the builder.
     */
    private final String terminalId;
    private final String storeId;
    private final String storeName;
    private final String secondaryMerchantId;
    private final String secondaryMerchantName;
    private final String secondaryMerchantIndustry;

    /**
     * Copies references field by field, so later setter calls on the same builder do not change
     * this instance; a second build() yields a new instance with the builder's current values.
     */
    private AliPayMerchantPayment(Builder builder) {
        this.merchantAccount = builder.merchantAccount;
        this.partnerId = builder.partnerId;
        this.secretMD5 = builder.secretMD5;
        this.currency = builder.currency;
        this.transactionCurrency = builder.transactionCurrency;
        this.tradeNumber = builder.tradeNumber;
        this.subject = builder.subject;
        this.total = builder.total;
        this.terminalId = builder.terminalId;
        this.storeId = builder.storeId;
        this.storeName = builder.storeName;
        this.secondaryMerchantId = builder.secondaryMerchantId;
        this.secondaryMerchantName = builder.secondaryMerchantName;
        this.secondaryMerchantIndustry = builder.secondaryMerchantIndustry;
    }

    public String getMerchantAccount() {
        return merchantAccount;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public String getSecretMD5() {
        return secretMD5;
    }

    public String getCurrency() {
        return currency;
    }

    public String getTransactionCurrency() {
        return transactionCurrency;
    }

    public String getTradeNumber() {
        return tradeNumber;
    }

    public String getSubject() {
        return subject;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public String getTerminalId() { return terminalId; }

    public String getStoreId() { return storeId; }

    public String getStoreName() { return storeName; }

    public String getSecondaryMerchantId() { return secondaryMerchantId; }

    public String getSecondaryMerchantName() { return secondaryMerchantName; }

    public String getSecondaryMerchantIndustry() { return secondaryMerchantIndustry; }

    /**
     * Builds the JSON by concatenation, with every value quoted as a string. Only the three
     * free-text fields go through escapeJson, because terminal_id holds T plus digits and the two
     * IDs passed the builder's letter, digit and underscore check, so none of them can hold a
     * quote or backslash. With builder defaults the result is {"terminal_id":"","store_id":"",...}
     * with all six values empty.
     */
    public String getExtendedParamsJsonString() {
        return "{"
             + "\"terminal_id\":\"" + this.terminalId + "\","
             + "\"store_id\":\"" + this.storeId + "\","
             + "\"store_name\":\"" + escapeJson(this.storeName) + "\","
             + "\"secondary_merchant_id\":\"" + this.secondaryMerchantId + "\","
             + "\"secondary_merchant_name\":\"" + escapeJson(this.secondaryMerchantName) + "\","
             + "\"secondary_merchant_industry\":\"" + escapeJson(this.secondaryMerchantIndustry) + "\""
             + "}";
    }

    /**
     * Escapes backslashes and quotes so free text can be placed inside a JSON string value.
     */
    private static String escapeJson(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added before quotes are not doubled
        // again; for example a"b\ becomes a\"b\\. A null value comes back as null, and the
        // concatenation above then writes the letters null between the quotes.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Builder class to build a {@link AliPayMerchantPayment}
     */
    public static class Builder  {
        /**
         * Fixed once by the Builder constructor and stored without null checks.
         */
        private final String merchantAccount;
        private final String partnerId;
        private final String secretMD5;
        /**
         * No defaults: these stay null unless set, and the charge task calls toString on every
         * parameter value, including total, so all five must be set before that task runs.
         */
        private String currency;
        private String transactionCurrency;
        private String tradeNumber;
        private String subject;
        private BigDecimal total;
        /**
         * Optional fields default to empty strings, so getExtendedParamsJsonString writes "" for
         * any that were never set.
         */
        private String terminalId = "";
        private String storeId = "";
        private String storeName = "";
        private String secondaryMerchantId = "";
        private String secondaryMerchantName = "";
        private String secondaryMerchantIndustry = "";

        public Builder(String merchantAccount, String partnerId, String secretMD5) {
            this.merchantAccount = merchantAccount;
            this.partnerId = partnerId;
            this.secretMD5 = secretMD5;
        }

        public AliPayMerchantPayment build() {
            return new AliPayMerchantPayment(this);
        }

        public Builder currency(String currency) {
            this.currency = currency;
            return this;
        }

        public Builder transactionCurrency(String transactionCurrency) {
            this.transactionCurrency = transactionCurrency;
            return this;
        }

        public Builder tradeNumber(String tradeNumber) {
            this.tradeNumber = tradeNumber;
            return this;
        }

        public Builder subject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder total(BigDecimal total) {
            this.total = total;
            return this;
        }

        /**
         * Stores the number with a T prefix, so 42 becomes T42 and -5 becomes T-5; there is no
         * range check.
         */
        public Builder terminalId(int terminalId) {
            this.terminalId = "T" + Integer.toString(terminalId);
            return this;
        }

        public Builder storeId(String storeId) {
            // matches needs the whole string to fit, so an empty string or one with a space or
            // hyphen throws, while store_01 passes; a null argument fails with a
            // NullPointerException before the check.
            if (!storeId.matches("[0-9a-zA-Z_]+")) {
                throw new IllegalArgumentException("The ID must contain only letters, numbers, and underscores");
            }

            this.storeId = storeId;
            return this;
        }

        public Builder storeName(String storeName) {
            this.storeName = storeName;
            return this;
        }

        public Builder secondaryMerchantId(String secondaryMerchantId) throws IllegalArgumentException {
            // Same whole-string rule as storeId; this check is what lets
            // getExtendedParamsJsonString insert the value without escaping.
            if (!secondaryMerchantId.matches("[0-9a-zA-Z_]+")) {
                throw new IllegalArgumentException("The ID must contain only letters, numbers, and underscores");
            }

            this.secondaryMerchantId = secondaryMerchantId;
            return this;
        }

        public Builder secondaryMerchantName(String secondaryMerchantName) {
            this.secondaryMerchantName = secondaryMerchantName;
            return this;
        }

        /**
         * Free text with no validation; quotes and backslashes are escaped later, when the JSON is
         * built.
         */
        public Builder secondaryMerchantIndustry(String secondaryMerchantIndustry) {
            this.secondaryMerchantIndustry = secondaryMerchantIndustry;
            return this;
        }
    }
}
