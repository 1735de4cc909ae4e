/*
 * Covers how the inventory becomes purchases, how purchases are consumed and validated, retries of
 * the inventory call, and parsing of purchase tokens. setUp seeds three consumable swords, one
 * consumable coins item and one time-limited pass, and every test queries through a connected
 * client. The token helper builds tokens through DecodedPurchaseTokenPrivonor, so tests can name
 * an order directly.
 */
package com.privonor.android.mobile;

import static com.privonor.android.mobile.TestSupport.*;
import static org.junit.Assert.*;

import android.util.Base64;

import com.privonor.android.inventory.entity.response.InventoryResponse.Item;
import com.privonor.android.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

    private BillingClient client;

    @Before
    public void setUp() {
        resetServer();
        StandInServer.addVirtualItem("sword", "Sword", "A sword", "virtual_good", 2.99, "USD");
        StandInServer.addInventoryItem("sword", Item.Type.VIRTUAL_GOOD, Item.VirtualItemType.CONSUMABLE, 3);
        StandInServer.addInventoryItem("coins", Item.Type.VIRTUAL_CURRENCY, Item.VirtualItemType.CONSUMABLE, 1);
        // The pass is held but never appears among the inapp purchases listed below.
        StandInServer.addInventoryItem("pass", Item.Type.VIRTUAL_GOOD, Item.VirtualItemType.TIME_LIMITED_ITEM, 1);
        client = connected(config(JWT_AUTH), null);
    }

    private List<Purchase> purchases(String productType) {
        final Reply<List<Purchase>> reply = new Reply<>();
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build(), reply::set);
        assertEquals(0, await(reply).code());
        return reply.value;
    }

    private Reply<String> consume(String purchaseToken) {
        final Reply<String> reply = new Reply<>();
        client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(), reply::set);
        return await(reply);
    }

    private Reply<String> validate(String purchaseToken) {
        final Reply<String> reply = new Reply<>();
        client.validateAsync(ValidateParams.newBuilder().setPurchaseToken(purchaseToken).build(), reply::set);
        return await(reply);
    }

    /**
     * The result of deflate carries the encoded token on its right side. The sku must be non-empty
     * for NonEmptyString.of, while the order id may be null.
     */
    private static String token(String sku, String originalOrderId) {
        return new DecodedPurchaseTokenPrivonor(NonEmptyString.of(sku).get(), originalOrderId).deflate().getRight();
    }

    private static List<String> skus(List<Purchase> purchases) {
        return purchases.stream().map((purchase) -> purchase.getProducts().get(0)).collect(Collectors.toList());
    }

    @Test
    public void listsOnePurchasePerUnitAndConsumesOne() {
        final List<Purchase> purchases = purchases("inapp");
        // Each held unit is its own purchase: three swords and one coins give four entries with
        // four distinct tokens. Nothing is listed as subs.
        assertEquals(List.of("sword", "sword", "sword", "coins"), skus(purchases));
        assertEquals(4, purchases.stream().map(Purchase::getPurchaseToken).distinct().count());
        assertTrue(purchases("subs").isEmpty());

        // Consuming the second sword's token removes one sword and leaves the rest.
        assertEquals(0, consume(purchases.get(1).getPurchaseToken()).code());
        assertEquals(List.of("sword", "sword", "coins"), skus(purchases("inapp")));
    }

    @Test
    public void aNetworkFailureOnTheInventoryIsRetriedAndOneThatLastsIsAnError() {
        // One failed inventory call is retried and the list comes back whole. Three failures in a
        // row end with code 6 and no list.
        StandInServer.failNextCalls(1);
        assertEquals(List.of("sword", "sword", "sword", "coins"), skus(purchases("inapp")));

        StandInServer.failNextCalls(3);
        final Reply<List<Purchase>> reply = new Reply<>();
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), reply::set);
        assertEquals(6, await(reply).code());
        assertNull(reply.value);
    }

    @Test
    public void consumingWhatIsNotHeldOrAMalformedTokenIsAnError() {
        // Index 3 is the single coins purchase. After it is consumed, consuming the same token
        // again answers 6, as does a string that is not a token at all.
        final String coins = purchases("inapp").get(3).getPurchaseToken();
        assertEquals(0, consume(coins).code());
        final Reply<String> again = consume(coins);
        assertEquals(6, again.code());
        assertNull(again.value);
        assertEquals(6, consume("not a token").code());
    }

    @Test
    public void validatesTheOrderBehindAToken() {
        final int unpaid = StandInServer.createOrder("sword");
        // createOrder leaves the order unpaid, and validating a token for it answers 8. A token
        // with no order id answers 6.
        assertEquals(8, validate(token("sword", String.valueOf(unpaid))).code());

        assertEquals(6, validate(token("sword", null)).code());
    }

    @Test
    public void parsesOnlyTokensOfThisVendorWithASku() {
        // A built token parses back to the same sku and order id.
        final DecodedPurchaseTokenPrivonor parsed = DecodedPurchaseTokenPrivonor.parse(token("sword", "12")).getRight();
        assertEquals("sword", parsed.getSku());
        assertEquals("12", parsed.getOriginalOrderId().get());

        // Each of these must fail to parse: a foreign tag with a sku, a tag without a sku, and
        // JSON that is not an object. Each is Base64-encoded without wrap or padding before
        // parsing.
        for (String json : List.of("{\"tag\":\"another-vendor\",\"sku\":\"sword\"}", "{\"tag\":\"ed01a8e0-7bb4-4bec-95c8-a6f2e1bfb961\"}", "[1]")) {
            final String encoded = Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.NO_PADDING);
            assertTrue(json, DecodedPurchaseTokenPrivonor.parse(encoded).isLeft());
        }
    }
}
