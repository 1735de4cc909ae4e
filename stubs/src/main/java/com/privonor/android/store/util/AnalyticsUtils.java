// Stand-in for the Privonor Store SDK: in-memory, backed by StandInServer; not the real SDK.
package com.privonor.android.store.util;

public final class AnalyticsUtils extends com.privonor.android.standin.SdkAnalytics {
    private AnalyticsUtils() {}
}
