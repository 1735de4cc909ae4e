/*
 * Public facade for billing. A Builder collects the context, the purchase listener and a Config,
 * then picks an implementation from the configured integration, and every public call is forwarded
 * unchanged to that implementation. The client keeps no state beyond the chosen implementation, so
 * connection state, threading and delivery to listeners all come from the implementation.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Optional;

/**
 * The billing client that an app calls. It hands every operation on to the implementation that
 * the configured integration chooses.
 */
public final class BillingClient {

    /**
     * The features that {@link #isFeatureSupported(String)} knows.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface FeatureType {
        /**
         * These constants are plain strings and the annotation is kept only in source, so nothing
         * checks at runtime that a passed String is one of them.
         */
        String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
        String SUBSCRIPTIONS = "subscriptions";
        String PRICE_CHANGE_CONFIRMATION = "priceChangeConfirmation";
        String ALTERNATIVE_BILLING_ONLY = "jjj";
        String BILLING_CONFIG = "ggg";
        String PRODUCT_DETAILS = "fff";
        String IN_APP_MESSAGING = "bbb";
    }

    /**
     * The implementation chosen at build time; it is never null, because build throws instead.
     */
    private final IBillingClientImpl impl;

    private BillingClient(IBillingClientImpl impl) { this.impl = impl; }

    public static Builder newBuilder(Context context) { return new Builder(context); }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private Config config;

        private Builder(Context context) { this.context = context; }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setConfig(Config config) {
            this.config = config;
            return this;
        }

        /**
         * Creates the client with a thread pool of its own.
         *
         * @throws IllegalArgumentException when the integration yields no implementation
         */
        public BillingClient build() {
            // Each built client gets a new ThreadPool, which every candidate implementation shares
            // through args. setConfig must be called first, since a null config makes
            // config.getIntegration() throw NullPointerException.
            final BillingClientImplArgsBase<ConfigWithoutIntegration> args =
                new BillingClientImplArgsBase<>(config, context, new ThreadPool(), listener);

            return new BillingClient(createImpl(config.getIntegration(), args)
                .orElseThrow(() -> new IllegalArgumentException("No supported integration in " + config)));
        }

        /**
         * Privonor is implemented here; Google Play falls back to its alternative integration,
         * and Auto takes the first allowed integration that yields an implementation.
         */
        private static Optional<IBillingClientImpl> createImpl(Config.Integration integration,
                                                               BillingClientImplArgsBase<ConfigWithoutIntegration> args) {
            // Auto tries its allowed integrations in list order, recursing into nested ones, and
            // stops at the first that yields. Privonor always yields, so an Auto list that
            // contains it never fails. An empty list, or one holding only Google Play entries
            // whose alternatives yield nothing, gives empty and makes build throw.
            return integration.fold(
                (auto) -> auto.getAllowedIntegrations().stream()
                    .map((allowed) -> createImpl(allowed, args))
                    .flatMap(Optional::stream)
                    .findFirst(),
                (privonor) -> Optional.of(new BillingClientImplPrivonor(privonor, args)),
                (googlePlay) -> createImpl(googlePlay.getAlternativeIntegration(), args));
        }
    }

    /**
     * Results of this and the other asynchronous calls arrive only through the given listener or
     * callback; this class never invokes them itself.
     */
    public void startConnection(BillingClientStateListener listener) { impl.startConnection(listener); }

    public void endConnection() { impl.endConnection(); }

    public IBillingConnectionState getConnectionState() { return impl.getBillingConnectionState(); }

    public BillingResult isFeatureSupported(@FeatureType String feature) { return impl.isFeatureSupported(feature); }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) { return impl.launchBillingFlow(activity, params); }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        impl.acknowledgePurchase(params, listener);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) { impl.consumeAsync(params, listener); }

    public void validateAsync(ValidateParams params, ValidateResponseListener listener) { impl.validateAsync(params, listener); }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        impl.queryProductDetailsAsync(params, listener);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        impl.queryPurchasesAsync(params, listener);
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        impl.queryPurchaseHistoryAsync(params, listener);
    }

    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        impl.getBillingConfigAsync(params, listener);
    }

    public void getAuthenticationToken(IAuthenticationTokenCallback callback) { impl.getAuthenticationToken(callback); }
}
