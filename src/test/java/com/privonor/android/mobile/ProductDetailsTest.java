/*
 * Checks queryProductDetailsAsync against a catalogue of 60 priced items plus two entries that
 * cannot become products. It covers result order, price fields and retry after a network failure.
 * It also checks that a missing or unpriced product fails the whole request unless the config
 * skips it. Every client uses a US locale override so the formatted price is fixed.
 */
package com.privonor.android.mobile;

import static com.privonor.android.mobile.TestSupport.*;
import static org.junit.Assert.*;

import com.privonor.android.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailsTest {

    @Before
    public void setUp() {
        resetServer();
        for (int i = 1; i <= 60; i++) {
            // Item i costs i + 0.99 USD. So sku-55 costs 55.99, which formats as $55.99 and is
            // 55,990,000 in micros.
            StandInServer.addVirtualItem("sku-" + i, "Item " + i, "Description " + i, "virtual_good", i + 0.99, "USD");
        }
        // free has no price or currency, and bundle has the catalogue type bundle. A non-skipping
        // query must fail on either one, just as it does on an unknown sku.
        StandInServer.addVirtualItem("free", "Free", "No real-money price", "virtual_good", null, null);
        StandInServer.addVirtualItem("bundle", "Bundle", "A type with no product type", "bundle", 1.0, "USD");
    }

    private static QueryProductDetailsParams params(String... skus) {
        final List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String sku : skus) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType("inapp").build());
        }
        return QueryProductDetailsParams.newBuilder().setProductList(products).build();
    }

    private static Config config(boolean skipNonExistentProducts) {
        return TestSupport.config(JWT_AUTH).withCommon((common) -> common
            .withSkipNonExistentProductsOnQuery(skipNonExistentProducts)
            .withLocaleOverride(new LocaleInfo(Locale.US)));
    }

    private static List<String> ids(Reply<List<ProductDetails>> reply) {
        return reply.value.stream().map(ProductDetails::getProductId).collect(Collectors.toList());
    }

    @Test
    public void answersTheRequestedProductsInOrderWithTheirPrices() {
        final BillingClient client = connected(config(false), null);
        final Reply<List<ProductDetails>> first = new Reply<>();
        final Reply<List<ProductDetails>> second = new Reply<>();
        // Two identical queries are issued before either answers, and both must complete with the
        // same list.
        client.queryProductDetailsAsync(params("sku-55", "sku-2"), first::set);
        client.queryProductDetailsAsync(params("sku-55", "sku-2"), second::set);

        for (Reply<List<ProductDetails>> reply : List.of(first, second)) {
            assertEquals(0, await(reply).code());
            // Results follow the requested order, not the catalogue order.
            assertEquals(List.of("sku-55", "sku-2"), ids(reply));
        }
        final ProductDetails product = first.value.get(0);
        assertEquals("inapp", product.getProductType());
        assertEquals("Item 55", product.getName());
        assertEquals("$55.99", product.getOneTimePurchaseOfferDetails().getFormattedPrice());
        assertEquals(55_990_000L, product.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
        assertEquals("USD", product.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
    }

    @Test
    public void aNetworkFailureOnTheCatalogueIsRetried() {
        final BillingClient client = connected(config(false), null);
        // One failed server call is absorbed, and the query still answers 0 with both products.
        StandInServer.failNextCalls(1);
        final Reply<List<ProductDetails>> reply = new Reply<>();
        client.queryProductDetailsAsync(params("sku-55", "sku-2"), reply::set);
        assertEquals(0, await(reply).code());
        assertEquals(List.of("sku-55", "sku-2"), ids(reply));
    }

    @Test
    public void aMissingOrUnpricedProductFailsTheRequestUnlessSkipped() {
        final BillingClient client = connected(config(false), null);
        for (String sku : List.of("unknown", "free", "bundle")) {
            final Reply<List<ProductDetails>> reply = new Reply<>();
            client.queryProductDetailsAsync(params("sku-1", sku), reply::set);
            // The sku is the assertion message, so a failure names its case. The valid sku-1 in
            // the same request does not save the request, and the value is null.
            assertEquals(sku, 4, await(reply).code());
            assertNull(reply.value);
        }

        final BillingClient skipping = connected(config(true), null);
        final Reply<List<ProductDetails>> skipped = new Reply<>();
        // With skipping on, the unknown sku is dropped and sku-60 is kept.
        skipping.queryProductDetailsAsync(params("unknown", "sku-60"), skipped::set);
        assertEquals(0, await(skipped).code());
        assertEquals(List.of("sku-60"), ids(skipped));

        final Reply<List<ProductDetails>> none = new Reply<>();
        skipping.queryProductDetailsAsync(params("unknown"), none::set);
        // When every product is skipped, the query still answers 4 rather than an empty list.
        assertEquals(4, await(none).code());
    }
}
