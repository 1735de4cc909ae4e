// Stand-in for the Privonor Store SDK: in-memory, backed by StandInServer; not the real SDK.
package com.privonor.android.store;

import com.privonor.android.standin.StandInServer;
import com.privonor.android.store.callbacks.CreateOrderCallback;
import com.privonor.android.store.callbacks.GetOrderCallback;
import com.privonor.android.store.callbacks.GetVirtualItemsCallback;
import com.privonor.android.store.entity.request.payment.PaymentOptions;
import com.privonor.android.store.entity.response.items.VirtualItemsResponse;
import com.privonor.android.store.entity.response.order.OrderResponse;
import com.privonor.android.store.entity.response.payment.CreateOrderResponse;

import java.util.List;

public final class XStore {

    private static final String NOT_INITIALIZED = "XStore is not initialized";

    private static volatile int projectId;
    private static volatile String token;

    private XStore() {}

    public static void init(int projectId, String token) {
        XStore.projectId = projectId;
        XStore.token = token;
    }

    public static void getVirtualItems(GetVirtualItemsCallback callback, int limit, int offset, String locale,
            List<String> additionalFields, String country, boolean showInmutable) {
        if (token == null) {
            callback.onError(null, NOT_INITIALIZED);
            return;
        }
        VirtualItemsResponse response;
        try {
            response = StandInServer.catalogPage(limit, offset);
        } catch (RuntimeException e) {
            callback.onError(null, e.getMessage());
            return;
        }
        callback.onSuccess(response);
    }

    public static void createOrderByItemSku(CreateOrderCallback callback, String sku, PaymentOptions paymentOptions,
            long quantity, String externalTransactionToken) {
        if (token == null) {
            callback.onError(null, NOT_INITIALIZED);
            return;
        }
        CreateOrderResponse response;
        try {
            int orderId = StandInServer.createOrder(sku);
            response = new CreateOrderResponse(orderId, StandInServer.getOrderAccessToken(orderId));
        } catch (RuntimeException e) {
            callback.onError(null, e.getMessage());
            return;
        }
        callback.onSuccess(response);
    }

    public static void getOrder(GetOrderCallback callback, String orderId) {
        if (token == null) {
            callback.onError(null, NOT_INITIALIZED);
            return;
        }
        OrderResponse response;
        try {
            response = new OrderResponse(StandInServer.getOrderStatus(Integer.parseInt(orderId)));
        } catch (RuntimeException e) {
            callback.onError(null, e.getMessage());
            return;
        }
        callback.onSuccess(response);
    }
}
