// Stand-in for the Privonor servers: in-memory catalogue, inventory, orders and logins; not the real service.
package com.privonor.android.standin;

import com.privonor.android.inventory.entity.response.InventoryResponse;
import com.privonor.android.store.entity.response.items.VirtualItemsResponse;
import com.privonor.android.store.entity.response.order.OrderResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class StandInServer {

    private static final long SESSION_MILLIS = 60L * 60L * 1000L;

    private static final List<VirtualItemsResponse.Item> catalogue = new ArrayList<>();
    private static final List<InventoryEntry> inventory = new ArrayList<>();
    private static final Map<Integer, Order> orders = new LinkedHashMap<>();
    private static final Map<String, Session> sessions = new HashMap<>();
    private static int nextOrderId = 1001;
    private static long nextInvoiceId = 900001L;
    private static int unreachableCalls;

    private StandInServer() {}

    private static final class InventoryEntry {
        final String sku;
        final InventoryResponse.Item.Type type;
        final InventoryResponse.Item.VirtualItemType virtualItemType;
        long quantity;

        InventoryEntry(String sku, InventoryResponse.Item.Type type,
                InventoryResponse.Item.VirtualItemType virtualItemType, long quantity) {
            this.sku = sku;
            this.type = type;
            this.virtualItemType = virtualItemType;
            this.quantity = quantity;
        }
    }

    private static final class Order {
        final int id;
        final String sku;
        final String accessToken;
        OrderResponse.Status status;
        Long invoiceId;

        Order(int id, String sku, String accessToken) {
            this.id = id;
            this.sku = sku;
            this.accessToken = accessToken;
            this.status = OrderResponse.Status.NEW;
        }
    }

    private static final class Session {
        final String token;
        final long expiresAtMillis;

        Session(String token, long expiresAtMillis) {
            this.token = token;
            this.expiresAtMillis = expiresAtMillis;
        }
    }

    /**
     * How an SDK stand-in answers a call: not initialized without a token, a network failure while
     * the server is unreachable, else what the call gives, or the message of its failure.
     */
    public static <T> void answer(String token, String notInitialized, Supplier<T> call,
            Consumer<T> onSuccess, BiConsumer<Throwable, String> onError) {
        if (token == null) {
            onError.accept(null, notInitialized);
            return;
        }
        if (takeUnreachableCall()) {
            onError.accept(new IOException("Server unreachable"), "Server unreachable");
            return;
        }
        T response;
        try {
            response = call.get();
        } catch (RuntimeException e) {
            onError.accept(null, e.getMessage());
            return;
        }
        onSuccess.accept(response);
    }

    /** A test's own call: the next given number of SDK calls fail as if the server were unreachable. */
    public static synchronized void failNextCalls(int count) {
        unreachableCalls = count;
    }

    private static synchronized boolean takeUnreachableCall() {
        if (unreachableCalls == 0) {
            return false;
        }
        unreachableCalls--;
        return true;
    }

    public static synchronized void reset() {
        catalogue.clear();
        inventory.clear();
        orders.clear();
        sessions.clear();
        unreachableCalls = 0;
    }

    public static synchronized void addVirtualItem(String sku, String name, String description, String type,
            Double amount, String currency) {
        VirtualItemsResponse.Price price = (amount == null || currency == null)
                ? null : new VirtualItemsResponse.Price(amount, currency);
        catalogue.add(new VirtualItemsResponse.Item(sku, name, description, type, price));
    }

    public static synchronized void addInventoryItem(String sku, InventoryResponse.Item.Type type,
            InventoryResponse.Item.VirtualItemType virtualItemType, long quantity) {
        InventoryEntry entry = findEntry(sku);
        if (entry != null) {
            entry.quantity += quantity;
        } else {
            inventory.add(new InventoryEntry(sku, type, virtualItemType, quantity));
        }
    }

    public static synchronized long getInventoryQuantity(String sku) {
        InventoryEntry entry = findEntry(sku);
        return entry == null ? 0L : entry.quantity;
    }

    public static synchronized List<InventoryResponse.Item> inventoryPage(int limit, int offset) {
        List<InventoryResponse.Item> page = new ArrayList<>();
        for (InventoryEntry e : sublist(inventory, limit, offset)) {
            page.add(new InventoryResponse.Item(e.sku, e.type, e.virtualItemType, e.quantity));
        }
        return page;
    }

    public static synchronized void consume(String sku, long quantity) {
        InventoryEntry entry = findEntry(sku);
        long held = entry == null ? 0L : entry.quantity;
        if (entry == null || held < quantity) {
            throw new IllegalStateException("Not enough items (sku=" + sku + ", held=" + held
                    + ", requested=" + quantity + ")");
        }
        entry.quantity -= quantity;
        if (entry.quantity == 0) {
            inventory.remove(entry);
        }
    }

    public static synchronized VirtualItemsResponse catalogPage(int limit, int offset) {
        List<VirtualItemsResponse.Item> items = new ArrayList<>(sublist(catalogue, limit, offset));
        boolean hasMore = (long) offset + limit < catalogue.size();
        return new VirtualItemsResponse(items, hasMore, null);
    }

    public static synchronized int createOrder(String sku) {
        if (findCatalogueItem(sku) == null) {
            throw new IllegalArgumentException("Item not found (sku=" + sku + ")");
        }
        int id = nextOrderId++;
        orders.put(id, new Order(id, sku, UUID.randomUUID().toString()));
        return id;
    }

    public static synchronized String getOrderAccessToken(int orderId) {
        return order(orderId).accessToken;
    }

    public static synchronized OrderResponse.Status getOrderStatus(int orderId) {
        return order(orderId).status;
    }

    public static synchronized Integer findOrderIdByAccessToken(String accessToken) {
        for (Order o : orders.values()) {
            if (o.accessToken.equals(accessToken)) {
                return o.id;
            }
        }
        return null;
    }

    public static synchronized Long getInvoiceId(int orderId) {
        return order(orderId).invoiceId;
    }

    public static synchronized void pay(int orderId) {
        Order o = order(orderId);
        o.status = OrderResponse.Status.DONE;
        o.invoiceId = nextInvoiceId++;
        VirtualItemsResponse.Item item = findCatalogueItem(o.sku);
        InventoryResponse.Item.Type type = item != null && "virtual_currency".equals(item.getType())
                ? InventoryResponse.Item.Type.VIRTUAL_CURRENCY : InventoryResponse.Item.Type.VIRTUAL_GOOD;
        addInventoryItem(o.sku, type, InventoryResponse.Item.VirtualItemType.CONSUMABLE, 1L);
    }

    public static synchronized void cancel(int orderId) {
        Order o = order(orderId);
        if (o.status != OrderResponse.Status.DONE) {
            o.status = OrderResponse.Status.CANCELED;
        }
    }

    public static synchronized String signIn(String loginUuid, String sessionKey) {
        String token = "tok-" + UUID.randomUUID();
        sessions.put(key(loginUuid, sessionKey),
                new Session(token, System.currentTimeMillis() + SESSION_MILLIS));
        return token;
    }

    public static synchronized String getToken(String loginUuid, String sessionKey) {
        Session s = sessions.get(key(loginUuid, sessionKey));
        return s == null ? null : s.token;
    }

    public static synchronized boolean isTokenExpired(String loginUuid, String sessionKey) {
        Session s = sessions.get(key(loginUuid, sessionKey));
        return s == null || System.currentTimeMillis() > s.expiresAtMillis;
    }

    public static synchronized String refreshToken(String loginUuid, String sessionKey) {
        if (!sessions.containsKey(key(loginUuid, sessionKey))) {
            throw new IllegalStateException("Nobody is signed in");
        }
        return signIn(loginUuid, sessionKey);
    }

    public static synchronized void logout(String loginUuid, String sessionKey) {
        sessions.remove(key(loginUuid, sessionKey));
    }

    private static String key(String loginUuid, String sessionKey) {
        return loginUuid + "/" + sessionKey;
    }

    private static Order order(int orderId) {
        Order o = orders.get(orderId);
        if (o == null) {
            throw new IllegalArgumentException("Order not found (id=" + orderId + ")");
        }
        return o;
    }

    private static InventoryEntry findEntry(String sku) {
        for (InventoryEntry e : inventory) {
            if (e.sku.equals(sku)) {
                return e;
            }
        }
        return null;
    }

    private static VirtualItemsResponse.Item findCatalogueItem(String sku) {
        for (VirtualItemsResponse.Item item : catalogue) {
            if (item.getSku().equals(sku)) {
                return item;
            }
        }
        return null;
    }

    private static <T> List<T> sublist(List<T> list, int limit, int offset) {
        int from = Math.min(Math.max(offset, 0), list.size());
        int to = (int) Math.min((long) from + Math.max(limit, 0), list.size());
        return list.subList(from, to);
    }
}
