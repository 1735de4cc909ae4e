/*
 * Immutable request for launchBillingFlow, built through a fluent Builder: build() copies the
 * builder's fields into public final fields, and a nested ProductDetailsParams wraps each
 * ProductDetails to buy. No setter validates its value, so every field left unset stays null
 * except the product list, which defaults to empty.
 */
package com.privonor.android.mobile;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameters of {@link BillingClient#launchBillingFlow}: the product to buy and what is sent
 * along with its order.
 */
public final class BillingFlowParams {

    public final List<ProductDetailsParams> productDetailsParamsList;
    public final String obfuscatedAccountId;
    public final String obfuscatedProfileId;
    public final String developerPayload;
    public final String externalTransactionId;
    public final String externalTransactionToken;

    private BillingFlowParams(Builder builder) {
        // Fields take the builder's values by reference, and each setter replaces a builder field
        // rather than changing the value in it, so later setter calls do not alter an object that
        // has already been built.
        productDetailsParamsList = builder.productDetailsParamsList;
        obfuscatedAccountId = builder.obfuscatedAccountId;
        obfuscatedProfileId = builder.obfuscatedProfileId;
        developerPayload = builder.developerPayload;
        externalTransactionId = builder.externalTransactionId;
        externalTransactionToken = builder.externalTransactionToken;
    }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        /**
         * Starts as an empty list, so a flow built without setting products carries an empty list
         * rather than null.
         */
        private List<ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        private String obfuscatedAccountId;
        private String obfuscatedProfileId;
        private String developerPayload;
        private String externalTransactionId;
        private String externalTransactionToken;

        private Builder() {}

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            // List.copyOf throws NullPointerException on a null list or a null element and returns
            // an unmodifiable copy, so later changes to the caller's list are not seen.
            this.productDetailsParamsList = List.copyOf(productDetailsParamsList);
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public Builder setObfuscatedProfileId(String obfuscatedProfileId) {
            this.obfuscatedProfileId = obfuscatedProfileId;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        public Builder setExternalTransactionId(String externalTransactionId) {
            this.externalTransactionId = externalTransactionId;
            return this;
        }

        public Builder setExternalTransactionToken(String externalTransactionToken) {
            this.externalTransactionToken = externalTransactionToken;
            return this;
        }

        /**
         * Can be called repeatedly; each call makes a new object from the builder's current
         * values.
         */
        public BillingFlowParams build() { return new BillingFlowParams(this); }
    }

    /**
     * The product to buy, as {@link BillingClient#queryProductDetailsAsync} answered it.
     */
    public static final class ProductDetailsParams {
        /**
         * Null when the builder's setter was never called; build does not check it.
         */
        private final ProductDetails productDetails;

        private ProductDetailsParams(ProductDetails productDetails) { this.productDetails = productDetails; }

        public ProductDetails getProductDetails() { return productDetails; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private ProductDetails productDetails;

            private Builder() {}

            public Builder setProductDetails(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            public ProductDetailsParams build() { return new ProductDetailsParams(productDetails); }
        }
    }
}
