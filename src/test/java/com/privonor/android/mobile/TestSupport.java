/*
 * Shared helpers for the tests: configs around JWT_AUTH, clients built on the Robolectric
 * application, and await, which waits for listeners by idling the main looper. Results reach a
 * test through Reply, a listener sink that await watches.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.privonor.android.standin.StandInServer;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Plays the app: builds clients over the stand-in, and idles the main looper while waiting. */
final class TestSupport {

    /**
     * Project 77 with a fixed JWT, which is the token AuthenticationTest expects back for this
     * method.
     */
    static final Config.Integration.Privonor.Authentication JWT_AUTH =
        Config.Integration.Privonor.Authentication.forJWT(new ProjectId(77), new JWT("jwt-of-the-app"));

    static Config config(Config.Integration integration) {
        // Every section except the integration uses its default.
        return new Config(new ConfigWithoutIntegration.Common(), integration,
            new ConfigWithoutIntegration.Payments(), new ConfigWithoutIntegration.Analytics());
    }

    static Config config(Config.Integration.Privonor.Authentication authentication) {
        return config(Config.Integration.forPrivonor(authentication));
    }

    static BillingClient client(Config config, PurchasesUpdatedListener listener) {
        return BillingClient.newBuilder(RuntimeEnvironment.getApplication()).setConfig(config).setListener(listener).build();
    }

    /** A client of a fresh stand-in server, connected and authenticated with the JWT. */
    static BillingClient connected(Config config, PurchasesUpdatedListener listener) {
        // The startConnection code is not checked. Callers that need the client connected or
        // authenticated assert that themselves, as the deferred authentication tests do.
        final BillingClient client = client(config, listener);
        final Reply<Void> reply = new Reply<>();
        client.startConnection((result) -> reply.set(result, null));
        await(reply);
        return client;
    }

    /**
     * Polls for up to 10 seconds. Each round idles the main looper so callbacks posted there run,
     * then sleeps 5 ms so background work can progress.
     */
    static void await(BooleanSupplier condition) {
        final long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("Timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static <T> Reply<T> await(Reply<T> reply) {
        await(() -> reply.result != null);
        return reply;
    }

    static void resetServer() {
        StandInServer.reset();
    }

    /** What a listener was called with. */
    static final class Reply<T> {
        volatile BillingResult result;
        volatile T value;
        volatile int calls;

        /**
         * value is written before the volatile result, so a thread that sees result set, as await
         * does, also sees value. calls counts how often the listener ran.
         */
        void set(BillingResult result, T value) {
            this.value = value;
            this.result = result;
            calls++;
        }

        int code() { return result.getResponseCode(); }
    }
}
