// Stand-in for the Privonor Payments SDK: in-memory, backed by StandInServer; not the real SDK.
package com.privonor.android.payments.entity.response;

import java.util.Optional;

public final class InvoicesDataResponse {

    private final Status status;
    private final Long invoiceId;
    private final Long completedOrderId;

    public InvoicesDataResponse(Status status, Long invoiceId, Long completedOrderId) {
        this.status = status;
        this.invoiceId = invoiceId;
        this.completedOrderId = completedOrderId;
    }

    public Status getStatus() {
        return status;
    }

    public Long getInvoiceId() {
        return invoiceId;
    }

    public Optional<Long> getCompletedOrderId() {
        return Optional.ofNullable(completedOrderId);
    }

    public enum Status {
        NEW, PAID, DONE, CANCELED;

        public boolean isFinishedStatus() {
            return this == DONE;
        }
    }
}
