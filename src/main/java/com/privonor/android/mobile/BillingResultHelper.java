/*
 * Constant results shared across calls instead of being created anew; BillingResult has no
 * setters, so one instance can be handed to many listeners. The codes group them: 0 for success,
 * -1 when the client is closed, 5 for a bad request or state, and -2 for each unsupported
 * operation or feature.
 */
package com.privonor.android.mobile;

/**
 * The fixed results that the billing clients answer.
 */
final class BillingResultHelper {
    static final BillingResult OK = BillingResult.create(0, "OK");
    static final BillingResult SERVICE_DISCONNECTED = BillingResult.create(-1, "The client is closed, create a new instance");
    static final BillingResult EMPTY_SKU_LIST = BillingResult.create(5, "No product was specified");
    static final BillingResult ALREADY_CONNECTING = BillingResult.create(5, "The client is already connecting");
    static final BillingResult UNKNOWN_FEATURE = BillingResult.create(5, "Unknown feature");
    static final BillingResult NOT_SUPPORTED = BillingResult.create(-2, "The operation is not supported");
    /**
     * The -2 results share their code and differ only in the debug message, which names the
     * unsupported case.
     */
    static final BillingResult MULTI_ITEM_PURCHASES_UNSUPPORTED = BillingResult.create(-2, "Purchases of several products at once are not supported");
    static final BillingResult SUBSCRIPTIONS_UPDATE_UNSUPPORTED = BillingResult.create(-2, "Subscription updates are not supported");
    static final BillingResult SUBSCRIPTIONS_UNSUPPORTED = BillingResult.create(-2, "Subscriptions are not supported");
    static final BillingResult PRICE_CHANGE_CONFIRMATION_UNSUPPORTED = BillingResult.create(-2, "Price change confirmations are not supported");
    static final BillingResult ALTERNATE_BILLING_UNSUPPORTED = BillingResult.create(-2, "Alternative billing is not supported");
    static final BillingResult BILLING_CONFIG_UNSUPPORTED = BillingResult.create(-2, "Billing configuration is not supported");
    static final BillingResult INAPP_MESSAGES_UNSUPPORTED = BillingResult.create(-2, "In-app messages are not supported");
}
