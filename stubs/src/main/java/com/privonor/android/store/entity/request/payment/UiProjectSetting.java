// Stand-in for the Privonor Store SDK: in-memory, backed by StandInServer; not the real SDK.
package com.privonor.android.store.entity.request.payment;

public final class UiProjectSetting {

    private final String size;
    private final String theme;
    private final String version;
    private final Object desktop;
    private final MobileSettings mobile;
    private final String licenseUrl;
    private final String mode;
    private final Object userAccount;
    private final Boolean gpQuickPaymentButton;

    public UiProjectSetting() {
        this("medium", "default", "0", null, null, null, null, null, null);
    }

    public UiProjectSetting(String size, String theme, String version, Object desktop, MobileSettings mobile,
            String licenseUrl, String mode, Object userAccount, Boolean gpQuickPaymentButton) {
        this.size = size;
        this.theme = theme;
        this.version = version;
        this.desktop = desktop;
        this.mobile = mobile;
        this.licenseUrl = licenseUrl;
        this.mode = mode;
        this.userAccount = userAccount;
        this.gpQuickPaymentButton = gpQuickPaymentButton;
    }

    public String getSize() {
        return size;
    }

    public String getTheme() {
        return theme;
    }

    public String getVersion() {
        return version;
    }

    public Object getDesktop() {
        return desktop;
    }

    public String getLicenseUrl() {
        return licenseUrl;
    }

    public String getMode() {
        return mode;
    }

    public Object getUserAccount() {
        return userAccount;
    }

    public Boolean getGpQuickPaymentButton() {
        return gpQuickPaymentButton;
    }
}
