// Stand-in for the Privonor Inventory SDK: in-memory, backed by StandInServer; not the real SDK.
package com.privonor.android.inventory.callback;

public interface ConsumeItemCallback {
    void onSuccess();

    void onError(Throwable throwable, String errorMessage);
}
