// Stand-in for the Privonor Store SDK: in-memory, backed by StandInServer; not the real SDK.
package com.privonor.android.store.entity.request.payment;

public final class UiMobileProjectSettingHeader {

    private final boolean closeButton;
    private final String closeButtonIcon;

    public UiMobileProjectSettingHeader(boolean closeButton, String closeButtonIcon) {
        this.closeButton = closeButton;
        this.closeButtonIcon = closeButtonIcon;
    }

    public String getCloseButtonIcon() {
        return closeButtonIcon;
    }
}
