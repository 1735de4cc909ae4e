package com.privonor.android.mobile;

/**
 * A connection state of the Privonor billing client.
 */
interface IBillingConnectionStatePrivonor extends IBillingConnectionState {
    /**
     * Runs the job unless this is the closed state.
     */
    void ifNotClosed(Runnable job);
}
