// Stand-in for the Privonor Inventory SDK: in-memory, backed by StandInServer; not the real SDK.
package com.privonor.android.inventory.util;

public final class AnalyticsUtils extends com.privonor.android.standin.SdkAnalytics {
    private AnalyticsUtils() {}
}
