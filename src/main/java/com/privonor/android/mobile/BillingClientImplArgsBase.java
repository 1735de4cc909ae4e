/*
 * Immutable bundle handed to an implementation's constructor, typed by the config view C that the
 * implementation needs; its ThreadPool is the one created for its BillingClient and is shared by
 * everything built from these args.
 */
package com.privonor.android.mobile;

import android.content.Context;

/**
 * What every billing client implementation is created with.
 */
final class BillingClientImplArgsBase<C> {

    private final C config;
    private final Context context;
    private final ThreadPool threadPool;
    private final PurchasesUpdatedListener purchasesUpdatedListener;

    BillingClientImplArgsBase(C config, Context context, ThreadPool threadPool, PurchasesUpdatedListener purchasesUpdatedListener) {
        this.config = config;
        this.context = context;
        this.threadPool = threadPool;
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public C getConfig() { return config; }

    public Context getContext() { return context; }

    public ThreadPool getThreadPool() { return threadPool; }

    public PurchasesUpdatedListener getPurchasesUpdatedListener() { return purchasesUpdatedListener; }
}
