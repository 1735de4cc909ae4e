// Stand-in for the Privonor Store SDK: in-memory, backed by StandInServer; not the real SDK.
package com.privonor.android.store.entity.request.payment;

public final class MobileSettings {

    private final String mode;
    private final UiMobileProjectSettingHeader header;
    private final Object footer;

    public MobileSettings() {
        this(null, null, null);
    }

    public MobileSettings(String mode, UiMobileProjectSettingHeader header, Object footer) {
        this.mode = mode;
        this.header = header;
        this.footer = footer;
    }

    public String getMode() {
        return mode;
    }

    public Object getFooter() {
        return footer;
    }
}
