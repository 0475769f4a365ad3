// Stand-in for the payment SDK's SumUpLogin (not served): the affiliate key the login screen is opened with.
package com.sumup.merchant.reader.api;

public class SumUpLogin {
    private final String affiliateKey;

    private SumUpLogin(String affiliateKey) { this.affiliateKey = affiliateKey; }

    public static Builder builder(String affiliateKey) { return new Builder(affiliateKey); }

    public String getAffiliateKey() { return affiliateKey; }

    public static class Builder {
        private final String affiliateKey;

        private Builder(String affiliateKey) { this.affiliateKey = affiliateKey; }

        public SumUpLogin build() { return new SumUpLogin(affiliateKey); }
    }
}
