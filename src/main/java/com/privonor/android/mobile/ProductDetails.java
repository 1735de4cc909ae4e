/*
 * Describes a purchasable product built from a store virtual item, shaped as a one-time offer with
 * a formatted price, a micros amount and a currency code. fromFetchedVirtualItem is the only way
 * to create one. It refuses items without a real-money price or with an unsupported type,
 * returning a BillingResult on the left, and otherwise formats the price for the item's locale.
 * Instances are immutable.
 */
package com.privonor.android.mobile;

import com.privonor.android.store.entity.response.items.VirtualItemsResponse;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * A product that can be bought, made from a virtual item of the store.
 */
public final class ProductDetails {

    private final String productId;
    private final String productType;
    private final String name;
    private final String description;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

    private ProductDetails(String productId, String productType, String name, String description,
                           OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails) {
        this.productId = productId;
        this.productType = productType;
        this.name = name;
        this.description = description;
        this.oneTimePurchaseOfferDetails = oneTimePurchaseOfferDetails;
    }

    public String getProductId() { return productId; }

    public String getProductType() { return productType; }

    /**
     * getTitle and getName both return the item's name.
     */
    public String getTitle() { return name; }

    public String getName() { return name; }

    public String getDescription() { return description; }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return oneTimePurchaseOfferDetails; }

    /**
     * Makes the details of a virtual item, priced in real money and formatted for the item's
     * locale (else the device's). An item with no real-money price, or with a type that maps to no
     * product type, is ITEM_UNAVAILABLE.
     */
    static Either<BillingResult, ProductDetails> fromFetchedVirtualItem(FetchedVirtualItem item) {
        final VirtualItemsResponse.Item virtualItem = item.getVirtualItem();
        final VirtualItemsResponse.Price price = virtualItem.getPrice();

        // A missing price or currency id is refused before the type is checked, so an item that
        // also has an unsupported type reports this message.
        if (price == null || price.getCurrencyId() == null) {
            return Either.left(BillingResult.create(4, "Product has no real-money price (sku=" + virtualItem.getSku() + ")"));
        }

        // Only types that convPrivonorItemTypeToProductType maps, virtual goods and currencies to
        // "inapp", reach mapRight. Other types end on the left with the unsupported-type result.
        return Either.ofOptional(MiscUtils.convPrivonorItemTypeToProductType(virtualItem.getType()),
                () -> BillingResult.create(4, "Product has an unsupported type (sku=" + virtualItem.getSku() + " type=" + virtualItem.getType() + ")"))
            .mapRight((productType) -> {
                // A fresh NumberFormat is made per call because its currency is changed next and
                // NumberFormat is not thread-safe.
                final NumberFormat format = NumberFormat.getCurrencyInstance(item.getLocale().orElse(Locale.getDefault()));
                // The currency symbol follows the price's currency, while grouping and decimal
                // style follow the locale. For example, 4.99 in EUR under Locale.US formats as
                // €4.99.
                format.setCurrency(Currency.getInstance(price.getCurrencyId()));

                // movePointRight(6) scales the amount to millionths, so 4.99 gives 4990000;
                // longValue drops anything below one millionth.
                return new ProductDetails(
                    virtualItem.getSku(),
                    productType,
                    virtualItem.getName(),
                    virtualItem.getDescription(),
                    new OneTimePurchaseOfferDetails(
                        format.format(price.getAmountDecimal()),
                        BigDecimal.valueOf(price.getAmountDecimal()).movePointRight(6).longValue(),
                        price.getCurrencyId()));
            });
    }

    /**
     * The price of a product that is bought once.
     */
    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;
        /**
         * The amount times one million, e.g. 4990000 for 4.99.
         */
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        private OneTimePurchaseOfferDetails(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice() { return formattedPrice; }

        public long getPriceAmountMicros() { return priceAmountMicros; }

        public String getPriceCurrencyCode() { return priceCurrencyCode; }
    }
}
