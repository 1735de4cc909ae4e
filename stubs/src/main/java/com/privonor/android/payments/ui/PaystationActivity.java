// Stand-in for the Privonor Payments SDK: in-memory, backed by StandInServer; not the real SDK.
package com.privonor.android.payments.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.privonor.android.standin.StandInServer;
import com.privonor.android.store.entity.response.order.OrderResponse;

public class PaystationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launch = getIntent();
        String accessToken = launch == null ? null : launch.getStringExtra("access_token");
        synchronized (StandInServer.class) {
            Integer orderId = accessToken == null ? null : StandInServer.findOrderIdByAccessToken(accessToken);
            if (orderId == null) {
                setResult(RESULT_CANCELED);
            } else if (StandInServer.getOrderStatus(orderId) == OrderResponse.Status.DONE) {
                setResult(RESULT_OK, new Intent()
                        .putExtra("status", "COMPLETED")
                        .putExtra("invoice_id", String.valueOf(StandInServer.getInvoiceId(orderId))));
            } else {
                StandInServer.cancel(orderId);
                setResult(RESULT_CANCELED, new Intent().putExtra("status", "CANCELLED"));
            }
        }
        finish();
    }
}
