/*
 * Drives launchBillingFlow end to end inside Robolectric. The client starts ProxyActivity from the
 * host activity, and the proxy starts PaystationActivity for a result. buy builds both by hand,
 * optionally marks the order as paid in StandInServer, and hands the Pay Station result back to
 * the proxy; the outcome reaches the updated listener. setUp seeds one gem, queries its
 * ProductDetails once and keeps them, so a test can reset the server and still launch with the old
 * details.
 */
package com.privonor.android.mobile;

import static com.privonor.android.mobile.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.privonor.android.payments.ui.PaystationActivity;
import com.privonor.android.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingFlowTest {

    /**
     * JUnit builds a new test instance for each test, so every test starts with an empty Reply as
     * its purchases listener.
     */
    private final Reply<List<Purchase>> updated = new Reply<>();
    private BillingClient client;
    private ProductDetails gem;
    private Activity activity;

    @Before
    public void setUp() {
        resetServer();
        StandInServer.addVirtualItem("gem", "Gem", "A shiny gem", "virtual_good", 1.99, "USD");
        client = connected(config(JWT_AUTH), updated::set);
        final Reply<List<ProductDetails>> details = new Reply<>();
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(List.of(
            QueryProductDetailsParams.Product.newBuilder().setProductId("gem").setProductType("inapp").build())).build(), details::set);
        gem = await(details).value.get(0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private BillingFlowParams params(ProductDetails... products) {
        final BillingFlowParams.ProductDetailsParams[] params = new BillingFlowParams.ProductDetailsParams[products.length];
        for (int i = 0; i < products.length; i++) {
            params[i] = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(products[i]).build();
        }
        // The payload is checked on the resulting Purchase to show that it travels through the
        // flow.
        return BillingFlowParams.newBuilder().setProductDetailsParamsList(List.of(params)).setDeveloperPayload("payload").build();
    }

    /** Plays Android: the proxy, then the Pay Station stand-in, whose result goes back to the proxy. */
    private Reply<List<Purchase>> buy(boolean paid) {
        assertEquals(0, client.launchBillingFlow(activity, params(gem)).getResponseCode());
        // launchBillingFlow may answer 0 before the proxy is started, so the test polls until the
        // host activity has started it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        final ProxyActivity proxy = Robolectric.buildActivity(ProxyActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        final ShadowActivity.IntentForResult payment = shadowOf(proxy).getNextStartedActivityForResult();
        // The order is found by the access token in the payment intent. It is paid before Pay
        // Station is created because the result is read right after create.
        if (paid) StandInServer.pay(StandInServer.findOrderIdByAccessToken(payment.intent.getStringExtra("access_token")));
        final PaystationActivity paystation = Robolectric.buildActivity(PaystationActivity.class, payment.intent).create().get();
        // Delivering the result to the proxy by hand stands in for what Android does when Pay
        // Station finishes.
        shadowOf(proxy).receiveResult(payment.intent, shadowOf(paystation).getResultCode(), shadowOf(paystation).getResultIntent());
        return await(updated);
    }

    @Test
    public void aPaidOrderGivesAPurchaseThatCanBeConsumedAndValidated() {
        assertEquals(0, buy(true).code());
        assertEquals(1, updated.value.size());
        final Purchase purchase = updated.value.get(0);
        assertEquals(List.of("gem"), purchase.getProducts());
        assertEquals("payload", purchase.getDeveloperPayload());

        final Reply<String> validated = new Reply<>();
        client.validateAsync(ValidateParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), validated::set);
        assertEquals(0, await(validated).code());

        final Reply<String> consumed = new Reply<>();
        client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), consumed::set);
        assertEquals(0, await(consumed).code());
        assertEquals(purchase.getPurchaseToken(), consumed.value);
        // Consuming succeeded, so the paid order had put a gem in the inventory; after the consume
        // none is left.
        assertEquals(0, StandInServer.getInventoryQuantity("gem"));
    }

    @Test
    public void anUnpaidOrderIsCanceledByTheUser() {
        // An unpaid order ends with code 1 and no purchase list.
        assertEquals(1, buy(false).code());
        assertNull(updated.value);
    }

    @Test
    public void onlyOneProductCanBeBought() {
        // Both checks answer at once from launchBillingFlow: 5 for an empty product list and -2
        // for two products.
        assertEquals(5, client.launchBillingFlow(activity, params()).getResponseCode());
        assertEquals(-2, client.launchBillingFlow(activity, params(gem, gem)).getResponseCode());
    }

    @Test
    public void anUnknownSkuIsAnError() {
        // Emptying the server after setUp leaves the cached gem details usable locally but unknown
        // to the server. The launch still answers 0, and the failure arrives as 6 on the listener
        // with no activity started.
        resetServer();
        assertEquals(0, client.launchBillingFlow(activity, params(gem)).getResponseCode());
        assertEquals(6, await(updated).code());
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }
}
