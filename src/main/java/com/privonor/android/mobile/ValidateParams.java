/*
 * Carries the purchase token to validate, built through a fluent builder. The token is not checked
 * and stays null if it is never set.
 */
package com.privonor.android.mobile;

/**
 * Parameters of {@link BillingClient#validateAsync}: the purchase token to validate.
 */
public final class ValidateParams {

    private final String purchaseToken;

    private ValidateParams(String purchaseToken) { this.purchaseToken = purchaseToken; }

    public String getPurchaseToken() { return purchaseToken; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private String purchaseToken;

        private Builder() {}

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * Each build makes a new instance from the builder's current token, so one builder can
         * produce several params.
         */
        public ValidateParams build() { return new ValidateParams(purchaseToken); }
    }
}
