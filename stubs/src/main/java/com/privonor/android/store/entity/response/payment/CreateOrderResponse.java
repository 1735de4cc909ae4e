// Stand-in for the Privonor Store SDK: in-memory, backed by StandInServer; not the real SDK.
package com.privonor.android.store.entity.response.payment;

public final class CreateOrderResponse {

    private final int orderId;
    private final String token;

    public CreateOrderResponse(int orderId, String token) {
        this.orderId = orderId;
        this.token = token;
    }

    public int getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }
}
