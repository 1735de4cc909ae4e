// Stand-in for the Privonor Store SDK: in-memory, backed by StandInServer; not the real SDK.
package com.privonor.android.store.entity.request.payment;

public final class PaymentOptions {

    private final String currency;
    private final String locale;
    private final Object shippingData;
    private final boolean isSandbox;
    private final PaymentProjectSettings settings;
    private final CustomParameters customParameters;

    public PaymentOptions(String currency, String locale, Object shippingData, boolean isSandbox,
            PaymentProjectSettings settings, CustomParameters customParameters) {
        this.currency = currency;
        this.locale = locale;
        this.shippingData = shippingData;
        this.isSandbox = isSandbox;
        this.settings = settings;
        this.customParameters = customParameters;
    }
}
