// Stand-in for the Privonor Login SDK: in-memory, backed by StandInServer; not the real SDK.
package com.privonor.android.login.util;

public final class AnalyticsUtils extends com.privonor.android.standin.SdkAnalytics {
    private AnalyticsUtils() {}
}
