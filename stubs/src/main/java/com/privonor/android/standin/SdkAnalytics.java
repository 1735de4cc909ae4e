// Stand-in for the analytics helpers of the Privonor SDKs: keeps what it is given in memory; not the real SDK.
package com.privonor.android.standin;

public class SdkAnalytics {

    private static volatile String sdk;
    private static volatile String sdkVersion;
    private static volatile String gameEngine;
    private static volatile String gameEngineVersion;

    protected SdkAnalytics() {}

    public static void setSdk(String value) {
        sdk = value;
    }

    public static void setSdkVersion(String value) {
        sdkVersion = value;
    }

    public static void setGameEngine(String value) {
        gameEngine = value;
    }

    public static void setGameEngineVersion(String value) {
        gameEngineVersion = value;
    }
}
