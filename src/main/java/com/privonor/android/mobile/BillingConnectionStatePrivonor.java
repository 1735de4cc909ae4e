/*
 * Models the Privonor client's connection lifecycle as state objects that the client replaces
 * instead of changing them. The four plain states are singletons and carry no data. The
 * authenticated states carry futures: one for authentication and one for a pending inventory
 * fetch, plus, in the products state, the virtual item fetch and a map of product requests. The
 * is... predicates answer by the object's class and the with...I methods return copies, so a state
 * can be read without locking while the client swaps in the current one.
 */
package com.privonor.android.mobile;

import com.privonor.android.inventory.entity.response.InventoryResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * The connection states of the Privonor billing client. Each state is immutable but for the
 * products request cache of {@link AuthenticatedWithProducts}, which the client guards with its
 * own lock.
 */
abstract class BillingConnectionStatePrivonor implements IBillingConnectionStatePrivonor {

    private final String name;

    private BillingConnectionStatePrivonor(String name) { this.name = name; }

    @Override
    public boolean isDisconnected() { return this instanceof Disconnected; }

    @Override
    public boolean isConnecting() { return this instanceof Connecting; }

    /**
     * Any authenticated state also counts as connected, so a check for a connection accepts
     * Authenticated and AuthenticatedWithProducts too.
     */
    @Override
    public boolean isConnected() { return this instanceof Connected || isAuthenticated(); }

    @Override
    public boolean isAuthenticated() { return this instanceof IAuthenticated; }

    @Override
    public boolean isClosed() { return this instanceof Closed; }

    /**
     * Runs the job synchronously on the caller's thread, and only when this state object is not
     * Closed; it does not see a later change of the client's state.
     */
    @Override
    public void ifNotClosed(Runnable job) {
        if (!isClosed()) job.run();
    }

    /**
     * Gives the name set at construction; the authenticated copies pass it on through toString(),
     * so a copy reports the same name as its source.
     */
    @Override
    public String toString() { return name; }

    /**
     * Singleton: the one shared instance can be compared by identity, and getStaticName gives the
     * same text as toString without needing an instance.
     */
    static final class Disconnected extends BillingConnectionStatePrivonor {
        private static final Disconnected instance = new Disconnected();
        private Disconnected() { super(getStaticName()); }
        static Disconnected getInstance() { return instance; }
        static String getStaticName() { return "Disconnected"; }
    }

    static final class Connecting extends BillingConnectionStatePrivonor {
        private static final Connecting instance = new Connecting();
        private Connecting() { super(getStaticName()); }
        static Connecting getInstance() { return instance; }
        static String getStaticName() { return "Connecting"; }
    }

    static final class Connected extends BillingConnectionStatePrivonor {
        private static final Connected instance = new Connected();
        private Connected() { super(getStaticName()); }
        static Connected getInstance() { return instance; }
        static String getStaticName() { return "Connected"; }
    }

    static final class Closed extends BillingConnectionStatePrivonor {
        private static final Closed instance = new Closed();
        private Closed() { super(getStaticName()); }
        static Closed getInstance() { return instance; }
        static String getStaticName() { return "Closed"; }
    }

    /**
     * A state that holds an authentication attempt and, while one runs, the pending inventory
     * fetch. The with...I copies keep the kind of state and everything else.
     */
    interface IAuthenticated extends IBillingConnectionStatePrivonor {
        static String getStaticName() { return "Authenticated"; }
        CompletableFuture<Either<BillingResult, AuthPayload>> getAuthFuture();
        IAuthenticated withAuthFutureI(CompletableFuture<Either<BillingResult, AuthPayload>> authFuture);
        Optional<CompletableFuture<Either<BillingResult, List<InventoryResponse.Item>>>> getInventoryFetchFuture();
        IAuthenticated withInventoryFetchFutureI(CompletableFuture<Either<BillingResult, List<InventoryResponse.Item>>> inventoryFetchFuture);
    }

    /**
     * Holds the authentication future from the moment authentication starts, so callers can chain
     * on it whether or not it has finished.
     */
    static class Authenticated extends BillingConnectionStatePrivonor implements IAuthenticated {
        final CompletableFuture<Either<BillingResult, AuthPayload>> authFuture;
        /** Nullable: no inventory fetch is pending */
        final CompletableFuture<Either<BillingResult, List<InventoryResponse.Item>>> inventoryFetchFuture;

        /**
         * Starts with no inventory fetch pending, and its name is always Authenticated.
         */
        Authenticated(Connected connected, CompletableFuture<Either<BillingResult, AuthPayload>> authFuture) {
            this(getStaticName(), authFuture, null);
        }

        private Authenticated(String name,
                              CompletableFuture<Either<BillingResult, AuthPayload>> authFuture,
                              CompletableFuture<Either<BillingResult, List<InventoryResponse.Item>>> inventoryFetchFuture) {
            super(name);
            this.authFuture = authFuture;
            this.inventoryFetchFuture = inventoryFetchFuture;
        }

        static String getStaticName() { return IAuthenticated.getStaticName(); }

        @Override
        public CompletableFuture<Either<BillingResult, AuthPayload>> getAuthFuture() { return authFuture; }

        @Override
        public Optional<CompletableFuture<Either<BillingResult, List<InventoryResponse.Item>>>> getInventoryFetchFuture() {
            return Optional.ofNullable(inventoryFetchFuture);
        }

        @Override
        public IAuthenticated withAuthFutureI(CompletableFuture<Either<BillingResult, AuthPayload>> authFuture) {
            // Builds a new state and leaves this one unchanged; the inventory fetch, possibly
            // null, carries over.
            return new Authenticated(toString(), authFuture, inventoryFetchFuture);
        }

        @Override
        public IAuthenticated withInventoryFetchFutureI(CompletableFuture<Either<BillingResult, List<InventoryResponse.Item>>> inventoryFetchFuture) {
            // Keeps the same authentication future; passing null clears the pending fetch, and
            // getInventoryFetchFuture then returns empty.
            return new Authenticated(toString(), authFuture, inventoryFetchFuture);
        }
    }

    /**
     * An authenticated state that also holds the fetch of every virtual item, and the pending
     * product details requests built from it.
     */
    static final class AuthenticatedWithProducts extends Authenticated {
        final CompletableFuture<Either<BillingResult, List<FetchedVirtualItem>>> fetchedVirtualItemsFuture;
        /** Guarded by the client's lock */
        final Map<QueryProductDetailsParams.Signature, QueryProductsDetailsRequest> productsRequests;

        AuthenticatedWithProducts(Authenticated authenticated,
                                  CompletableFuture<Either<BillingResult, List<FetchedVirtualItem>>> fetchedVirtualItemsFuture) {
            // Copies the auth and inventory futures from the given state and starts a new, empty
            // request map, even when the given state is itself AuthenticatedWithProducts.
            this(authenticated.authFuture, authenticated.inventoryFetchFuture, fetchedVirtualItemsFuture, new HashMap<>());
        }

        private AuthenticatedWithProducts(CompletableFuture<Either<BillingResult, AuthPayload>> authFuture,
                                          CompletableFuture<Either<BillingResult, List<InventoryResponse.Item>>> inventoryFetchFuture,
                                          CompletableFuture<Either<BillingResult, List<FetchedVirtualItem>>> fetchedVirtualItemsFuture,
                                          Map<QueryProductDetailsParams.Signature, QueryProductsDetailsRequest> productsRequests) {
            // Its toString name is fixed as AuthenticatedWithProducts, while the getStaticName it
            // inherits still gives Authenticated.
            super("AuthenticatedWithProducts", authFuture, inventoryFetchFuture);
            this.fetchedVirtualItemsFuture = fetchedVirtualItemsFuture;
            this.productsRequests = productsRequests;
        }

        @Override
        public IAuthenticated withAuthFutureI(CompletableFuture<Either<BillingResult, AuthPayload>> authFuture) {
            // Copies share the same productsRequests map instance, so a request cached through one
            // copy is seen through all of them; access through any copy therefore needs the
            // client's lock.
            return new AuthenticatedWithProducts(authFuture, inventoryFetchFuture, fetchedVirtualItemsFuture, productsRequests);
        }

        @Override
        public IAuthenticated withInventoryFetchFutureI(CompletableFuture<Either<BillingResult, List<InventoryResponse.Item>>> inventoryFetchFuture) {
            // Like withAuthFutureI, this keeps the virtual item fetch and the shared request map.
            return new AuthenticatedWithProducts(authFuture, inventoryFetchFuture, fetchedVirtualItemsFuture, productsRequests);
        }
    }
}
