/*
 * Pairs a store virtual item with the locale its page was requested in. The locale is stored as a
 * nullable reference and read as an Optional, so it is empty when the item was fetched without
 * one.
 */
package com.privonor.android.mobile;

import com.privonor.android.store.entity.response.items.VirtualItemsResponse;

import java.util.Locale;
import java.util.Optional;

/**
 * A virtual item of the store with the locale that its page was fetched for, if any.
 */
final class FetchedVirtualItem {

    private final VirtualItemsResponse.Item virtualItem;
    private final Locale locale;

    FetchedVirtualItem(VirtualItemsResponse.Item virtualItem, Locale locale) {
        this.virtualItem = virtualItem;
        this.locale = locale;
    }

    public VirtualItemsResponse.Item getVirtualItem() { return virtualItem; }

    public Optional<Locale> getLocale() { return Optional.ofNullable(locale); }
}
