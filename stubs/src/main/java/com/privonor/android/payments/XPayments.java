// Stand-in for the Privonor Payments SDK: in-memory, backed by StandInServer; not the real SDK.
package com.privonor.android.payments;

import android.content.Context;
import android.content.Intent;

import com.privonor.android.payments.data.AccessToken;
import com.privonor.android.payments.entity.response.InvoicesDataResponse;
import com.privonor.android.payments.ui.ActivityOrientationLock;
import com.privonor.android.payments.ui.ActivityType;
import com.privonor.android.payments.ui.PaystationActivity;
import com.privonor.android.payments.ui.utils.TrustedWebActivityImageRef;
import com.privonor.android.standin.StandInServer;
import com.privonor.android.store.entity.response.order.OrderResponse;

public final class XPayments {

    private XPayments() {}

    public enum Status { COMPLETED, CANCELLED }

    public static IntentBuilder createIntentBuilder(Context context) {
        return new IntentBuilder(context);
    }

    public static InvoicesDataResponse getInvoicesData(AccessToken accessToken, boolean sandbox) {
        synchronized (StandInServer.class) {
            Integer orderId = StandInServer.findOrderIdByAccessToken(
                    accessToken == null ? null : accessToken.getValue());
            if (orderId == null) {
                throw new IllegalArgumentException("Unknown access token");
            }
            OrderResponse.Status orderStatus = StandInServer.getOrderStatus(orderId);
            InvoicesDataResponse.Status status = InvoicesDataResponse.Status.valueOf(orderStatus.name());
            Long completedOrderId = orderStatus == OrderResponse.Status.DONE ? Long.valueOf(orderId) : null;
            return new InvoicesDataResponse(status, StandInServer.getInvoiceId(orderId), completedOrderId);
        }
    }

    public static final class IntentBuilder {
        private final Context context;
        private AccessToken accessToken;
        private boolean sandbox;
        private ActivityType activityType;
        private Boolean forceSystemBrowser;
        private ActivityOrientationLock orientationLock;
        private TrustedWebActivityImageRef trustedWebActivityImage;

        private IntentBuilder(Context context) {
            this.context = context;
        }

        public IntentBuilder accessToken(AccessToken accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public IntentBuilder isSandbox(boolean sandbox) {
            this.sandbox = sandbox;
            return this;
        }

        public IntentBuilder setActivityType(ActivityType activityType) {
            this.activityType = activityType;
            return this;
        }

        public IntentBuilder setForceSystemBrowser(Boolean forceSystemBrowser) {
            this.forceSystemBrowser = forceSystemBrowser;
            return this;
        }

        public IntentBuilder setActivityOrientationLock(ActivityOrientationLock orientationLock) {
            this.orientationLock = orientationLock;
            return this;
        }

        public IntentBuilder setTrustedWebActivityImage(TrustedWebActivityImageRef image) {
            this.trustedWebActivityImage = image;
            return this;
        }

        public Intent build() {
            Intent intent = new Intent(context, PaystationActivity.class);
            intent.putExtra("access_token", accessToken == null ? null : accessToken.getValue());
            intent.putExtra("sandbox", sandbox);
            if (activityType != null) {
                intent.putExtra("activity_type", activityType.name());
            }
            if (forceSystemBrowser != null) {
                intent.putExtra("force_system_browser", forceSystemBrowser.booleanValue());
            }
            if (orientationLock != null) {
                intent.putExtra("activity_orientation_lock", orientationLock.name());
            }
            if (trustedWebActivityImage != null) {
                intent.putExtra("trusted_web_activity_image", trustedWebActivityImage.toString());
            }
            return intent;
        }
    }

    public static final class Result {
        private final Status status;
        private final String invoiceId;

        private Result(Status status, String invoiceId) {
            this.status = status;
            this.invoiceId = invoiceId;
        }

        public static Result fromResultIntent(Intent intent) {
            if (intent == null) {
                return new Result(null, null);
            }
            String name = intent.getStringExtra("status");
            return new Result(name == null ? null : Status.valueOf(name), intent.getStringExtra("invoice_id"));
        }

        public Status getStatus() {
            return status;
        }

        public String getInvoiceId() {
            return invoiceId;
        }
    }
}
