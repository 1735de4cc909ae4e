// Stand-in for the Privonor Payments SDK: in-memory, backed by StandInServer; not the real SDK.
package com.privonor.android.payments.ui;

public enum ActivityType { WEB_VIEW, CUSTOM_TABS, TRUSTED_WEB_ACTIVITY }
