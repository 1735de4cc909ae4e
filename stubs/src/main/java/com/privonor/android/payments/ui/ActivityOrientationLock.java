// Stand-in for the Privonor Payments SDK: in-memory, backed by StandInServer; not the real SDK.
package com.privonor.android.payments.ui;

public enum ActivityOrientationLock { PORTRAIT, LANDSCAPE }
