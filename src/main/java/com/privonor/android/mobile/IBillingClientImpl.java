/*
 * Base for the billing client implementations. The constructor copies the configuration, Android
 * context, thread pool and purchases-updated listener from one argument object into final fields,
 * and subclasses reach them through the protected getters. Each billing operation is abstract:
 * asynchronous ones answer through the listener passed to that call, while isFeatureSupported and
 * launchBillingFlow return a BillingResult directly.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;

/**
 * Declares the billing client operations implemented by a specific model.
 */
abstract class IBillingClientImpl {

    /**
     * Each of these is assigned exactly once, in the constructor.
     */
    private final ConfigWithoutIntegration config;
    private final Context context;
    private final ThreadPool threadPool;
    private final PurchasesUpdatedListener listener;

    /** Returns the connection state of this implementation */
    abstract protected IBillingConnectionState getBillingConnectionState();
    protected ConfigWithoutIntegration getConfig() { return config; }
    protected Context getContext() { return context; }
    protected PurchasesUpdatedListener getListener() { return listener; }

    /**
     * Hands the job to MainThreadScheduler, so subclasses can run listener callbacks on the main
     * thread.
     */
    protected void scheduleOnMainThread(Runnable job) {
        MainThreadScheduler.schedule(job);
    }

    /**
     * The config is typed as ConfigWithoutIntegration, so the chosen Integration is not visible
     * through getConfig.
     */
    protected IBillingClientImpl(BillingClientImplArgsBase<ConfigWithoutIntegration> args) {
        config = args.getConfig();
        context = args.getContext();
        threadPool = args.getThreadPool();
        listener = args.getPurchasesUpdatedListener();
    }

    /**
     * The listener parameter here is the per-call response listener, separate from the
     * purchases-updated listener returned by getListener.
     */
    public abstract void acknowledgePurchase(
            final AcknowledgePurchaseParams params,
            final AcknowledgePurchaseResponseListener listener);
    public abstract void consumeAsync(
            final ConsumeParams params,
            final ConsumeResponseListener listener);
    public abstract void endConnection();
    public abstract void getAuthenticationToken(
            final IAuthenticationTokenCallback listener);
    public abstract void getBillingConfigAsync(
            final GetBillingConfigParams params,
            final BillingConfigResponseListener listener);
    public abstract BillingResult isFeatureSupported(
            @SuppressWarnings("unused") @BillingClient.FeatureType final String feature);
    public abstract BillingResult launchBillingFlow(
            final Activity activity,
            final BillingFlowParams params);
    public abstract void queryProductDetailsAsync(
            QueryProductDetailsParams params,
            ProductDetailsResponseListener listener);
    public abstract void queryPurchaseHistoryAsync(
            final QueryPurchaseHistoryParams params,
            final PurchaseHistoryResponseListener listener);
    public abstract void queryPurchasesAsync(
            final QueryPurchasesParams params,
            final PurchasesResponseListener listener);
    public abstract void startConnection(
            final BillingClientStateListener listener);
    public abstract void validateAsync(final ValidateParams params,
                                       final ValidateResponseListener listener);
}
