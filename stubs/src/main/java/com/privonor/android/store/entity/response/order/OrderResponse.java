// Stand-in for the Privonor Store SDK: in-memory, backed by StandInServer; not the real SDK.
package com.privonor.android.store.entity.response.order;

public final class OrderResponse {

    private final Status status;

    public OrderResponse(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public enum Status { NEW, PAID, DONE, CANCELED }
}
