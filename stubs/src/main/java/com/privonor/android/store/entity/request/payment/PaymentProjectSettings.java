// Stand-in for the Privonor Store SDK: in-memory, backed by StandInServer; not the real SDK.
package com.privonor.android.store.entity.request.payment;

public final class PaymentProjectSettings {

    private final UiProjectSetting ui;
    private final Object paymentMethod;
    private final String returnUrl;
    private final SettingsRedirectPolicy redirectPolicy;
    private final String externalId;
    private final SDKTokenSettings sdkTokenSettings;

    public PaymentProjectSettings(UiProjectSetting ui, Object paymentMethod, String returnUrl,
            SettingsRedirectPolicy redirectPolicy, String externalId, SDKTokenSettings sdkTokenSettings) {
        this.ui = ui;
        this.paymentMethod = paymentMethod;
        this.returnUrl = returnUrl;
        this.redirectPolicy = redirectPolicy;
        this.externalId = externalId;
        this.sdkTokenSettings = sdkTokenSettings;
    }
}
