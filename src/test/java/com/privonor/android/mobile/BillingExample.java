/*
 * Runs one pass over the client against StandInServer and prints each answer instead of asserting.
 * It seeds two priced catalogue items and two gems in the inventory, connects and reads the
 * product details. It then lists purchases, consumes the first one and ends the connection. Being
 * a test method, it runs with the other tests, and any exception along the way fails it.
 */
package com.privonor.android.mobile;

import static com.privonor.android.mobile.TestSupport.*;

import com.privonor.android.inventory.entity.response.InventoryResponse.Item;
import com.privonor.android.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The example: plays an app inside Robolectric against the stand-in server and prints what comes back. */
@RunWith(RobolectricTestRunner.class)
public class BillingExample {

    @Test
    public void run() {
        StandInServer.reset();
        StandInServer.addVirtualItem("gem", "Gem", "A shiny gem", "virtual_good", 1.99, "USD");
        StandInServer.addVirtualItem("coins", "100 coins", "A bag of coins", "virtual_currency", 4.99, "EUR");
        // Only gems are held, two of them, so the purchase list has one entry per gem and none for
        // coins.
        StandInServer.addInventoryItem("gem", Item.Type.VIRTUAL_GOOD, Item.VirtualItemType.CONSUMABLE, 2);

        final BillingClient client = connected(config(JWT_AUTH), (result, purchases) -> System.out.println("Purchases updated: " + result));
        System.out.println("Connected: " + client.getConnectionState());

        final Reply<List<ProductDetails>> products = new Reply<>();
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(List.of(
            QueryProductDetailsParams.Product.newBuilder().setProductId("gem").setProductType("inapp").build(),
            QueryProductDetailsParams.Product.newBuilder().setProductId("coins").setProductType("inapp").build())).build(), products::set);
        System.out.println("Product details: " + await(products).result);
        for (ProductDetails product : products.value) {
            // Both items were given a price, which the call to getOneTimePurchaseOfferDetails
            // relies on here.
            System.out.println("  " + product.getProductId() + " '" + product.getName() + "' " + product.getOneTimePurchaseOfferDetails().getFormattedPrice());
        }

        final Reply<List<Purchase>> purchases = new Reply<>();
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), purchases::set);
        System.out.println("Purchases: " + await(purchases).result);
        purchases.value.forEach((purchase) -> System.out.println("  " + purchase.getProducts() + " " + purchase.getPurchaseToken()));

        final Reply<String> consumed = new Reply<>();
        // The first purchase is a gem, and each purchase stands for one unit. The printed quantity
        // should therefore be one lower than the 2 seeded.
        client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchases.value.get(0).getPurchaseToken()).build(), consumed::set);
        System.out.println("Consumed: " + await(consumed).result + ", gems left: " + StandInServer.getInventoryQuantity("gem"));

        client.endConnection();
        System.out.println("Ended: " + client.getConnectionState());
    }
}
