// Stand-in for the Privonor Payments SDK: in-memory, backed by StandInServer; not the real SDK.
package com.privonor.android.payments.data;

public final class AccessToken {

    private final String value;

    public AccessToken(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
