/*
 * Covers building and connecting BillingClient for each kind of integration, and the connection
 * states from disconnected to closed. It also covers deferred authentication and the answers for
 * features and operations the client does not support. Clients are built through TestSupport, so
 * they talk to a StandInServer that is reset before every test.
 */
package com.privonor.android.mobile;

import static com.privonor.android.mobile.TestSupport.*;
import static org.junit.Assert.*;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingClientTest {

    @Before
    public void setUp() { resetServer(); }

    @Test
    public void buildsAClientForEachIntegrationThatConnects() {
        final Config.Integration privonor = Config.Integration.forPrivonor(JWT_AUTH);
        // Three shapes are tried: Privonor alone, Auto with an Auto and a Privonor allowed, and
        // Google Play with choice over Privonor. Each must reach connected with code 0.
        final List<Config.Integration> integrations = List.of(
            privonor,
            Config.Integration.forAuto().withAllowedIntegration(Config.Integration.forAuto()).withAllowedIntegration(privonor),
            Config.Integration.forGooglePlayWithChoice(privonor));

        for (Config.Integration integration : integrations) {
            final BillingClient client = client(config(integration), null);
            final Reply<Void> reply = new Reply<>();
            client.startConnection((result) -> reply.set(result, null));
            assertEquals(0, await(reply).code());
            assertTrue(client.getConnectionState().isConnected());
            // Ending each client inside the loop keeps one client's connection from outliving its
            // iteration.
            client.endConnection();
        }

        // An Auto integration with no allowed integration is rejected when build runs inside
        // client, before any connection is tried.
        assertThrows(IllegalArgumentException.class, () -> client(config(Config.Integration.forAuto()), null));
    }

    @Test
    public void connectionLifeCycle() {
        final BillingClient client = client(config(JWT_AUTH), null);
        assertTrue(client.getConnectionState().isDisconnected());

        final Reply<Void> first = new Reply<>();
        client.startConnection((result) -> first.set(result, null));
        assertEquals(0, await(first).code());
        assertTrue(client.getConnectionState().isAuthenticated());

        final Reply<Void> second = new Reply<>();
        // Starting a connection that is already up still answers 0.
        client.startConnection((result) -> second.set(result, null));
        assertEquals(0, await(second).code());

        client.endConnection();
        assertTrue(client.getConnectionState().isClosed());

        final Reply<Void> third = new Reply<>();
        // Once the client is closed, startConnection answers -1, so a closed client cannot be
        // reconnected.
        client.startConnection((result) -> third.set(result, null));
        assertEquals(-1, await(third).code());

        // Both calls share one Reply, so a single listener call on the closed client would raise
        // calls above 0.
        final Reply<List<Purchase>> purchases = new Reply<>();
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), purchases::set);
        client.getAuthenticationToken((result, token) -> purchases.set(result, null));
        // This await works as a 300 ms wait that keeps idling the main looper. Any posted callback
        // gets the chance to run before calls is checked.
        final long until = System.currentTimeMillis() + 300;
        await(() -> System.currentTimeMillis() > until);
        assertEquals(0, purchases.calls);
    }

    @Test
    public void deferredAuthenticationWaitsForACallThatNeedsIt() {
        final BillingClient client = connected(config(JWT_AUTH)
            .withCommon((common) -> common.withDeferredAuthenticationEnabled(true)), null);
        // With deferred authentication, startConnection leaves the client connected but not
        // authenticated; the token request is what authenticates it.
        assertTrue(client.getConnectionState().isConnected());
        assertFalse(client.getConnectionState().isAuthenticated());

        final Reply<AuthToken> token = new Reply<>();
        client.getAuthenticationToken(token::set);
        assertEquals(0, await(token).code());
        assertTrue(client.getConnectionState().isAuthenticated());
    }

    @Test
    public void featureSupportAndUnsupportedOperations() {
        final BillingClient client = connected(config(JWT_AUTH), null);
        // Product details are supported (0), subscriptions answer -2 and an unknown feature string
        // answers 5.
        assertEquals(0, client.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode());
        assertEquals(-2, client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode());
        assertEquals(5, client.isFeatureSupported("unknown").getResponseCode());

        final Reply<Boolean> acknowledge = new Reply<>();
        final Reply<Boolean> history = new Reply<>();
        final Reply<Boolean> billingConfig = new Reply<>();
        // The Boolean records, inside the listener itself, that it ran on the main looper and that
        // any payload was null. Each of these unsupported calls must answer -2.
        client.acknowledgePurchase(new AcknowledgePurchaseParams(),
            (result) -> acknowledge.set(result, Looper.myLooper() == Looper.getMainLooper()));
        client.queryPurchaseHistoryAsync(new QueryPurchaseHistoryParams(),
            (result, records) -> history.set(result, records == null && Looper.myLooper() == Looper.getMainLooper()));
        client.getBillingConfigAsync(new GetBillingConfigParams(),
            (result, billingConfigValue) -> billingConfig.set(result, billingConfigValue == null && Looper.myLooper() == Looper.getMainLooper()));

        for (Reply<Boolean> reply : List.of(acknowledge, history, billingConfig)) {
            assertEquals(-2, await(reply).code());
            assertTrue(reply.value);
        }
    }
}
