// Stand-in for the Privonor Store SDK: in-memory, backed by StandInServer; not the real SDK.
package com.privonor.android.store;

import com.privonor.android.standin.StandInServer;
import com.privonor.android.store.callbacks.CreateOrderCallback;
import com.privonor.android.store.callbacks.GetOrderCallback;
import com.privonor.android.store.callbacks.GetVirtualItemsCallback;
import com.privonor.android.store.entity.request.payment.PaymentOptions;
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
        StandInServer.answer(token, NOT_INITIALIZED, () -> StandInServer.catalogPage(limit, offset),
                callback::onSuccess, callback::onError);
    }

    public static void createOrderByItemSku(CreateOrderCallback callback, String sku, PaymentOptions paymentOptions,
            long quantity, String externalTransactionToken) {
        StandInServer.answer(token, NOT_INITIALIZED, () -> {
            int orderId = StandInServer.createOrder(sku);
            return new CreateOrderResponse(orderId, StandInServer.getOrderAccessToken(orderId));
        }, callback::onSuccess, callback::onError);
    }

    public static void getOrder(GetOrderCallback callback, String orderId) {
        StandInServer.answer(token, NOT_INITIALIZED,
                () -> new OrderResponse(StandInServer.getOrderStatus(Integer.parseInt(orderId))),
                callback::onSuccess, callback::onError);
    }
}
