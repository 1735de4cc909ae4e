/*
 * Describes a product details query as an ordered, immutable product list built through nested
 * builders. The outer builder copies the list it is given, so later changes to the caller's list
 * don't reach a built query. getSignature gives a key that compares product lists by id and type
 * in order, so an equal query can be found in a hash map.
 */
package com.privonor.android.mobile;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Parameters of {@link BillingClient#queryProductDetailsAsync}: the products to look up, in the
 * order in which they are answered.
 */
public final class QueryProductDetailsParams {

    private final List<Product> productList;

    private QueryProductDetailsParams(List<Product> productList) { this.productList = productList; }

    public List<Product> getProductList() { return productList; }

    /**
     * Returns a value that is equal for equal product lists, so that equal queries can share one
     * request.
     */
    Signature getSignature() { return new Signature(productList); }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        /**
         * The default is empty, so build without setProductList gives a query with no products.
         */
        private List<Product> productList = new ArrayList<>();

        private Builder() {}

        public Builder setProductList(List<Product> productList) {
            // List.copyOf makes an unmodifiable copy and throws NullPointerException for a null
            // list or a null element, so a null product is rejected here.
            this.productList = List.copyOf(productList);
            return this;
        }

        public QueryProductDetailsParams build() { return new QueryProductDetailsParams(productList); }
    }

    /**
     * A product to look up: its id and its product type.
     */
    public static final class Product {
        private final String productId;
        private final String productType;

        private Product(String productId, String productType) {
            this.productId = productId;
            this.productType = productType;
        }

        public String getProductId() { return productId; }

        public String getProductType() { return productType; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private String productId;
            private String productType;

            private Builder() {}

            public Builder setProductId(String productId) {
                this.productId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                this.productType = productType;
                return this;
            }

            /**
             * No checks are made: the id and type may stay null, and Signature treats two nulls as
             * equal.
             */
            public Product build() { return new Product(productId, productType); }
        }
    }

    /**
     * The ids and types of a product list, compared in order.
     */
    static final class Signature {
        private final List<Product> products;

        private Signature(List<Product> products) { this.products = products; }

        @Override
        public boolean equals(Object other) {
            // instanceof also rejects null.
            if (!(other instanceof Signature)) return false;
            final List<Product> otherProducts = ((Signature) other).products;
            if (otherProducts.size() != products.size()) return false;
            for (int i = 0; i < products.size(); i++) {
                // TextUtils.equals accepts nulls, so two null ids match. Order matters, so [a, b]
                // and [b, a] are different signatures.
                if (!TextUtils.equals(products.get(i).productId, otherProducts.get(i).productId) ||
                        !TextUtils.equals(products.get(i).productType, otherProducts.get(i).productType)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Hashes only the id and type, the fields equals compares, in list order, so equal
            // signatures get equal hashes.
            final List<Integer> hashes = new ArrayList<>();
            ListUtils.appendHashIfNotNullList(hashes, products, (product) -> {
                final List<Integer> productHashes = new ArrayList<>(2);
                ListUtils.appendHashIfNotNull(productHashes, product.productId);
                ListUtils.appendHashIfNotNull(productHashes, product.productType);
                return Optional.of(productHashes.hashCode());
            });
            return hashes.hashCode();
        }

        @Override
        public String toString() {
            // Each product prints as id:type, e.g. "coins:inapp", with a null field printed as
            // "null".
            return "[" + ListUtils.reduceToString(products, (product) -> product.productId + ":" + product.productType) + "]";
        }
    }
}
