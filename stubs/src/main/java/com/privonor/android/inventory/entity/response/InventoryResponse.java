// Stand-in for the Privonor Inventory SDK: in-memory, backed by StandInServer; not the real SDK.
package com.privonor.android.inventory.entity.response;

import java.util.List;

public final class InventoryResponse {

    private final List<Item> items;

    public InventoryResponse(List<Item> items) {
        this.items = items;
    }

    public List<Item> getItems() {
        return items;
    }

    public static final class Item {
        private final String sku;
        private final Type type;
        private final VirtualItemType virtualItemType;
        private final Long quantity;

        public Item(String sku, Type type, VirtualItemType virtualItemType, Long quantity) {
            this.sku = sku;
            this.type = type;
            this.virtualItemType = virtualItemType;
            this.quantity = quantity;
        }

        public String getSku() {
            return sku;
        }

        public Type getType() {
            return type;
        }

        public VirtualItemType getVirtualItemType() {
            return virtualItemType;
        }

        public Long getQuantity() {
            return quantity;
        }

        public enum Type { VIRTUAL_GOOD, VIRTUAL_CURRENCY }

        public enum VirtualItemType { CONSUMABLE, NON_CONSUMABLE, TIME_LIMITED_ITEM }
    }
}
