// Stand-in for the Privonor Store SDK: in-memory, backed by StandInServer; not the real SDK.
package com.privonor.android.store.entity.response.items;

import java.util.List;
import java.util.Locale;

public final class VirtualItemsResponse {

    private final List<Item> items;
    private final boolean hasMore;
    private final Locale geoLocale;

    public VirtualItemsResponse(List<Item> items, boolean hasMore, Locale geoLocale) {
        this.items = items;
        this.hasMore = hasMore;
        this.geoLocale = geoLocale;
    }

    public List<Item> getItems() {
        return items;
    }

    public boolean getHasMore() {
        return hasMore;
    }

    public Locale getGeoLocale() {
        return geoLocale;
    }

    public static final class Item {
        private final String sku;
        private final String name;
        private final String description;
        private final String type;
        private final Price price;

        public Item(String sku, String name, String description, String type, Price price) {
            this.sku = sku;
            this.name = name;
            this.description = description;
            this.type = type;
            this.price = price;
        }

        public String getSku() {
            return sku;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getType() {
            return type;
        }

        public Price getPrice() {
            return price;
        }
    }

    public static final class Price {
        private final double amountDecimal;
        private final String currencyId;

        public Price(double amountDecimal, String currencyId) {
            this.amountDecimal = amountDecimal;
            this.currencyId = currencyId;
        }

        public double getAmountDecimal() {
            return amountDecimal;
        }

        public String getCurrencyId() {
            return currencyId;
        }
    }
}
