// Stand-in for the Privonor Store SDK: in-memory, backed by StandInServer; not the real SDK.
package com.privonor.android.store.entity.request.payment;

public final class SettingsRedirectPolicy {

    private final String redirectConditions;
    private final int delay;
    private final String statusForManualRedirection;
    private final String redirectButtonCaption;

    public SettingsRedirectPolicy(String redirectConditions, int delay, String statusForManualRedirection,
            String redirectButtonCaption) {
        this.redirectConditions = redirectConditions;
        this.delay = delay;
        this.statusForManualRedirection = statusForManualRedirection;
        this.redirectButtonCaption = redirectButtonCaption;
    }
}
