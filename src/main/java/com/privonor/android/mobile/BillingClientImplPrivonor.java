/*
 * Runs billing on top of the XStore, XInventory and XPayments libraries, driving every call from
 * one volatile connection state. The state moves from Disconnected through Connecting to
 * Connected, then to the authenticated variants, and finally to Closed; a failed authentication
 * drops it back to Connected. startConnection has to succeed before anything else can work.
 * authenticateAsync is then shared by purchases, product queries, purchase queries and token
 * requests, and its new-token path initializes XStore and XInventory before any caller continues.
 * Background work runs on the thread pool's executor as CompletableFutures of Either values, and
 * recoverable failures are retried through runFutureWithRetry. The virtual item fetch, product
 * detail requests and inventory fetches are cached inside the authenticated state, so concurrent
 * callers share one server round trip.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.privonor.android.inventory.XInventory;
import com.privonor.android.inventory.callback.ConsumeItemCallback;
import com.privonor.android.inventory.callback.GetInventoryCallback;
import com.privonor.android.inventory.entity.response.InventoryResponse;
import com.privonor.android.login.util.AnalyticsUtils;
import com.privonor.android.payments.XPayments;
import com.privonor.android.payments.data.AccessToken;
import com.privonor.android.payments.entity.response.InvoicesDataResponse;
import com.privonor.android.payments.ui.ActivityOrientationLock;
import com.privonor.android.payments.ui.ActivityType;
import com.privonor.android.payments.ui.utils.TrustedWebActivityImageRef;
import com.privonor.android.store.XStore;
import com.privonor.android.store.callbacks.CreateOrderCallback;
import com.privonor.android.store.callbacks.GetOrderCallback;
import com.privonor.android.store.callbacks.GetVirtualItemsCallback;
import com.privonor.android.store.entity.request.payment.CustomParameters;
import com.privonor.android.store.entity.request.payment.MobileSettings;
import com.privonor.android.store.entity.request.payment.PaymentOptions;
import com.privonor.android.store.entity.request.payment.PaymentProjectSettings;
import com.privonor.android.store.entity.request.payment.SDKTokenSettings;
import com.privonor.android.store.entity.request.payment.SettingsRedirectPolicy;
import com.privonor.android.store.entity.request.payment.UiMobileProjectSettingHeader;
import com.privonor.android.store.entity.request.payment.UiProjectSetting;
import com.privonor.android.store.entity.response.items.VirtualItemsResponse;
import com.privonor.android.store.entity.response.order.OrderResponse;
import com.privonor.android.store.entity.response.payment.CreateOrderResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Billing client backed by Privonor Store, Inventory and Payments. The connection state is replaced
 * as a whole through setBillingConnectionState. Transitions that read and then replace it run
 * under synchronized(this), while plain reads go through the volatile field. Every listener is
 * called through scheduleOnMainThread, and result listeners are skipped once the client is closed.
 */
final class BillingClientImplPrivonor extends IBillingClientImpl {
    /**
     * Request code for the payments activity, computed once from the hash of a fixed string. The
     * value passed to startActivityForResult in onProxyActivityOpened is therefore the same one
     * that onProxyActivityClosed compares against. Any result arriving with another code is
     * treated as an unexpected close.
     */
    private static final int RC_PRIVONOR_PAYMENT =
        Math.abs("privonor_payment_request_code".hashCode());
    /**
     * Constant true, so a cancellation reported by the payments UI is always confirmed through
     * checkOrderStatusAsync. The purchase listener receives the server-derived outcome rather than
     * the UI's claim.
     */
    private static final boolean FORCE_DOUBLE_CHECK_PAYMENT_CANCELLATION = true;

    /**
     * Integration settings. Only its authentication part is read, by authenticateAsync, which uses
     * it to build the authenticator and takes the project ID from it for initPrivonor.
     */
    private final Config.Integration.Privonor integration;
    /**
     * Pool whose executor runs background work and every future continuation in this class.
     * endConnection calls shutdownNow on the executor it returns at that moment.
     */
    private final ThreadPool threadPool;
    /**
     * Starts Disconnected. The authenticated variants also carry the auth future and an optional
     * shared inventory fetch future. AuthenticatedWithProducts additionally holds the virtual
     * items future and the per-signature product request cache. Replacing the state therefore also
     * replaces or drops these caches.
     */
    private volatile IBillingConnectionStatePrivonor connectionState =
        BillingConnectionStatePrivonor.Disconnected.getInstance();

    /**
     * Reads the thread pool once from the base arguments and keeps it for the whole life of the
     * client; the integration settings are stored as given.
     */
    BillingClientImplPrivonor(Config.Integration.Privonor integration,
                            BillingClientImplArgsBase<ConfigWithoutIntegration> base) {
        super(base);
        this.integration = integration;
        this.threadPool = base.getThreadPool();
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Only a closed client is rejected synchronously. Any other state that is not
        // authenticated goes on to authenticateAsync, which reports a wrong-state error through
        // onPurchasesUpdated rather than through this return value.
        if (getBillingConnectionStateInternal().isClosed()) {
            return BillingResultHelper.SERVICE_DISCONNECTED;
        }

        final List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = params.productDetailsParamsList;

        // Exactly one product per flow. An empty list and a list of two or more are both rejected
        // synchronously, before any authentication or network work starts.
        if (productDetailsParamsList.isEmpty()) {
            return BillingResultHelper.EMPTY_SKU_LIST;
        }
        if (productDetailsParamsList.size() > 1) {
            return BillingResultHelper.MULTI_ITEM_PURCHASES_UNSUPPORTED;
        }

        final ConfigWithoutIntegration.Common common = getConfig().getCommon();
        final ConfigWithoutIntegration.Payments paymentsConfig = getConfig().getPayments();

        // The stopwatch exists only when debug is enabled. Every later timing step checks it for
        // null, so without debug no timing is recorded or logged.
        final StartStopWatch startStopWatch;
        if (common.debugEnabled) {
            startStopWatch = new StartStopWatch();
        } else {
            startStopWatch = null;
        }

        final boolean sandboxEnabled = common.isSandboxEnabled();

        Logger.debug("[LaunchBillingFlow] Sandbox: " + sandboxEnabled);

        // Passed to authenticateAsync, which only wraps its returned future with a timing step
        // when this consumer is non-null.
        final Consumer<StartStopWatch> onFinishedAuthenticateAsync =
            (startStopWatch != null ? (sw) -> sw.stop("[LaunchBillingFlow] Authenticated", Logger::verbose) : null);

        // Chain: authenticate, then create the order with retries, then open the payment UI on the
        // main thread. flatMapRight skips order creation when authentication fails, so a failure
        // from either step arrives as the left of result. The order uses the access token returned
        // by authentication.
        FutureUtils.ifCompleted(FutureUtils.flatMapRight(
            authenticateAsync(onFinishedAuthenticateAsync),
            r -> runFutureWithRetry(() -> createOrderAsync(
                /* billingFlowParams */ params,
                /* productDetailsParams */ productDetailsParamsList.get(0),
                /* context = */ getContext(),
                /* authenticatorWithToken = */ r.authenticatorWithToken,
                /* common = */ common,
                /* payments = */ paymentsConfig,
                /* threadPool = */ threadPool,
                /* onFinished = */ startStopWatch != null ? (sw) -> sw.stop("[LaunchBillingFlow] Formed an order", Logger::verbose) : null))
            , this.threadPool.getExecutorService()
        ), (result) -> scheduleOnMainThread(() -> {
                // Collects the final outcome of the whole payment flow, either an error or the
                // list of purchases. Whichever branch below handles the outcome completes it, and
                // the listener call further down waits on it.
                final var returnResult = new CompletableFuture<Either<BillingResult, List<Purchase>>>();

                // Left means authentication or order creation failed, and it is forwarded
                // unchanged. Right carries the created order together with its payment access
                // token and the passthrough identifiers.
                result.voidFold((purchasesResult) -> {
                    FutureUtils.completeAsLeft(returnResult, purchasesResult);
                }, (privonorOrder) -> {
                    Logger.debug(String.format(Locale.getDefault(),
                        "Created an order for a product (sku=%s order_id=%d)",
                        privonorOrder.skuNe, privonorOrder.orderId));

                    // Rechecked on the main thread because the state may have changed while the
                    // order was being created, for example through endConnection or a failed
                    // re-authentication.
                    final IBillingConnectionStatePrivonor connectionState = getBillingConnectionStateInternal();

                    if (!connectionState.isAuthenticated()) {
                        FutureUtils.completeAsLeft(returnResult, BillingResult.forWrongState(
                            "LaunchBillingFlow",
                            BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
                            connectionState
                        ));
                        return;
                    }

                    // Any exception while opening the proxy activity completes the flow with code
                    // 6 and the cause, so returnResult is not left pending.
                    try {
                        ProxyActivity.open(activity, new ProxyActivity.IListener() {
                            @Override
                            public void onProxyActivityOpened(Activity activity) {
                                Logger.debug(String.format(Locale.getDefault(),
                                    "Starting a proxy activity for payment (order_id=%d)",
                                    privonorOrder.orderId
                                ));

                                // The payments intent is keyed by the order's access token. The
                                // sandbox flag is the value read when the flow was launched, not a
                                // later one.
                                final var privonorPaymentsActivityBuilder =
                                    XPayments.createIntentBuilder(activity)
                                        .accessToken(privonorOrder.accessToken)
                                        .isSandbox(sandboxEnabled);

                                final var activityTypeOptional = Optional
                                    .ofNullable(paymentsConfig.getActivity());

                                // Maps the configured activity kind onto the library's activity
                                // type. Both the first fold branch and a missing activity
                                // configuration give null to setActivityType.
                                final ActivityType activityType = activityTypeOptional
                                    .flatMap(t -> t.fold(
                                        () -> Optional.empty(),
                                        () -> Optional.of(ActivityType.WEB_VIEW),
                                        () -> Optional.of(ActivityType.CUSTOM_TABS),
                                        tv -> Optional.of(ActivityType.TRUSTED_WEB_ACTIVITY)))
                                    .orElse(null);

                                privonorPaymentsActivityBuilder.setActivityType(activityType);

                                // True only when an activity is configured and reports isSystem.
                                // When no activity is configured the result is false.
                                final Boolean forceSystemBrowser = activityTypeOptional
                                    .filter(ConfigWithoutIntegration.Payments.Activity::isSystem)
                                    .isPresent();

                                privonorPaymentsActivityBuilder.setForceSystemBrowser(forceSystemBrowser);

                                // Configured orientation lock: 0 = portrait, 1 = landscape, anything else = none
                                final ActivityOrientationLock activityOrientationLock = Optional
                                    .ofNullable(paymentsConfig.getActivityOrientationLock())
                                    .flatMap((v) -> {
                                        switch (v) {
                                            case 0:
                                                return Optional.of(ActivityOrientationLock.PORTRAIT);
                                            case 1:
                                                return Optional.of(ActivityOrientationLock.LANDSCAPE);
                                            default:
                                                return Optional.empty();
                                        }
                                    })
                                    .orElse(null);

                                privonorPaymentsActivityBuilder.setActivityOrientationLock(activityOrientationLock);

                                // Only a trusted web activity configuration can carry an image. A
                                // drawable reference is passed by its resource id and a file
                                // reference by its path. Any other activity type, or no configured
                                // activity or image, gives null.
                                final TrustedWebActivityImageRef trustedWebActivityImageRef =
                                    activityTypeOptional.flatMap((v) -> Optional
                                        .ofNullable(v
                                            .mapIfTrustedWebActivity(ConfigWithoutIntegration.Payments.Activity.TrustedWebActivity::getImage)))
                                        .map((v) -> v.fold(
                                            (id) -> TrustedWebActivityImageRef.forDrawableId(id.getId()),
                                            (fp) -> TrustedWebActivityImageRef.forFilepath(fp.getPath())))
                                        .orElse(null);

                                privonorPaymentsActivityBuilder.setTrustedWebActivityImage(trustedWebActivityImageRef);

                                // Started from the proxy activity, so the result is delivered back
                                // through onProxyActivityClosed with this request code.
                                activity.startActivityForResult(
                                    privonorPaymentsActivityBuilder.build(),
                                    RC_PRIVONOR_PAYMENT
                                );
                            }

                            @Override
                            public void onProxyActivityClosed(ProxyActivity.Result result) {
                                // A missing result, or a result for another request code, means
                                // the payments activity did not finish through this flow. The
                                // purchase then fails with response code 6.
                                if (result == null || result.getRequestCode() != RC_PRIVONOR_PAYMENT) {
                                    FutureUtils.completeAsLeft(returnResult, BillingResult.create(
                                        6,
                                        "Payments activity closed unexpectedly"
                                    ));

                                    return;
                                }

                                Logger.debug(String.format(Locale.getDefault(),
                                    "Proxy activity received a payment result (resultCode=%d resultData=%s)",
                                    result.getCode(),
                                    result.getData()));

                                // Decodes the payment status and invoice ID from the intent data
                                // returned by the payments activity.
                                final var paymentResult = XPayments.Result.fromResultIntent(result.getData());

                                // On COMPLETED the purchase is built locally without asking the
                                // server. The invoice ID becomes the purchase token of the single
                                // returned purchase.
                                if (paymentResult.getStatus() == XPayments.Status.COMPLETED) {
                                    final var billingResult = createBillingFlowResult(
                                        privonorOrder,
                                        paymentResult.getInvoiceId()
                                    );

                                    returnResult.complete(billingResult);
                                } else if (paymentResult.getStatus() == XPayments.Status.CANCELLED) {
                                    // A reported cancellation is verified against the actual order status
                                    if (FORCE_DOUBLE_CHECK_PAYMENT_CANCELLATION) {
                                        // The server status replaces the UI's cancellation. A
                                        // payment that actually went through still yields a
                                        // purchase, and a confirmed cancellation yields response
                                        // code 1.
                                        final var orderStatusFuture = checkOrderStatusAsync(
                                            privonorOrder,
                                            sandboxEnabled,
                                            threadPool
                                        );

                                        // The status future completes returnResult on the
                                        // executor, which in turn triggers the listener delivery
                                        // below.
                                        FutureUtils.ifCompleted(orderStatusFuture, returnResult::complete, threadPool.getExecutorService());
                                    }
                                } else if (result.getCode() == Activity.RESULT_OK) {
                                    // The UI gave neither COMPLETED nor CANCELLED, so the server
                                    // order status decides: DONE yields a purchase, CANCELED a
                                    // cancellation, anything else a failure.
                                    Logger.debug(String.format(Locale.getDefault(),
                                        "Payment activity didn't return a specific result code, checking the order status (sku=%s order_id=%d)..",
                                        privonorOrder.skuNe,
                                        privonorOrder.orderId
                                    ));

                                    final var orderStatusFuture = checkOrderStatusAsync(
                                        privonorOrder,
                                        sandboxEnabled,
                                        threadPool
                                    );

                                    FutureUtils.ifCompleted(orderStatusFuture, returnResult::complete, threadPool.getExecutorService());
                                } else {
                                    // A non-OK activity result with neither known status fails
                                    // with code 6 without asking the server.
                                    FutureUtils.completeAsLeft(returnResult, BillingResult.create(
                                        6,
                                        String.format(Locale.getDefault(),
                                            "Payment flow has failed due to an unknown reason (order_id=%d sku=%s)",
                                            privonorOrder.orderId,
                                            privonorOrder.skuNe
                                        )
                                    ));
                                }
                            }
                        });
                    } catch (Exception e) {
                        Logger.errorD("Failed to start a proxy activity for payment flow: ", e);

                        FutureUtils.completeAsLeft(returnResult, BillingResult.create(
                            6,
                            "Failed to start payment flow",
                            e
                        ));
                    }
                });

                // Runs for every outcome. It stops the total timer, then moves to the main thread
                // and calls onPurchasesUpdated unless the client was closed meanwhile. Errors are
                // delivered with a null purchase list.
                FutureUtils.ifCompleted(returnResult, (r) -> {
                    if (startStopWatch != null) {
                        startStopWatch.stop("[LaunchBillingFlow] Total", Logger::verbose);
                    }

                    scheduleOnMainThread(() -> {
                        if (!getBillingConnectionStateInternal().isClosed()) {
                            r.voidFold(
                                (error) -> {
                                    getListener().onPurchasesUpdated(
                                        error,
                                        null
                                    );
                                },
                                (purchases) -> {
                                    getListener().onPurchasesUpdated(
                                        BillingResultHelper.OK,
                                        purchases
                                    );
                                }
                            );
                        }
                    });
                }, threadPool.getExecutorService());
            })
            , this.threadPool.getExecutorService());

        // OK here only means the flow was started. The actual outcome arrives later through
        // onPurchasesUpdated, or not at all if the client was closed first.
        return BillingResultHelper.OK;
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        // Acknowledgement is not implemented here. The listener always gets NOT_SUPPORTED, with no
        // state check, even on a closed client.
        scheduleOnMainThread(() -> listener.onAcknowledgePurchaseResponse(BillingResultHelper.NOT_SUPPORTED));
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        // A closed client returns at once and never calls the listener.
        if (getBillingConnectionStateInternal().isClosed()) {
            return;
        }

        final boolean debugEnabled = getConfig().getCommon().debugEnabled;
        final StartStopWatch startStopWatch;

        if (debugEnabled) {
            startStopWatch = new StartStopWatch();
        } else {
            startStopWatch = null;
        }

        // Right holds the purchase token that was consumed, which is handed back to the listener
        // as-is.
        final var returnResult = new CompletableFuture<Either<BillingResult, String>>();

        CompletableFuture.runAsync(() -> {
            // The SKU comes from decoding the purchase token itself. An unparsable token fails the
            // request through its own error, without any network call.
            final Either<Error, DecodedPurchaseTokenPrivonor> decodedParsed =
                DecodedPurchaseTokenPrivonor.parse(params.getPurchaseToken());

            decodedParsed.voidFold((error) -> {
                FutureUtils.completeAsLeft(returnResult, error.toBillingResult());
            }, (decodedToken) -> {
                final IBillingConnectionStatePrivonor connectionState = getBillingConnectionStateInternal();

                // No authentication is started here. The client must already be in an
                // authenticated state, since XInventory receives its token when authentication
                // initializes it; otherwise a wrong-state result is returned.
                if (connectionState.isAuthenticated()) {
                    try {
                        final StartStopWatch sw = (startStopWatch != null ? new StartStopWatch() : null);

                        // Consumes exactly one unit of the token's SKU per call. The third
                        // argument is passed as null.
                        XInventory.consumeItem(decodedToken.getSku(), 1L, null, new ConsumeItemCallback() {
                            @Override
                            public void onSuccess() {
                                if (sw != null) {
                                    sw.stop("[Consume] XInventory consume", Logger::verbose);
                                }

                                FutureUtils.completeAsRight(returnResult, params.getPurchaseToken());
                            }

                            @Override
                            public void onError(Throwable throwable, String errorMessage) {
                                final Error e = Error.of(
                                    throwable,
                                    "Failed to consume an item (purchaseToken=%s):\n  %s",
                                    params.getPurchaseToken(),
                                    errorMessage
                                );

                                Logger.errorD(e);

                                FutureUtils.completeAsLeft(returnResult, e.toBillingResult());
                            }
                        });
                    } catch (Exception e) {
                        // Exceptions thrown synchronously by the consume call are converted into a
                        // failed result instead of escaping the executor task.
                        final var err = Error.of(e, "Failed to consume an item (sku=%s)", decodedToken.getSku());

                        Logger.errorD(err);

                        FutureUtils.completeAsLeft(returnResult, err.toBillingResult());
                    }
                } else {
                    FutureUtils.completeAsLeft(returnResult, BillingResult.forWrongState(
                        "Consume",
                        BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
                        connectionState
                    ));
                }
            });
        }, threadPool.getExecutorService());

        // Same delivery pattern as the other async calls: timing first, then the listener on the
        // main thread, skipped if the client has been closed meanwhile.
        FutureUtils.ifCompleted(returnResult, (r) -> {
            if (startStopWatch != null) {
                startStopWatch.stop("[Consume] Total", Logger::verbose);
            }

            scheduleOnMainThread(() -> {
                if (!getBillingConnectionStateInternal().isClosed()) {
                    r.voidFold(
                        (error) -> {
                            listener.onConsumeResponse(
                                error,
                                null
                            );
                        },
                        (purchaseToken) -> {
                            listener.onConsumeResponse(
                                BillingResultHelper.OK,
                                purchaseToken
                            );
                        }
                    );
                }
            });
        }, threadPool.getExecutorService());
    }

    @Override
    public void validateAsync(ValidateParams params, ValidateResponseListener listener) {
        if (getBillingConnectionStateInternal().isClosed()) {
            return;
        }

        final boolean debugEnabled = getConfig().getCommon().debugEnabled;
        final StartStopWatch startStopWatch;

        if (debugEnabled) {
            startStopWatch = new StartStopWatch();
        } else {
            startStopWatch = null;
        }

        // Right carries the purchase token that passed validation.
        final var returnResult = new CompletableFuture<Either<BillingResult, String>>();

        CompletableFuture.runAsync(() -> {
            // Parsing and the original-order lookup are chained. Both an unparsable token and a
            // token without an original order ID end as a left result, without any network call.
            DecodedPurchaseTokenPrivonor.parse(params.getPurchaseToken())
                .flatMapRight((decodedToken) -> {
                    return Either.ofOptional(
                        decodedToken.getOriginalOrderId(),
                        () -> Error.forMessage(String.format(Locale.getDefault(),
                            "Purchase doesn't have the original order ID associated with it (purchaseToken=%s)",
                            params.getPurchaseToken()
                        ))
                    ).mapRight((originalOrderId) -> Pair.create(originalOrderId, decodedToken));
                })
                .voidFold((error) -> {
                    FutureUtils.completeAsLeft(returnResult, error.toBillingResult());
                }, (p) -> {
                    final String originalOrderId = p.first;
                    final DecodedPurchaseTokenPrivonor decodedToken = p.second;

                    // Like consumeAsync, validation does not start authentication itself. It fails
                    // with a wrong-state result unless the client is already authenticated.
                    final IBillingConnectionStatePrivonor connectionState = getBillingConnectionStateInternal();

                    if (!connectionState.isAuthenticated()) {
                        FutureUtils.completeAsLeft(returnResult, BillingResult.forWrongState(
                            "Validate",
                            BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
                            connectionState
                        ));
                        return;
                    }

                    try {
                        final var innerStartStopWatch = (startStopWatch != null ? new StartStopWatch() : null);

                        XStore.getOrder(new GetOrderCallback() {
                            @Override
                            public void onSuccess(OrderResponse order) {
                                if (innerStartStopWatch != null) {
                                    innerStartStopWatch.stop("[Validate] XStore order status", Logger::verbose);
                                }

                                // A null status, or any status other than PAID or DONE, counts as
                                // invalid and gives response code 8 naming the SKU and original
                                // order ID.
                                final boolean valid = Optional.ofNullable(order.getStatus())
                                    .filter((v) -> {
                                        return (v == OrderResponse.Status.PAID) ||
                                            (v == OrderResponse.Status.DONE);
                                    })
                                    .isPresent();

                                if (valid) {
                                    FutureUtils.completeAsRight(returnResult, params.getPurchaseToken());
                                } else {
                                    FutureUtils.completeAsLeft(returnResult, BillingResult.create(
                                        8,
                                        String.format(Locale.getDefault(), "The specified purchase couldn't be validated (sku=%s originalOrderId=%s)",
                                            decodedToken.getSku(),
                                            originalOrderId
                                        )
                                    ));
                                }
                            }

                            @Override
                            public void onError(Throwable throwable, String errorMessage) {
                                final Error e = Error.of(
                                    throwable,
                                    "Failed to validate a purchase (purchaseToken=%s):\n  %s",
                                    params.getPurchaseToken(),
                                    errorMessage
                                );

                                Logger.errorD(e);

                                FutureUtils.completeAsLeft(returnResult, e.toBillingResult());
                            }
                        }, originalOrderId);
                    } catch (Exception e) {
                        // Synchronous exceptions from getOrder are turned into a failed result, so
                        // returnResult is always completed on this path.
                        final var err = Error.of(e, "Failed to validate a purchase (purchaseToken=%s)",
                            params.getPurchaseToken());

                        Logger.errorD(err);

                        FutureUtils.completeAsLeft(returnResult, err.toBillingResult());
                    }
                });
        }, threadPool.getExecutorService());

        FutureUtils.ifCompleted(returnResult, (r) -> {
            if (startStopWatch != null) {
                startStopWatch.stop("[Validate] Total", Logger::verbose);
            }

            scheduleOnMainThread(() -> {
                if (!getBillingConnectionStateInternal().isClosed()) {
                    r.voidFold(
                        (error) -> {
                            listener.onValidateResponse(
                                error,
                                null
                            );
                        },
                        (purchaseToken) -> {
                            listener.onValidateResponse(
                                BillingResultHelper.OK,
                                purchaseToken
                            );
                        }
                    );
                }
            });
        }, threadPool.getExecutorService());
    }

    @Override
    public void endConnection() {
        final ExecutorService executorService;

        // Under the lock, only a live state moves to Closed; Disconnected and Closed are left as
        // they are. Dropping the authenticated state also drops its cached futures.
        synchronized (this) {
            final IBillingConnectionStatePrivonor connectionState = getBillingConnectionStateInternal();

            if (!connectionState.isClosed() && !connectionState.isDisconnected()) {
                setBillingConnectionState(BillingConnectionStatePrivonor.Closed.getInstance());

                Logger.debug("Switched to '" + getBillingConnectionStateInternal() + "'");
            }

            executorService = threadPool.getExecutorService();
        }

        // Runs outside the lock and in every state. shutdownNow attempts to stop running tasks and
        // drops queued ones, so continuations and listener deliveries still waiting on this
        // executor may never run.
        executorService.shutdownNow();
    }

    @Override
    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        // Billing config is not implemented. The listener always gets NOT_SUPPORTED with a null
        // config, even on a closed client.
        scheduleOnMainThread(() -> listener.onBillingConfigResponse(BillingResultHelper.NOT_SUPPORTED, null));
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        // On a closed client the listener is never called.
        if (getBillingConnectionStateInternal().isClosed()) {
            return;
        }

        final ConfigWithoutIntegration.Common common = getConfig().getCommon();

        final StartStopWatch startStopWatch;
        if (common.debugEnabled) {
            startStopWatch = new StartStopWatch();
        } else {
            startStopWatch = null;
        }

        final Consumer<StartStopWatch> onFinishedAuthenticateAsync =
            (startStopWatch != null ? (sw) -> sw.stop("[QueryProductDetails] Authenticated", Logger::verbose) : null);

        // An authentication failure goes straight to the listener unless the client is closed. On
        // success, the cache lookup below runs on the executor.
        FutureUtils.voidFold(authenticateAsync(onFinishedAuthenticateAsync), (r) -> {
            scheduleOnMainThread(() -> {
                if (!getBillingConnectionStateInternal().isClosed()) {
                    listener.onProductDetailsResponse(
                        r,
                        null
                    );
                }
            });
        }, (r) -> {
            // Left is the state whose virtual items future a new request must be built on. Right
            // is an existing cached request to reuse. Null means a wrong state.
            final Either<BillingConnectionStatePrivonor.AuthenticatedWithProducts, QueryProductsDetailsRequest> expectedQueryRequestFuture;

            final QueryProductDetailsParams.Signature paramsSignature = params.getSignature();

            // The lookup, the reference count change and any state replacement all happen under
            // the lock. Two identical queries therefore cannot both create a request, and a state
            // swap cannot interleave.
            synchronized (this) {
                final IBillingConnectionStatePrivonor connectionState = getBillingConnectionStateInternal();

                // Virtual items were already requested for this authenticated state, so only the
                // per-signature request cache is consulted; the items are not fetched again.
                if (connectionState instanceof BillingConnectionStatePrivonor.AuthenticatedWithProducts) {
                    final var s = (BillingConnectionStatePrivonor.AuthenticatedWithProducts) connectionState;

                    final var productsRequests = s.productsRequests;

                    final var productsRequestFound = productsRequests.get(paramsSignature);

                    if (productsRequestFound != null) {
                        // A request with the same signature is still pending. It is shared, and
                        // withIncRefCount records the extra caller so the entry survives until
                        // that caller's completion releases it.
                        final var queryRequest = productsRequestFound.withIncRefCount();

                        productsRequests.replace(paramsSignature, queryRequest);

                        expectedQueryRequestFuture = Either.right(queryRequest);

                        Logger.debug(String.format(Locale.getDefault(),
                            "Found an existing pending request for products details in the cache (signature=%s refCount=%d)",
                            paramsSignature,
                            queryRequest.refCount
                        ));
                    } else {
                        Logger.debug(String.format(Locale.getDefault(),
                            "No existing pending request for products details could be found in the cache (signature=%s)",
                            paramsSignature));

                        expectedQueryRequestFuture = Either.left(s);
                    }
                } else if (connectionState instanceof BillingConnectionStatePrivonor.Authenticated) {
                    // First product query after authentication. It starts one paged fetch of all
                    // virtual items and moves the state to AuthenticatedWithProducts, so later
                    // queries reuse that fetch.
                    final var s = (BillingConnectionStatePrivonor.Authenticated) connectionState;

                    // The configured locale override wins. Otherwise the device default is used
                    // only when fallback is enabled, and with neither, no locale is sent.
                    final Optional<LocaleInfo> optLocaleInfo = OptionalUtils.or(
                        common.getLocaleOverride(),
                        () -> OptionalUtils.of(common.isFallbackToDeviceLocale(), LocaleInfo::getDefault)
                    );

                    final var s2 = new BillingConnectionStatePrivonor.AuthenticatedWithProducts(
                        s,
                        runFutureWithRetry(() -> fetchVirtualItemsAsync(
                            /* maxItemsPerRequest = */ 50,
                            /* localeInfo = */ optLocaleInfo.orElse(null),
                            /* shouldStopFetching = */ (offset, count) -> checkIfAuthenticatedForPagedFetcher(
                                offset,
                                count,
                                getBillingConnectionStateInternal(),
                                "QueryProductDetails"
                            ),
                            /* threadPool = */ threadPool,
                            /* onFinished = */ (startStopWatch != null ? (sw) -> sw.stop("[QueryProductDetails] Fetched virtual items", Logger::verbose) : null)
                        ))
                    );

                    setBillingConnectionState(s2);

                    expectedQueryRequestFuture = Either.left(s2);

                    Logger.debug(String.format(Locale.getDefault(),
                        "Fetching virtual items from the server (request_signature=%s)",
                        paramsSignature
                    ));
                } else {
                    // Neither authenticated state applies. No request is made, the message is
                    // logged only when not closed, and the listener receives the code 6 failure
                    // from the empty branch below.
                    expectedQueryRequestFuture = null;

                    connectionState.ifNotClosed(() -> Logger.debug(MiscUtils.buildWrongConnectionStateErrorMessage(
                        "[QueryProductDetails]",
                        BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
                        connectionState
                    )));
                }

                // Reuses the cached request, or builds a new one on the state's virtual items
                // future and stores it under the signature. Storing it happens inside the same
                // synchronized block.
                final var queryRequestOptional = Optional
                    .ofNullable(expectedQueryRequestFuture)
                    .map((v) -> v.getRightOr((s2) -> {
                        final var queryRequest = createQueryProductsDetailsRequest(
                            params,
                            s2.fetchedVirtualItemsFuture,
                            common.skipNonExistentProductsOnQuery,
                            threadPool,
                            (startStopWatch != null ? (sw) -> sw.stop("[QueryProductDetails] Parsed virtual items", Logger::verbose) : null)
                        );

                        s2.productsRequests.put(params.getSignature(), queryRequest);

                        Logger.debug(String.format(Locale.getDefault(),
                            "Created and cached a new unique product details request (signature=%s)",
                            paramsSignature
                        ));

                        return queryRequest;
                    }));

                OptionalUtils.voidFold(queryRequestOptional, (queryRequest) -> {
                    // When the shared request completes, each caller releases its reference. The
                    // cache entry is removed once withDecRefCount yields empty, so a later
                    // identical query builds a new request from the already fetched virtual items.
                    FutureUtils.ifCompleted(queryRequest.future, (ret) -> {
                        synchronized (this) {
                            final IBillingConnectionStatePrivonor currentConnectionState = getBillingConnectionStateInternal();

                            // The state may have changed meanwhile. If it is no longer
                            // AuthenticatedWithProducts, the cache went with it and there is
                            // nothing to release.
                            if (currentConnectionState instanceof BillingConnectionStatePrivonor.AuthenticatedWithProducts) {
                                final var s3 = (BillingConnectionStatePrivonor.AuthenticatedWithProducts) currentConnectionState;

                                final var productsRequests2 = s3.productsRequests;

                                final var productsRequest2 = productsRequests2.get(paramsSignature);

                                if (productsRequest2 != null) {
                                    OptionalUtils.voidFold(productsRequest2.withDecRefCount(), (productsRequest3) -> {
                                        productsRequests2.replace(paramsSignature, productsRequest3);

                                        Logger.debug(String.format(Locale.getDefault(),
                                            "Removed reference to the products details request (signature=%s refCount=%d)",
                                            paramsSignature,
                                            productsRequest3.refCount
                                        ));
                                    }, () -> {
                                        productsRequests2.remove(paramsSignature);

                                        Logger.debug(String.format(Locale.getDefault(),
                                            "Removed the products details request from the cache (signature=%s)",
                                            paramsSignature
                                        ));
                                    });
                                }
                            }
                        }

                        // The listener gets the product list or the error from the shared request.
                        // Every caller sharing one signature receives the same result object.
                        if (startStopWatch != null) {
                            startStopWatch.stop("[QueryProductDetails] Total", Logger::verbose);
                        }

                        scheduleOnMainThread(() -> {
                            if (!getBillingConnectionStateInternal().isClosed()) {
                                ret.voidFold(
                                    (error) -> {
                                        listener.onProductDetailsResponse(
                                            error,
                                            null
                                        );
                                    },
                                    (productsDetails) -> {
                                        listener.onProductDetailsResponse(
                                            BillingResultHelper.OK,
                                            productsDetails
                                        );
                                    }
                                );
                            }
                        });
                    }, threadPool.getExecutorService());
                }, () -> {
                    // Reached only when the state was wrong. It is reported as a failed request
                    // creation unless the client has been closed.
                    scheduleOnMainThread(() -> {
                        if (!getBillingConnectionStateInternal().isClosed()) {
                            listener.onProductDetailsResponse(
                                BillingResult.create(
                                    6,
                                    "Failed to create a product details query request"
                                ),
                                null
                            );
                        }
                    });
                });
            }
        }, threadPool.getExecutorService());
    }

    @Override
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        // Purchase history is not implemented. The listener always gets NOT_SUPPORTED with a null
        // list.
        scheduleOnMainThread(() -> listener.onPurchaseHistoryResponse(BillingResultHelper.NOT_SUPPORTED, null));
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        // On a closed client the listener is never called.
        if (getBillingConnectionStateInternal().isClosed()) {
            return;
        }

        final boolean isDebugEnabled = getConfig().getCommon().debugEnabled;
        final StartStopWatch startStopWatch;

        if (isDebugEnabled) {
            startStopWatch = new StartStopWatch();
        } else {
            startStopWatch = null;
        }

        final Consumer<StartStopWatch> onFinishedAuthenticateAsync =
            (startStopWatch != null ? (sw) -> sw.stop("[QueryPurchases] Authenticated", Logger::verbose) : null);

        // Authenticate, then join an inventory fetch already in flight or start a new one. The
        // items are then turned into purchases of the requested product type.
        FutureUtils.ifCompleted(FutureUtils.flatMapRight(
                authenticateAsync(onFinishedAuthenticateAsync),
                r -> {
                    synchronized (this) {
                        final IBillingConnectionStatePrivonor connectionState = getBillingConnectionStateInternal();

                        // Both authenticated variants qualify, since each can carry the shared
                        // inventory fetch future.
                        if (connectionState instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                            final var inventoryFetchFutureVal = ((BillingConnectionStatePrivonor.IAuthenticated) connectionState)
                                .getInventoryFetchFuture();

                            // Both fold branches feed the same mapRight, so a caller joining
                            // another caller's fetch still filters by its own product type.
                            return FutureUtils.mapRight(OptionalUtils.fold(
                                inventoryFetchFutureVal,
                                (f) -> {
                                    Logger.debug("Found a pending purchases fetch request, waiting on it..");

                                    return f;
                                },
                                () -> {
                                    Logger.debug("No pending purchases fetch request found, creating a new one..");

                                    // Pages of up to 50 items, with authentication rechecked
                                    // before every page, and retried as a whole through
                                    // runFutureWithRetry on recoverable errors.
                                    final var inventoryFetchFuture =
                                        runFutureWithRetry(() -> fetchInventoryItemsAsync(
                                            /* maxItemsPerRequest = */ 50,
                                            /* shouldStopFetching = */ (offset, count) -> checkIfAuthenticatedForPagedFetcher(
                                                offset,
                                                count,
                                                getBillingConnectionStateInternal(),
                                                "QueryPurchases"
                                            ),
                                            /* threadPool = */ threadPool,
                                            /* onFinished = */ (startStopWatch != null ? (sw) -> sw.stop("[QueryPurchases] Fetched inventory items", Logger::verbose) : null)
                                        ));

                                    // Stored in the state so concurrent calls join this fetch
                                    // instead of starting another one.
                                    final var s2 = ((BillingConnectionStatePrivonor.IAuthenticated) connectionState)
                                        .withInventoryFetchFutureI(inventoryFetchFuture);

                                    setBillingConnectionState(s2);

                                    // When the fetch ends, the stored future is cleared so the
                                    // next query fetches fresh inventory instead of reusing a
                                    // stale result. The clearing runs under the lock so it does
                                    // not interleave with another state replacement.
                                    FutureUtils.ifCompleted(inventoryFetchFuture, ret -> {
                                        synchronized (this) {
                                            if (getBillingConnectionStateInternal() instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                                                final var s3 = (BillingConnectionStatePrivonor.IAuthenticated) getBillingConnectionStateInternal();

                                                s3.getInventoryFetchFuture().ifPresent((currentInventoryFetchFuture) -> {
                                                    Logger.debug("Removing an existing pending purchases fetch request");

                                                    setBillingConnectionState(s3.withInventoryFetchFutureI(null));
                                                });
                                            }
                                        }
                                    }, threadPool.getExecutorService());

                                    return inventoryFetchFuture;
                                }
                            ), (inventoryItems) -> {
                                final StartStopWatch processingStartStopWatch =
                                    (startStopWatch != null ? new StartStopWatch() : null);

                                Logger.debug(String.format("Filtering purchases fetch request (type=%s)",
                                    params.getProductType()));

                                // Keeps items that have a SKU and a type mapping to the requested
                                // product type; time-limited items are always dropped. Types other
                                // than virtual good or virtual currency are mapped from an empty
                                // string.
                                final var purchases = inventoryItems.parallelStream()
                                    .filter((item) -> {
                                        return item.getSku() != null &&
                                            item.getVirtualItemType() != InventoryResponse.Item.VirtualItemType.TIME_LIMITED_ITEM &&
                                            item.getType() != null &&
                                            MiscUtils.convPrivonorItemTypeToProductType(item.getType() == InventoryResponse.Item.Type.VIRTUAL_GOOD ?
                                                "virtual_good" :
                                                item.getType() == InventoryResponse.Item.Type.VIRTUAL_CURRENCY ?
                                                    "virtual_currency" :
                                                    "")
                                                .filter(productType -> productType
                                                    .equals(params
                                                        .getProductType()))
                                                .isPresent();
                                    })
                                    .map((item) -> NonEmptyString.of(item.getSku())
                                        .map((sku) -> {
                                            // A missing quantity counts as one. Each unit becomes
                                            // its own purchase, with the fourth argument numbered
                                            // from 1: a quantity of 3 yields three purchases
                                            // carrying 1, 2 and 3.
                                            final long quantity = Optional.ofNullable(item.getQuantity()).orElse(1L);
                                            final var itemEntries = new ArrayList<Either<BillingResult, Purchase>>((int) quantity);

                                            while (itemEntries.size() < quantity) {
                                                final var purchase = Purchase.createForPrivonor(
                                                    sku,
                                                    "",
                                                    null,
                                                    String.valueOf(itemEntries.size() + 1),
                                                    null,
                                                    null,
                                                    null,
                                                    null);

                                                itemEntries.add(purchase);
                                            }

                                            // Either.merge combines the per-unit results. A
                                            // failure is logged together with the SKU.
                                            return Either.merge(itemEntries)
                                                .getRightOr((err) -> {
                                                    Logger.errorD(String.format(
                                                        "Failed to create a purchase, while fetching the inventory (sku=%s): %s",
                                                        sku,
                                                        err
                                                    ));

                                                    return null;
                                                });
                                        })
                                        .orElse(Collections.emptyList()))
                                    .flatMap(Collection::stream)
                                    .collect(Collectors.toList());

                                if (processingStartStopWatch != null) {
                                    processingStartStopWatch.stop("[QueryPurchases] Processed inventory items", Logger::verbose);
                                }

                                return purchases;
                            }, threadPool.getExecutorService());
                        } else {
                            // Wrong state: the error is logged unless the client is closed, and it
                            // is returned as an already completed left.
                            final Error error = Error.of(MiscUtils.buildWrongConnectionStateErrorMessage(
                                "[QueryPurchases]",
                                BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
                                connectionState));

                            connectionState.ifNotClosed(() -> Logger.errorD(error));

                            return FutureUtils.completedAsLeft(error.toBillingResult());
                        }
                    }
                },
                threadPool.getExecutorService()
            )
            , (r) -> {
                // Delivery mirrors the other calls: stop the timer, then notify on the main thread
                // unless closed, with a null list on error.
                if (startStopWatch != null) {
                    startStopWatch.stop("[QueryPurchases] Total", Logger::verbose);
                }

                scheduleOnMainThread(() -> {
                    if (!getBillingConnectionStateInternal().isClosed()) {
                        r.voidFold(
                            (error) -> {
                                listener.onQueryPurchasesResponse(
                                    error,
                                    null
                                );
                            },
                            (purchases) -> {
                                listener.onQueryPurchasesResponse(
                                    BillingResultHelper.OK,
                                    purchases
                                );
                            }
                        );
                    }
                });
            }, threadPool.getExecutorService());
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        final ConfigWithoutIntegration.Common common = getConfig().getCommon();

        final Optional<IBillingConnectionStatePrivonor> connectionStateOptional;

        final StartStopWatch startStopWatch;
        if (common.debugEnabled) {
            startStopWatch = new StartStopWatch();
        } else {
            startStopWatch = null;
        }

        synchronized (this) {
            // Only a Disconnected client starts connecting. The switch to Connecting happens under
            // the lock, so a second call made meanwhile sees Connecting and gets
            // ALREADY_CONNECTING.
            if (getBillingConnectionStateInternal().isDisconnected()) {
                Logger.verbose("Client has started the initialization process");

                setBillingConnectionState(BillingConnectionStatePrivonor.Connecting.getInstance());

                // The transition runs on the executor under the lock, and only if the state is
                // still Connecting. If endConnection closed the client first, nothing is reported;
                // any other state produces a wrong-state result.
                CompletableFuture.runAsync(() -> {
                    synchronized (this) {
                        Either.<Optional<BillingResult>, Runnable>right(
                            () -> {
                                setBillingConnectionState(BillingConnectionStatePrivonor.Connected.getInstance());

                                Logger.init(common.logLevel);
                            })
                            .flatMapRight((doConnect) -> {
                                if (getBillingConnectionStateInternal().isConnecting()) {
                                    return Either.right(doConnect);
                                } else {
                                    return Either.left(OptionalUtils.of(
                                        !getBillingConnectionStateInternal().isClosed(),
                                        () -> BillingResult.forWrongState(
                                            "Connecting",
                                            BillingConnectionStatePrivonor.Connecting.getStaticName(),
                                            getBillingConnectionStateInternal()
                                        )
                                    ));
                                }
                            })
                            .getLeftOr((doConnect) -> {
                                // Sets Connected and initializes logging with the configured
                                // level, and only then yields OK for the listener.
                                doConnect.run();
                                return Optional.of(BillingResultHelper.OK);
                            })
                            .ifPresent((connectResult) -> {
                                if (startStopWatch != null) {
                                    startStopWatch.stop("[StartConnection] Total", Logger::verbose);
                                }

                                scheduleOnMainThread(() -> {
                                    // A nonzero response code tears the connection down through
                                    // endConnection before the listener hears about the failure.
                                    if (connectResult.getResponseCode() != 0) {
                                        endConnection();
                                    }

                                    listener.onBillingSetupFinished(connectResult);

                                    // Unless authentication is deferred, it starts right after a
                                    // successful setup. Its future is not awaited here; the stored
                                    // state keeps it for later calls to share.
                                    if (connectResult.getResponseCode() == 0 && !common.deferredAuthenticationEnabled) {
                                        authenticateAsync(startStopWatch != null ?
                                            (sw) -> sw.stop("[StartConnection] Authenticated", Logger::verbose) :
                                            null
                                        );
                                    }
                                });
                            });
                    }
                }, threadPool.getExecutorService());

                // No snapshot is needed when connecting started, since the async task above
                // reports to the listener itself.
                connectionStateOptional = Optional.empty();
            } else {
                // Any other state is reported outside the lock from this snapshot of the field.
                connectionStateOptional = Optional.of(connectionState);
            }
        }

        // Connected gets OK and Connecting gets ALREADY_CONNECTING. Closed gets
        // SERVICE_DISCONNECTED, since a closed client cannot be restarted. Any other state gets a
        // wrong-state error built from the Disconnected state's name.
        connectionStateOptional
            .ifPresent((connectionState) -> {
                if (connectionState.isConnected()) {
                    Logger.warn("Client is already initialized. No need to re-initialize");

                    scheduleOnMainThread(() -> listener.onBillingSetupFinished(BillingResultHelper.OK));
                } else if (connectionState.isConnecting()) {
                    Logger.warn("Client is already being initialized");

                    scheduleOnMainThread(() -> listener.onBillingSetupFinished(BillingResultHelper.ALREADY_CONNECTING));
                } else if (connectionState.isClosed()) {
                    Logger.warn("Client has already been disposed of and cannot be re-used, create a new instance instead");

                    scheduleOnMainThread(() -> listener.onBillingSetupFinished(BillingResultHelper.SERVICE_DISCONNECTED));
                } else {
                    final Error error = Error.of(
                        MiscUtils.buildWrongConnectionStateErrorMessage(
                            "Client initialization has been attempted while in a",
                            BillingConnectionStatePrivonor.Disconnected.getInstance().toString(),
                            connectionState
                        )
                    );

                    Logger.warn(error.toString());

                    scheduleOnMainThread(() -> listener.onBillingSetupFinished(error.toBillingResult()));
                }
            });
    }

    @Override
    public IBillingConnectionState getBillingConnectionState() {
        return getBillingConnectionStateInternal();
    }

    /**
     * Only PRODUCT_DETAILS is reported as supported; any unlisted string yields UNKNOWN_FEATURE.
     */
    @Override
    public BillingResult isFeatureSupported(@BillingClient.FeatureType String feature) {
        switch (feature) {
            case BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE:
                return BillingResultHelper.SUBSCRIPTIONS_UPDATE_UNSUPPORTED;
            case BillingClient.FeatureType.SUBSCRIPTIONS:
                return BillingResultHelper.SUBSCRIPTIONS_UNSUPPORTED;
            case BillingClient.FeatureType.PRICE_CHANGE_CONFIRMATION:
                return BillingResultHelper.PRICE_CHANGE_CONFIRMATION_UNSUPPORTED;
            case BillingClient.FeatureType.ALTERNATIVE_BILLING_ONLY:
                return BillingResultHelper.ALTERNATE_BILLING_UNSUPPORTED;
            case BillingClient.FeatureType.BILLING_CONFIG:
                return BillingResultHelper.BILLING_CONFIG_UNSUPPORTED;
            case BillingClient.FeatureType.PRODUCT_DETAILS:
                return BillingResultHelper.OK;
            case BillingClient.FeatureType.IN_APP_MESSAGING:
                return BillingResultHelper.INAPP_MESSAGES_UNSUPPORTED;
            default:
                return BillingResultHelper.UNKNOWN_FEATURE;
        }
    }

    @Override
    public void getAuthenticationToken(IAuthenticationTokenCallback callback) {
        if (getBillingConnectionStateInternal().isClosed()) {
            return;
        }

        // A closed client returns at once. Otherwise the authenticated payload's current token is
        // handed to the callback on the main thread, and an authentication error is passed through
        // with a null token.
        final boolean debugEnabled = getConfig().getCommon().debugEnabled;
        final StartStopWatch startStopWatch;

        if (debugEnabled) {
            startStopWatch = new StartStopWatch();
        } else {
            startStopWatch = null;
        }

        final Consumer<StartStopWatch> onFinishedAuthenticateAsync =
            (startStopWatch != null ? (sw) -> sw.stop("[GetAuthenticationToken] Authenticated", Logger::verbose) : null);

        FutureUtils.ifCompleted(authenticateAsync(onFinishedAuthenticateAsync), (r) -> {
            // Unlike the other listeners, this callback has no closed-state check once
            // authentication completes.
            scheduleOnMainThread(() -> {
                r.voidFold((error) -> {
                    callback.onAuthenticationTokenReceived(error, null);
                }, (authPayload) -> {
                    callback.onAuthenticationTokenReceived(BillingResultHelper.OK, authPayload.authenticatorWithToken.authToken);
                });
            });
        }, threadPool.getExecutorService());
    }

    private void setBillingConnectionState(IBillingConnectionStatePrivonor value) {
        connectionState = value;
    }

    private IBillingConnectionStatePrivonor getBillingConnectionStateInternal() {
        return connectionState;
    }

    /**
     * Single entry point for authentication, shared by every request. From Connected it
     * authenticates from scratch. From an authenticated state whose attempt has finished, it
     * re-authenticates from the previous payload. While an attempt is still running it returns
     * that same future, so concurrent callers share one attempt. Any other state gets an immediate
     * wrong-state error. A new token triggers initPrivonor before the future completes, so XStore
     * and XInventory hold the current token before any caller continues.
     */
    private CompletableFuture<Either<BillingResult, AuthPayload>> authenticateAsync(Consumer<StartStopWatch> onFinished) {
        final StartStopWatch startStopWatch;
        // The stopwatch is kept only when a finishing callback was given, so callers without
        // timing pay no timing cost.
        if (onFinished != null) {
            startStopWatch = new StartStopWatch();
        } else {
            startStopWatch = null;
        }

        final Config.Integration.Privonor.Authentication configAuthentication = integration.getAuthentication();

        synchronized (this) {
            final IBillingConnectionStatePrivonor connectionState = getBillingConnectionStateInternal();

            // Left: an auth future to return as is; right: a state whose auth future still needs the Privonor initialization step
            final Either<CompletableFuture<Either<BillingResult, AuthPayload>>, BillingConnectionStatePrivonor.IAuthenticated> authStateOrFuture;

            // From Connected, a fresh authentication is started and retried through
            // runFutureWithRetry on recoverable errors.
            if (connectionState instanceof BillingConnectionStatePrivonor.Connected) {
                final var s = (BillingConnectionStatePrivonor.Connected) connectionState;

                Logger.debug("Performing initial authentication.");

                final var newAuthFuture = runFutureWithRetry(() -> AuthenticatorFactory.authenticate(
                    configAuthentication,
                    getContext(),
                    threadPool
                ));

                // The new Authenticated state first holds the failure-handling wrapper. The
                // initialization step is added afterwards in the shared code below.
                final var s2 = new BillingConnectionStatePrivonor.Authenticated(
                    s,
                    FutureUtils.mapLeft(
                        newAuthFuture,
                        (err) -> {
                            // On final failure, the state falls back to Connected on the main
                            // thread so the next call authenticates from scratch. The instanceof
                            // check keeps Closed, or any other non-authenticated state set
                            // meanwhile, from being overwritten.
                            Logger.errorD("Authentication failed: " + err.toString());

                            scheduleOnMainThread(() -> {
                                synchronized (this) {
                                    if (getBillingConnectionStateInternal() instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                                        setBillingConnectionState(BillingConnectionStatePrivonor.Connected.getInstance());
                                    }
                                }
                            });

                            return err;
                        },
                        threadPool.getExecutorService()
                    )
                );

                authStateOrFuture = Either.right(s2);
            } else if (connectionState instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                final var s = (BillingConnectionStatePrivonor.IAuthenticated) connectionState;

                Logger.debug("Already authenticated, re-using current state (or re-authenticating if needed)");

                final var currentAuthFuture = s.getAuthFuture();

                // A finished future is chained into reauthenticate using the previous payload. If
                // it finished with an error, flatMapRight passes that error on without trying to
                // reauthenticate.
                if (currentAuthFuture.isDone()) {
                    final var newAuthFuture = FutureUtils.flatMapRight(
                        currentAuthFuture,
                        (p) -> {
                            return runFutureWithRetry(() -> p.authenticatorWithToken.reauthenticate(getContext(), threadPool));
                        },
                        threadPool.getExecutorService()
                    );

                    final var s2 = s.withAuthFutureI(newAuthFuture);

                    authStateOrFuture = Either.right(s2);
                } else {
                    // Still running: callers share this future as-is, without adding another
                    // initialization step or replacing the state.
                    authStateOrFuture = Either.left(currentAuthFuture);
                }
            } else {
                // Any other state fails at once, and the state is not changed.
                authStateOrFuture = Either.left(FutureUtils.completedAsLeft(BillingResult.forWrongState(
                        "Authentication",
                        BillingConnectionStatePrivonor.Connected.getStaticName(),
                        connectionState
                    )));
            }

            // For a new attempt, the stored future is wrapped so that it completes only after
            // initPrivonor. The wrapped future then replaces the one in the state.
            final var newAuthFuture = authStateOrFuture
                .getLeftOr((s) -> {
                    // The state is replaced before returning, so later callers see and share the
                    // wrapped future.
                    final var s2 = s.withAuthFutureI(FutureUtils.map(
                        s.getAuthFuture(),
                        (v) -> v.flatMapRight((p) -> {
                            // Only a fresh token needs the Privonor subsystems initialized; other
                            // payloads pass through as they are.
                            if (p instanceof AuthPayload.WithNewToken) {
                                return initPrivonor(
                                    (AuthPayload.WithNewToken) p,
                                    configAuthentication.projectId,
                                    getConfig().getAnalytics(),
                                    (onFinished != null ? (sw) -> sw.stop("[Authentication] Initialized Privonor", Logger::verbose) : null)
                                );
                            } else {
                                return Either.right(p);
                            }
                        }),
                        threadPool.getExecutorService()
                    ));

                    setBillingConnectionState(s2);

                    return s2.getAuthFuture();
                });

            // The timing step wraps only this caller's copy of the future. What is stored in the
            // state stays unchanged.
            if (onFinished != null) {
                return FutureUtils.map(
                    newAuthFuture,
                    (v) -> {
                        onFinished.accept(startStopWatch);

                        return v;
                    },
                    threadPool.getExecutorService()
                );
            } else {
                return newAuthFuture;
            }
        }
    }

    <T> CompletableFuture<Either<BillingResult, T>> runFutureWithRetry(
        final Supplier<CompletableFuture<Either<BillingResult, T>>> futCreator
    ) {
        // Each attempt calls futCreator again for a fresh future. Recoverable errors ask the
        // scheduler to try again and other errors terminate; a success completes with the
        // attempt's own right.
        final var executor = threadPool.getExecutorService();
        final var futWithRetry = AsyncRetryScheduler.run(() -> {
            return FutureUtils.flatMap(futCreator.get(), (r) -> {
                return r
                    .fold((err) -> {
                        final var action = err.isRecoverable() ?
                            AsyncRetryScheduler.Action.forTryAgain() :
                            AsyncRetryScheduler.Action.forTerminate();

                        return FutureUtils.completedAsLeft(action);
                    },
                        (ok) -> FutureUtils.completedAsRight(r));
            }, executor);
        });

        // The result the caller finally gets on failure is the scheduler's error converted by
        // toBillingResult.
        return FutureUtils.map(futWithRetry, (v) -> {
            return v.getRightOr((err) -> {
                return Either.left(err.toBillingResult());
            });
        }, executor);
    }

    /**
     * Keys under which optional caller data is sent to the store as order custom parameters.
     */
    private final static class CustomParams {
        private static final String CUSTOM_USER_ID = "custom_user_id";
        private static final String CUSTOM_PAYLOAD = "custom_payload";
        private static final String CUSTOM_OBFUSCATED_ACCOUNT_ID = "custom_obfuscated_account_id";
        private static final String CUSTOM_OBFUSCATED_PROFILE_ID = "custom_obfuscated_profile_id";
    }

    /**
     * Builds payment options from config and flow parameters, then asks XStore to create an order
     * for one unit of the product's SKU. The future completes from the store callback. Success
     * gives an OrderInfo with the order ID, access token and passthrough identifiers; failure
     * gives code 6. The building runs on the executor, off the caller's thread.
     */
    private static CompletableFuture<Either<BillingResult, OrderInfo>> createOrderAsync(
        final BillingFlowParams billingFlowParams,
        final BillingFlowParams.ProductDetailsParams productDetailsParams,
        final Context context,
        final AuthenticatorWithToken authenticatorWithToken,
        final ConfigWithoutIntegration.Common common,
        final ConfigWithoutIntegration.Payments payments,
        final ThreadPool threadPool,
        final Consumer<StartStopWatch> onFinished
    ) {
        final StartStopWatch startStopWatch;

        if (onFinished != null) {
            startStopWatch = new StartStopWatch();
        } else {
            startStopWatch = null;
        }

        final var returnResult = new CompletableFuture<Either<BillingResult, OrderInfo>>();
        final ProductDetails productDetails = productDetailsParams.getProductDetails();

        CompletableFuture.runAsync(() -> {
            Logger.debug(String.format(
                "Started creating an order for a product (sku=%s)",
                productDetails.getProductId()
            ));

            final var createOrderCallback = new CreateOrderCallback() {
                @Override
                public void onSuccess(CreateOrderResponse response) {
                    Logger.debug(String.format(Locale.getDefault(),
                        "Successfully created an order on Privonor (sku=%s order_id=%d)",
                        productDetails.getProductId(),
                        response.getOrderId()
                    ));

                    // Timing is recorded once the store reports success, before the SKU check
                    // below.
                    if (onFinished != null) {
                        onFinished.accept(startStopWatch);
                    }

                    // The SKU must be non-empty. Otherwise the result is code 4, even though the
                    // store already created the order.
                    OptionalUtils.voidFold(NonEmptyString.of(productDetails.getProductId()), (sku) -> {
                        FutureUtils.completeAsRight(returnResult, new OrderInfo(
                            response.getOrderId(),
                            new AccessToken(response.getToken()),
                            sku,
                            billingFlowParams.developerPayload,
                            billingFlowParams.externalTransactionId,
                            billingFlowParams.obfuscatedAccountId,
                            billingFlowParams.obfuscatedProfileId
                        ));
                    }, () -> {
                        FutureUtils.completeAsLeft(returnResult, BillingResult.create(
                            4,
                            "Product doesn't have a valid SKU specified"
                        ));
                    });
                }

                @Override
                public void onError(Throwable t, String errMessage) {
                    // If no external transaction ID was specified for an item which has the option `Use transaction's external ID`
                    // enabled in the Publisher Account - we should notify the user about it
                    final Optional<String> possibleFatalCause = Optional.ofNullable(errMessage)
                        .flatMap((msg) -> OptionalUtils.of(
                            msg.contains("[0401-2000]"),
                            () -> String.format(Locale.getDefault(),
                                "This might be related to the fact that the item you're trying to purchase has the `Use transaction's external ID` " +
                                    "setting enabled in the Publisher Account, but you're not specifying the ID via `%s.%s`, see " +
                                    "https://developers.privonor.com/doc/pay-station/references/faq/#faq_payments_q_new_transaction_external_id " +
                                    "for more information",
                                "BillingFlowParams",
                                BillingFlowParams.ProductDetailsParams.class.getSimpleName()
                            )
                        ));

                    // The log line appends the hint only when the error message contains the code
                    // checked above. The result returned to the caller carries the plain message.
                    Logger.error(String.format(Locale.getDefault(),
                        "Failed to create an order on Privonor (sku=%s): %s%s",
                        productDetails.getProductId(),
                        errMessage,
                        possibleFatalCause.map((v) -> " (" + v + ")").orElse("")
                    ), t);

                    FutureUtils.completeAsLeft(returnResult, BillingResult.create(
                        6,
                        String.format(Locale.getDefault(), "Failed to create order for an item (sku=%s): %s", productDetails.getProductId(), errMessage),
                        t
                    ));
                }
            };

            // Without a configured URL, the redirect falls back to an app scheme that ends with
            // the application's package name.
            final String redirectUrl = Optional
                .ofNullable(payments.getRedirectUrl())
                .map(java.net.URL::toString)
                .orElseGet(() -> "app://xpayment." + context.getPackageName());

            Logger.debug("Payments redirect URL: " + redirectUrl);

            final var privonorLanguageInfo = OptionalUtils.or(
                common.getLocaleOverride(),
                () -> OptionalUtils.of(common.isFallbackToDeviceLocale(), LocaleInfo::getDefault)
            );

            // The currency is sent only when the resolved locale carries one, and the language
            // comes from the locale's language code. Both are null when no locale resolves.
            final String currencyCode = privonorLanguageInfo.flatMap((v) -> v.getCurrencyCode()
                    .map(NonEmptyString::getString))
                .orElse(null);

            final String privonorLanguage = privonorLanguageInfo.map((v) -> v.getLocale().getLanguage())
                .orElse(null);

            Logger.debug(String.format(
                Locale.getDefault(),
                "PayStation settings:\n" +
                    "   -> CurrencyCode: %s\n" +
                    "   -> Language: %s",
                NonEmptyString.of(currencyCode).map(NonEmptyString::toString).orElse("n/a"),
                NonEmptyString.of(privonorLanguage).map(NonEmptyString::toString).orElse("n/a")
            ));

            // Defaults come from lazily created holder instances. Only the close button, theme
            // size, theme style and redirect settings are overridden from config.
            final var defaultSettings = UiProjectSettingsDefaultHolder.instance;

            final var settingsMobileDefault = MobileSettingsDefaultHolder.instance;

            // The close button follows the config when one is set. Otherwise it is shown for every
            // activity except custom tabs.
            final var settingsMobile = new MobileSettings(
                settingsMobileDefault.getMode(),
                new UiMobileProjectSettingHeader(
                    OptionalUtils.fold(
                        Optional.ofNullable(payments.getCloseButton()),
                        ConfigWithoutIntegration.Payments.CloseButton::isVisible,
                        () -> !Optional.ofNullable(payments.getActivity())
                            .filter(ConfigWithoutIntegration.Payments.Activity::isCustomTabs)
                            .isPresent()
                    ),
                    UiMobileProjectSettingHeaderDefaultHolder.instance.getCloseButtonIcon()
                ),
                settingsMobileDefault.getFooter()
            );

            final var theme = payments.getTheme();
            final var settings = new UiProjectSetting(
                Optional.ofNullable(theme.getSize())
                    .map(ConfigWithoutIntegration.Payments.Theme::sizeToString)
                    .orElseGet(defaultSettings::getSize),
                Optional.ofNullable(theme.getStyle())
                    .map(ConfigWithoutIntegration.Payments.Theme.Style::toString)
                    .orElse(defaultSettings.getTheme()),
                defaultSettings.getVersion(),
                defaultSettings.getDesktop(),
                settingsMobile,
                defaultSettings.getLicenseUrl(),
                defaultSettings.getMode(),
                defaultSettings.getUserAccount(),
                defaultSettings.getGpQuickPaymentButton()
            );

            // Unset values default to redirect condition 3, a 3 second timeout and the button text
            // shown. The fixed string is always sent as the third field.
            final var redirectPolicy = new SettingsRedirectPolicy(
                ConfigWithoutIntegration.Payments.redirectConditionToString(Optional.ofNullable(payments.getRedirectCondition())
                    .orElse(3)),
                Optional.ofNullable(payments.getRedirectTimeoutSecs())
                    .orElse(3),
                "any",
                Optional.ofNullable(payments.getRedirectButtonText())
                    .orElse("Return Back")
            );

            // The external transaction token, when present, is sent twice: inside the project
            // settings and as the last argument of createOrderByItemSku.
            final var externalTransactionToken = Optional.ofNullable(billingFlowParams.externalTransactionToken);

            final var projectSettings = new PaymentProjectSettings(
                settings,
                null,
                redirectUrl,
                redirectPolicy,
                billingFlowParams.externalTransactionId,
                externalTransactionToken.map(SDKTokenSettings::new).orElse(null)
            );

            // Custom parameters are attached only when at least one of the four values is
            // non-empty, and each value is added only if it is non-empty itself. Setting only the
            // developer payload, for example, sends a single custom_payload entry; with none set,
            // null is sent.
            final var paymentOptions = new PaymentOptions(
                currencyCode,
                privonorLanguage,
                null,
                common.isSandboxEnabled(),
                projectSettings,
                OptionalUtils.of(
                    NonEmptyString.of(payments.getCustomUserId()).isPresent() ||
                        NonEmptyString.of(billingFlowParams.developerPayload).isPresent() ||
                        NonEmptyString.of(billingFlowParams.obfuscatedAccountId).isPresent() ||
                        NonEmptyString.of(billingFlowParams.obfuscatedProfileId).isPresent(),

                    () -> {
                        final var customParams = new CustomParameters.Builder();

                        NonEmptyString.of(payments.getCustomUserId())
                            .ifPresent((v) -> customParams.addParam(
                                CustomParams.CUSTOM_USER_ID,
                                new CustomParameters.Value.String(v.getString()))
                            );

                        NonEmptyString.of(billingFlowParams.developerPayload)
                            .ifPresent((v) -> customParams.addParam(
                                CustomParams.CUSTOM_PAYLOAD,
                                new CustomParameters.Value.String(v.getString()))
                            );

                        NonEmptyString.of(billingFlowParams.obfuscatedAccountId)
                            .ifPresent((v) -> customParams.addParam(
                                CustomParams.CUSTOM_OBFUSCATED_ACCOUNT_ID,
                                new CustomParameters.Value.String(v.getString()))
                            );

                        NonEmptyString.of(billingFlowParams.obfuscatedProfileId)
                            .ifPresent((v) -> customParams.addParam(
                                CustomParams.CUSTOM_OBFUSCATED_PROFILE_ID,
                                new CustomParameters.Value.String(v.getString()))
                            );

                        return customParams.build();
                    }
                ).orElse(null)
            );

            // Quantity is fixed at one unit per order, in line with launchBillingFlow accepting a
            // single product.
            XStore.createOrderByItemSku(
                createOrderCallback,
                productDetails.getProductId(),
                paymentOptions,
                1L,
                externalTransactionToken.orElse(null)
            );
        }, threadPool.getExecutorService());

        return returnResult;
    }

    /**
     * Holder classes are initialized on first access, so each default object is built once and
     * then shared by every order.
     */
    private static final class UiProjectSettingsDefaultHolder {
        public static final UiProjectSetting instance = new UiProjectSetting();
    }

    private static final class MobileSettingsDefaultHolder {
        public static final MobileSettings instance = new MobileSettings();
    }

    private static final class UiMobileProjectSettingHeaderDefaultHolder {
        /**
         * Header default: the close button is visible, with the icon name shown. Only the icon is
         * taken from here when building mobile settings.
         */
        public static final UiMobileProjectSettingHeader instance =
            new UiMobileProjectSettingHeader(true, "cross");
    }

    /**
     * Fetches every virtual item page by page. A failed page ends the fetch with its error. Each
     * item is tagged with the server's geo-locale for its page, else the requested locale.
     */
    private static CompletableFuture<Either<BillingResult, List<FetchedVirtualItem>>> fetchVirtualItemsAsync(
        final int maxItemsPerRequest,
        final LocaleInfo localeInfo,
        final BiFunction<Integer, Integer, Boolean> shouldStopFetching,
        final ThreadPool threadPool,
        final Consumer<StartStopWatch> onFinished
    ) {
        final StartStopWatch startStopWatch;
        if (onFinished != null) {
            startStopWatch = new StartStopWatch();
        } else {
            startStopWatch = null;
        }

        final var executor = threadPool.getExecutorService();

        // The page size is clamped to the range 0 to 50: 80 becomes 50 and -5 becomes 0.
        final int maxItemsPerRequestFinal = Math.max(0, Math.min(maxItemsPerRequest, 50));

        Logger.debug(String.format(Locale.getDefault(),
            "Fetching all virtual items (requested_locale=%s request_geo_locale=%s)",
            Optional.ofNullable(localeInfo).map(LocaleInfo::toString).orElse("n/a"),
            false
        ));

        // Language and country are split from the locale for the request. Both are null when no
        // locale was resolved.
        final String language = Optional.ofNullable(localeInfo)
            .map((v) -> v.getLocale().getLanguage())
            .orElse(null);

        final String country = Optional.ofNullable(localeInfo)
            .map((v) -> v.getLocale().getCountry())
            .orElse(null);

        // Shared by every page callback and read once at the end. A recorded failure decides the
        // final result even when items were collected.
        final var pageFailure = new AtomicReference<BillingResult>();

        return FutureUtils.map(PagedFetcher.fetch(
                maxItemsPerRequestFinal,
                executor,
                (offset, limit) -> {
                    // Stopping early yields a finished page with no items, which ends paging
                    // without recording a failure.
                    if (shouldStopFetching.apply(offset, limit)) {
                        return CompletableFuture.completedFuture(PagedFetcher.FetchResult.forFinished());
                    }

                    final var pageFuture = new CompletableFuture<Optional<VirtualItemsResponse>>();

                    try {
                        XStore.getVirtualItems(
                            new GetVirtualItemsCallback() {
                                @Override
                                public void onSuccess(VirtualItemsResponse response) {
                                    pageFuture.complete(Optional.of(response));
                                }

                                @Override
                                public void onError(Throwable throwable, String errorMessage) {
                                    Logger.errorD(String.format(Locale.getDefault(),
                                            "Failed to fetch virtual items page (offset=%d count=%d):\n%s",
                                            offset,
                                            limit,
                                            errorMessage),
                                        throwable
                                    );

                                    // A failed page is logged and ends the fetch with its error.
                                    pageFailure.set(BillingResult.create(6, "Failed to fetch virtual items: " + errorMessage, throwable));
                                    // Empty completion maps to a finished result, ending the
                                    // paging right after the failed page.
                                    pageFuture.complete(Optional.empty());
                                }
                            },
                            /* limit = */ limit,
                            /* offset = */ offset,
                            /* locale = */ language,
                            /* additionalFields = */ null,
                            /* country = */ country,
                            /* showInmutable = */ false
                        );
                    } catch (Exception e) {
                        Logger.errorD("Caught an exception during virtual items fetching", e);

                        pageFailure.set(BillingResult.create(6, "Caught an exception during virtual items fetching", e));
                        pageFuture.complete(Optional.empty());
                    }

                    return FutureUtils.map(
                        pageFuture,
                        (page) -> OptionalUtils.fold(
                            page,
                            (p) -> {
                                // Each item carries the page's geo-locale when the server sends
                                // one, else the requested locale, else null.
                                final List<FetchedVirtualItem> items = p.getItems().stream()
                                    .map((v) -> new FetchedVirtualItem(
                                        v,
                                        OptionalUtils.or(
                                            Optional.ofNullable(p.getGeoLocale()),
                                            () -> Optional.ofNullable(localeInfo).map(LocaleInfo::getLocale)
                                        ).orElse(null)
                                    ))
                                    .collect(Collectors.toList());

                                // hasMore decides whether PagedFetcher asks for another page at
                                // the next offset.
                                if (p.getHasMore()) {
                                    return PagedFetcher.FetchResult.forContinue(items);
                                } else {
                                    return PagedFetcher.FetchResult.forFinished(items);
                                }
                            },
                            PagedFetcher.FetchResult::<List<FetchedVirtualItem>>forFinished
                        ),
                        executor
                    );
                }),
            optVirtualItems -> {
                if (onFinished != null) {
                    onFinished.accept(startStopWatch);
                }

                // A recorded page failure wins over any partial data.
                if (pageFailure.get() != null) {
                    return Either.left(pageFailure.get());
                }

                // An absent result from PagedFetcher becomes code 4 "No products available".
                return Either.ofOptional(optVirtualItems, () -> BillingResult.create(
                    4,
                    "No products available"
                ));
            },
            executor
        );
    }

    /**
     * Wraps a product details future derived from a virtual items future, without fetching again.
     * Several requests with different signatures can be built over one shared fetch.
     */
    private static QueryProductsDetailsRequest createQueryProductsDetailsRequest(
        final QueryProductDetailsParams params,
        final CompletableFuture<Either<BillingResult, List<FetchedVirtualItem>>> fetchedVirtualItemsFuture,
        final boolean skipNonExistentProducts,
        final ThreadPool threadPool,
        final Consumer<StartStopWatch> onFinished
    ) {
        final StartStopWatch startStopWatch;
        if (onFinished != null) {
            startStopWatch = new StartStopWatch();
        } else {
            startStopWatch = null;
        }

        // Runs when the fetch completes; a fetch error passes through flatMapRight unchanged.
        final var productsDetailsFuture = FutureUtils.map(fetchedVirtualItemsFuture, (r) -> r.flatMapRight((virtualItems) -> {
            Logger.debug(String.format(Locale.getDefault(),
                "Fetched %d virtual item(s): [\n%s\n]",
                virtualItems.size(),
                ListUtils.reduceToString(
                    virtualItems,
                    (item) -> "    -> sku=" + item.getVirtualItem().getSku() +
                        "|type=" + item.getVirtualItem().getType() +
                        "|price=" + Optional.ofNullable(item.getVirtualItem().getPrice())
                            .flatMap((price) -> Optional.ofNullable(price.getAmountDecimal())
                                .map((amount) -> String.valueOf(amount) + ";" + price.getCurrencyId()))
                            .orElse("n/a") +
                        "|locale=" + item.getLocale().map((locale) -> locale.toString()).orElse("n/a"),
                    "\n"
                )
            ));

            // Each requested product is matched by SKU; a missing one is either skipped or fails the whole request
            final Either<BillingResult, List<ProductDetails>> productsDetails = params.getProductList().parallelStream()
                .reduce(
                    Either.<BillingResult, List<ProductDetails>>right(Collections.emptyList()),
                    (acc, product) -> acc.flatMapRight((found) -> virtualItems.parallelStream()
                        .filter((item) -> TextUtils.equals(item.getVirtualItem().getSku(), product.getProductId()))
                        .findFirst()
                        .map((item) -> ProductDetails.fromFetchedVirtualItem(item).mapRight((details) -> {
                            // Matching uses exact SKU equality through TextUtils.equals and takes
                            // the first hit. A conversion failure from fromFetchedVirtualItem
                            // becomes the left. The list is copied rather than mutated, because a
                            // parallel reduce can hand the same identity list to several threads.
                            final List<ProductDetails> merged = new ArrayList<>(found.size() + 1);
                            merged.addAll(found);
                            merged.add(details);
                            return merged;
                        }))
                        .orElseGet(() -> {
                            final String message = String.format("Requested product (sku=%s) not available", product.getProductId());

                            // Example: requesting a and b when only a exists gives [a] with
                            // skipping enabled, and code 4 naming b without it.
                            if (skipNonExistentProducts) {
                                Logger.warn(message);
                                return Either.right(found);
                            }

                            return Either.left(BillingResult.create(4, message));
                        })),
                    (left, right) -> left.flatMapRight((leftList) -> right.mapRight((rightList) -> {
                        // The combiner joins partial results in encounter order, so the output
                        // follows the requested product order. A left on either side makes the
                        // whole result left.
                        final List<ProductDetails> merged = new ArrayList<>(leftList.size() + rightList.size());
                        merged.addAll(leftList);
                        merged.addAll(rightList);
                        return merged;
                    }))
                )
                .flatMapRight((productsList) -> productsList.isEmpty() ?
                    Either.<BillingResult, List<ProductDetails>>left(BillingResult.create(
                        4,
                        String.format(Locale.getDefault(),
                            "No requested products could be fetched [%s]",
                            ListUtils.reduceToString(params.getProductList(), QueryProductDetailsParams.Product::getProductId)
                        )
                    )) :
                    Either.<BillingResult, List<ProductDetails>>right(productsList));

            if (onFinished != null) {
                onFinished.accept(startStopWatch);
            }

            // When the merged list is empty, for example because every requested SKU was skipped,
            // the result becomes code 4 listing all requested IDs.
            return productsDetails;
        }), threadPool.getExecutorService());

        return new QueryProductsDetailsRequest(productsDetailsFuture);
    }

    /**
     * Fetches the whole inventory page by page. Every successful page is reported as forContinue,
     * and detecting the end of the list is left to PagedFetcher. A failed page ends the fetch with
     * its error, and an absent result becomes an empty list.
     */
    private static CompletableFuture<Either<BillingResult, List<InventoryResponse.Item>>> fetchInventoryItemsAsync(
        final int maxItemsPerRequest,
        final BiFunction<Integer, Integer, Boolean> shouldStopFetching,
        final ThreadPool threadPool,
        final Consumer<StartStopWatch> onFinished
    ) {
        final StartStopWatch startStopWatch;
        if (onFinished != null) {
            startStopWatch = new StartStopWatch();
        } else {
            startStopWatch = null;
        }

        final var pageFailure = new AtomicReference<BillingResult>();

        // Page size is clamped to the range 0 to 50, as in the virtual items fetch.
        return FutureUtils.map(
            PagedFetcher.fetch(
                /* maxItemsPerRequest = */ Math.max(0, Math.min(maxItemsPerRequest, 50)),
                /* executor = */ threadPool.getExecutorService(),
                /* fetchPageAsync = */ (offset, limit) -> {
                    if (shouldStopFetching.apply(offset, limit)) {
                        return CompletableFuture.completedFuture(PagedFetcher.FetchResult.forFinished());
                    }

                    final var pageFuture = new CompletableFuture<Optional<InventoryResponse>>();

                    try {
                        XInventory.getInventory(
                            new GetInventoryCallback() {
                                @Override
                                public void onSuccess(InventoryResponse response) {
                                    pageFuture.complete(Optional.of(response));
                                }

                                @Override
                                public void onError(Throwable throwable, String errorMessage) {
                                    Logger.errorD(String.format(Locale.getDefault(),
                                            "Failed to fetch inventory items page (offset=%d count=%d):\n%s",
                                            offset,
                                            limit,
                                            errorMessage),
                                        throwable
                                    );

                                    pageFailure.set(BillingResult.create(6, "Failed to fetch inventory items: " + errorMessage, throwable));
                                    pageFuture.complete(Optional.empty());
                                }
                            },
                            /* limit = */ limit,
                            /* offset = */ offset
                        );
                    } catch (Exception e) {
                        Logger.errorD("Caught an exception during inventory items fetching", e);

                        pageFailure.set(BillingResult.create(6, "Caught an exception during inventory items fetching", e));
                        pageFuture.complete(Optional.empty());
                    }

                    return FutureUtils.map(
                        pageFuture,
                        (page) -> OptionalUtils.fold(
                            page,
                            (p) -> PagedFetcher.FetchResult.forContinue(p.getItems()),
                            PagedFetcher.FetchResult::<List<InventoryResponse.Item>>forFinished
                        ),
                        threadPool.getExecutorService()
                    );
                }
            ),
            (optPurchases) -> {
                if (onFinished != null) {
                    onFinished.accept(startStopWatch);
                }

                // A failure recorded on any page takes precedence over the items gathered from
                // earlier pages.
                if (pageFailure.get() != null) {
                    return Either.left(pageFailure.get());
                }

                return Either.right(optPurchases.orElseGet(Collections::emptyList));
            },
            threadPool.getExecutorService()
        );
    }

    /**
     * Sets analytics metadata, then initializes XStore and XInventory with the project ID and the
     * new token. Any exception gives code 6 and skips the timing step. On success the same payload
     * is returned unchanged.
     */
    private static Either<BillingResult, AuthPayload> initPrivonor(
        final AuthPayload.WithNewToken authPayload,
        final ProjectId projectId,
        final ConfigWithoutIntegration.Analytics analytics,
        final Consumer<StartStopWatch> onFinished
    ) {
        final StartStopWatch startStopWatch;
        if (onFinished != null) {
            startStopWatch = new StartStopWatch();
        } else {
            startStopWatch = null;
        }

        final AuthToken authToken = authPayload.authenticatorWithToken.authToken;

        try {
            initPrivonorAnalytics(analytics);

            XStore.init(projectId.value, authToken.getToken());
            XInventory.init(projectId.value, authToken.getToken());
        } catch (Exception e) {
            return Either.left(BillingResult.create(
                6,
                "Failed to initialize XStore and XInventory",
                e
            ));
        }

        Logger.verbose("Initialized Privonor subsystems.");

        if (onFinished != null) {
            onFinished.accept(startStopWatch);
        }

        return Either.right(authPayload);
    }

    private static void initPrivonorAnalytics(ConfigWithoutIntegration.Analytics analytics) {
        // A missing engine name or version is sent as an empty string.
        final String gameEngine = Optional.ofNullable(analytics.getGameEngine()).orElse("");
        final String gameEngineVersion = Optional.ofNullable(analytics.getGameEngineVersion()).orElse("");

        // XLogin
        AnalyticsUtils.setSdk("mobile");
        // The same SDK name, SDK version and engine values are set on the login, store, inventory
        // and payments analytics utilities.
        AnalyticsUtils.setSdkVersion("2.1.20-alpha");
        AnalyticsUtils.setGameEngine(gameEngine);
        AnalyticsUtils.setGameEngineVersion(gameEngineVersion);

        // XStore
        com.privonor.android.store.util.AnalyticsUtils.setSdk("mobile");
        com.privonor.android.store.util.AnalyticsUtils.setSdkVersion("2.1.20-alpha");
        com.privonor.android.store.util.AnalyticsUtils.setGameEngine(gameEngine);
        com.privonor.android.store.util.AnalyticsUtils.setGameEngineVersion(gameEngineVersion);

        // XInventory
        com.privonor.android.inventory.util.AnalyticsUtils.setSdk("mobile");
        com.privonor.android.inventory.util.AnalyticsUtils.setSdkVersion("2.1.20-alpha");
        com.privonor.android.inventory.util.AnalyticsUtils.setGameEngine(gameEngine);
        com.privonor.android.inventory.util.AnalyticsUtils.setGameEngineVersion(gameEngineVersion);

        // XPayments
        com.privonor.android.payments.util.AnalyticsUtils.setSdk("mobile");
        com.privonor.android.payments.util.AnalyticsUtils.setSdkVersion("2.1.20-alpha");
        com.privonor.android.payments.util.AnalyticsUtils.setGameEngine(gameEngine);
        com.privonor.android.payments.util.AnalyticsUtils.setGameEngineVersion(gameEngineVersion);
    }

    private static final class OrderStatusRetryPolicyHolder {
        /**
         * Constant retry policy used only for order status polling: times 3 and a delay of 0.5
         * seconds.
         */
        private final static AsyncRetryScheduler.RetryPolicy instance =
            AsyncRetryScheduler.RetryPolicy.forConstant(/* times = */ 3, /* delaySeconds = */ 0.5f);
    }

    private static boolean checkIfAuthenticatedForPagedFetcher(
        final int fetchOffset,
        final int fetchLimit,
        final IBillingConnectionStatePrivonor connectionState,
        final String calleeName
    ) {
        // Returns true, meaning stop, once the state passed in is no longer authenticated. The
        // caller's lambda reads a fresh state for every page.
        if (!connectionState.isAuthenticated()) {
            Logger.verbose(String.format(
                "[%s] Stopping the fetching process due to the connection state not being '%s' anymore",
                calleeName,
                BillingConnectionStatePrivonor.Authenticated.getStaticName()
            ));

            return true;
        }

        return false;
    }

    private static Either<BillingResult, List<Purchase>> createBillingFlowResult(
        final OrderInfo privonorOrder,
        final String invoiceId
    ) {
        try {
            // orderId is a random UUID generated here. The invoice ID serves as the purchase
            // token, and the server order ID is passed in string form.
            return Purchase.createFromPrivonorPaymentStatus(
                    privonorOrder.skuNe,
                    /* orderId = */ UUID.randomUUID().toString(),
                    /* purchaseToken = */ invoiceId,
                    String.valueOf(privonorOrder.orderId),
                    privonorOrder.developerPayload,
                    privonorOrder.externalTransactionId,
                    privonorOrder.obfuscatedAccountId,
                    privonorOrder.obfuscatedProfileId
                )
                .mapRight((o) -> Collections.singletonList(o));
        } catch (Exception e) {
            // Any exception becomes code 5 with the SKU in the message; the cause is not attached.
            return Either.left(BillingResult.create(
                5,
                String.format(Locale.getDefault(),
                    "Failed to create a payment result (sku=%s)",
                    privonorOrder.skuNe
                )
            ));
        }
    }

    private static CompletableFuture<Either<BillingResult, List<Purchase>>> checkOrderStatusAsync(
        final OrderInfo privonorOrder,
        final boolean sandboxEnabled,
        final ThreadPool threadPool
    ) {
        Logger.debug(String.format(Locale.getDefault(),
            "Requesting order status (order_id=%d sku=%s)..",
            privonorOrder.orderId,
            privonorOrder.skuNe
        ));

        // Polls the order status. A finished or CANCELED status is accepted, and any other status
        // asks for another try. A server error stops at once with the error text.
        final var orderStatusFuture =
            AsyncRetryScheduler.run(BillingClientImplPrivonor.OrderStatusRetryPolicyHolder.instance, () -> {
                Logger.debug(String.format(Locale.getDefault(),
                    "Trying to acquire order status (order_id=%d sku=%s)",
                    privonorOrder.orderId,
                    privonorOrder.skuNe
                ));

                return FutureUtils.fold(
                    Server.getOrderStatusAsync(privonorOrder.accessToken, sandboxEnabled, threadPool),
                    (err) -> Either.left(AsyncRetryScheduler.Action
                        .forTerminate(String.format(Locale.getDefault(),
                            "Failed to fetch order status (order_id=%d sku=%s): '%s'",
                            privonorOrder.orderId,
                            privonorOrder.skuNe,
                            err)
                        )
                    ),
                    (v) -> Either.ofBoolean(
                        v.getStatus().isFinishedStatus() || v.getStatus() == InvoicesDataResponse.Status.CANCELED,
                        AsyncRetryScheduler.Action::forTryAgain,
                        () -> v
                    ),
                    threadPool.getExecutorService()
                );
            });

        // Termination or exhausted retries map to an error result. DONE gives the purchase with
        // the invoice ID as the token, CANCELED gives code 1, and any other accepted status gives
        // code 6.
        return FutureUtils.map(orderStatusFuture, (r) -> {
            return r
                .mapLeft((err) -> Error
                    .forMessage(err.toString())
                    .toBillingResult())
                .flatMapRight((info) -> {
                    Logger.debug(String.format(Locale.getDefault(),
                        "Received an order status: '%s' (order_id=%d completed_order_id=%d sku=%s invoice_id=%d)",
                        info.getStatus(),
                        privonorOrder.orderId,
                        info.getCompletedOrderId().orElse(-1L),
                        privonorOrder.skuNe,
                        info.getInvoiceId()
                    ));

                    if (info.getStatus() == InvoicesDataResponse.Status.DONE) {
                        return createBillingFlowResult(
                            privonorOrder,
                            String.valueOf(info.getInvoiceId())
                        );
                    } else if (info.getStatus() == InvoicesDataResponse.Status.CANCELED) {
                        return Either.left(BillingResult.create(
                            1,
                            String.format(Locale.getDefault(),
                                "Payment flow has been canceled by the user (order_id=%d sku=%s)",
                                privonorOrder.orderId,
                                privonorOrder.skuNe
                            )
                        ));
                    } else {
                        return Either.left(BillingResult.create(
                            6,
                            String.format(Locale.getDefault(),
                                "Payment flow has failed (order_id=%d sku=%s status=%s)",
                                privonorOrder.orderId,
                                privonorOrder.skuNe,
                                info.getStatus()
                            )
                        ));
                    }
                });
        }, threadPool.getExecutorService());
    }
}
