// Stand-in for the Privonor Payments SDK: in-memory, backed by StandInServer; not the real SDK.
package com.privonor.android.payments.util;

public final class AnalyticsUtils extends com.privonor.android.standin.SdkAnalytics {
    private AnalyticsUtils() {}
}
