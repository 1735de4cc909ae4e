// Stand-in for the Privonor Store SDK: in-memory, backed by StandInServer; not the real SDK.
package com.privonor.android.store.entity.request.payment;

public final class SDKTokenSettings {

    private final String token;

    public SDKTokenSettings(String token) {
        this.token = token;
    }
}
